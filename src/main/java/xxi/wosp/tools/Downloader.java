package xxi.wosp.tools;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {
    
    /**
     * Copies the URL body into XXIWOSP on external storage in 1 KB chunks. This is blocking I/O,
     * so it must run off the main thread. Errors are only printed, and the caller gets no signal
     * but the file's absence: a download cut short deletes what it wrote.
     */
    public static void downloadXml (String urlAddress, String fileName) {
        
            byte[] buffer = new byte[1024];
            InputStream is = null;
            OutputStream out = null;
            File file = null;
            try {
                URL url = new URL(urlAddress);
                
                URLConnection connection = url.openConnection();
                is = connection.getInputStream();
                
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard + "/XXIWOSP");
                        
                if (!dir.exists()) {
                    // mkdir creates only XXIWOSP; the storage root must already exist.
                    dir.mkdir();
                }
                
                // No separator is added, so fileName must start with "/". For example,
                // "/isconf.xml" gives ".../XXIWOSP/isconf.xml".
                file = new File (dir.getAbsolutePath() + fileName);
                out = new FileOutputStream(file);
                
                int numRead;
                
                while((numRead = is.read(buffer)) != -1) {
                    out.write(buffer, 0, numRead);
                }
                
                is.close();
                
                out.flush();
                out.close();
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                if (file != null)
                    file.delete();
            } finally {
                // Closed here too, for a download that fails partway.
                try {
                    if (is != null) is.close();
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }
}
