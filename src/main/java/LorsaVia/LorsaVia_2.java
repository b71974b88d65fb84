/*
 * Builds the program's main window and prepares the state that the worker threads share. It reads
 * master and slave settings from LorsaVia.conf and the last run number from LorsaVia.ini. It
 * stores the parsed values, the editable widgets and four pairs of receive buffers in the
 * PublicResources singleton. It lays out every widget at fixed pixel positions and binds the
 * command listeners to the buttons. Only after all of that does it start the network thread and
 * the data-processing thread, so every shared field is assigned before either thread runs.
 */
package LorsaVia;

import LorsaVia.Command.DACValueSetCommand;
import LorsaVia.Command.FilePathSelectCommand;
import LorsaVia.Command.FileReceiveStartCommand;
import LorsaVia.Command.FileReceiveStopCommand;
import LorsaVia.Command.HT2ValueSetCommand;
import LorsaVia.Status.SoftwareStatus;
import LorsaVia.Thread.DataProcessThread;
import LorsaVia.Thread.NetworkThread;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Main window. It reads LorsaVia.conf and LorsaVia.ini, builds a fixed-layout GUI,
 * stores the shared widgets and buffers in PublicResources, and starts the network and
 * data-processing threads.
 */
public class LorsaVia_2 extends JFrame{
	
	// Command クラスは各ボタンやラジオボタンにバインドされるアクションを入れる
	FilePathSelectCommand	m_FilePathSelCmd;
	/**
	 * Each command object is built once in setupApp and attached as the ActionListener of one
	 * button. The references are kept for the frame's lifetime.
	 */
	DACValueSetCommand		m_DACValSetCmd;
	FileReceiveStartCommand	m_FileRecvStartCmd;
	FileReceiveStopCommand	m_FileRecvStopCmd;
	HT2ValueSetCommand		m_HT2ValSetCmd;
	
	// GUI 構築フレーム（パネル）	
	JPanel					m_Panel;
	
	// DAC Configuration タブ関連
	JTabbedPane				m_DACConfTab;
	/**
	 * There are eight tab pages, a DAC page and a hard-threshold-2 page for each of the four
	 * boards. Each page uses a null layout and holds 32 label/field pairs.
	 */
	JPanel					m_MasterDACConfPanel;
	JPanel					m_SlaveDACConfPanel;
	JPanel					m_Slave2DACConfPanel;
	JPanel					m_Slave3DACConfPanel;
	JPanel					m_MasterHardThres2ConfPanel;
	JPanel					m_SlaveHardThres2ConfPanel;
	JPanel					m_Slave2HardThres2ConfPanel;
	JPanel					m_Slave3HardThres2ConfPanel;

	// コンソール、ロググループ用のラベル
	JLabel					m_ConsoleGroup;
	JLabel					m_DataQueryGroup;
	JLabel					m_MemoGroup;
	
	// 各種動作に必要なコンポーネント
	JLabel					m_FileNowNumEventLabel;
	JButton					m_FileRecvBtn;
	JButton					m_FileStopBtn;
	
	// Configuration 関連
	JLabel					m_ConfIPAddrLabel;
	JLabel					m_ConfPortLabel;
	JLabel					m_ConfReqNumEventLabel;
	JButton					m_ConfFilePathSelectBtn;
	JLabel					m_ConfFilePathLabel;
	JLabel					m_ConfModeSelectLabel;

	JLabel					m_MasterConfLabel;
	JLabel					m_SlaveConfLabel;
	JLabel					m_Slave2ConfLabel;
	JLabel					m_Slave3ConfLabel;
	
	// DAC Configuration 関連
	JLabel[]				m_MasterDACConfChLabel;
	/**
	 * Each of these arrays holds 32 labels, one per channel. The labels are created with the same
	 * text and position as their DAC counterparts.
	 */
	JLabel[]				m_MasterHT2ConfChLabel;
	JLabel[]				m_SlaveDACConfChLabel;
	JLabel[]				m_SlaveHT2ConfChLabel;
	JLabel[]				m_Slave2DACConfChLabel;
	JLabel[]				m_Slave2HT2ConfChLabel;
	JLabel[]				m_Slave3DACConfChLabel;
	JLabel[]				m_Slave3HT2ConfChLabel;

	// 全チャンネル一気に設定のための GUI
	JLabel					m_DACConfAllChLabel;
	/**
	 * Its text is handed to DACValueSetCommand at bind time. The field starts at "0".
	 */
	JTextField				m_DACConfAllCh;
	JButton					m_DACConfAllChBtn;

	// 全チャンネル一気に設定のための GUI
	JLabel					m_HT2ConfAllChLabel;
	/**
	 * The text field is given to HT2ValueSetCommand, as the DAC field is given to its command. It
	 * also starts at "0".
	 */
	JTextField				m_HT2ConfAllCh;
	JButton					m_HT2ConfAllChBtn;
	
	// Software ステータス関連
	JLabel					m_SoftStatBufElmLabel;
	JLabel					m_SoftStatLabel;

	/**
	 * This is the fixed caption only. The label that shows the run number lives in
	 * PublicResources.
	 */
	JLabel					m_SoftStatRunNo;
	
