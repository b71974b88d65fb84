/*
 * Aborts reception whatever the current status: logs to the console, shows ABORT and raises the
 * termination flag.
 */
package LorsaVia.Command;

import LorsaVia.PublicResources;
import LorsaVia.Status.SoftwareStatus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileReceiveStopCommand implements ActionListener
{
	public void actionPerformed( ActionEvent e )
	{
		PublicResources resources = PublicResources.getInst();
		resources.m_Console.append( "GEMFE2 : Query aborted!!\n" );
		resources.m_SoftStatLabel.setText( "ABORT" );
		resources.m_SoftStat = SoftwareStatus.SOFT_ABORT;
		// FileReceiveStartCommand clears this flag again when the next query starts.
		resources.m_HasTermReq = true;
	}
}
