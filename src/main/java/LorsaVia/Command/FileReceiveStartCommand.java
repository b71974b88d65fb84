/*
 * Begins a new query run by switching the shared status to QUERY, updating its label and clearing
 * the termination flag.
 */
package LorsaVia.Command;

import LorsaVia.PublicResources;
import LorsaVia.Status.SoftwareStatus;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileReceiveStartCommand implements ActionListener
{
	public void actionPerformed( ActionEvent e )
	{
		PublicResources resources = PublicResources.getInst();
		// A press during QUERY, WRITE or EXIT does nothing, so a run already in progress is not
		// restarted.
		if( resources.m_SoftStat == SoftwareStatus.SOFT_IDLE ||
			resources.m_SoftStat == SoftwareStatus.SOFT_ABORT ||
			resources.m_SoftStat == SoftwareStatus.SOFT_COMPLETED )
		{
			resources.m_SoftStatLabel.setText( "QUERY" );
			resources.m_SoftStat = SoftwareStatus.SOFT_QUERY;
			resources.m_HasTermReq = false;
		}
	}
}
