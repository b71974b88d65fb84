/*
 * Runs the network side of data taking as a polling loop over the shared PublicResources state.
 * When the status is SOFT_QUERY, it reads the selected mode button and configures one, two or four
 * modules with register writes over UDP. It then opens one TCP connection per module and copies
 * fixed 10000-byte blocks from each into that module's ring buffer. m_ResetMode, set outside this
 * code, makes the query close every connection, clear the buffers and reconnect. m_HasTermReq or a
 * status change ends the query. Configuration always comes before the TCP connections.
 */
package LorsaVia.Thread;

import LorsaVia.PublicResources;
import LorsaVia.Status.SoftwareStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

// socket communication
public class NetworkThread implements Runnable {
	@Override
	public void run() {
		// The same instance holds every flag, text field and ring buffer that this loop and the
		// query methods poll, so their changes show up here without any hand-off.
		PublicResources publicResource = PublicResources.getInst();
		publicResource.m_Console.append("Network Thread : Thread Started.\n");
		try {
		// Each query method blocks until termination, a status change or an exception, and then
		// control comes back here. If the status is still SOFT_QUERY, the selected mode is queried
		// again from scratch, with setup included.
		while (true) {
			if (publicResource.m_SoftStat == SoftwareStatus.SOFT_EXIT) {
				break;
			}
			else if (publicResource.m_SoftStat == SoftwareStatus.SOFT_QUERY) {
				// Cleared each time a query starts, before the mode is dispatched.
				publicResource.m_IsWriteRequested = false;
				// single mode
				if (publicResource.m_SingleModeButton.isSelected()) {
					querySingle();
				}
				// double mode
				else if (publicResource.m_DoubleModeButton.isSelected()) {
					queryDouble();
				}
				// quad mode
				else if (publicResource.m_QuadModeButton.isSelected()) {
					queryQuad();
				}
				// cal mode
				else if (publicResource.m_CalModeButton.isSelected()) {
					publicResource.m_Console.append("Network Thread : ERROR : CAL mode not applicable.\n");
				}
			}
			else {
				// The 1 ms sleep applies only when no query is wanted, so the idle loop does not
				// spin at full speed.
				Thread.sleep(1);
			}
				
		}
		}
		catch (InterruptedException e) {
			// Only the idle sleep above can throw this, so an interrupt ends the thread through
			// the stopped message below.
			publicResource.m_Console.append(e.getMessage());
		}
		publicResource.m_Console.append("Network Thread : Thread Stopped.\n");
	}
	
