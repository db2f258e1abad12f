/*
 * Handles one incoming connection on its own thread, in one of two modes. In file mode it reads an
 * 11-byte length header, streams that many bytes into a new temp file and, only when all of them
 * have arrived, stores the file path in the view and enables saving. In address mode it reads a
 * 15-byte peer address and calls connect on the view's NetSocket to open the reverse link. Both
 * headers are zero-padded ASCII, and zero bytes are skipped while they are collected.
 */
package elrorix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

public class Receiver extends Thread {

  //declare stuff for receiving the file
  int num = 0;
  /**
   * Counts the bytes of file data written so far; it is compared against the announced size to
   * decide success.
   */
  int current = 0;
  int bytesRead = 0;

  Socket sock;
  InputStream is;
  FileOutputStream fos;
  BufferedOutputStream bos;
  ElroRixView rview;
  boolean getaddress;

  public Receiver(boolean getaddress, Socket sock, ElroRixView rview) {
    this.sock = sock;
    this.rview = rview;
    this.getaddress = getaddress;
  }

  @Override
  public void run() {
    if (!getaddress)
    {
      File fout;
      //open temp file for writing
      try 
      {
        fout = File.createTempFile("romacorecoil", ".tmp"); 
      }
      catch (Exception e)
      {
        fout = new File(System.getProperty("java.io.tmpdir") + File.separator + "romacorecoil.tmperr");
      }

      //open socket stream for reading
      try {
        is = sock.getInputStream();
      }
      catch (Exception e) {
        System.err.println("Error 6: Could not get input stream from socket.");
        System.exit(1);
      }

      //declare string for storing filesize
      StringBuilder sb = new StringBuilder();

      current = 0;
      bytesRead = 0;

      try 
      {
        fos = new FileOutputStream(fout,false);
        bos = new BufferedOutputStream(fos);

      } 
      catch (Exception e) 
      {
        System.err.println("Error 8: Could not create stream writers.");
        System.exit(1);
      }

      //determine filesize
      for (int i = 0; i < 11; i++)
      {
        try 
        {
          num = is.read();
        }
        catch (Exception e) 
        {
          System.err.println("Error 9: Error receiving data.");
          close();
          return;
        }

        if (num == -1)
        {
          System.err.println("Error 14: Socket closed unexpectantly.");
          close();
          return;
        }

        if (num != 0)
        {
          sb.append((char)num);
        }
      }

      //parse announced filesize
      int fsize;
      try
      {
        fsize = Integer.parseInt(sb.toString());
      }
      catch (NumberFormatException e)
      {
        System.err.println("Error 9: Error receiving data.");
        close();
        return;
      }

      // A negative size is rejected before it can be used as a loop bound.
      if (fsize < 0)
      {
        System.err.println("Error 9: Error receiving data.");
        close();
        return;
      }

      //buffer for receiving filedata in chunks
      byte[] buffer = new byte[8192];

      //read file and save data
      
      try 
      {
        current = 0;
        while (current < fsize)
        {
          try 
          {
            // Never asks for more than remains, so bytes past the announced size stay unread; with
            // fsize 20000 the reads are capped at 8192, 8192, then 3616.
            bytesRead = is.read(buffer, 0, Math.min(buffer.length, fsize - current));
          }
          catch (Exception e)
          {
            System.err.println("Error 9: Error receiving data.");
            break;
          }

          // read returns -1 at end of stream; stopping here leaves current below fsize, so saving
          // is not enabled.
          if (bytesRead <= 0)
          {
            System.err.println("Error 14: Socket closed unexpectantly.");
            break;
          }

          bos.write(buffer, 0, bytesRead);
          current += bytesRead;
        }

        bos.flush();
        bos.close();
        fos.close();

        // A short transfer still leaves the partial temp file on disk but does not offer it for
        // saving.
        if (current == fsize)
        {
          rview.tmppath = fout.getAbsolutePath();
          rview.enableSave();
        }
      }

      catch (Exception e)
      {
        System.err.println("Error 10: Error saving data.");
      }
      close();
    }
    else
    {
      
      //open socket stream for reading
      try {
        is = sock.getInputStream();
      }
      catch (Exception e) {
        System.err.println("Error 6: Could not get input stream from socket.");
        System.exit(1);
      }

      //get string for storing ipaddress
      StringBuilder sb = new StringBuilder();

      //read client ip address
      for (int i = 0; i < 15; i++)
      {
        try 
        {
          num = is.read();
        }
        catch (Exception e) 
        {
          System.err.println("Error 9: Error receiving data.");
          return;
        }

        if (num == -1)
        {
          System.err.println("Error 14: Socket closed unexpectantly.");
          return;
        }

        if (num != 0)
        {
          sb.append((char)num);
        }
      }

      try
      {
        // Passing true makes connect dial port 8889 and skip sending this side's own address; the
        // address is stored only after connect returns.
        rview.nets.connect(true,sb.toString());
        rview.nets.address = sb.toString();
      }
      catch (Exception e)
      {
        System.err.println("Error 7: Could not reverse connect to client.\nTransfers will only work one way.");
      }

    }
  }

  /**
   * Closes the file stream before the socket; any failure is reported as a save error.
   */
  private void close() {
    try
    {
      bos.close();
      sock.close();
    }
    catch (Exception e)
    {
      System.err.println("Error 10: Error saving data.");
    }
  }
}
