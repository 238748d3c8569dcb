import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Appends exception reports to a log file and ends the process on fatal errors.
 */
final class ErrorLogger implements Constants, ServerConstants
{
	private static final String logFileName="FT.log";

	public synchronized static void handleFatal(Exception exception)
	{
		logException(exception);
		showFatalDialog();
	}

	public synchronized static void reportFatal(String detailText)
	{
		handleFatal(new Exception(detailText));
	}

	public synchronized static void logException(Exception exception)
	{
		try
		{
			// Append mode keeps earlier reports. A failure while logging is ignored, so
			// handleFatal still reaches the dialog and the exit.
			FileOutputStream file=new FileOutputStream(logFileName,true);
			PrintWriter stream=new PrintWriter(file);
			stream.println("");
			stream.println(new Date().toString());
			stream.println(System.getProperty("os.name"));
			stream.println(System.getProperty("os.version"));
			stream.println(System.getProperty("java.vm.vendor"));
			stream.println(System.getProperty("java.vm.version"));

			exception.printStackTrace(stream);
			stream.close();
		}
		catch (Exception e) {}
	}

	private static void showFatalDialog()
	{
		try
		{
			JOptionPane.showMessageDialog(null,Messages.
					getString("e.fatal"),"Sample Animator",JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception e) {}
		finally
		{
			// In finally, so the process ends with status -1 even when the dialog fails.
			System.exit(-1);
		}
	}
}
