/*
 * Stand-in for the front-end readout boards, not their firmware: it lets LorsaVia run its
 * acquisition on one machine without the hardware.
 *
 * Each board answers register writes on UDP <ip>:4660 and streams frames on TCP <ip>:<port>.
 * A frame is 4 + 16 x nClock big-endian words, nClock being the value last written to
 * register 7: the header 0xFFFF5555, a frame counter, nClock, a trigger time in ms, then
 * 16 channels x nClock sample words that it computes as a pulse over a pedestal.
 *
 * Run without a build, one board an argument:
 *   java stubs/BoardStandIn.java 127.0.0.1:24242 127.0.0.2:24242 127.0.0.3:24242 127.0.0.4:24242
 */
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoardStandIn
{
	static final int UDP_PORT = 4660;
	static final int CLOCK_REGISTER = 7;
	static final int TRIGGER_PERIOD_MS = 10;

	public static void main( String[] args ) throws IOException
	{
		for( String arg : args )
		{
			int colon = arg.lastIndexOf( ':' );
			Board board = new Board( arg.substring( 0, colon ), Integer.parseInt( arg.substring( colon + 1 ) ) );
			new Thread( board::serveRegisters ).start();
			new Thread( board::serveData ).start();
			System.out.println( "Board stand-in ready on " + arg );
		}
	}

	static class Board
	{
		Board( String ip, int tcpPort ) throws IOException
		{
			InetAddress addr = InetAddress.getByName( ip );
			m_Udp = new DatagramSocket( new InetSocketAddress( addr, UDP_PORT ) );
			m_Tcp = new ServerSocket( tcpPort, 8, addr );
		}

		// register write: byte 0 version, 1 type, 2 id, 3 length, 4-7 address, 8.. data
		void serveRegisters()
		{
			byte[] buf = new byte[256];
			try
			{
				while( true )
				{
					DatagramPacket packet = new DatagramPacket( buf, buf.length );
					m_Udp.receive( packet );
					int len = buf[3] & 0xFF;
					if( packet.getLength() < 8 + len || ( buf[1] & 0x80 ) == 0 )
						continue;
					int addr = ( buf[4] & 0xFF ) << 24 | ( buf[5] & 0xFF ) << 16 | ( buf[6] & 0xFF ) << 8 | ( buf[7] & 0xFF );
					for( int i = 0; i < len; i++ )
						m_Registers.put( addr + i, buf[8 + i] & 0xFF );
					buf[1] |= 0x08;	// acknowledge
					m_Udp.send( new DatagramPacket( buf, 8 + len, packet.getSocketAddress() ) );
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		// one connection after another; each gets whole frames until the reader closes it
		void serveData()
		{
			while( true )
			{
				try( Socket socket = m_Tcp.accept() )
				{
					DataOutputStream out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
					long start = System.currentTimeMillis();
					for( int frame = 0; ; frame++ )
					{
						int nClock = m_Registers.getOrDefault( CLOCK_REGISTER, 0 );
						out.writeInt( 0xFFFF5555 );
						out.writeInt( frame & 0x7FFFFFFF );
						out.writeInt( nClock );
						out.writeInt( (int)( ( System.currentTimeMillis() - start ) & 0x7FFFFFFF ) );
						int amplitude = 200 + frame % 1000;
						for( int ch = 0; ch < 16; ch++ )
							for( int clock = 0; clock < nClock; clock++ )
							{
								// pedestal 100 plus a pulse peaking at clock 10; 12-bit value, channel above it
								int adc = 100 + amplitude * clock * 10 / ( 100 + clock * clock ) * ( ch + 1 ) / 16;
								out.writeInt( ch << 16 | Math.min( adc, 4095 ) );
							}
						out.flush();
						Thread.sleep( TRIGGER_PERIOD_MS );
					}
				}
				catch( IOException e )
				{
					// the reader closed the connection: wait for the next one
				}
				catch( InterruptedException e )
				{
					return;
				}
			}
		}

		DatagramSocket m_Udp;
		ServerSocket m_Tcp;
		Map<Integer, Integer> m_Registers = new ConcurrentHashMap<>();
	}
}
