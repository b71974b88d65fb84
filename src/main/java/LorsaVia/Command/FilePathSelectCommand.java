package LorsaVia.Command;

import LorsaVia.PublicResources;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class FilePathSelectCommand implements ActionListener
{
	public FilePathSelectCommand( JFrame mainWnd )
	{
		m_MainWnd = mainWnd;
	}

	public void actionPerformed( ActionEvent e )
	{
		FileDialog fd = new FileDialog( m_MainWnd, "Output File", FileDialog.LOAD );
		// FileDialog is modal, so this blocks until the user picks a file or cancels.
		fd.setVisible( true );
		fd.dispose();
		// dialog was cancelled
		if( fd.getFile() == null )
			return;
		PublicResources resources = PublicResources.getInst();
		// Stores the file name alone: the writer opens it under RUN<n>/ with a board prefix.
		resources.m_FilePath.setText( fd.getFile() );
	}

	JFrame m_MainWnd;
	JTextField m_ConfFilePath;
}
