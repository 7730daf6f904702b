/*
 * Appending text logger shared through value: each write adds a timestamp, two spaces, the text
 * and a CRLF, then flushes. Writes lock the instance, so lines from different threads do not
 * interleave. If the file cannot be opened, log stays null and every write's failure is swallowed,
 * so nothing is recorded.
 */
package evratix.framework.commonModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import evratix.framework.system.DateTime;

public final class Log
{
	private FileWriter log;

	private Log(final String logFilePath)
	{
		try
		{
			File file = new File(logFilePath);
			if (!file.exists())
			{
				file.createNewFile();
			}
			log = new FileWriter(file, true);
		}
		catch (IOException e)
		{

		}
	}
	
	/**
	 * Created when the class loads; the file is first created if absent.
	 */
	public static Log value = new Log("/sdcard/evratix/log.txt");

	public void write(String text)
	{
		synchronized (this)
		{
			try
			{
				log.write(DateTime.getNow().toString());
				log.write("  ");
				log.write(String.valueOf(text));
				log.write("\r\n");

				log.flush();
			}
			catch (Exception e)
			{

			}
		}
	}

	public void write(Exception ex)
	{
		synchronized (this)
		{
			try
			{
				log.write(DateTime.getNow().toString());
				log.write("  ");
				// Only the message is written, with no stack trace; a missing message is "null".
				log.write(String.valueOf(ex.getMessage()));
				log.write("\r\n");
				log.flush();
			}
			catch (Exception e)
			{

			}
		}
	}
}
