/*
 * Downloads one URL into a FileBoost folder on external storage on its own thread and reports to
 * the parent's activityHandler through messages. Messages go in order: connecting started (with
 * the URL), download started (with size in KB and file name), one progress update per chunk (KB so
 * far), then either download complete (file id and saved path) or an error message string. If
 * interrupted, the loop stops, the partial file is deleted and no completion message is sent. A
 * name already taken is saved with a "(n)" prefix.
 */
package apps.cylario.fileboost;

import android.os.Environment;
import android.os.Message;

import com.cylario.util.PClog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderThread extends Thread
{
   /**
    * Used both as the read chunk size and as the output stream's buffer size.
    */
   private static final int DOWNLOAD_BUFFER_SIZE = 4096;

   private AndroidFileDownloader parentActivity;

   /**
    * Stays empty when a null URL is passed, and new URL("") then throws MalformedURLException,
    * which reports the bad-URL error.
    */
   private String downloadUrl = "";
   private String fileName = "file.bin";
   /**
    * Not used to download; it goes back to the parent in the completion message so the parent can
    * tell which file finished.
    */
   private int id_file;

   public DownloaderThread(AndroidFileDownloader inParentActivity, String inUrl, int id, String fN)
   {
      id_file = id;
      fileName = fN;

      if (inUrl != null)
         downloadUrl = inUrl;

      parentActivity = inParentActivity;
      PClog.o(downloadUrl);
   }

   @Override
   public void run()
   {
      Message msg = null;

      // Download starting
      msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
      parentActivity.activityHandler.sendMessage(msg);

      try
      {
         URL url = new URL(this.downloadUrl);
         URLConnection conn = url.openConnection();
         conn.setUseCaches(false);

         // getContentLength returns -1 when the size is unknown; integer division then gives 0 KB.
         // A 5,000,000-byte file gives 4882 KB.
         int fileSize = conn.getContentLength();

         int fileSizeInKB = fileSize / 1024;

         // File size known
         msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_STARTED, fileSizeInKB, 0, fileName);
         parentActivity.activityHandler.sendMessage(msg);

         BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream());
         FileOutputStream fileStream;

         File outDir = new File(Environment.getExternalStorageDirectory(), "/FileBoost/");
         outDir.mkdirs();

         // getName keeps only the last path part, so a name with folders in it still lands
         // directly in FileBoost.
         String localName = new File(String.valueOf(fileName)).getName();
         File outFile = new File(Environment.getExternalStorageDirectory(), "/FileBoost/" + localName);
         int i = 1;
         // For an existing "a.pdf", the names tried are "(1)a.pdf", then "(2)a.pdf", until one is
         // free.
         while (outFile.exists())
         {
            outFile = new File(Environment.getExternalStorageDirectory(), "/FileBoost/" + "(" + i + ")" + localName);
            i++;
         }
         fileStream = new FileOutputStream(outFile);

         BufferedOutputStream outStream = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);

         byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
         int bytesRead = 0, totalRead = 0;

         // Interruption is checked before each read; read returns -1 at end of stream, which ends
         // the loop.
         while (!isInterrupted() && (bytesRead = inStream.read(data, 0, data.length)) >= 0)
         {
            outStream.write(data, 0, bytesRead);

            totalRead += bytesRead;
            // Progress counts whole KB; after 10,000 bytes it reports 9.
            int totalReadInKB = totalRead / 1024;

            // Progress update
            msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_UPDATE_PROGRESS_BAR, totalReadInKB, 0);

            parentActivity.activityHandler.sendMessage(msg);
         }

         // The buffered stream is closed first so its remaining bytes are written into the file
         // stream before that one closes.
         outStream.close();
         fileStream.close();
         inStream.close();

         if (isInterrupted())
         {
            // A stopped download leaves no partial file behind.
            outFile.delete();
         }
         else
         {
            // Download finished
            msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_DOWNLOAD_COMPLETE, id_file, 0, outFile.toString());

            parentActivity.activityHandler.sendMessage(msg);
         }

      }
      catch (MalformedURLException e)
      {
         String errMsg = parentActivity.getString(R.string.error_message_bad_url);
         msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
         parentActivity.activityHandler.sendMessage(msg);
      }
      catch (FileNotFoundException e)
      {
         String errMsg = parentActivity.getString(R.string.error_message_file_not_found);
         msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
         parentActivity.activityHandler.sendMessage(msg);
      }
      catch (Exception e)
      {
         String errMsg = parentActivity.getString(R.string.error_message_general);
         msg = Message.obtain(parentActivity.activityHandler, AndroidFileDownloader.MESSAGE_ENCOUNTERED_ERROR, 0, 0, errMsg);
         parentActivity.activityHandler.sendMessage(msg);
      }
   }
}
