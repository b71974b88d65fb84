/*
 * Applies one offset, typed into a single text field, to the 32 second-hard-threshold codes of
 * each of four boards. Each code is the board's stored initial value from PublicResources plus the
 * offset scaled by 1023/1000, clamped to 0..1023 and written as text into that channel's field.
 */
package LorsaVia.Command;

import LorsaVia.PublicResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class HT2ValueSetCommand implements ActionListener
{
	public HT2ValueSetCommand( JTextField allHT2Val )
	{
		m_AllHT2Val = allHT2Val;
	}

	// offsets each channel's initial code by the threshold scaled to the 10-bit range
	public void actionPerformed( ActionEvent e )
	{
		PublicResources resources = PublicResources.getInst();

		for( int index = 0; index < 32; ++index )
		{
			// Re-read on each pass; text that is not an integer throws NumberFormatException on
			// the first pass, so no field is changed.
			int thres = Integer.parseInt( m_AllHT2Val.getText() );
			// Example: thres 100 gives 102300 / 1000 = 102, so an initial 500 becomes 602; thres
			// 1000 adds 1023, which sends any non-negative initial code to the 1023 clamp.
			int code = resources.m_MasterHT2ValInit[index] + 1023 * thres / 1000;
			code = Math.min( 1023, Math.max( 0, code ));
			resources.m_MasterHardThres2Val[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllHT2Val.getText() );
			int code = resources.m_SlaveHT2ValInit[index] + 1023 * thres / 1000;
			code = Math.min( 1023, Math.max( 0, code ));
			resources.m_SlaveHardThres2Val[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllHT2Val.getText() );
			int code = resources.m_Slave2HT2ValInit[index] + 1023 * thres / 1000;
			code = Math.min( 1023, Math.max( 0, code ));
			resources.m_Slave2HardThres2Val[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllHT2Val.getText() );
			int code = resources.m_Slave3HT2ValInit[index] + 1023 * thres / 1000;
			code = Math.min( 1023, Math.max( 0, code ));
			resources.m_Slave3HardThres2Val[index].setText( Integer.toString(code) );
		}
	}

	JTextField m_AllHT2Val;
}
