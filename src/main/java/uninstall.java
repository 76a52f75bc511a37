import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

/**
 * Removes an installation: orsetup copies this class into it as uninstall.class. It deletes
 * install.idb and itself, then each path that install.idb lists, in reverse order.
 */
public class uninstall {
  
  public static void main(String args[]) throws Exception {
    // The directory holding this class. getResource must give a file: URL for toURI and File to
    // work.
    File dir = new File(uninstall.class.getResource("uninstall.class").toURI()).getParentFile();
    File database = new File(dir, "install.idb");
    if (!database.exists()) {
      System.err.println("Failed to find installation database");
      System.exit(1);
    }
    Vector paths = new Vector();
    BufferedReader in = new BufferedReader(new FileReader(database));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      paths.addElement(line);
    }
    in.close();
    database.delete();
    new File(dir, "uninstall.class").delete();
    // A path already gone is passed over.
    for (int i = paths.size()-1; i >= 0; i--) {
      new File((String) paths.elementAt(i)).delete();
    }
    System.out.println("Uninstallation is complete.");
  }
}
