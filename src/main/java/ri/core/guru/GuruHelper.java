package ri.core.guru;

import java.awt.Frame;
import java.awt.Window;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class GuruHelper
{
	/** Writes the bytes to the file at path, replacing it; the folder must exist. */
	public static void saveToFileSystem( String path, byte[] bytes ) throws IOException
	{
		FileOutputStream out = new FileOutputStream( path );

		try
		{
			out.write( bytes );
		} finally
		{
			out.close();
		}
	}

	/** Brings the window to the front (restored when iconified); safe from any thread. */
	public static void doZorderTopFor( final Window window )
	{
		SwingUtilities.invokeLater( new Runnable() {

			public void run()
			{
				if( window instanceof Frame && ( (Frame)window ).getState() == Frame.ICONIFIED )
					( (Frame)window ).setState( Frame.NORMAL );

				window.setVisible( true );
				window.toFront();
				window.requestFocus();
			}
		} );
	}
}
