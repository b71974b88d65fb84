/*
 * Turns the byte streams collected in the shared master and slave ring buffers into binary data
 * files, one set per run. run() polls the shared software status: outside the QUERY and WRITE
 * states it empties every buffer and resets the cycle count, and inside them it calls the
 * processBin method for the selected mode button. Each processBin method first has MakeCondFile
 * create a fresh RUN<n> directory with a settings summary. It then builds 4-byte big-endian words
 * into 964-word frames that must start with 0xFFFF5555, and writes each complete frame to that
 * board's file. A run ends when the requested cycle count is reached, when an error calls abort,
 * or when m_HasTermReq is set; while m_ResetMode is set, processing waits.
 */
package LorsaVia.Thread;

import LorsaVia.PublicResources;
import LorsaVia.Status.SoftwareStatus;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The three processBin methods and MakeCondFile share their per-run state through the fields
 * below.
 */
public class DataProcessThread implements Runnable {

	/**
	 * Counts completed cycles: one frame in single mode, a master+slave pair in double mode and a
	 * group of four frames in quad mode. Only run()'s idle branch resets it to 0.
	 */
	int					m_CurCycle;
	/**
	 * Set by MakeCondFile to "RUN<n>"; each output file path is built under it.
	 */
	String				m_DirName;
	
	/**
	 * Words of the master frame being built; cleared after each write or error.
	 */
	Vector<Integer>		m_MasterDataVec;
	Vector<Integer>		m_SlaveDataVec;
	/**
	 * Used only by quad mode, holding the frame of whichever board is current.
	 */
	Vector<Integer>		m_DataVec;
	
	public DataProcessThread() {
		m_CurCycle = 0;
		m_MasterDataVec	= new Vector<Integer>();
		m_SlaveDataVec	= new Vector<Integer>();
		m_DataVec		= new Vector<Integer>();
	}
	
