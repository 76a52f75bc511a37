package installshield.jshield.runtime;

import java.awt.AWTError;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The installation window. equals takes {info stream, installer} and reads the default
 * installation directory; toString shows the window, or answers null where none can be shown.
 * The installer is in the default package, so its methods are called through reflection.
 */
public class InfoContainer extends WindowAdapter implements ActionListener {
  
  /**
   * args[0] holds one UTF string, the default installation directory. args[1] is kept for call.
   */
  public boolean equals(Object o) {
    Object args[] = (Object []) o;
    installer = args[1];
    try {
      defaultDir = new DataInputStream((InputStream) args[0]).readUTF();
    }
    catch (IOException e) {
      System.err.println(e);
      return false;
    }
    return true;
  }
  
  public String toString() {
    try {
      Frame frame = new Frame(call("appName"));
      frame.setLayout(new GridLayout(0, 1));
      frame.add(new Label(call("compName")));
      frame.add(new Label(call("compURL")));
      frame.add(new Label(call("copyright")));
      dir = new TextField(defaultDir, 40);
      frame.add(dir);
      Panel buttons = new Panel();
      install = new Button("Install");
      cancel = new Button("Cancel");
      install.addActionListener(this);
      cancel.addActionListener(this);
      buttons.add(install);
      buttons.add(cancel);
      frame.add(buttons);
      msg = new Label();
      frame.add(msg);
      frame.addWindowListener(this);
      frame.pack();
      frame.setVisible(true);
      // Never null, since call answers String.valueOf, so a shown window can be told from a
      // display-less run.
      return frame.getTitle();
    }
    catch (HeadlessException e) {
      // Thrown when the headless property is set or no display can be used.
      return null;
    }
    catch (AWTError e) {
      return null;
    }
  }
  
  public void actionPerformed(ActionEvent e) {
    // exit does not return, so the code below runs only for Install.
    if (e.getSource() == cancel) {
      System.exit(0);
    }
    if (dir.getText().length() == 0) {
      msg.setText("Please enter an installation directory");
      return;
    }
    // ActionContainer reads install.dir. A relative entry is resolved against the working
    // directory.
    System.setProperty("install.dir", new File(dir.getText()).getAbsolutePath());
    // The archive is read once, so there is no second try.
    install.setEnabled(false);
    // A Boolean true gives "true". Anything else, including a null result ("null"), counts as
    // failure.
    if ("true".equals(call("executeActions"))) {
      msg.setText("Installation is complete.");
    }
    else {
      msg.setText("Installation failed; the console says why.");
    }
  }
  
  public void windowClosing(WindowEvent e) {
    System.exit(0);
  }
  
  /** Calls one of the installer's public methods that take no arguments. */
  private String call(String name) {
    try {
      // getMethod finds public methods only. A missing method, or one that throws, surfaces as a
      // RuntimeException.
      return String.valueOf(installer.getClass().getMethod(name, new Class[0])
                            .invoke(installer, new Object[0]));
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  private Object installer;
  private String defaultDir;
  private TextField dir;
  private Button install;
  private Button cancel;
  private Label msg;
}