	// ネットワーク，データ処理用のスレッド
	Thread					m_NetTh;
	/**
	 * Both threads are created and started at the end of setupApp. Nothing in this class joins or
	 * stops them.
	 */
	Thread					m_ProcTh;

	
	// シリアルバージョン
	private static final long serialVersionUID = 1777L;

	/**
	 * The constructor has already started both worker threads before setVisible is called, so data
	 * handling can begin before the window appears.
	 */
	public static void main(String args[]){
		LorsaVia_2 soft = new LorsaVia_2();
		soft.setVisible(true);
	}
	
	/**
	 * All construction work is delegated to setupApp. If setupApp throws, for example on a
	 * non-integer value in either file, no frame is returned.
	 */
	LorsaVia_2(){
		setupApp();
	}

	/**
	 * Setup runs in a fixed order. First the window properties, then the IDLE status, then the
	 * config file, buffers and widgets, then the command bindings and the run number. The threads
	 * start last.
	 */
	private void setupApp(){
		// ウインドウの設定
		setTitle("GEMFE2 Software Rev.10-beta");
		setBounds(100, 100, 1000, 600);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	
	  	// パブリックリソースに Software のステータスを IDLE にセットし，その他の初期化を行う
		PublicResources resources = PublicResources.getInst();
		// The status is set to IDLE before any buffer or thread exists. Code that later reads
		// m_SoftStat therefore finds a defined state from the start.
		resources.m_SoftStat = SoftwareStatus.SOFT_IDLE;
		
		// 設定ファイル読み込みための変数を定義，初期化
		// 主にマスタ，スレーブの設定に関するものを読み込む
		String confMasterIPAddrAttr = null;
		// Every setting starts as null. A key that is absent from the file, or a missing file,
		// leaves it null, and the matching text field is then created empty.
		String confMasterPortAttr = null;
		String confMasterReqEventAttr = null;
		String confSlaveIPAddrAttr = null;
		String confSlavePortAttr = null;
		String confSlave2IPAddrAttr = null;
		String confSlave2PortAttr = null;
		String confSlave3IPAddrAttr = null;
		String confSlave3PortAttr = null;
		String confFilePathAttr = null;
		File confFile = new File("LorsaVia.conf");
		
		// それぞれの DAC 設定値
		String[] confMasterDACAttr = new String[32];
		// There are 32 slots per board and per setting type. Channel i is filled only by a key
		// ending in the exact decimal i, for example MDAC7 for slot 7.
		String[] confMasterHThres2Attr = new String[32];
		String[] confSlaveDACAttr = new String[32];
		String[] confSlaveHThres2Attr = new String[32];		
		String[] confSlave2DACAttr = new String[32];
		String[] confSlave2HThres2Attr = new String[32];		
		String[] confSlave3DACAttr = new String[32];
		String[] confSlave3HThres2Attr = new String[32];		

		// The reader is closed only on the normal path. If readLine throws, the IOException is
		// swallowed, and values parsed before the failure are kept.
		try {
			// 各種設定を行うクラスのファイル読み込み
			FileReader confFR = new FileReader(confFile);
			BufferedReader confBR = new BufferedReader(confFR);
			String strConf;
			
			
			// 初期化の設定ファイルを読み込み，DAC の情報等を取得する
			// 全 EOF まで読み込むようになっている
			while((strConf = confBR.readLine()) != null){
				// Configuration ファイルは = 区切りで見る
				String[] strConfParam = strConf.split("=");
				// A line is used only when splitting on "=" gives exactly two parts. A line with
				// no "=", a value that contains another "=", or "KEY=" with an empty value
				// (trailing empty strings are dropped, so it splits to one part) is ignored
				// silently.
				if(strConfParam.length == 2){
					// 各種設定値を読み込んでいく．
					int r = strConfParam[0].compareTo("MIPADDR");
					// Keys are matched with compareTo, exactly and case-sensitively, with no
					// trimming. "MIPADDR = x" does not match because the key keeps its trailing
					// space. If a key appears twice, the later line wins.
					if(r == 0)
						confMasterIPAddrAttr = strConfParam[1];
					r = strConfParam[0].compareTo("MPORT");
					if(r == 0)
						confMasterPortAttr = strConfParam[1];
					r = strConfParam[0].compareTo("MREQEVENT");
					if(r == 0)
						confMasterReqEventAttr = strConfParam[1];
					r = strConfParam[0].compareTo("FILEPATH");
					if(r == 0)
						confFilePathAttr = strConfParam[1];
					// Every line is compared against all 32 generated names. For "MDAC12=300",
					// only i=12 builds the equal string "MDAC12", so only slot 12 receives "300".
					for(int i = 0; i < 32; i++){
						String str = "MDAC" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confMasterDACAttr[i] = strConfParam[1];
						}
					}
					for(int i = 0; i < 32; i++){
						String str = "MHT2" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confMasterHThres2Attr[i] = strConfParam[1];
						}
					}

					// The slave blocks follow the same pattern as the master, with the prefixes S,
					// S2 and S3. None of the slave blocks stores a request-event value.
					r = strConfParam[0].compareTo("SIPADDR");
					if(r == 0)
						confSlaveIPAddrAttr = strConfParam[1];
					r = strConfParam[0].compareTo("SPORT");
					if(r == 0)
						confSlavePortAttr = strConfParam[1];
					r = strConfParam[0].compareTo("SREQEVENT");
					for(int i = 0; i < 32; i++){
						String str = "SDAC" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlaveDACAttr[i] = strConfParam[1];
						}
					}
					for(int i = 0; i < 32; i++){
						String str = "SHT2" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlaveHThres2Attr[i] = strConfParam[1];
						}
					}

