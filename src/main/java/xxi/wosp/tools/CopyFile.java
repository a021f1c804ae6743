package xxi.wosp.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFile
{
	/**
	 * Copies src over dst in 1 KB chunks. As in Downloader, errors are only printed: a missing src
	 * (no feed downloaded yet) or a dst that can't be written (XXIWOSP/ not made yet) leaves dst as
	 * it was, and the caller gets no signal.
	 */
	public static void copyfile(File src, File dst)
	{
		byte[] buffer = new byte[1024];
		try
		{
			InputStream in = new FileInputStream(src);
			try
			{
				OutputStream out = new FileOutputStream(dst);
				try
				{
					int numRead;
					while ((numRead = in.read(buffer)) != -1)
						out.write(buffer, 0, numRead);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
