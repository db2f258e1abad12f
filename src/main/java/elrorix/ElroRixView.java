/*
 * Builds a Swing window whose buttons start one network connection, send the file named in a text
 * field, and copy the last received file to a place picked in a save dialog. Send and Save start
 * disabled and are turned on only through enableInterface and enableSave, which post the change to
 * the event thread and so may be called from any thread.
 */
package elrorix;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window: host or join, then send, receive and save files.
 */
public class ElroRixView extends FrameView {

  NetSocket nets;
  String tmppath;

  JTextField addressField = new JTextField(20);
  JButton joinButton = new JButton("Join");
  JTextField fileField = new JTextField(20);
  JButton sendButton = new JButton("Send");
  JButton hostButton = new JButton("Host");
  JButton saveButton = new JButton("Save");
  JLabel message = new JLabel(" ");
  JFileChooser chooser = new JFileChooser();

  public ElroRixView(SingleFrameApplication app) {
    super(app);

    // Zero rows and two columns lets the grid grow by rows, so each field sits beside its button:
    // address with Join, file with Send, Host with Save.
    JPanel controls = new JPanel(new GridLayout(0, 2));
    controls.add(addressField);
    controls.add(joinButton);
    controls.add(fileField);
    controls.add(sendButton);
    controls.add(hostButton);
    controls.add(saveButton);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(controls);
    panel.add(message, BorderLayout.SOUTH);
    setComponent(panel);

    sendButton.setEnabled(false);
    saveButton.setEnabled(false);
    hostButton.addActionListener(e -> start(new NetSocket(true, true, null, this)));
    joinButton.addActionListener(e -> start(new NetSocket(false, false, addressField.getText(), this)));
    sendButton.addActionListener(e -> send());
    saveButton.addActionListener(e -> save());
  }

  private void start(NetSocket nets) {
    this.nets = nets;
    // Host and Join are disabled before the connection starts, so a second click cannot replace
    // nets while the first one runs.
    hostButton.setEnabled(false);
    joinButton.setEnabled(false);
    nets.start();
  }

  private void send() {
    try
    {
      nets.send(fileField.getText());
      message.setText("File sent sucessfully.");
    }
    catch (IOException e)
    {
      // Only IOException is caught and shown; other exceptions from send are not handled here.
      message.setText("Error 13: Could not send file: " + e.getMessage());
    }
  }

  private void save() {
    // Cancelling or closing the modal dialog returns without copying.
    if (chooser.showSaveDialog(getFrame()) != JFileChooser.APPROVE_OPTION)
    {
      return;
    }
    try
    {
      // REPLACE_EXISTING lets the user overwrite a chosen file; without it an existing target
      // would throw FileAlreadyExistsException and show Error 10.
      Files.copy(Paths.get(tmppath), chooser.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
      message.setText("File saved.");
    }
    catch (IOException e)
    {
      message.setText("Error 10: Error saving data.");
    }
  }

  public void enableInterface() {
    EventQueue.invokeLater(() -> sendButton.setEnabled(true));
  }

  public void enableSave() {
    EventQueue.invokeLater(() -> saveButton.setEnabled(true));
  }
}
