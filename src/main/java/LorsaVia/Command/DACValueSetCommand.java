/*
 * Applies one offset, typed into a single text field, to the 32 DAC channel codes of each of four
 * boards (master, slave, slave2, slave3). Each code starts from that board's stored initial value
 * in PublicResources, gets the scaled offset added, is clamped to 0..4095 and is written back as
 * text into the channel's field.
 */
package LorsaVia.Command;

import LorsaVia.PublicResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class DACValueSetCommand implements ActionListener
{
	public DACValueSetCommand( JTextField allDACVal )
	{
		m_AllDACVal = allDACVal;
	}

	// offsets each channel's initial code by the threshold scaled to the 12-bit DAC range
	public void actionPerformed( ActionEvent e )
	{
		PublicResources resources = PublicResources.getInst();

		for( int index = 0; index < 32; ++index )
		{
			// The field is re-read on every pass; non-integer text throws NumberFormatException on
			// the very first pass, before any channel field has changed.
			int thres = Integer.parseInt( m_AllDACVal.getText() );
			// Multiplying before dividing keeps precision: thres 100 gives 409500 / 1250 = 327
			// after integer truncation, so an initial 2000 becomes 2327, and thres -100 subtracts
			// 327.
			int code = resources.m_MasterDACValInit[index] + 4095 * thres / 1250;
			code = Math.min( 4095, Math.max( 0, code ));
			resources.m_MasterDACVal[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllDACVal.getText() );
			int code = resources.m_SlaveDACValInit[index] + 4095 * thres / 1250;
			code = Math.min( 4095, Math.max( 0, code ));
			resources.m_SlaveDACVal[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllDACVal.getText() );
			int code = resources.m_Slave2DACValInit[index] + 4095 * thres / 1250;
			code = Math.min( 4095, Math.max( 0, code ));
			resources.m_Slave2DACVal[index].setText( Integer.toString(code) );
		}

		for( int index = 0; index < 32; ++index )
		{
			int thres = Integer.parseInt( m_AllDACVal.getText() );
			int code = resources.m_Slave3DACValInit[index] + 4095 * thres / 1250;
			code = Math.min( 4095, Math.max( 0, code ));
			resources.m_Slave3DACVal[index].setText( Integer.toString(code) );
		}
	}

	JTextField m_AllDACVal;
}
