/*
 * Starts the BoardStandIn program as a child process on four loopback addresses, opens one
 * LorsaVia_2 window and then clicks its buttons and edits its fields through PublicResources, the
 * way a user would. The window, its network and data threads, the run counter in LorsaVia.ini and
 * the RUN<n> folders carry over from test to test, so the state one test leaves is where the next
 * one starts. The first test runs first and the test that rewrites the settings runs last. record
 * waits for both threads to finish a run before the written board files are read back. It parses
 * those files as frames of FRAME_BYTES and compares them with the requested cycle count.
 */
package LorsaVia;

import static org.junit.jupiter.api.Assertions.*;

import LorsaVia.Command.FilePathSelectCommand;
import LorsaVia.Status.SoftwareStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the window as a user would, against the board stand-in from stubs/ on 127.0.0.1 to
 * 127.0.0.4. Runs in target/run (Surefire's working directory) with copies of the settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LorsaVia_2Test
{
	/**
	 * Byte length of one frame, 964 big-endian four-byte words; every board file must be a whole
	 * multiple of it.
	 */
	static final int FRAME_BYTES = 964 * 4;
	/**
	 * The board process, started once for the class and destroyed after the last test.
	 */
	static Process s_Boards;
	/**
	 * The one window under test, shared by all tests; its network and data threads start with it
	 * and keep running between tests.
	 */
	static LorsaVia_2 s_Window;
	/**
	 * Singleton holding the window's fields, status and console, which the tests read and write
	 * directly.
	 */
	static PublicResources s_Res;

	@BeforeAll
	static void startBoardsAndWindow() throws Exception
	{
		// Replaces copies left by an earlier build, so every build starts from the counter the
		// first test expects.
		for( String name : new String[] { "LorsaVia.conf", "LorsaVia.ini" } )
			Files.copy( Paths.get( "../..", name ), Paths.get( name ), StandardCopyOption.REPLACE_EXISTING );
		// Removes RUN folders of earlier builds so the RUN<n> paths checked later hold no old
		// frames; File.delete fails on a non-empty folder, so the files go first.
		for( File dir : new File( "." ).listFiles( ( d, n ) -> n.startsWith( "RUN" ) ) )
		{
			for( File f : dir.listFiles() )
				f.delete();
			dir.delete();
		}
		// Runs the stubs source file with the same JVM as the tests through the launcher's
		// single-file source mode, one board per address; stderr goes to the test output.
		s_Boards = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
			"../../stubs/BoardStandIn.java", "127.0.0.1:24242", "127.0.0.2:24242", "127.0.0.3:24242", "127.0.0.4:24242" )
			.redirectError( ProcessBuilder.Redirect.INHERIT ).start();
		BufferedReader out = new BufferedReader( new InputStreamReader( s_Boards.getInputStream() ) );
		// Each board prints its ready line after binding its sockets, so four lines mean all ports
		// accept before the window connects.
		for( int i = 0; i < 4; i++ )
			assertTrue( out.readLine().startsWith( "Board stand-in ready" ) );
		// Building the window loads the copied settings and starts its threads.
		s_Window = new LorsaVia_2();
		s_Res = PublicResources.getInst();
	}

	@AfterAll
	static void stopBoards()
	{
		// The board threads loop forever and would keep the process alive without this.
		s_Boards.destroy();
	}

	static void await( BooleanSupplier condition ) throws InterruptedException
	{
		// The condition is checked before the timeout, so a condition that becomes true on the
		// last 20 ms poll still passes.
		for( long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep( 20 ) )
			assertTrue( System.currentTimeMillis() < end, "timed out" );
	}

	static int count( String line )
	{
		// Splitting with limit -1 keeps trailing empty strings, so a match at the very end is
		// counted too; the argument is a regular expression, so each dot matches any character.
		return s_Res.m_Console.getText().split( line, -1 ).length - 1;
	}

	static String ini() throws IOException
	{
		// Trims the file, so a trailing newline doesn't affect the comparisons.
		return Files.readString( Paths.get( "LorsaVia.ini" ) ).trim();
	}

	// presses Start in the given mode and waits until both threads have finished the run
	static int record( JRadioButton mode ) throws Exception
	{
		Thread.sleep( 100 );	// both threads back in their idle loops
		// Counts taken before Start keep log lines from earlier runs from satisfying the wait
		// below.
		int queries = count( "Query finished." ), writes = count( "Writting finished." );
		mode.doClick();
		s_Window.m_FileRecvBtn.doClick();
		await( () -> s_Res.m_SoftStat == SoftwareStatus.SOFT_COMPLETED );
		// The status alone doesn't show that both threads have logged their end; these counts do.
		await( () -> count( "Query finished." ) > queries && count( "Writting finished." ) > writes );
		assertEquals( "COMPLETED", s_Res.m_SoftStatLabel.getText() );
		// The run number just recorded, which names its RUN<n> folder.
		return s_Res.m_RunCount;
	}

	// the frame counters of a board file that holds only whole frames beginning 0xFFFF5555
	static List<Integer> frames( int run, String prefix ) throws IOException
	{
		// A board file is a prefix before the output name, so with data.dat the master writes
		// mdata.dat.
		ByteBuffer data = ByteBuffer.wrap( Files.readAllBytes( Paths.get( "RUN" + run, prefix + s_Res.m_FilePath.getText() ) ) );
		// A partial frame at the end fails here.
		assertEquals( 0, data.limit() % FRAME_BYTES );
		List<Integer> counters = new ArrayList<>();
		for( int at = 0; at < data.limit(); at += FRAME_BYTES )
		{
			assertEquals( 0xFFFF5555, data.getInt( at ) );
			// The second word is the frame counter; a new connection restarts it at 0, which is
			// how the fault tests detect a reconnect.
			counters.add( data.getInt( at + 4 ) );
		}
		return counters;
	}

	static void assertRequestedFrames( int run, String... prefixes ) throws IOException
	{
		// The prefix is the assertion message, naming the board whose frame count differs from the
		// requested cycles.
		for( String prefix : prefixes )
			assertEquals( Integer.parseInt( s_Res.m_MasterReqEventTotal.getText() ), frames( run, prefix ).size(), prefix );
	}

	@Test
	@Order( 1 )
	void startShowsSettingsRunNumberAndThreads() throws Exception
	{
		// Values loaded from the copied LorsaVia.conf.
		assertEquals( "127.0.0.1", s_Res.m_MasterIPAddr.getText() );
		assertEquals( "127.0.0.4", s_Res.m_Slave3IPAddr.getText() );
		assertEquals( "24242", s_Res.m_Slave2Port.getText() );
		assertEquals( "100", s_Res.m_MasterReqEventTotal.getText() );
		assertEquals( "data.dat", s_Res.m_FilePath.getText() );
		assertEquals( "2048", s_Res.m_SlaveDACVal[31].getText() );
		assertEquals( "512", s_Res.m_Slave3HardThres2Val[0].getText() );
		// No run has been recorded yet, while the label below already shows the next number, 1.
		assertEquals( "RUNCOUNT=0", ini() );
		assertEquals( "1", s_Res.m_SoftStatRunNo.getText() );
		assertEquals( "IDLE", s_Res.m_SoftStatLabel.getText() );
		await( () -> count( "Network Thread : Thread Started." ) == 1 && count( "Data Process Thread : Thread Started." ) == 1 );
	}

	// types the threshold, presses Set and checks all 128 codes of the four boards
	static void setAll( JTextField box, JButton set, String mV, JTextField[][] boards, String code )
	{
		box.setText( mV );
		try
		{
			// doClick runs the listener on this thread, so a parse failure in it reaches this
			// catch.
			set.doClick();
		}
		catch( NumberFormatException e )
		{
			// a threshold that is not an integer changes no field
		}
		// A rejected value leaves the codes of the previous call, so a repeated expected code
		// checks that nothing changed.
		for( JTextField[] fields : boards )
			for( JTextField field : fields )
				assertEquals( code, field.getText() );
	}

	@Test
	void vthSetOffsetsEveryDACCodeAndClamps()
	{
		JTextField[][] dacs = { s_Res.m_MasterDACVal, s_Res.m_SlaveDACVal, s_Res.m_Slave2DACVal, s_Res.m_Slave3DACVal };
		JTextField box = s_Window.m_DACConfAllCh;
		JButton set = s_Window.m_DACConfAllChBtn;
		setAll( box, set, "100", dacs, "2375" );	// 2048 + 4095 * 100 / 1250
		// 1.5 is not an integer, so the codes stay at 2375 from the line above.
		setAll( box, set, "1.5", dacs, "2375" );
		// 4095 * 1000 / 1250 = 3276, and 2048 + 3276 = 5324 is clamped to 4095.
		setAll( box, set, "1000", dacs, "4095" );
		// 2048 - 3276 is below 0 and is clamped to 0.
		setAll( box, set, "-1000", dacs, "0" );
		// 0 mV returns every code to the 2048 loaded from the settings, the value later tests see.
		setAll( box, set, "0", dacs, "2048" );
	}

	@Test
	void adcthSetOffsetsEveryHT2CodeAndClamps()
	{
		JTextField[][] ht2s = { s_Res.m_MasterHardThres2Val, s_Res.m_SlaveHardThres2Val, s_Res.m_Slave2HardThres2Val, s_Res.m_Slave3HardThres2Val };
		JTextField box = s_Window.m_HT2ConfAllCh;
		JButton set = s_Window.m_HT2ConfAllChBtn;
		setAll( box, set, "-100", ht2s, "410" );	// 512 - 1023 * 100 / 1000
		// 1023 * 600 / 1000 = 613, and 512 + 613 = 1125 is clamped to 1023.
		setAll( box, set, "600", ht2s, "1023" );
		// 512 - 613 is below 0 and is clamped to 0.
		setAll( box, set, "-600", ht2s, "0" );
	}

	@Test
	void fileNameButtonOpensTheOutputFileChooser()
	{
		// The button sits on the same row as the output name field.
		assertEquals( s_Res.m_FilePath.getY(), s_Window.m_ConfFilePathSelectBtn.getY() );
		// Only the listener's type is checked; the button is not clicked.
		assertTrue( s_Window.m_ConfFilePathSelectBtn.getActionListeners()[0] instanceof FilePathSelectCommand );
	}

	@Test
	void oneBoardRunWritesCondMasterFileAndRunCount() throws Exception
	{
		// The memo ends up at the end of the run's .cond file.
		s_Res.m_Memo.setText( "beam test memo" );
		int run = record( s_Res.m_SingleModeButton );
		assertRequestedFrames( run, "m" );
		// Single mode writes only the master's m file.
		assertFalse( new File( "RUN" + run, "sdata.dat" ).exists() );
		String cond = Files.readString( Paths.get( "RUN" + run, "RUN" + run + ".cond" ) );
		assertTrue( cond.startsWith( "RUNNO : " + run + "\nMODE : Single\n--- Master ---\nIP : 127.0.0.1\nPort : 24242\n"
			+ "Request Cycle : 100\nFile Name : mdata.dat\n" ), cond );
		assertTrue( cond.endsWith( "--- Memo ---\nbeam test memo\n\n" ), cond );
		assertFalse( cond.contains( "--- Slave ---" ) );
		assertEquals( "RUNCOUNT=" + run, ini() );
		assertEquals( Integer.toString( run ), s_Res.m_SoftStatRunNo.getText() );
		// The written count matches the 100 requested cycles.
		assertEquals( "100", s_Res.m_WrittenCountLabel.getText() );
	}

	@Test
	void twoBoardsRunWritesMasterAndSlaveFiles() throws Exception
	{
		int run = record( s_Res.m_DoubleModeButton );
		assertRequestedFrames( run, "m", "s" );
		// Double mode writes the master and first slave files and no s2 file.
		assertFalse( new File( "RUN" + run, "s2data.dat" ).exists() );
	}

	@Test
	void fourBoardsRunWritesAllFourFiles() throws Exception
	{
		int run = record( s_Res.m_QuadModeButton );
		assertRequestedFrames( run, "m", "s", "s2", "s3" );
		assertTrue( Files.readString( Paths.get( "RUN" + run, "RUN" + run + ".cond" ) ).contains( "MODE : Quad\n" ) );
	}

	@Test
	void stopAbortsAQueryAndStartIsIgnoredUntilThen() throws Exception
	{
		s_Res.m_SingleModeButton.doClick();
		// 100000 cycles keep the query running long enough to press Start again and then Stop
		// during it.
		s_Res.m_MasterReqEventTotal.setText( "100000" );
		// A new run takes the number one past the current counter.
		int queries = count( "Query finished." ), writes = count( "Writting finished." ), run = s_Res.m_RunCount + 1;
		s_Window.m_FileRecvBtn.doClick();
		// Ten whole frames on disk show that the query is under way.
		await( () -> new File( "RUN" + run, "mdata.dat" ).length() >= 10 * FRAME_BYTES );
		String runCount = ini();
		// A second Start during the query must change neither the status nor the counter.
		s_Window.m_FileRecvBtn.doClick();
		Thread.sleep( 300 );
		assertEquals( SoftwareStatus.SOFT_QUERY, s_Res.m_SoftStat );
		assertEquals( runCount, ini() );

		s_Window.m_FileStopBtn.doClick();
		// The status is already ABORT when doClick returns.
		assertEquals( "ABORT", s_Res.m_SoftStatLabel.getText() );
		assertTrue( s_Res.m_Console.getText().contains( "GEMFE2 : Query aborted!!\n" ) );
		// Both threads still finish and log, leaving only whole frames in the partial file.
		await( () -> count( "Query finished." ) > queries && count( "Writting finished." ) > writes );
		assertFalse( frames( run, "m" ).isEmpty() );

		s_Res.m_MasterReqEventTotal.setText( "100" );
		// The aborted run kept its number, so this run takes the following one.
		assertEquals( run + 1, record( s_Res.m_SingleModeButton ) );
		assertRequestedFrames( run + 1, "m" );
	}

	@Test
	void calModeReportsNotApplicableAndWritesNothing() throws Exception
	{
		String runCount = ini();
		s_Res.m_CalModeButton.doClick();
		s_Window.m_FileRecvBtn.doClick();
		await( () -> s_Res.m_Console.getText().contains( "Network Thread : ERROR : CAL mode not applicable." )
			&& s_Res.m_Console.getText().contains( "Data Process Thread : ERROR : CAL mode not applicable." ) );
		// Stop ends the Cal attempt before the folder check.
		s_Window.m_FileStopBtn.doClick();
		Thread.sleep( 200 );
		assertEquals( runCount, ini() );
		assertFalse( new File( "RUN" + ( s_Res.m_RunCount + 1 ) ).exists() );
		// Clearing the console does not disturb record, which compares counts before and after
		// each run.
		s_Res.m_Console.setText( "" );
	}

	// records 5 cycles in the given mode, the master being a board whose first connection goes wrong
	// at stream word `at`: "bad" sends 0xFFFFFFFF from there, "close" ends the stream there and
	// "skip" starts the stream there, in mid-frame; returns the master file's frame counters
	static List<Integer> recordWithFaultyMaster( JRadioButton mode, String fault, int at ) throws Exception
	{
		// Port 24243 at the master address, beside the board process's 24242, so only the master
		// reads from this server.
		ServerSocket faulty = new ServerSocket( 24243, 8, InetAddress.getByName( "127.0.0.1" ) );
		// Numbers the connections: only the first one is faulty, and later ones stream good
		// frames.
		AtomicInteger connections = new AtomicInteger();
		Thread server = new Thread( () -> {
			while( true )
			{
				try( Socket socket = faulty.accept() )
				{
					DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
					boolean first = connections.getAndIncrement() == 0;
					// Streams words shaped like a board's, with the header, the counter n / 964
					// and then each word's own position; for skip the first connection starts at
					// word at, and for close it stops before it.
					for( int n = first && fault.equals( "skip" ) ? at : 0; !( first && fault.equals( "close" ) && n == at ); n++ )
					{
						int word = n % 964;
						// -1 goes out as 0xFFFFFFFF.
						out.writeInt( first && fault.equals( "bad" ) && n >= at ? -1 : word == 0 ? 0xFFFF5555 : word == 1 ? n / 964 : word );
						if( word == 963 )
							Thread.sleep( 1 );
					}
				}
				catch( IOException e )
				{
					// Closing the socket in finally makes accept throw and ends the thread; other
					// IO errors, such as the reader closing the connection, go on to the next
					// accept.
					if( faulty.isClosed() )
						return;
				}
				catch( InterruptedException e )
				{
					return;
				}
			}
		} );
		server.start();
		s_Res.m_MasterPort.setText( "24243" );
		s_Res.m_MasterReqEventTotal.setText( "5" );
		try
		{
			int run = record( mode );
			// Exactly two connections: the faulty one and the single reconnect that completes the
			// five cycles.
			assertEquals( 2, connections.get() );
			return frames( run, "m" );
		}
		finally
		{
			// Restores the settings other tests use even when an assertion above fails.
			s_Res.m_MasterPort.setText( "24242" );
			s_Res.m_MasterReqEventTotal.setText( "100" );
			faulty.close();
			server.join( 5000 );	// the port is free once the thread blocked in accept has left it
		}
	}

	@Test
	void badWordOrClosedStreamResetsDropsThePartialFrameAndReconnects() throws Exception
	{
		// Word 2 * 964 + 250 lies inside frame 2, so frames 0 and 1 are kept, the partial frame 2
		// is dropped, and the reconnect restarts at 0, giving 0, 1 then 0, 1, 2 for five cycles.
		assertEquals( List.of( 0, 1, 0, 1, 2 ), recordWithFaultyMaster( s_Res.m_SingleModeButton, "bad", 2 * 964 + 250 ) );
		assertTrue( s_Res.m_Console.getText().contains( "Data Process Thread : ERROR : val = 0xFFFFFFFF." ) );
		// A stream that ends at the same word gives the same file.
		assertEquals( List.of( 0, 1, 0, 1, 2 ), recordWithFaultyMaster( s_Res.m_SingleModeButton, "close", 2 * 964 + 250 ) );
	}

	@Test
	void streamStartingInMidFrameFailsTheHeaderCheckAndReconnects() throws Exception
	{
		// The first connection starts 250 words into frame 0, so the first read lacks the header,
		// nothing from that connection is kept and the reconnect supplies counters 0 to 4.
		assertEquals( List.of( 0, 1, 2, 3, 4 ), recordWithFaultyMaster( s_Res.m_SingleModeButton, "skip", 250 ) );
		assertTrue( s_Res.m_Console.getText().contains( "Data Process Thread : ERROR : Header not found." ) );
		// In Quad mode the same master fault is reported by a different message, while the three
		// slaves of the board process still deliver five whole frames each.
		assertEquals( List.of( 0, 1, 2, 3, 4 ), recordWithFaultyMaster( s_Res.m_QuadModeButton, "skip", 250 ) );
		assertTrue( s_Res.m_Console.getText().contains( "Master Data Process : ERROR : Header strange = FA." ) );
		for( String prefix : new String[] { "s", "s2", "s3" } )
			assertEquals( List.of( 0, 1, 2, 3, 4 ), frames( s_Res.m_RunCount, prefix ) );
	}

	// presses Start with one bad setting, waits for ABORT and for the other thread to finish too, then
	// checks that the run made one RUN folder at most (none when the network thread aborts before the
	// data thread has started), and puts the setting back
	static void abortsWith( JTextField field, String bad ) throws Exception
	{
		String good = field.getText();
		// The number the run takes if it creates its folder.
		int run = s_Res.m_RunCount + 1;
		field.setText( bad );
		s_Window.m_FileRecvBtn.doClick();
		await( () -> s_Res.m_SoftStat == SoftwareStatus.SOFT_ABORT );
		// Gives the other thread time to finish after the abort.
		Thread.sleep( 1000 );
		assertTrue( ini().equals( "RUNCOUNT=" + run ) || ini().equals( "RUNCOUNT=" + ( run - 1 ) ), ini() );
		assertEquals( "ABORT", s_Res.m_SoftStatLabel.getText() );
		field.setText( good );
	}

	@Test
	void aBadSettingOrAnOfflineBoardAbortsAndTheNextRunWorks() throws Exception
	{
		// Single mode, so only the master settings are read.
		s_Res.m_SingleModeButton.doClick();
		Thread.sleep( 100 );
		// An empty cycle count, an output path in a missing folder and a port that is not a number
		// each abort the run.
		abortsWith( s_Res.m_MasterReqEventTotal, "" );
		abortsWith( s_Res.m_FilePath, "nodir/data.dat" );
		abortsWith( s_Res.m_MasterPort, "port" );
		assertTrue( s_Res.m_Console.getText().contains( "Network Thread : ERROR : For input string: \"port\"" ) );

		// no board answers the register writes at this address: the setup gives up, and Stop ends the query
		s_Res.m_MasterIPAddr.setText( "127.0.0.5" );
		s_Window.m_FileRecvBtn.doClick();
		// Time for the register setup to give up before Stop is pressed.
		Thread.sleep( 1500 );
		s_Window.m_FileStopBtn.doClick();
		s_Res.m_MasterIPAddr.setText( "127.0.0.1" );
		// A normal run afterwards still writes the requested frames.
		assertRequestedFrames( record( s_Res.m_SingleModeButton ), "m" );
	}

	@Test
	@Order( Integer.MAX_VALUE )
	void startWithOnlyTheMasterKeysLeavesTheSlaveFieldsEmpty() throws Exception
	{
		// Runs last because it rewrites the settings and builds a second window over the shared
		// resources.
		Path conf = Paths.get( "LorsaVia.conf" );
		List<String> lines = Files.readAllLines( conf );
		// Keeps only the lines starting with M or FILEPATH, dropping every slave key.
		Files.write( conf, lines.stream().filter( line -> line.startsWith( "M" ) || line.startsWith( "FILEPATH" ) ).toList() );
		try
		{
			new LorsaVia_2();
		}
		finally
		{
			// Restores the file even if the constructor throws.
			Files.write( conf, lines );
		}
		assertEquals( "2048", s_Res.m_MasterDACVal[31].getText() );
		assertEquals( "512", s_Res.m_MasterHardThres2Val[0].getText() );
		// With no slave keys, the new window leaves slave fields empty and their initial values at
		// 0.
		assertEquals( "", s_Res.m_SlaveIPAddr.getText() );
		assertEquals( "", s_Res.m_Slave3DACVal[0].getText() );
		assertEquals( 0, s_Res.m_Slave2HT2ValInit[31] );
	}
}