					r = strConfParam[0].compareTo("S2IPADDR");
					if(r == 0)
						confSlave2IPAddrAttr = strConfParam[1];
					r = strConfParam[0].compareTo("S2PORT");
					if(r == 0)
						confSlave2PortAttr = strConfParam[1];
					r = strConfParam[0].compareTo("S2REQEVENT");
					for(int i = 0; i < 32; i++){
						String str = "S2DAC" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlave2DACAttr[i] = strConfParam[1];
						}
					}
					for(int i = 0; i < 32; i++){
						String str = "S2HT2" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlave2HThres2Attr[i] = strConfParam[1];
						}
					}

					r = strConfParam[0].compareTo("S3IPADDR");
					if(r == 0)
						confSlave3IPAddrAttr = strConfParam[1];
					r = strConfParam[0].compareTo("S3PORT");
					if(r == 0)
						confSlave3PortAttr = strConfParam[1];
					r = strConfParam[0].compareTo("S3REQEVENT");
					for(int i = 0; i < 32; i++){
						String str = "S3DAC" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlave3DACAttr[i] = strConfParam[1];
						}
					}
					for(int i = 0; i < 32; i++){
						String str = "S3HT2" + i;
						r = strConfParam[0].compareTo(str);
						if(r == 0){
							confSlave3HThres2Attr[i] = strConfParam[1];
						}
					}
				}
			}
			// If LorsaVia.conf is missing, the FileNotFoundException is printed and setup
			// continues. All settings are then null, so the fields are empty and every base code
			// is 0.
			confBR.close();
		}
		catch(FileNotFoundException e) {e.printStackTrace();}
		catch(IOException e) {}

		// 受信バッファとリングバッファの確保
		resources.m_MasterBuffer = new LinkedList<>();
		// Each board gets its own LinkedList and RingBuffer. They are all assigned here, before
		// any thread is started.
		resources.m_SlaveBuffer = new LinkedList<>();
		resources.m_Slave2Buffer = new LinkedList<>();
		resources.m_Slave3Buffer = new LinkedList<>();
		resources.m_MasterRingBuffer = new RingBuffer();
		resources.m_SlaveRingBuffer = new RingBuffer();
		resources.m_Slave2RingBuffer = new RingBuffer();
		resources.m_Slave3RingBuffer = new RingBuffer();
		
		// clear() is called on each ring buffer right after construction. This puts all four into
		// the state that clear defines before the threads start.
		resources.m_MasterRingBuffer.clear();
		resources.m_SlaveRingBuffer.clear();
		resources.m_Slave2RingBuffer.clear();
		resources.m_Slave3RingBuffer.clear();
		
		
		// m_Panel の作成，サイズ，位置の設定
		m_Panel = new JPanel();
		// The null layout means every child must be given explicit bounds. A component added
		// without setBounds has zero size and does not show.
		m_Panel.setLayout(null);
		this.getContentPane().add(m_Panel);
		
		// コンソールグループの作成
		m_ConsoleGroup = new JLabel("");
		// The group labels are empty JLabels used only to draw titled borders. The scroll panes
		// added afterwards are placed inside these rectangles by coordinates, not by nesting.
		m_ConsoleGroup.setBounds(10, 360, 490, 200);
		m_ConsoleGroup.setBorder(new TitledBorder(new EtchedBorder(), "Console"));
		m_Panel.add(m_ConsoleGroup);

		m_MemoGroup = new JLabel("");
		m_MemoGroup.setBounds(510, 360, 480, 200);
		m_MemoGroup.setBorder(new TitledBorder(new EtchedBorder(), "Memo"));
		m_Panel.add(m_MemoGroup);
	
		// データクエリグループの作成
		m_DataQueryGroup = new JLabel("");
		m_DataQueryGroup.setBounds(10, 10, 980, 340);
		m_DataQueryGroup.setBorder(new TitledBorder(new EtchedBorder(), "Data Query"));
		m_Panel.add(m_DataQueryGroup);
	
		// コンソール表示に関するテキスト領域
		resources.m_Console = new JTextArea("");
		resources.m_Console.setWrapStyleWord(true);
		// Line wrap is off, so the word-wrap style has no effect. Long console lines scroll
		// horizontally instead of wrapping.
		resources.m_Console.setLineWrap(false);
		resources.m_Console.setEditable(false);
		
		// The console is read-only and is reached by other code through PublicResources. setBounds
		// overrides the preferred size under the null layout, so the pane is 450 by 150.
		resources.m_ConsoleScroll = new JScrollPane(resources.m_Console);
		resources.m_ConsoleScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		resources.m_ConsoleScroll.setPreferredSize(new Dimension(450, 50));
		resources.m_ConsoleScroll.setBounds(30, 390, 450, 150);
		m_Panel.add(resources.m_ConsoleScroll);

		// メモ用ウィンドウ
		resources.m_Memo = new JTextArea("");
		resources.m_Memo.setWrapStyleWord(true);
		resources.m_Memo.setLineWrap(false);
		// Unlike the console, the memo can be edited by the user.
		resources.m_Memo.setEditable(true);
		
		resources.m_MemoScroll = new JScrollPane(resources.m_Memo);
		resources.m_MemoScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		resources.m_MemoScroll.setPreferredSize(new Dimension(220, 50));
		resources.m_MemoScroll.setBounds(530, 390, 440, 150);
		m_Panel.add(resources.m_MemoScroll);

		// Configuration セクションの作成
		m_MasterConfLabel = new JLabel("Master");
		m_MasterConfLabel.setBounds(575, 25, 100, 20);
		m_Panel.add(m_MasterConfLabel);

		m_SlaveConfLabel = new JLabel("Slave");
		m_SlaveConfLabel.setBounds(685, 25, 100, 20);
		m_Panel.add(m_SlaveConfLabel);
		
		m_Slave2ConfLabel = new JLabel("Slave2");
		m_Slave2ConfLabel.setBounds(795, 25, 100, 20);
		m_Panel.add(m_Slave2ConfLabel);
		
		m_Slave3ConfLabel = new JLabel("Slave3");
		m_Slave3ConfLabel.setBounds(905, 25, 100, 20);
		m_Panel.add(m_Slave3ConfLabel);
		
		// IP アドレスのラベル（固定）
		m_ConfIPAddrLabel = new JLabel("IP Address : ");
		m_ConfIPAddrLabel.setBounds(445, 50, 100, 20);
		m_Panel.add(m_ConfIPAddrLabel);

		// ファイルから読み込んだ値を更新しておく
		resources.m_MasterIPAddr = new JTextField(10);
		resources.m_MasterIPAddr.setBounds(545, 50, 100, 20);
		// These fields are prefilled from the file values. A null value leaves the field empty,
		// and the user can edit any field before starting.
		resources.m_MasterIPAddr.setText(confMasterIPAddrAttr);
		resources.m_MasterIPAddr.setMinimumSize(new Dimension(200, 100));
		
		resources.m_SlaveIPAddr = new JTextField(10);
		resources.m_SlaveIPAddr.setBounds(655, 50, 100, 20);
		resources.m_SlaveIPAddr.setText(confSlaveIPAddrAttr);
		resources.m_SlaveIPAddr.setMinimumSize(new Dimension(200, 100));

		resources.m_Slave2IPAddr = new JTextField(10);
		resources.m_Slave2IPAddr.setBounds(765, 50, 100, 20);
		resources.m_Slave2IPAddr.setText(confSlave2IPAddrAttr);
		resources.m_Slave2IPAddr.setMinimumSize(new Dimension(200, 100));

		resources.m_Slave3IPAddr = new JTextField(10);
		resources.m_Slave3IPAddr.setBounds(875, 50, 100, 20);
		resources.m_Slave3IPAddr.setText(confSlave3IPAddrAttr);
		resources.m_Slave3IPAddr.setMinimumSize(new Dimension(200, 100));
		
		m_Panel.add(resources.m_MasterIPAddr);
		m_Panel.add(resources.m_SlaveIPAddr);
		m_Panel.add(resources.m_Slave2IPAddr);
		m_Panel.add(resources.m_Slave3IPAddr);

		m_ConfPortLabel = new JLabel("Port : ");
		m_ConfPortLabel.setBounds(445, 80, 100, 20);
		m_Panel.add(m_ConfPortLabel);
		
		resources.m_MasterPort = new JTextField(5);
		resources.m_MasterPort.setText(confMasterPortAttr);
		resources.m_MasterPort.setBounds(545, 80, 100, 20);
		
		resources.m_SlavePort = new JTextField(5);
		resources.m_SlavePort.setText(confSlavePortAttr);
		resources.m_SlavePort.setBounds(655, 80, 100, 20);
	
		resources.m_Slave2Port = new JTextField(5);
		resources.m_Slave2Port.setText(confSlave2PortAttr);
		resources.m_Slave2Port.setBounds(765, 80, 100, 20);
		
		resources.m_Slave3Port = new JTextField(5);
		resources.m_Slave3Port.setText(confSlave3PortAttr);
		resources.m_Slave3Port.setBounds(875, 80, 100, 20);
		
		m_Panel.add(resources.m_MasterPort);
		m_Panel.add(resources.m_SlavePort);
		m_Panel.add(resources.m_Slave2Port);
		m_Panel.add(resources.m_Slave3Port);
	
		// リクエスト数の設定
		m_ConfReqNumEventLabel = new JLabel("Request Cycle : ");
		m_ConfReqNumEventLabel.setBounds(445, 110, 100, 20);
		m_Panel.add(m_ConfReqNumEventLabel);

		// Only the master has a request-cycle field. No request-count value is read or shown for
		// the slaves.
		resources.m_MasterReqEventTotal = new JTextField(confMasterReqEventAttr, 5);
		resources.m_MasterReqEventTotal.setBounds(545, 110, 100, 20);
		m_Panel.add(resources.m_MasterReqEventTotal);
		
		// ファイルパスの設定
		m_ConfFilePathLabel = new JLabel("File Name : ");
		m_ConfFilePathLabel.setBounds(445, 140, 100, 20);
		m_Panel.add(m_ConfFilePathLabel);

		// The file-name field starts from FILEPATH and can be edited directly. The Select button
		// next to it is bound to FilePathSelectCommand further down.
		resources.m_FilePath = new JTextField(confFilePathAttr, 10);
		resources.m_FilePath.setBounds(545, 140, 100, 20);
		m_Panel.add(resources.m_FilePath);

		m_ConfFilePathSelectBtn = new JButton("Select");
		m_ConfFilePathSelectBtn.setBounds(655, 140, 100, 20);
		m_Panel.add(m_ConfFilePathSelectBtn);

		// モードの設定
		m_ConfModeSelectLabel = new JLabel("Mode : ");
		m_ConfModeSelectLabel.setBounds(445, 170, 100, 20);
		m_Panel.add(m_ConfModeSelectLabel);
	
		// "1 Board" is the only radio button created selected, so single-board mode is the default
		// each time the program starts.
		resources.m_SingleModeButton = new JRadioButton("1 Board", true);
		resources.m_SingleModeButton.setBounds(545, 170, 100, 20);
		m_Panel.add(resources.m_SingleModeButton);

		resources.m_DoubleModeButton = new JRadioButton("2 Boards");
		resources.m_DoubleModeButton.setBounds(655, 170, 100, 20);
		m_Panel.add(resources.m_DoubleModeButton);

		resources.m_CalModeButton = new JRadioButton("CAL");
		resources.m_CalModeButton.setBounds(765, 170, 100, 20);
		m_Panel.add(resources.m_CalModeButton);

		resources.m_QuadModeButton = new JRadioButton("4 Boards");
		resources.m_QuadModeButton.setBounds(875, 170, 100, 20);
		m_Panel.add(resources.m_QuadModeButton);

		// The ButtonGroup keeps the four mode buttons mutually exclusive. Selecting one deselects
		// the one selected before.
		resources.m_ModeButtonGroup = new ButtonGroup();
		resources.m_ModeButtonGroup.add(resources.m_SingleModeButton);
		resources.m_ModeButtonGroup.add(resources.m_DoubleModeButton);
		resources.m_ModeButtonGroup.add(resources.m_CalModeButton);
		resources.m_ModeButtonGroup.add(resources.m_QuadModeButton);

		// DAC Configuration 領域の設定
		m_DACConfTab = new JTabbedPane();
		
		m_MasterDACConfPanel = new JPanel();
		m_MasterDACConfPanel.setLayout(null);
		
		m_SlaveDACConfPanel = new JPanel();
		m_SlaveDACConfPanel.setLayout(null);
		
		m_Slave2DACConfPanel = new JPanel();
		m_Slave2DACConfPanel.setLayout(null);

		m_Slave3DACConfPanel = new JPanel();
		m_Slave3DACConfPanel.setLayout(null);

		m_MasterHardThres2ConfPanel = new JPanel();
		m_MasterHardThres2ConfPanel.setLayout(null);
		
		m_SlaveHardThres2ConfPanel = new JPanel();
		m_SlaveHardThres2ConfPanel.setLayout(null);
					
		m_Slave2HardThres2ConfPanel = new JPanel();
		m_Slave2HardThres2ConfPanel.setLayout(null);

		m_Slave3HardThres2ConfPanel = new JPanel();
		m_Slave3HardThres2ConfPanel.setLayout(null);
		
		// Each board gets its own label arrays even though the text is the same. A Swing component
		// can belong to only one parent, so the same labels could not be shared across tab pages.
		m_MasterDACConfChLabel = new JLabel[32];
		m_SlaveDACConfChLabel = new JLabel[32];
		m_Slave2DACConfChLabel = new JLabel[32];
		m_Slave3DACConfChLabel = new JLabel[32];
		m_MasterHT2ConfChLabel = new JLabel[32];
		m_SlaveHT2ConfChLabel = new JLabel[32];
		m_Slave2HT2ConfChLabel = new JLabel[32];
		m_Slave3HT2ConfChLabel = new JLabel[32];

		// チャンネルのラベルの作成		
		for(int i = 0; i < m_MasterDACConfChLabel.length; i++){
			String label = "CH" + i + " : ";
			m_MasterDACConfChLabel[i] = new JLabel(label);
			// Channels fill columns of 8 and are read top to bottom. Here i/8 is integer division,
			// evaluated before the multiplication. For example, i=13 gives column 1 (x = 5+95 =
			// 100) and row 5 (y = 5+150 = 155).
			m_MasterDACConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_SlaveDACConfChLabel[i] = new JLabel(label);
			m_SlaveDACConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_Slave2DACConfChLabel[i] = new JLabel(label);
			m_Slave2DACConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_Slave3DACConfChLabel[i] = new JLabel(label);
			m_Slave3DACConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
		}
		
		
		// チャンネルラベルとテキストフィールドを並べる
		resources.m_MasterDACVal = new JTextField[32];
		resources.m_MasterDACValInit = new int[32];
		// Each channel's label and text field are added as a pair to the board's page. The int
		// array records the value loaded from the file separately from the editable field text.
		for(int i = 0; i < m_MasterDACConfChLabel.length; i++){
			m_MasterDACConfPanel.add(m_MasterDACConfChLabel[i]);

			// A null value from a missing key (or a missing file) gives an empty field and a base
			// code of 0. A key that is there must hold a plain integer: blanks or decimals make
			// parseInt throw NumberFormatException, and nothing here catches it, so setup stops.
			resources.m_MasterDACVal[i] = new JTextField(confMasterDACAttr[i]);
			resources.m_MasterDACValInit[i] = confMasterDACAttr[i] == null ? 0 : Integer.parseInt(confMasterDACAttr[i]);
			// Each field sits 40 pixels to the right of its label in the same cell. The last
			// column ends at x = 45+285+45 = 375, which fits inside the 400-pixel-wide tab pane.
			resources.m_MasterDACVal[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_MasterDACConfPanel.add(resources.m_MasterDACVal[i]);
		}
		
		resources.m_SlaveDACVal = new JTextField[32];
		resources.m_SlaveDACValInit = new int[32];
		for(int i = 0; i < m_SlaveDACConfChLabel.length; i++){
			m_SlaveDACConfPanel.add(m_SlaveDACConfChLabel[i]);

			resources.m_SlaveDACVal[i] = new JTextField(confSlaveDACAttr[i]);
			resources.m_SlaveDACValInit[i] = confSlaveDACAttr[i] == null ? 0 : Integer.parseInt(confSlaveDACAttr[i]);
			resources.m_SlaveDACVal[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_SlaveDACConfPanel.add(resources.m_SlaveDACVal[i]);
		}	

		resources.m_Slave2DACVal = new JTextField[32];
		resources.m_Slave2DACValInit = new int[32];
		for(int i = 0; i < m_Slave2DACConfChLabel.length; i++){
			m_Slave2DACConfPanel.add(m_Slave2DACConfChLabel[i]);

			resources.m_Slave2DACVal[i] = new JTextField(confSlave2DACAttr[i]);
			resources.m_Slave2DACValInit[i] = confSlave2DACAttr[i] == null ? 0 : Integer.parseInt(confSlave2DACAttr[i]);
			resources.m_Slave2DACVal[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_Slave2DACConfPanel.add(resources.m_Slave2DACVal[i]);
		}

		resources.m_Slave3DACVal = new JTextField[32];
		resources.m_Slave3DACValInit = new int[32];
		for(int i = 0; i < m_Slave3DACConfChLabel.length; i++){
			m_Slave3DACConfPanel.add(m_Slave3DACConfChLabel[i]);

			resources.m_Slave3DACVal[i] = new JTextField(confSlave3DACAttr[i]);
			resources.m_Slave3DACValInit[i] = confSlave3DACAttr[i] == null ? 0 : Integer.parseInt(confSlave3DACAttr[i]);
			resources.m_Slave3DACVal[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_Slave3DACConfPanel.add(resources.m_Slave3DACVal[i]);
		}


		// Hard Threshold 2 用のタブの作成
		for(int i = 0; i < m_MasterHT2ConfChLabel.length; i++){
			String label = "CH" + i + " : ";
			m_MasterHT2ConfChLabel[i] = new JLabel(label);
			m_MasterHT2ConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_SlaveHT2ConfChLabel[i] = new JLabel(label);
			m_SlaveHT2ConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_Slave2HT2ConfChLabel[i] = new JLabel(label);
			m_Slave2HT2ConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
			m_Slave3HT2ConfChLabel[i] = new JLabel(label);
			m_Slave3HT2ConfChLabel[i].setBounds(5 + i/8*95, 5 + i%8*30, 50, 20);
		}
		
		resources.m_MasterHardThres2Val = new JTextField[32];
		resources.m_MasterHT2ValInit = new int[32];
		// The threshold pages follow the DAC pages' pattern, using the MHT2, SHT2, S2HT2 and S3HT2
		// keys and separate ...HT2ValInit arrays.
		for(int i = 0; i < m_MasterHT2ConfChLabel.length; i++){
			m_MasterHardThres2ConfPanel.add(m_MasterHT2ConfChLabel[i]);

			resources.m_MasterHardThres2Val[i] = new JTextField(confMasterHThres2Attr[i]);
			// This has the same rule as the DAC values: each key from MHT2_0 to MHT2_31 (written
			// MHT20 to MHT231) that is present must be an integer, or setup stops with
			// NumberFormatException.
			resources.m_MasterHT2ValInit[i] = confMasterHThres2Attr[i] == null ? 0 : Integer.parseInt(confMasterHThres2Attr[i]);
			resources.m_MasterHardThres2Val[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_MasterHardThres2ConfPanel.add(resources.m_MasterHardThres2Val[i]);
		}
		
		resources.m_SlaveHardThres2Val = new JTextField[32];
		resources.m_SlaveHT2ValInit = new int[32];
		for(int i = 0; i < m_SlaveHT2ConfChLabel.length; i++){
			m_SlaveHardThres2ConfPanel.add(m_SlaveHT2ConfChLabel[i]);

			resources.m_SlaveHardThres2Val[i] = new JTextField(confSlaveHThres2Attr[i]);
			// The null check covers only missing keys. A slave threshold key that is present but
			// not an integer throws here, just as the master keys do.
			resources.m_SlaveHT2ValInit[i] = confSlaveHThres2Attr[i] == null ? 0 : Integer.parseInt(confSlaveHThres2Attr[i]);
			resources.m_SlaveHardThres2Val[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_SlaveHardThres2ConfPanel.add(resources.m_SlaveHardThres2Val[i]);
		}	

		resources.m_Slave2HardThres2Val = new JTextField[32];
		resources.m_Slave2HT2ValInit = new int[32];
		for(int i = 0; i < m_Slave2HT2ConfChLabel.length; i++){
			m_Slave2HardThres2ConfPanel.add(m_Slave2HT2ConfChLabel[i]);

			resources.m_Slave2HardThres2Val[i] = new JTextField(confSlave2HThres2Attr[i]);
			resources.m_Slave2HT2ValInit[i] = confSlave2HThres2Attr[i] == null ? 0 : Integer.parseInt(confSlave2HThres2Attr[i]);
			resources.m_Slave2HardThres2Val[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_Slave2HardThres2ConfPanel.add(resources.m_Slave2HardThres2Val[i]);
		}

		resources.m_Slave3HardThres2Val = new JTextField[32];
		resources.m_Slave3HT2ValInit = new int[32];
		for(int i = 0; i < m_Slave3HT2ConfChLabel.length; i++){
			m_Slave3HardThres2ConfPanel.add(m_Slave3HT2ConfChLabel[i]);

			resources.m_Slave3HardThres2Val[i] = new JTextField(confSlave3HThres2Attr[i]);
			resources.m_Slave3HT2ValInit[i] = confSlave3HThres2Attr[i] == null ? 0 : Integer.parseInt(confSlave3HThres2Attr[i]);
			resources.m_Slave3HardThres2Val[i].setBounds(45 + i/8*95, 5 + i%8*30, 45, 20);
			m_Slave3HardThres2ConfPanel.add(resources.m_Slave3HardThres2Val[i]);
		}
		
		
		// タブ関連
		m_DACConfTab.addTab("MD", m_MasterDACConfPanel);
		m_DACConfTab.addTab("SD", m_SlaveDACConfPanel);
		m_DACConfTab.addTab("S2D", m_Slave2DACConfPanel);
		m_DACConfTab.addTab("S3D", m_Slave3DACConfPanel);
		m_DACConfTab.addTab("MT", m_MasterHardThres2ConfPanel);
		m_DACConfTab.addTab("ST", m_SlaveHardThres2ConfPanel);
		m_DACConfTab.addTab("S2T", m_Slave2HardThres2ConfPanel);
		m_DACConfTab.addTab("S3T", m_Slave3HardThres2ConfPanel);
		
		// The 285-pixel height holds 8 rows spaced 30 pixels apart (the last at y=215) plus the
		// tab strip. The all-channel controls sit just below, at y=315.
		m_DACConfTab.setBounds(30, 30, 400, 285);
		m_Panel.add(m_DACConfTab);
				
		
		// 全チャンネルに一気に値をセットする領域の作成
		m_DACConfAllChLabel = new JLabel("Vth [mV] : ");
		m_DACConfAllChLabel.setBounds(30, 315, 70, 20);
		m_Panel.add(m_DACConfAllChLabel);
		
		// This field supplies the value that the DAC "Set" button's command reads. Its caption
		// gives the unit as mV.
		m_DACConfAllCh = new JTextField("0");
		m_DACConfAllCh.setBounds(100, 315, 40, 20);
		m_Panel.add(m_DACConfAllCh);
		
		m_DACConfAllChBtn = new JButton("Set");
		m_DACConfAllChBtn.setBounds(150, 315, 60, 20);
		m_Panel.add(m_DACConfAllChBtn);

		
		
		
		// 全チャンネルに一気に値をセットする領域の作成
		m_HT2ConfAllChLabel = new JLabel("ADCth [mV] : ");
		m_HT2ConfAllChLabel.setBounds(225, 315, 100, 20);
		m_Panel.add(m_HT2ConfAllChLabel);
		
		// This field supplies the value for the threshold "Set" button's command. Its caption
		// gives the unit as mV.
		m_HT2ConfAllCh = new JTextField("0");
		m_HT2ConfAllCh.setBounds(310, 315, 40, 20);
		m_Panel.add(m_HT2ConfAllCh);
		
		m_HT2ConfAllChBtn = new JButton("Set");
		m_HT2ConfAllChBtn.setBounds(360, 315, 60, 20);
		m_Panel.add(m_HT2ConfAllChBtn);		
		
		
		
		
		// バッファサイズの表示
		m_SoftStatBufElmLabel = new JLabel("Buffer Size : ");
		m_SoftStatBufElmLabel.setBounds(445, 210, 100, 20);
		m_Panel.add(m_SoftStatBufElmLabel);
		
		// The four size labels start at "0" and are stored in PublicResources so that other code
		// can update them. Their x positions follow the same 110-pixel column spacing as the board
		// header labels.
		resources.m_MasterBufferSizeLabel = new JLabel("0");
		resources.m_MasterBufferSizeLabel.setBounds(595, 210, 200, 20);
		m_Panel.add(resources.m_MasterBufferSizeLabel);

		resources.m_SlaveBufferSizeLabel = new JLabel("0");
		resources.m_SlaveBufferSizeLabel.setBounds(705, 210, 200, 20);
		m_Panel.add(resources.m_SlaveBufferSizeLabel);
		
		resources.m_Slave2BufferSizeLabel = new JLabel("0");
		resources.m_Slave2BufferSizeLabel.setBounds(815, 210, 200, 20);
		m_Panel.add(resources.m_Slave2BufferSizeLabel);

		resources.m_Slave3BufferSizeLabel = new JLabel("0");
		resources.m_Slave3BufferSizeLabel.setBounds(925, 210, 200, 20);
		m_Panel.add(resources.m_Slave3BufferSizeLabel);
		
		
		// 現在のイベント数の更新
		m_FileNowNumEventLabel = new JLabel("Written Cycle : ");
		m_FileNowNumEventLabel.setBounds(445, 240, 150, 20);
		m_Panel.add(m_FileNowNumEventLabel);
		
		resources.m_WrittenCountLabel = new JLabel("0");
		resources.m_WrittenCountLabel.setBounds(595, 240, 80, 20);
		m_Panel.add(resources.m_WrittenCountLabel);
		
		// ソフトウェアステータスの表示
		m_SoftStatLabel = new JLabel("Software Status : ");
		m_SoftStatLabel.setBounds(445, 270, 150, 20);
		m_Panel.add(m_SoftStatLabel);

		// This label starts as "IDLE", matching the SOFT_IDLE status set at the top of setup.
		resources.m_SoftStatLabel = new JLabel("IDLE");
		resources.m_SoftStatLabel.setBounds(595, 270, 100, 20);
		m_Panel.add(resources.m_SoftStatLabel);

		// Run No の表示
		m_SoftStatRunNo = new JLabel("RUNNO : ");
		m_SoftStatRunNo.setBounds(445, 300, 100, 20);
		m_Panel.add(m_SoftStatRunNo);
		
		// The run-number label is left empty until the value read from LorsaVia.ini is written
		// into it below.
		resources.m_SoftStatRunNo = new JLabel("");
		resources.m_SoftStatRunNo.setBounds(595, 300, 100, 20);
		m_Panel.add(resources.m_SoftStatRunNo);

		
		
		// FileRecv ボタン
		m_FileRecvBtn = new JButton("Start");
		m_FileRecvBtn.setBounds(740, 240, 150, 40);
		m_Panel.add(m_FileRecvBtn);
		
		// FileStop ボタン
		m_FileStopBtn = new JButton("Stop");
		m_FileStopBtn.setBounds(775, 290, 80, 30);
		m_Panel.add(m_FileStopBtn);
		
		
		// 各種コマンドのバインド
		m_DACValSetCmd = new DACValueSetCommand(m_DACConfAllCh);
		m_DACConfAllChBtn.addActionListener(m_DACValSetCmd);
		
		m_FileRecvStartCmd = new FileReceiveStartCommand();
		m_FileRecvBtn.addActionListener(m_FileRecvStartCmd);
		
		m_FileRecvStopCmd = new FileReceiveStopCommand();
		m_FileStopBtn.addActionListener(m_FileRecvStopCmd);		

		m_HT2ValSetCmd = new HT2ValueSetCommand(m_HT2ConfAllCh);
		m_HT2ConfAllChBtn.addActionListener(m_HT2ValSetCmd);		

		// FilePathSelectCommand receives this frame itself rather than a single field.
		m_FilePathSelCmd = new FilePathSelectCommand(this);
		m_ConfFilePathSelectBtn.addActionListener(m_FilePathSelCmd);
		
				
		// The run-count file is read after all widgets exist because its result is written
		// straight into the run-number label.
		File iniFile = new File("LorsaVia.ini");
		
		try {
			// ラン番号を保持するファイルの読み込み
			FileReader iniFR = new FileReader(iniFile);
			BufferedReader iniBR = new BufferedReader(iniFR);
			String strConf;
			
			
			// RUNCOUNT を取得する
			// 全 EOF まで読み込むようになっている
			while((strConf = iniBR.readLine()) != null){
				// = 区切りで見る
				String[] strConfParam = strConf.split("=");
				// The split rule is the same as for the config file: only KEY=VALUE lines with
				// exactly one "=" are used. Keys are matched exactly, and if RUNCOUNT appears more
				// than once, the last one wins.
				if(strConfParam.length == 2){
					// 各種設定値を読み込んでいく．
					int r = strConfParam[0].compareTo("RUNCOUNT");
					// parseInt is not guarded. A RUNCOUNT value that is not a plain integer throws
					// NumberFormatException out of setupApp, and the two catch clauses below do
					// not catch it.
					if(r == 0)
						resources.m_RunCount = Integer.parseInt(strConfParam[1]);
				}
			}		
			// Closing the BufferedReader also closes the FileReader it wraps, so the second close
			// has no further effect. If reading fails, neither close runs.
			iniBR.close();
			iniFR.close();
		}
		catch(FileNotFoundException e) {e.printStackTrace();}
		catch(IOException e) {}
		
		// The label shows the next run number, not the stored one. For example, RUNCOUNT=41
		// displays 42. Without the file, it shows m_RunCount+1 using whatever value
		// PublicResources already held.
		resources.m_SoftStatRunNo.setText(Integer.toString(resources.m_RunCount+1));
		
		// Both Runnables are constructed with no arguments. They are given no reference to this
		// frame.
		m_NetTh = new Thread(new NetworkThread());
		m_ProcTh = new Thread(new DataProcessThread());
		
		// スレッドの優先度の設定
		m_NetTh.setPriority(Thread.MAX_PRIORITY);
		m_ProcTh.setPriority(Thread.MIN_PRIORITY);
		
		// 最後にネットワーク，データ処理用のスレッドを動かす
		m_NetTh.start();
		m_ProcTh.start();
	} 
}
