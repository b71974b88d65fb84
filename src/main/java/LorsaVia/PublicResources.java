/*
 * Holds the program's shared state in one lazily created instance: the Swing widgets the commands
 * read and write, per-board connection fields, per-channel text fields with their initial codes,
 * the software status, mode buttons, reception queues, ring buffers and control flags. Callers
 * obtain it through getInst() and then read or assign the public fields directly.
 */
package LorsaVia;

import LorsaVia.Status.SoftwareStatus;

import java.util.Queue;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class PublicResources
{
	public int m_RunCount;

	// console window
	public JScrollPane m_ConsoleScroll;
	public JTextArea m_Console;

	// memo window
	public JScrollPane m_MemoScroll;
	public JTextArea m_Memo;

	// output file path on GUI
	public JTextField m_FilePath;

	public JTextField m_MasterIPAddr;
	public JTextField m_MasterPort;
	public JTextField m_MasterReqEventTotal;
	/**
	 * DACValueSetCommand indexes this and the Init array 0..31, so each needs at least 32 entries;
	 * the Init values are the base its offset is added to.
	 */
	public JTextField[] m_MasterDACVal;
	public int[] m_MasterDACValInit;
	/**
	 * Same layout for the second hard threshold: HT2ValueSetCommand adds its offset to the Init
	 * value and clamps the result to 0..1023.
	 */
	public JTextField[] m_MasterHardThres2Val;
	public int[] m_MasterHT2ValInit;

	public JTextField m_SlaveIPAddr;
	public JTextField m_SlavePort;
	public JTextField m_SlaveReqEventTotal;
	public JTextField[] m_SlaveDACVal;
	public int[] m_SlaveDACValInit;
	public JTextField[] m_SlaveHardThres2Val;
	public int[] m_SlaveHT2ValInit;

	public JTextField m_Slave2IPAddr;
	public JTextField m_Slave2Port;
	public JTextField m_Slave2ReqEventTotal;
	public JTextField[] m_Slave2DACVal;
	public int[] m_Slave2DACValInit;
	public JTextField[] m_Slave2HardThres2Val;
	public int[] m_Slave2HT2ValInit;

	public JTextField m_Slave3IPAddr;
	public JTextField m_Slave3Port;
	public JTextField m_Slave3ReqEventTotal;
	public JTextField[] m_Slave3DACVal;
	public int[] m_Slave3DACValInit;
	public JTextField[] m_Slave3HardThres2Val;
	public int[] m_Slave3HT2ValInit;

	// status label
	public JLabel m_SoftStatLabel;
	public JLabel m_MasterBufferSizeLabel;
	public JLabel m_SlaveBufferSizeLabel;
	public JLabel m_Slave2BufferSizeLabel;
	public JLabel m_Slave3BufferSizeLabel;
	public JLabel m_WrittenCountLabel;
	public int m_EventCount;
	/**
	 * Set to QUERY by FileReceiveStartCommand only from IDLE, ABORT or COMPLETED, and to ABORT by
	 * FileReceiveStopCommand at any time.
	 */
	public SoftwareStatus m_SoftStat;
	public JLabel m_SoftStatRunNo;

	// operation mode radio buttons
	public JRadioButton m_SingleModeButton;
	public JRadioButton m_DoubleModeButton;
	public JRadioButton m_CalModeButton;
	public JRadioButton m_QuadModeButton;
	public ButtonGroup m_ModeButtonGroup;

	// reception buffers
	public Queue<Integer> m_MasterBuffer;
	public Queue<Integer> m_SlaveBuffer;
	public Queue<Integer> m_Slave2Buffer;
	public Queue<Integer> m_Slave3Buffer;
	public RingBuffer m_MasterRingBuffer;
	public RingBuffer m_SlaveRingBuffer;
	public RingBuffer m_Slave2RingBuffer;
	public RingBuffer m_Slave3RingBuffer;

	// flag for performing reset
	public boolean m_ResetMode;
	public boolean m_ResetModeForCal;

	// flag for termination request
	public boolean m_HasTermReq;

	public boolean m_IsWriteRequested;

	///////////////////////////////////////////
	///////// below is for singleton //////////
	///////////////////////////////////////////
	private PublicResources()
	{
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance; every later call
	 * returns that same object.
	 */
	public static synchronized PublicResources getInst()
	{
		if( m_Inst == null )
			m_Inst = new PublicResources();
		return m_Inst;
	}

	private static PublicResources m_Inst;
}

///////////////////////////////////////////
///////// end of singleton ////////////////
///////////////////////////////////////////