	public void run(){
		PublicResources res = PublicResources.getInst();
		res.m_Console.append("Data Process Thread : Thread Started.\n");
		
		try{
		while(res.m_SoftStat != SoftwareStatus.SOFT_EXIT) {
			// Data is processed only in QUERY and WRITE. Any other state throws away everything
			// buffered, so the next run starts from empty rings and cycle 0.
			if( (res.m_SoftStat != SoftwareStatus.SOFT_QUERY) && (res.m_SoftStat != SoftwareStatus.SOFT_WRITE) ) {
				res.m_MasterBuffer.clear();
				res.m_SlaveBuffer.clear();
				res.m_Slave2Buffer.clear();
				res.m_Slave3Buffer.clear();
				
				res.m_MasterRingBuffer.clear();
				res.m_SlaveRingBuffer.clear();
				res.m_Slave2RingBuffer.clear();
				res.m_Slave3RingBuffer.clear();
				
				m_MasterDataVec.clear();
				m_SlaveDataVec.clear();
				m_DataVec.clear();
				
				// An interrupt here, unlike in sleep(), escapes to the outer catch and ends the
				// thread.
				Thread.sleep(1);
				
				m_CurCycle = 0;
				
				continue;
			}
			
			// The mode is read only when a processBin call starts. That method keeps running until
			// termination, so changing the button mid-run has no effect until it returns.
			if(res.m_SingleModeButton.isSelected()) {
				processBinSingle();
			} else if(res.m_DoubleModeButton.isSelected()) {
				processBinDouble();
			} else if(res.m_QuadModeButton.isSelected()) {
				processBinQuad();
			} else if(res.m_CalModeButton.isSelected()) {
				res.m_Console.append("Data Process Thread : ERROR : CAL mode not applicable.\n");
			}
	    }	
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		res.m_Console.append("Data Process Thread : Thread Stopped.\n");
	}
	
	public void processBinSingle() {
		PublicResources res = PublicResources.getInst();
				
		try {
			// initialize file stream
			MakeCondFile();
			
			DataOutputStream masterDos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "m" + res.m_FilePath.getText()) );
			
			// A non-numeric count throws NumberFormatException, which aborts the run below.
			int reqCycle = Integer.parseInt(res.m_MasterReqEventTotal.getText());
			
			res.m_Console.append("Data Process Thread : Start writting.\n");
			
			int val;
			byte[] data		= new byte[4];

			int iData = 0;
			// Frame length is 4 + 16*60 = 964 words (3,856 bytes), header word included.
			int nClock = 60;
			int nData = 4+16*nClock;
			val = 0;
			while (true) {
				try {
					// Checked first so that the completion branch below, which sets this flag and
					// loops, gets its stream closed on the next pass.
					if(res.m_HasTermReq) {
						masterDos.close();
						res.m_Console.append("Data Process Thread : Writting finished.\n");
						return;
					}
					
					// A requested count of 0 or below completes at once and leaves an empty data
					// file.
					if(m_CurCycle >= reqCycle) {
						res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
						res.m_SoftStat = SoftwareStatus.SOFT_COMPLETED;
						res.m_Console.append("Data Process Thread : Move to COMPLETED status.\n");
						res.m_SoftStatLabel.setText("COMPLETED");
						res.m_HasTermReq = true;
						continue;
					}
					
					// While the shared flag is set the partial frame is dropped and the loop
					// sleeps 1 ms per pass. This method never clears the flag itself.
					if(res.m_ResetMode){
						m_MasterDataVec.clear();
						iData = 0;
						sleep(1);
						continue;
					}
					
					// Read Data
					if(res.m_MasterRingBuffer.isAlmostEmpty()) {
						sleep(1);
						continue;
					}
					
					// Reads one byte at a time straight from the ring's backing array, advancing
					// the read position after each byte.
					for(int i=0; i<4; i++) {
						data[i] = res.m_MasterRingBuffer.m_Buf[res.m_MasterRingBuffer.m_ReadPos];
						res.m_MasterRingBuffer.advanceReadPos(1);
					}
					
					// Java bytes are signed and sign-extend when shifted, so each term is masked
					// to its own byte. For example, bytes FF FF 55 55 give 0xFFFF5555, the header.
					val = (data[0]<<24) & 0xFF000000 | (data[1]<<16) & 0x00FF0000
								| (data[2]<<8) & 0x0000FF00 | (data[3]) & 0x000000FF;
					m_MasterDataVec.add(val);
					
					// Post-increment: only the first word of a frame is tested, and iData is 1
					// afterwards.
					if (iData++ == 0) {
						if (val != 0xFFFF5555) {
							res.m_Console.append("Data Process Thread : ERROR : Header not found.\n");
							iData = 0;
							res.m_ResetMode = true;
							m_MasterDataVec.clear();
							continue;
						}
					}
					
					// An all-ones word anywhere in the frame discards it and switches to reset
					// mode.
					if(val == 0xFFFFFFFF){
						res.m_Console.append("Data Process Thread : ERROR : val = 0xFFFFFFFF.\n");
						iData = 0;
						res.m_ResetMode = true;
						m_MasterDataVec.clear();
						continue;
					}
					
					// Write to disk
					if(iData >= nData) {
						// The frame is complete after the 964th word. writeInt writes the high
						// byte first, so the file holds the bytes in the order they were received.
						iData = 0;
						m_CurCycle++;
						
						for(int iVec=0; iVec<m_MasterDataVec.size(); iVec++) {
							masterDos.writeInt(m_MasterDataVec.get(iVec));
						}
						
						m_MasterDataVec.clear();
						
						// Labels refresh only when the cycle count is a multiple of 10 (10, 20,
						// 30, ...).
						if(m_CurCycle%10 == 0) {
							res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
							res.m_MasterBufferSizeLabel.setText(Integer.toString(res.m_MasterRingBuffer.size()));
						}
					}
				} catch (NoSuchElementException e) {
					// The exception is printed and the loop goes on to its next pass.
					e.printStackTrace();
				}	
			}
			
		} catch (IOException | NumberFormatException e) {
			// A bad count or a file that cannot be opened, including an ini RUNCOUNT that fails to
			// parse inside MakeCondFile, ends the run through abort.
			abort(e);
		}
	}
	
	public void processBinDouble() {
		PublicResources res = PublicResources.getInst();
				
		try {
			// initialize file stream
			MakeCondFile();
			
			DataOutputStream masterDos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "m" + res.m_FilePath.getText()) );
			// The slave file takes an "s" prefix in the same RUN directory as the "m" master file.
			DataOutputStream slaveDos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "s" + res.m_FilePath.getText()) );
			
			// Same count rule as single mode, but here one cycle is a master frame followed by a
			// slave frame.
			int reqCycle = Integer.parseInt(res.m_MasterReqEventTotal.getText());
			
			res.m_Console.append("Data Process Thread : Start writting.\n");
			
			// Frames alternate: one full master frame, then one full slave frame.
			boolean isMasterMode = true;
			
			int val;
			byte[] data		= new byte[4];

			int iData = 0;
			int nClock = 60;
			int nData = 4+16*nClock;
			val = 0;
			while (true) {
				try {
					if(res.m_HasTermReq) {
						masterDos.close();
						slaveDos.close();
						res.m_Console.append("Data Process Thread : Writting finished.\n");
						return;
					}
					
					if(m_CurCycle >= reqCycle) {
						res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
						res.m_SoftStat = SoftwareStatus.SOFT_COMPLETED;
						res.m_Console.append("Data Process Thread : Move to COMPLETED status.\n");
						res.m_SoftStatLabel.setText("COMPLETED");
						res.m_HasTermReq = true;
						continue;
					}
					
					if(res.m_ResetMode){
						isMasterMode = true;
						m_MasterDataVec.clear();
						m_SlaveDataVec.clear();
						iData = 0;
						sleep(1);
						continue;
					}
					
					// Read Data
					if(res.m_MasterRingBuffer.isAlmostEmpty()
						|| res.m_SlaveRingBuffer.isAlmostEmpty()) {
						sleep(1);
						continue;
					}
					
					if(isMasterMode) {
						for(int i=0; i<4; i++) {
							data[i] = res.m_MasterRingBuffer.m_Buf[res.m_MasterRingBuffer.m_ReadPos];
							res.m_MasterRingBuffer.advanceReadPos(1);
						}
						
						val = (data[0]<<24) & 0xFF000000 | (data[1]<<16) & 0x00FF0000
									| (data[2]<<8) & 0x0000FF00 | (data[3]) & 0x000000FF;
						m_MasterDataVec.add(val);
						
						if (iData++ == 0) {
							if (val != 0xFFFF5555) {
								res.m_Console.append("Data Process Thread : ERROR : Header not found.\n");
								iData = 0;
								res.m_ResetMode = true;
								m_MasterDataVec.clear();
								m_SlaveDataVec.clear();
								isMasterMode = true;
								continue;
							}
						}
						
						if(val == 0xFFFFFFFF){
							res.m_Console.append("Data Process Thread : ERROR : val = 0xFFFFFFFF.\n");
							iData = 0;
							res.m_ResetMode = true;
							m_MasterDataVec.clear();
							m_SlaveDataVec.clear();
							isMasterMode = true;
							continue;
						}
						
						// Write to disk
						if(iData >= nData) {
							iData = 0;
							
							for(int iVec=0; iVec<m_MasterDataVec.size(); iVec++) {
								masterDos.writeInt(m_MasterDataVec.get(iVec));
							}
							
							// The master frame alone does not count as a cycle; the slave frame
							// comes next.
							isMasterMode = false;
							
							m_MasterDataVec.clear();
						}
					} else {
						for(int i=0; i<4; i++) {
							data[i] = res.m_SlaveRingBuffer.m_Buf[res.m_SlaveRingBuffer.m_ReadPos];
							res.m_SlaveRingBuffer.advanceReadPos(1);
						}
						
						val = (data[0]<<24) & 0xFF000000 | (data[1]<<16) & 0x00FF0000
									| (data[2]<<8) & 0x0000FF00 | (data[3]) & 0x000000FF;
						m_SlaveDataVec.add(val);
						
						if (iData++ == 0) {
							if (val != 0xFFFF5555) {
								res.m_Console.append("Data Process Thread : ERROR : Header not found.\n");
								iData = 0;
								res.m_ResetMode = true;
								m_MasterDataVec.clear();
								m_SlaveDataVec.clear();
								isMasterMode = true;
								continue;
							}
						}
						
						if(val == 0xFFFFFFFF){
							res.m_Console.append("Data Process Thread : ERROR : val = 0xFFFFFFFF.\n");
							iData = 0;
							res.m_ResetMode = true;
							m_MasterDataVec.clear();
							m_SlaveDataVec.clear();
							isMasterMode = true;
							continue;
						}
						
						// Write to disk
						if(iData >= nData) {
							iData = 0;
							isMasterMode = true;
							// A cycle is counted only once the slave half of the pair is written.
							m_CurCycle++;
							
							for(int iVec=0; iVec<m_SlaveDataVec.size(); iVec++) {
								slaveDos.writeInt(m_SlaveDataVec.get(iVec));
							}
							
							m_SlaveDataVec.clear();
							
							if(m_CurCycle%10 == 0) {
								res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
								res.m_MasterBufferSizeLabel.setText(Integer.toString(res.m_MasterRingBuffer.size()));
								res.m_SlaveBufferSizeLabel.setText(Integer.toString(res.m_SlaveRingBuffer.size()));
							}
							
							// reset for every n cycles
							if(m_CurCycle%100000 == 0)
								res.m_ResetMode = true;
						}
					}
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}
			
		} catch (IOException | NumberFormatException e) {
			abort(e);
		}
	}
	
	public void processBinQuad() {
		PublicResources res = PublicResources.getInst();
		
		try {
			// initialize file stream
			MakeCondFile();
			
			DataOutputStream masterDos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "m" + res.m_FilePath.getText()) );
			DataOutputStream slaveDos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "s" + res.m_FilePath.getText()) );
			DataOutputStream slave2Dos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "s2" + res.m_FilePath.getText()) );
			DataOutputStream slave3Dos = new DataOutputStream(
					new FileOutputStream(m_DirName + "/" + "s3" + res.m_FilePath.getText()) );
			
			int reqCycle = Integer.parseInt(res.m_MasterReqEventTotal.getText());
			
			res.m_Console.append("Data Process Thread : Start writting.\n");
			
			// Exactly one of these four flags is true. It chooses both the ring that is read and
			// the file that is written.
			boolean isMasterMode	= true;
			boolean isSlaveMode		= false;
			boolean isSlave2Mode	= false;
			boolean isSlave3Mode	= false;
			
			int val;
			byte[] data		= new byte[4];

			int iData = 0;
			int nClock = 60;
			int nData = 4+16*nClock;
			val = 0;
			while (true) {
				try {
					if(res.m_HasTermReq) {
						masterDos.close();
						slaveDos.close();
						slave2Dos.close();
						slave3Dos.close();
						res.m_Console.append("Data Process Thread : Writting finished.\n");
						return;
					}

					if(m_CurCycle >= reqCycle) {
						res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
						res.m_SoftStat = SoftwareStatus.SOFT_COMPLETED;
						res.m_Console.append("Data Process Thread : Move to COMPLETED status.\n");
						res.m_SoftStatLabel.setText("COMPLETED");
						res.m_HasTermReq = true;
						continue;
					}
					
					// Reset also puts the rotation back to master, so the next frame read comes
					// from the master ring.
					if(res.m_ResetMode){
						isMasterMode = true;
						isSlaveMode = false;
						isSlave2Mode = false;
						isSlave3Mode = false;
						m_DataVec.clear();
						iData = 0;
						sleep(1);
						continue;
					}
					
					// Read Data
					if(res.m_MasterRingBuffer.isAlmostEmpty()
						|| res.m_SlaveRingBuffer.isAlmostEmpty()
						|| res.m_Slave2RingBuffer.isAlmostEmpty()
						|| res.m_Slave3RingBuffer.isAlmostEmpty()) {
						sleep(1);
						continue;
					}
					
					// The flag is tested for each byte but does not change inside this loop, so
					// all four bytes come from one ring.
					for(int i=0; i<4; i++) {
						if(isMasterMode) {
							data[i] = res.m_MasterRingBuffer.m_Buf[res.m_MasterRingBuffer.m_ReadPos];
							res.m_MasterRingBuffer.advanceReadPos(1);
						} else if(isSlaveMode) {
							data[i] = res.m_SlaveRingBuffer.m_Buf[res.m_SlaveRingBuffer.m_ReadPos];
							res.m_SlaveRingBuffer.advanceReadPos(1);
						} else if(isSlave2Mode) {
							data[i] = res.m_Slave2RingBuffer.m_Buf[res.m_Slave2RingBuffer.m_ReadPos];
							res.m_Slave2RingBuffer.advanceReadPos(1);
						} else if(isSlave3Mode) {
							data[i] = res.m_Slave3RingBuffer.m_Buf[res.m_Slave3RingBuffer.m_ReadPos];
							res.m_Slave3RingBuffer.advanceReadPos(1);
						}
					}
					
					val = (data[0]<<24) & 0xFF000000 | (data[1]<<16) & 0x00FF0000
								| (data[2]<<8) & 0x0000FF00 | (data[3]) & 0x000000FF;
					m_DataVec.add(val);
					
					if (iData++ == 0) {
						if (val != 0xFFFF5555) {
							// The log line names the board whose header failed, in hexadecimal.
							// Every failure restarts the rotation at master.
							if(isMasterMode) {
								res.m_Console.append(String.format("Master Data Process : ERROR : Header strange = %X.\n", val));
							} else if(isSlaveMode) {
								res.m_Console.append(String.format("Slave Data Process : ERROR : Header strange = %X.\n", val));
							} else if(isSlave2Mode) {
								res.m_Console.append(String.format("Slave2 Data Process : ERROR : Header strange = %X.\n", val));
							} else if(isSlave3Mode) {
								res.m_Console.append(String.format("Slave3 Data Process : ERROR : Header strange = %X.\n", val));
							}
							
							res.m_ResetMode = true;
							m_DataVec.clear();
							iData = 0;
							isMasterMode = true;
							isSlaveMode = false;
							isSlave2Mode = false;
							isSlave3Mode = false;
							continue;
						}
					}
					
					if(val == 0xFFFFFFFF){
						if(isMasterMode) {
							res.m_Console.append(String.format("Master Data Process : ERROR : val = 0xFFFFFFFF.\n"));
						} else if(isSlaveMode) {
							res.m_Console.append(String.format("Slave Data Process : ERROR : val = 0xFFFFFFFF.\n"));
						} else if(isSlave2Mode) {
							res.m_Console.append(String.format("Slave2 Data Process : ERROR : val = 0xFFFFFFFF.\n"));
						} else if(isSlave3Mode) {
							res.m_Console.append(String.format("Slave3 Data Process : ERROR : val = 0xFFFFFFFF.\n"));
						}
						
						res.m_ResetMode = true;
						m_DataVec.clear();
						iData = 0;
						isMasterMode = true;
						isSlaveMode = false;
						isSlave2Mode = false;
						isSlave3Mode = false;
						continue;
					}
					
					// Write to disk
					if(iData >= nData) {
						
						for(int iVec=0; iVec<m_DataVec.size(); iVec++) {
							if(isMasterMode) {
								masterDos.writeInt(m_DataVec.get(iVec));
							} else if(isSlaveMode) {
								slaveDos.writeInt(m_DataVec.get(iVec));
							} else if(isSlave2Mode) {
								slave2Dos.writeInt(m_DataVec.get(iVec));
							} else if(isSlave3Mode) {
								slave3Dos.writeInt(m_DataVec.get(iVec));
							}
						}
						
						iData = 0;
						
						m_DataVec.clear();
						
						// Only the slave3 frame closes a cycle, so m_CurCycle counts groups of
						// four frames.
						if(isSlave3Mode) {
							m_CurCycle++;
							
							if(m_CurCycle%10 == 0) {
								res.m_WrittenCountLabel.setText(Integer.toString(m_CurCycle));
								res.m_MasterBufferSizeLabel.setText(Integer.toString(res.m_MasterRingBuffer.size()));
								res.m_SlaveBufferSizeLabel.setText(Integer.toString(res.m_SlaveRingBuffer.size()));
								res.m_Slave2BufferSizeLabel.setText(Integer.toString(res.m_Slave2RingBuffer.size()));
								res.m_Slave3BufferSizeLabel.setText(Integer.toString(res.m_Slave3RingBuffer.size()));
							}
							
							// reset for every n cycles
							if(m_CurCycle%100000 == 0) {
								res.m_ResetMode = true;
								m_DataVec.clear();
								iData = 0;
								isMasterMode = true;
								isSlaveMode = false;
								isSlave2Mode = false;
								isSlave3Mode = false;
								continue;
							}
						}
						
						// rotate to the next board: master -> slave -> slave2 -> slave3 -> master
						boolean modeTmp = isSlave3Mode;
						isSlave3Mode = isSlave2Mode;
						isSlave2Mode = isSlaveMode;
						isSlaveMode = isMasterMode;
						isMasterMode = modeTmp;
					}
				} catch (NoSuchElementException e) {
					e.printStackTrace();
				}
			}
			
		} catch (IOException | NumberFormatException e) {
			abort(e);
		}
	}
	
	/**
	 * Reads RUNCOUNT from LorsaVia.ini, increments it, creates RUN<n> with a RUN<n>.cond
	 * summary of the settings, and stores the new count. For example, RUNCOUNT=7 gives RUN8,
	 * RUN8/RUN8.cond, and an ini holding RUNCOUNT=8.
	 */
	void MakeCondFile() {
		PublicResources res = PublicResources.getInst();
		
		// The path is relative, so the ini file and the RUN directories are in the process's
		// working directory.
		File iniFile = new File("LorsaVia.ini");
		FileReader iniFR;
		BufferedReader iniBR;
		String strConf;
		try {
			// Read run count
			iniFR = new FileReader(iniFile);
			iniBR = new BufferedReader(iniFR);
			
			// If several RUNCOUNT lines appear, the last one wins.
			while( (strConf=iniBR.readLine()) != null ){
				String[] strConfParam = strConf.split("=");
				
				// Only exact "RUNCOUNT=<n>" lines match. "RUNCOUNT=" splits to one part and is
				// skipped, and "RUNCOUNT = 5" has key "RUNCOUNT " and is ignored.
				if(strConfParam.length == 2) {
					if(strConfParam[0].compareTo("RUNCOUNT") == 0) {
						res.m_RunCount = Integer.parseInt(strConfParam[1]);
					}
					
				}
			}
			
			iniBR.close();
			iniFR.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e){
			// nothing to do here
		}
		
		res.m_RunCount++;
		
		m_DirName = "RUN" + Integer.toString(res.m_RunCount);
		File newDir = new File(m_DirName);
		// The result of mkdir is not checked. If the directory is missing, the FileWriter below
		// throws, and the data streams opened later fail and abort the run.
		newDir.mkdir();
		
		File condFile = new File(m_DirName + "/" + m_DirName + ".cond");
		FileWriter condFileFW;
		try {
			condFileFW = new FileWriter(condFile);

			condFileFW.write("RUNNO : ");
			condFileFW.write(Integer.toString(res.m_RunCount));

			condFileFW.write("\nMODE : ");
			// Single gets one newline; Double and Quad get an extra blank line.
			if(res.m_SingleModeButton.isSelected())
				condFileFW.write("Single\n");
			else if(res.m_DoubleModeButton.isSelected())
				condFileFW.write("Double\n\n");
			else if(res.m_QuadModeButton.isSelected())
				condFileFW.write("Quad\n\n");
			
			condFileFW.write("--- Master ---\n");
			condFileFW.write("IP : ");
			condFileFW.write(res.m_MasterIPAddr.getText() + "\n");
			condFileFW.write("Port : ");
			condFileFW.write(res.m_MasterPort.getText() + "\n");
			condFileFW.write("Request Cycle : ");
			condFileFW.write(res.m_MasterReqEventTotal.getText() + "\n");
			condFileFW.write("File Name : ");
			condFileFW.write("m" + res.m_FilePath.getText() + "\n");
			
			condFileFW.write("DAC code : \n");
			// Each board has 32 values, written as 4 rows of 8 tab-separated entries; entry (i, j)
			// is index i*8+j.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 8; j++) {
					condFileFW.write(res.m_MasterDACVal[i*8+j].getText() + "\t");
				}
				condFileFW.write("\n");
			}
			condFileFW.write("\n");

			condFileFW.write("HT2 ADC code : \n");
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 8; j++) {
					condFileFW.write(res.m_MasterHardThres2Val[i*8+j].getText() + "\t");
				}
				condFileFW.write("\n");
			}
			condFileFW.write("\n");
			
			// The slave section is written for every mode except single, so Double and Quad both
			// include it.
			if( !res.m_SingleModeButton.isSelected() ) {
				condFileFW.write("--- Slave ---\n");
				condFileFW.write("IP : ");
				condFileFW.write(res.m_SlaveIPAddr.getText() + "\n");
				condFileFW.write("Port : ");
				condFileFW.write(res.m_SlavePort.getText() + "\n");
				condFileFW.write("File Name : ");
				condFileFW.write("s" + res.m_FilePath.getText() + "\n");
				condFileFW.write("DAC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_SlaveDACVal[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");
			
				condFileFW.write("HT2 ADC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_SlaveHardThres2Val[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");
			}
			
			// Slave2 and slave3 appear only in quad mode, matching the s2 and s3 files that
			// processBinQuad opens.
			if( res.m_QuadModeButton.isSelected() ) {
				condFileFW.write("--- Slave2 ---\n");
				condFileFW.write("IP : ");
				condFileFW.write(res.m_Slave2IPAddr.getText() + "\n");
				condFileFW.write("Port : ");
				condFileFW.write(res.m_Slave2Port.getText() + "\n");
				condFileFW.write("File Name : ");
				condFileFW.write("s2" + res.m_FilePath.getText() + "\n");
				condFileFW.write("DAC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_Slave2DACVal[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");

				condFileFW.write("HT2 ADC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_Slave2HardThres2Val[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");
				
				condFileFW.write("--- Slave3 ---\n");
				condFileFW.write("IP : ");
				condFileFW.write(res.m_Slave3IPAddr.getText() + "\n");
				condFileFW.write("Port : ");
				condFileFW.write(res.m_Slave3Port.getText() + "\n");
				condFileFW.write("File Name : ");
				condFileFW.write("s3" + res.m_FilePath.getText() + "\n");
				condFileFW.write("DAC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_Slave3DACVal[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");
				
				condFileFW.write("HT2 ADC code : \n");
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 8; j++) {
						condFileFW.write(res.m_Slave3HardThres2Val[i*8+j].getText() + "\t");
					}
					condFileFW.write("\n");
				}
				condFileFW.write("\n");
			}
			
			condFileFW.write("--- Memo ---\n");
			condFileFW.write(res.m_Memo.getText());
			condFileFW.write("\n\n");
			
			condFileFW.close();

			// The ini is rewritten to hold only the RUNCOUNT line, and only after the cond file is
			// written. If writing the cond file fails, the stored count stays the same and the
			// next run reuses the number.
			FileWriter iniWriter = new FileWriter(iniFile);
			
			iniWriter.write("RUNCOUNT=" + Integer.toString(res.m_RunCount));
			
			condFileFW.close();
			iniWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The run number is shown even when the files above could not be written.
		res.m_SoftStatRunNo.setText(Integer.toString(res.m_RunCount));
		
	}
	
	/**
	 * Ends the run after an error, so run() does not open a new RUN directory again at once.
	 */
	void abort(Exception e) {
		PublicResources res = PublicResources.getInst();
		e.printStackTrace();
		res.m_Console.append("Data Process Thread : ERROR : " + e.getMessage() + "\n");
		res.m_SoftStatLabel.setText("ABORT");
		// Any status other than QUERY or WRITE sends run() to its idle branch, which empties the
		// buffers and resets m_CurCycle.
		res.m_SoftStat = SoftwareStatus.SOFT_ABORT;
		res.m_HasTermReq = true;
	}
	
	/**
	 * Sleeps for msec milliseconds. An interrupt is printed and swallowed, and the caller keeps
	 * looping.
	 */
	public void sleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