	// query a single module
	public void querySingle() {
		// Serves one module: it sends the setup over UDP, connects over TCP, then fills
		// m_MasterRingBuffer 10000 bytes at a time until m_HasTermReq is raised or the status
		// leaves SOFT_QUERY.
		InputStream masterReader = null;
		OutputStream masterWriter = null;
		// slot info
		PublicResources publicResource = PublicResources.getInst();
		try {
			String masterIP = publicResource.m_MasterIPAddr.getText();
			// Port text that is not an integer throws NumberFormatException, which aborts the run
			// below.
			int masterTCPPort = Integer.parseInt(publicResource.m_MasterPort.getText());		// TCP
			// The UDP port for register writes is fixed for every module; only the TCP data port
			// comes from the text field.
			int masterUDPPort = 4660;			// UDP
			// send config command
			setupModule(masterIP, masterUDPPort);
			// This is reached only when every register write in setupModule got an answer; a
			// timeout skips it and jumps to the IOException handler.
			publicResource.m_Console.append("Network Thread : Module setup done.\n");
			// socket
			Socket masterSocket = new Socket(masterIP, masterTCPPort);
			// The writer stream is never written to; it is opened and closed together with the
			// socket.
			masterReader = masterSocket.getInputStream();
			masterWriter = masterSocket.getOutputStream();
			// The event counter is zeroed at the start of every query, so counts do not carry over
			// between runs.
			publicResource.m_EventCount = 0;
			// Status is tested only at the bottom of each pass, so one pass runs even if the
			// status changed just before the loop.
			while (!publicResource.m_HasTermReq) {
				// reset mode
				if (publicResource.m_ResetMode) {
					// close
					masterWriter.close();
					// Closing, clearing and reopening start reading from an empty buffer and a new
					// stream. Lowering m_ResetMode afterwards means the next pass reads normally
					// instead of reconnecting again.
					masterReader.close();
					masterSocket.close();
					// clear ring buffer
					publicResource.m_MasterRingBuffer.clear();	
					// open again
					masterSocket = new Socket(masterIP, masterTCPPort);
					masterReader = masterSocket.getInputStream();
					masterWriter = masterSocket.getOutputStream();
					// reset done
					publicResource.m_ResetMode = false;
				}
				// normal mode
				else {
					// If the ring buffer is nearly full, fill it with -1.
					if (publicResource.m_MasterRingBuffer.rest() <= 200000) {
						// Writes 190000 bytes of 0xFF one at a time through advanceWritePos(1),
						// then parks in the wait loop. The continue skips the status check at the
						// bottom, so this pass ends only through a reset or m_HasTermReq.
						for (int i = 0; i < 190000; ++i) {
							publicResource.m_MasterRingBuffer.m_Buf[publicResource.m_MasterRingBuffer.m_WritePos] = -1;
							publicResource.m_MasterRingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							// Polls every millisecond; nothing is read from the socket while
							// waiting.
							sleep(1);
						}
						continue;
					}
					// Otherwise receive data.
					else {
						// read from socket
						int writePos = publicResource.m_MasterRingBuffer.m_WritePos;
						// read may return fewer bytes than asked, so the loop adds up partial
						// reads until a full block arrives. For example, reads of 4000 and then
						// 6000 give sumBytes 4000, then 10000, and the loop ends.
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							// The bytes land directly in the ring buffer's array at writePos, with
							// no intermediate copy; the write position moves only after the whole
							// block.
							nbyte = masterReader.read(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							// End of stream: the module closed the connection. The rest of the block
							// is filled with -1, so the data thread finds 0xFFFFFFFF and asks for the
							// reset that reconnects.
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							// A read of zero bytes leaves sumBytes unchanged and the loop just
							// asks again.
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_MasterRingBuffer.advanceWritePos(numBytes);	
					}
				}
				// This is checked after each block or reset, so a status change takes effect
				// within one 10000-byte read.
				if (publicResource.m_SoftStat != SoftwareStatus.SOFT_QUERY) {
					break;
				}
			}
			// close
			masterWriter.close();
			// Closing here runs only on normal exit; an exception thrown inside the loop goes
			// straight to the handlers below.
			masterReader.close();
			masterSocket.close();
			// After this message, run() sees the current status: SOFT_QUERY repeats the query,
			// anything else idles or exits.
			publicResource.m_Console.append("Network Thread : Query finished.\n");
		}
		catch (UnknownHostException e) {
			// UnknownHostException is a subclass of IOException, so it must be caught first. Both
			// handlers only print, and the status stays as it was, so run() retries the query
			// while it is still SOFT_QUERY.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			// A bad port number instead ends the run through abort, which leaves SOFT_QUERY.
			abort(e);
		}
	}
	
	/**
	 * Serves two modules over one pass-by-pass switch: bMasterMode picks which connection reads
	 * the next block. After a block, reading moves to the other buffer once that buffer's rest()
	 * is more than 10000 above the current one's.
	 */
	public void queryDouble() {
		InputStream masterReader = null;
		OutputStream masterWriter = null;
		InputStream slaveReader = null;
		OutputStream slaveWriter = null;
		// slot info
		PublicResources publicResource = PublicResources.getInst();
		try {
			String masterIP = publicResource.m_MasterIPAddr.getText();
			int masterTCPPort = Integer.parseInt(publicResource.m_MasterPort.getText());		// TCP
			int masterUDPPort = 4660;			// UDP
			String slaveIP = publicResource.m_SlaveIPAddr.getText();
			int slaveTCPPort = Integer.parseInt(publicResource.m_SlavePort.getText());		// TCP
			int slaveUDPPort = 4660;			// UDP
			// send config command
			setupModule(masterIP, masterUDPPort);
			// Both modules are configured before either TCP connection opens; a failed write to
			// the slave leaves the master configured but not connected.
			setupModule(slaveIP, slaveUDPPort);
			publicResource.m_Console.append("Network Thread : Module setup done.\n");
			// socket
			Socket masterSocket = new Socket(masterIP, masterTCPPort);
			masterReader = masterSocket.getInputStream();
			masterWriter = masterSocket.getOutputStream();
			Socket slaveSocket = new Socket(slaveIP, slaveTCPPort);
			slaveReader = slaveSocket.getInputStream();
			slaveWriter = slaveSocket.getOutputStream();
			publicResource.m_EventCount = 0;
			// Reading always starts with the master, both here and after a reset.
			boolean bMasterMode = true;
			// Unlike querySingle, termination and status are both tested before each pass.
			while (!publicResource.m_HasTermReq && publicResource.m_SoftStat == SoftwareStatus.SOFT_QUERY) {
				// reset mode
				if (publicResource.m_ResetMode) {
					// close
					slaveWriter.close();
					// Both connections go down before the buffers are cleared, with a 1 ms pause,
					// and the master is reconnected before the slave.
					slaveReader.close();	
					slaveSocket.close();
					masterWriter.close();
					masterReader.close();
					masterSocket.close();
					sleep(1);
					// clear ring buffer
					publicResource.m_MasterRingBuffer.clear();	
					publicResource.m_SlaveRingBuffer.clear();
					// open again
					masterSocket = new Socket(masterIP, masterTCPPort);
					masterReader = masterSocket.getInputStream();
					masterWriter = masterSocket.getOutputStream();
					slaveSocket = new Socket(slaveIP, slaveTCPPort);
					slaveReader = slaveSocket.getInputStream();
					slaveWriter = slaveSocket.getOutputStream();
					// reset done
					publicResource.m_ResetMode = false;
					// Reset also returns the turn to the master, so both buffers refill from the
					// same starting point.
					bMasterMode = true;
				}
				// normal mode
				else {
					// skip while the current ring buffer is too full
					if (publicResource.m_MasterRingBuffer.rest() <= 100000 && bMasterMode
						|| publicResource.m_SlaveRingBuffer.rest() <= 100000 && !bMasterMode) {
						// When the current buffer's rest() is at or below 100000, the pass retries
						// at once without sleeping or reading. It loops until rest() grows or a
						// reset or termination arrives.
						continue;
					}
					// If the current ring buffer is nearly full, fill it with -1.
					else if (publicResource.m_MasterRingBuffer.rest() <= 200000 && bMasterMode) {
						// The earlier 100000 test means this runs only for rest() in
						// 100001..200000. Here 10000 bytes of 0xFF are written, not 190000 as in
						// the other modes, and there is no continue; after the wait the loop
						// condition decides.
						for (int i = 0; i < 10000; ++i) {
							publicResource.m_MasterRingBuffer.m_Buf[publicResource.m_MasterRingBuffer.m_WritePos] = -1;
							publicResource.m_MasterRingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
					}
					else if (publicResource.m_SlaveRingBuffer.rest() <= 200000 && !bMasterMode) {
						// Same marking and wait as for the master, applied to the slave buffer
						// while it holds the turn.
						for (int i = 0; i < 10000; ++i) {
							publicResource.m_SlaveRingBuffer.m_Buf[publicResource.m_SlaveRingBuffer.m_WritePos] = -1;
							publicResource.m_SlaveRingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
					}
					// Otherwise receive data.
					else if (bMasterMode) {
						// read from socket
						int writePos = publicResource.m_MasterRingBuffer.m_WritePos;
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = masterReader.read(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_MasterRingBuffer.advanceWritePos(numBytes);
						// Example: if the master's rest() drops to 480000 after a block while the
						// slave's is 500000, then 500000 > 490000 and the next block comes from
						// the slave. The 10000 margin equals one block, so turns change only when
						// the buffers are at least a block apart.
						if (publicResource.m_SlaveRingBuffer.rest() > publicResource.m_MasterRingBuffer.rest() + 10000) {
							bMasterMode = false;
						}
					}
					else {
						// read from socket
						int writePos = publicResource.m_SlaveRingBuffer.m_WritePos;
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = slaveReader.read(publicResource.m_SlaveRingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_SlaveRingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_SlaveRingBuffer.advanceWritePos(numBytes);
						// Mirror test: the turn goes back to the master once its rest() exceeds
						// the slave's by more than one block.
						if (publicResource.m_MasterRingBuffer.rest() > publicResource.m_SlaveRingBuffer.rest() + 10000) {
							bMasterMode = true;
						}
					}
				}	
			}
			// close
			slaveWriter.close();
			// Slave streams close before the master's, in the same order as in the reset branch.
			slaveReader.close();	
			slaveSocket.close();
			masterWriter.close();
			masterReader.close();
			masterSocket.close();
			publicResource.m_Console.append("Network Thread : Query finished.\n");
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			abort(e);
		}
	}
	
	/**
	 * Serves four modules with the same read and reset scheme, but after each block the next turn
	 * goes to whichever buffer reports the largest rest().
	 */
	public void queryQuad() {
		InputStream masterReader = null;
		OutputStream masterWriter = null;
		InputStream slaveReader = null;
		OutputStream slaveWriter = null;
		InputStream slave2Reader = null;
		OutputStream slave2Writer = null;
		InputStream slave3Reader = null;
		OutputStream slave3Writer = null;
		// slot info
		PublicResources publicResource = PublicResources.getInst();
		try {
			String masterIP = publicResource.m_MasterIPAddr.getText();
			int masterTCPPort = Integer.parseInt(publicResource.m_MasterPort.getText());		// TCP
			int masterUDPPort = 4660;			// UDP
			String slaveIP = publicResource.m_SlaveIPAddr.getText();
			int slaveTCPPort = Integer.parseInt(publicResource.m_SlavePort.getText());		// TCP
			int slaveUDPPort = 4660;			// UDP
			String slave2IP = publicResource.m_Slave2IPAddr.getText();
			int slave2TCPPort = Integer.parseInt(publicResource.m_Slave2Port.getText());		// TCP
			int slave2UDPPort = 4660;			// UDP
			String slave3IP = publicResource.m_Slave3IPAddr.getText();
			int slave3TCPPort = Integer.parseInt(publicResource.m_Slave3Port.getText());		// TCP
			int slave3UDPPort = 4660;			// UDP
			// send config command
			setupModule(masterIP, masterUDPPort);
			setupModule(slaveIP, slaveUDPPort);
			setupModule(slave2IP, slave2UDPPort);
			setupModule(slave3IP, slave3UDPPort);
			publicResource.m_Console.append("Network Thread : Module setup done.\n");
			// socket
			Socket masterSocket = new Socket(masterIP, masterTCPPort);
			masterReader = masterSocket.getInputStream();
			masterWriter = masterSocket.getOutputStream();
			Socket slaveSocket = new Socket(slaveIP, slaveTCPPort);
			slaveReader = slaveSocket.getInputStream();
			slaveWriter = slaveSocket.getOutputStream();
			Socket slave2Socket = new Socket(slave2IP, slave2TCPPort);
			slave2Reader = slave2Socket.getInputStream();
			slave2Writer = slave2Socket.getOutputStream();
			Socket slave3Socket = new Socket(slave3IP, slave3TCPPort);
			slave3Reader = slave3Socket.getInputStream();
			slave3Writer = slave3Socket.getOutputStream();
			publicResource.m_EventCount = 0;
			boolean bMasterMode = true;
			// Exactly one of the four turn flags is true at any time; the selection at the bottom
			// of each pass resets all of them and then sets one.
			boolean bSlaveMode = false;
			boolean bSlave2Mode = false;
			boolean bSlave3Mode = false;
			// Both termination and status are tested before every pass, as in queryDouble.
			while (!publicResource.m_HasTermReq && publicResource.m_SoftStat == SoftwareStatus.SOFT_QUERY) {
				// reset mode
				if (publicResource.m_ResetMode) {
					// close
					slaveWriter.close();
					// All four connections close before any buffer is cleared, and they reopen in
					// master, slave, slave2, slave3 order.
					slaveReader.close();	
					slaveSocket.close();
					slave2Writer.close();
					slave2Reader.close();	
					slave2Socket.close();
					slave3Writer.close();
					slave3Reader.close();	
					slave3Socket.close();
					masterWriter.close();
					masterReader.close();
					masterSocket.close();
					sleep(1);
					// clear ring buffer
					publicResource.m_MasterRingBuffer.clear();	
					publicResource.m_SlaveRingBuffer.clear();
					publicResource.m_Slave2RingBuffer.clear();
					publicResource.m_Slave3RingBuffer.clear();
					// open again
					masterSocket = new Socket(masterIP, masterTCPPort);
					masterReader = masterSocket.getInputStream();
					masterWriter = masterSocket.getOutputStream();
					slaveSocket = new Socket(slaveIP, slaveTCPPort);
					slaveReader = slaveSocket.getInputStream();
					slaveWriter = slaveSocket.getOutputStream();
					slave2Socket = new Socket(slave2IP, slave2TCPPort);
					slave2Reader = slave2Socket.getInputStream();
					slave2Writer = slave2Socket.getOutputStream();
					slave3Socket = new Socket(slave3IP, slave3TCPPort);
					slave3Reader = slave3Socket.getInputStream();
					slave3Writer = slave3Socket.getOutputStream();
					// reset done
					publicResource.m_ResetMode = false;
					bMasterMode = true;
					// Chained assignment clears the three slave flags so the master is the only
					// one holding the turn.
					bSlaveMode = bSlave2Mode = bSlave3Mode = false;
				}
				// normal mode
				else {
					// skip while the current ring buffer is too full
					if (publicResource.m_MasterRingBuffer.rest() <= 100000 && bMasterMode
						|| publicResource.m_SlaveRingBuffer.rest() <= 100000 && bSlaveMode
						|| publicResource.m_Slave2RingBuffer.rest() <= 100000 && bSlave2Mode
						|| publicResource.m_Slave3RingBuffer.rest() <= 100000 && bSlave3Mode) {
						// Same no-sleep retry as in queryDouble, applied to whichever buffer holds
						// the turn.
						continue;
					}
					// If the current ring buffer is nearly full, fill it with -1.
					else if (publicResource.m_MasterRingBuffer.rest() <= 200000 && bMasterMode) {
						// Uses the same 190000-byte marking and continue as querySingle, so the
						// pass ends only through a reset or termination.
						for (int i = 0; i < 190000; ++i) {
							publicResource.m_MasterRingBuffer.m_Buf[publicResource.m_MasterRingBuffer.m_WritePos] = -1;
							publicResource.m_MasterRingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
						continue;
					}
					else if (publicResource.m_SlaveRingBuffer.rest() <= 200000 && bSlaveMode) {
						// This branch and the next two repeat the master's marking for the slave
						// buffer holding the turn.
						for (int i = 0; i < 190000; ++i) {
							publicResource.m_SlaveRingBuffer.m_Buf[publicResource.m_SlaveRingBuffer.m_WritePos] = -1;
							publicResource.m_SlaveRingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
						continue;
					}
					else if (publicResource.m_Slave2RingBuffer.rest() <= 200000 && bSlave2Mode) {
						for (int i = 0; i < 190000; ++i) {
							publicResource.m_Slave2RingBuffer.m_Buf[publicResource.m_Slave2RingBuffer.m_WritePos] = -1;
							publicResource.m_Slave2RingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
						continue;
					}
					else if (publicResource.m_Slave3RingBuffer.rest() <= 200000 && bSlave3Mode) {
						for (int i = 0; i < 190000; ++i) {
							publicResource.m_Slave3RingBuffer.m_Buf[publicResource.m_Slave3RingBuffer.m_WritePos] = -1;
							publicResource.m_Slave3RingBuffer.advanceWritePos(1);
						}
						// wait for reset or termination
						while (!publicResource.m_ResetMode && !publicResource.m_HasTermReq) {
							sleep(1);
						}
						continue;
					}
					// Otherwise receive data.
					else if (bMasterMode) {
						// read from socket
						int writePos = publicResource.m_MasterRingBuffer.m_WritePos;
						// Each of the four read branches fills one full block by accumulating
						// partial reads, exactly as in querySingle, into its own module's buffer.
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = masterReader.read(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_MasterRingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_MasterRingBuffer.advanceWritePos(numBytes);
					}
					else if (bSlaveMode) {
						// read from socket
						int writePos = publicResource.m_SlaveRingBuffer.m_WritePos;
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = slaveReader.read(publicResource.m_SlaveRingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_SlaveRingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_SlaveRingBuffer.advanceWritePos(numBytes);
					}
					else if (bSlave2Mode) {
						// read from socket
						int writePos = publicResource.m_Slave2RingBuffer.m_WritePos;
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = slave2Reader.read(publicResource.m_Slave2RingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_Slave2RingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_Slave2RingBuffer.advanceWritePos(numBytes);
					}
					else if (bSlave3Mode) {
						// read from socket
						int writePos = publicResource.m_Slave3RingBuffer.m_WritePos;
						int nbyte = 0;
						int sumBytes = 0;
						int numBytes = 10000;
						while (sumBytes < numBytes) {
							nbyte = slave3Reader.read(publicResource.m_Slave3RingBuffer.m_Buf, writePos + sumBytes, numBytes - sumBytes);
							if (nbyte == -1) {
								Arrays.fill(publicResource.m_Slave3RingBuffer.m_Buf, writePos + sumBytes, writePos + numBytes, (byte)-1);
								break;
							}
							sumBytes += nbyte;
						}
						// advance 10k bytes
						publicResource.m_Slave3RingBuffer.advanceWritePos(numBytes);
					}	
					// next read goes to the buffer with the largest rest
					int mrest = publicResource.m_MasterRingBuffer.rest();
					int srest = publicResource.m_SlaveRingBuffer.rest();
					int s2rest = publicResource.m_Slave2RingBuffer.rest();
					int s3rest = publicResource.m_Slave3RingBuffer.rest();
					// The largest of the four rest() values decides the next turn.
					int maxrest = Math.max(Math.max(mrest, srest), Math.max(s2rest, s3rest));
					bMasterMode = bSlaveMode = bSlave2Mode = bSlave3Mode = false;
					// Ties go to slave, then slave2, then slave3, and the master last. From four
					// empty buffers this gives a rotation: the master reads first, then the three
					// equal slaves win in order, then the master again.
					if (srest == maxrest) bSlaveMode = true;
					else if (s2rest == maxrest) bSlave2Mode = true;
					else if (s3rest == maxrest) bSlave3Mode = true;
					else bMasterMode = true;
				}
			}
			// close
			slaveWriter.close();
			// Normal-exit cleanup closes the slaves first, then the master, as in the reset
			// branch.
			slaveReader.close();	
			slaveSocket.close();
			slave2Writer.close();
			slave2Reader.close();	
			slave2Socket.close();
			slave3Writer.close();
			slave3Reader.close();	
			slave3Socket.close();
			masterWriter.close();
			masterReader.close();
			masterSocket.close();
			// run() decides what happens next from the status left behind.
			publicResource.m_Console.append("Network Thread : Query finished.\n");
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			abort(e);
		}
	}

	// send the configuration registers to the module
	public void setupModule(String IPAddr, int Port) throws IOException {
		// Sends a fixed series of one-byte register writes, each waiting for an answer. Any failed
		// write throws, and the writes after it are not sent. Five single writes come first, then
		// three passes over FIFO indices 0 to 3, each followed by a 100 ms pause.
		writeRBCP(IPAddr, Port, 6, 0);
		writeRBCP(IPAddr, Port, 7, 60);
		writeRBCP(IPAddr, Port, 8, 0);
		writeRBCP(IPAddr, Port, 9, 10);
		writeRBCP(IPAddr, Port, 13, 2);

		// for each of the four FIFOs: register 16 takes the FIFO index
		for(int fifo = 0; fifo < 4; fifo++)
		{
			// The index write to register 16 must come before the per-FIFO writes in each
			// iteration, because those writes follow whichever index was written last.
			writeRBCP(IPAddr, Port, 16, fifo);
			writeRBCP(IPAddr, Port, 256, 60);
			// Register 264 gets 3 in this pass and 0 in the next, with a 100 ms pause between
			// them.
			writeRBCP(IPAddr, Port, 264, 3);
		}
		// Sleeps go through the local helper, so an interrupt during setup is only printed and
		// setup continues.
		sleep(100);

		for(int fifo = 0; fifo < 4; fifo++)
		{
			writeRBCP(IPAddr, Port, 16, fifo);
			writeRBCP(IPAddr, Port, 264, 0);
		}
		sleep(100);

		for(int fifo = 0; fifo < 4; fifo++)
		{
			writeRBCP(IPAddr, Port, 16, fifo);
			writeRBCP(IPAddr, Port, 276, 0);
		}
		sleep(100);
	}
	
	// Write data to Control Register
	public void writeRBCP(String IPAddress, int Port, int addr, int data) throws IOException {
		// Builds a 9-byte packet, 8 header bytes plus one data byte, sends it from a fresh UDP
		// socket and blocks for a reply of up to 9 bytes. The reply content is not checked; only
		// its arrival matters.
		byte[] sendBuf = new byte[9];

	    sendBuf[0] = (byte)0xFF;                   // RBCP: VER
	    sendBuf[1] = (byte)0x80;                   // RBCP: RT, WE
	    sendBuf[2] = (byte)0x00;                   // RBCP: RID
	    sendBuf[3] = (byte)0x01;                   // RBCP: LEN
	    sendBuf[4] = (byte)0x00;                   // RBCP: ADDR(31-24)
	    sendBuf[5] = (byte)0x00;                   // RBCP: ADDR(23-16)
	    // receive waits up to 1 s for the module's answer, so setupModule makes one acknowledged
	    // write at a time, and a lost answer ends the setup with the exception.
	    sendBuf[6] = (byte)((addr & 0xFF00) >> 8); // RBCP: ADDR(15-8)
	    // Only the low 16 bits of addr are sent. For example, addr 264 (0x0108) puts 0x01 in byte
	    // 6 and 0x08 in byte 7, while bytes 4 and 5 stay zero.
	    sendBuf[7] = (byte)(addr & 0x00FF);        // RBCP: ADDR(7-0)
	    // Only the low 8 bits of data survive the cast; every value setupModule passes is below
	    // 256.
	    sendBuf[8]  = (byte)data;                  // RBCP: WDATA

	    byte[] recvBuf = new byte[9];
	    
	    // The reply packet is given the same address as the request.
	    InetSocketAddress inetAddress = new InetSocketAddress(IPAddress, Port);
	    DatagramSocket socket = null;
		try {
			DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, inetAddress);
			DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length, inetAddress);
			socket = new DatagramSocket();
			socket.setSoTimeout(1000);
	    	socket.send(sendPacket);
			socket.receive(recvPacket);
		} catch (IOException e) {
			// the query's catch reports it; "Module setup done." is not printed
			socket.close();
			throw e;
		}
		// Each call opens and closes its own socket, so no UDP state carries between writes.
		socket.close();
	}

	// ends the run after a port that is not an integer, so run() does not query it again at once
	public void abort(Exception e) {
		PublicResources publicResource = PublicResources.getInst();
		e.printStackTrace();
		publicResource.m_Console.append("Network Thread : ERROR : " + e.getMessage() + "\n");
		// The label and status change together, so the user sees ABORT while run() stops querying.
		publicResource.m_SoftStatLabel.setText("ABORT");
		publicResource.m_SoftStat = SoftwareStatus.SOFT_ABORT;
		// Raising m_HasTermReq also stops any query loop that tests it.
		publicResource.m_HasTermReq = true;
	}

	/**
	 * Sleeps for msec milliseconds; an interrupt is printed and the caller goes on.
	 */
	public void sleep(int msec) {
		try {
			// Used inside the query loops, so an interrupt never breaks out of them.
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
