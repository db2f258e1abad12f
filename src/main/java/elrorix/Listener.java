/*
 * Accepts connections on the server socket forever, calling enableInterface on the view and
 * starting a new Receiver thread for each accepted socket; an accept failure exits the process.
 */
package elrorix;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Listener extends Thread {

  Socket sock;
  ElroRixView rview;
  ServerSocket ssock;
  Receiver rcvr;
  boolean getaddress;
  NetSocket net;

  public Listener(boolean getaddress,Socket sock, ServerSocket ssock, ElroRixView rview, NetSocket net) throws IOException {
    this.sock = sock;
    this.ssock = ssock;
    this.rview = rview;
    this.getaddress = getaddress;
    this.net = net;
  }

  @Override
  public void run() {
    while(true) {
      try {
        sock = ssock.accept();
        System.out.println("Connection to client established...");
      }
      catch (IOException e) {
        System.err.println("Error 5: Connection to socket failed.");
        System.exit(1);
      }

      rview.enableInterface();

      if(getaddress)
      {
        rcvr = new Receiver(true,sock,rview);
        // Only the first accepted connection is read as a peer address; clearing the NetSocket
        // flag as well keeps both objects in step.
        getaddress = false;
        net.getaddress = false;
      }
      else
      {
        rcvr = new Receiver(false,sock,rview);
      }
      rcvr.start();
      
    }
  }
}
