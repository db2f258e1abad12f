/*
 * Launches the application once, then drives views on the Swing event thread. One test hosts,
 * joins, sends a 5000-byte file each way and saves it through the chooser. Another feeds a bare
 * Receiver bad input and checks nothing becomes savable. A third checks that a failed send is
 * reported. Transfers finish on other threads, so waitFor polls and then drains the event queue
 * before asserting.
 */
package elrorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hosts and joins on ports 8888 and 8889, so it runs in a JVM of its own.
 */
public class ElroRixTest {

  static ElroRixApp app;

  @BeforeClass
  public static void launch() throws Exception {
    ElroRixApp.main(new String[0]);
    // An empty invokeAndWait returns only after the event thread has handled everything main
    // queued, so the application exists before it is fetched.
    EventQueue.invokeAndWait(() -> {});
    app = ElroRixApp.getApplication();
  }

  static ElroRixView newView() throws Exception {
    ElroRixView[] view = new ElroRixView[1];
    // Views must be built on the event thread; the one-element array lets the lambda hand the view
    // back.
    EventQueue.invokeAndWait(() -> view[0] = new ElroRixView(app));
    return view[0];
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // At most 200 polls of 50 ms, about ten seconds, before giving up.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(50);
    }
    // Drains pending invokeLater updates, such as a button being enabled, so the final check sees
    // them.
    EventQueue.invokeAndWait(() -> {});
    assertTrue(condition.getAsBoolean());
  }

  static void sendAndCheck(ElroRixView from, ElroRixView to, byte[] data) throws Exception {
    File in = File.createTempFile("elrorix", ".in");
    Files.write(in.toPath(), data);
    EventQueue.invokeAndWait(() -> {
      from.fileField.setText("file://" + in.getAbsolutePath());
      from.sendButton.doClick();
    });
    // The receiving view's Save button turning on marks the transfer as done, after which tmppath
    // holds the received bytes.
    waitFor(to.saveButton::isEnabled);
    assertArrayEquals(data, Files.readAllBytes(Paths.get(to.tmppath)));
  }

  @Test
  public void hostJoinSendBothWaysAndSave() throws Exception {
    ElroRixView host = (ElroRixView) app.getMainView();
    ElroRixView joiner = newView();
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++)
    {
      // The cast wraps, so the bytes cycle through all 256 values, for example index 256 gives 0,
      // exposing any reordering or truncation.
      data[i] = (byte) i;
    }

    EventQueue.invokeAndWait(host.hostButton::doClick);
    // Joining before the host's server socket exists could fail to connect.
    waitFor(() -> host.nets.serverSocket != null);
    EventQueue.invokeAndWait(() -> {
      joiner.addressField.setText("localhost");
      joiner.joinButton.doClick();
    });
    waitFor(() -> host.nets.address != null && joiner.sendButton.isEnabled());
    assertFalse(host.hostButton.isEnabled() || host.joinButton.isEnabled());

    sendAndCheck(joiner, host, data);
    sendAndCheck(host, joiner, data);

    File saved = File.createTempFile("elrorix", ".saved");
    // invokeLater is used because the modal save dialog blocks the event-thread call until closed;
    // invokeAndWait would hang the test.
    EventQueue.invokeLater(host.saveButton::doClick);
    waitFor(host.chooser::isShowing);
    EventQueue.invokeAndWait(() -> {
      host.chooser.setSelectedFile(saved);
      host.chooser.approveSelection();
    });
    // The copy runs after the dialog returns, so the test polls until the file has reached its
    // full length.
    waitFor(() -> saved.length() == data.length);
    assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void badHeaderOrCutTransferLeavesSaveDisabled() throws Exception {
    for (String header : new String[] {"12ab\0\0\0\0\0\0\0", "12", "12\0\0\0\0\0\0\0\0\0abc"})
    {
      ElroRixView view = newView();
      try (ServerSocket server = new ServerSocket(0);
           Socket client = new Socket("localhost", server.getLocalPort());
           Socket sock = server.accept())
      {
        Receiver rcvr = new Receiver(false, sock, view);
        rcvr.start();
        OutputStream os = client.getOutputStream();
        os.write(header.getBytes());
        // Shutting down output makes the receiver see end of stream right after the written bytes.
        client.shutdownOutput();
        rcvr.join(5000);
        // The receiver must end on its own within five seconds rather than wait for more input.
        assertFalse(rcvr.isAlive());
      }
      EventQueue.invokeAndWait(() -> {});
      assertFalse(view.saveButton.isEnabled());
      assertNull(view.tmppath);
    }
  }

  @Test
  public void sendOfMissingFileIsShownAndProgramGoesOn() throws Exception {
    ElroRixView view = newView();
    // The NetSocket is never started, so no connection exists; sending a missing path must still
    // fail with an IOException.
    view.nets = new NetSocket(false, false, "localhost", view);
    view.enableInterface();
    EventQueue.invokeAndWait(() -> {
      view.fileField.setText("/no/such/file");
      // The queue runs in order, so the enable posted by enableInterface has run before this
      // click, which would do nothing on a disabled button.
      view.sendButton.doClick();
    });
    assertTrue(view.message.getText().startsWith("Error 13"));
  }
}
