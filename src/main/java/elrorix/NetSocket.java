/*
 * Sets up a two-way link in which each peer both listens and dials: the server side listens on
 * 8888 and dials 8889, and the client side does the reverse. run calls listen, which opens the
 * server socket, starts a Listener and, on the client, dials out at once. That first client dial
 * sends the local address so the server can connect back. send opens a fresh connection for each
 * file and closes it afterwards.
 */
package elrorix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetSocket extends Thread {

  Socket sock;
  Listener listnr;
  ElroRixView rview;
  boolean isserver;
  String address;
  boolean getaddress;
  boolean isfirst;
  ServerSocket serverSocket;
  byte[] file;

  public NetSocket(boolean getaddress,boolean isserver,String address, ElroRixView rview) {
    this.sock = null;
    this.file = null;
    this.serverSocket = null;
    this.rview = rview;
    this.isserver = isserver;
    this.address = address;
    this.getaddress = getaddress;
    // Only the client announces its address, and only on its first connection.
    if (!isserver)
    {
      isfirst = true;
    }
    else
    {
      isfirst = false;
    }
  }

  @Override
  public void run() {
    try
    {
      listen(isserver);
    }
    catch (Exception e)
    {
      System.err.println("Error 11: Could not listen on socket.");
      System.exit(1);
    }
  }

  public void send(String filepath) throws IOException {

    filepath = filepath.replaceFirst("file://","");
    filepath = filepath.replaceAll(" ","");
    filepath = filepath.replaceAll("%20", " ");

    File fin = new File(filepath);
    FileInputStream fis = new FileInputStream(fin);

    connect(isserver, address);

    OutputStream os;
    os = sock.getOutputStream();

    if (fin.length() > Integer.MAX_VALUE)
    {
      System.err.println("Error 3: File too large.");
      System.exit(1);
    }
    else
    {
      file = new byte[(int)fin.length()];
    }

    // The header is the length in decimal ASCII, zero-padded to 11 bytes; a 1234-byte file sends
    // '1234' then seven zero bytes. Integer.MAX_VALUE has ten digits, so the number always fits.
    byte[] fsizetmp = Integer.toString((int)fin.length()).getBytes();
    byte[] fsize = new byte[11];
    System.arraycopy(fsizetmp, 0, fsize, 0, fsizetmp.length);

    try
    {
      os.write(fsize);
      fis.read(file);
      os.write(file);
      os.flush();
    }
    finally
    {
      fis.close();
      sock.close();
    }

    System.out.println("File sent sucessfully.");

  }

  public void sendAddress() throws IOException {

    OutputStream os;
    os = sock.getOutputStream();

    // The address goes out as 15 zero-padded bytes, matching the 15-byte read in Receiver's
    // address mode.
    byte[] ipaddress = new byte[15];
    try 
    {
      InetAddress addr = InetAddress.getLocalHost();
      byte[] addrtmp = (addr.getHostAddress()).getBytes();
      System.arraycopy(addrtmp, 0, ipaddress, 0, addrtmp.length);
    } 
    catch (UnknownHostException e) 
    {
      System.err.println("Error 12: Could not determine the host address.");
      System.exit(1);
    }
    
    os.write(ipaddress);
    os.flush();
    sock.close();
    System.out.println("Address sent sucessfully.");

  }

  public void connect(boolean isserver, String address) throws IOException {

    int port;

    if (isserver)
    {
      port = 8889;
    }
    else
    {
      port = 8888;
    }

    try {
      sock = new Socket(address, port);
      System.out.println("Connected to server...");
    }
    catch (UnknownHostException e) {
      System.err.println("Error 1: Cannot find host " + address);
      System.exit(1);
    }
    catch (IOException e) {
      System.err.println("Error 2: Connection to " + address + " failed.");
      System.exit(1);
    }

    // The address is sent over the connection just opened, which sendAddress then closes; later
    // calls to connect skip this step.
    if(!isserver && isfirst)
    {
      sendAddress();
      isfirst = false;
    }

    rview.enableInterface();
  }

  public void listen(boolean isserver) throws IOException {

    int port;

    if (isserver)
    {
      port = 8888;
    }
    else
    {
      port = 8889;
    }

    try {
      serverSocket = new ServerSocket(port);
      System.out.println("Socket created...\nWaiting for client connection...");
    }
    catch (IOException e) {
      System.err.println("Error 4: Could not listen on port " + port + ".");
      System.exit(1);
    }

    if (getaddress)
    {
      listnr = new Listener(true, sock, serverSocket, rview, this);
    }
    else
    {
      listnr = new Listener(false, sock, serverSocket, rview, this);
    }
    listnr.start();

    // The client dials at once so its address reaches the server before any file is sent; the
    // server connects only after receiving that address.
    if(!isserver)
    {
      connect(isserver, address);
    }
  }
}
