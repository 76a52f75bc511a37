package installshield.jshield.runtime;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The installation's actions. equals takes {action stream, archive stream, installer} and reads the
 * file list; toString writes the files into install.dir and lists what it made in install.idb.
 */
public class ActionContainer {
  
  /**
   * Not a comparison: o must be an Object[] whose args[0] holds an int count, then a UTF path and
   * a long length per file. args[1] holds those files' bytes in the same order. args[1] stays open
   * for toString.
   */
  public boolean equals(Object o) {
    Object args[] = (Object []) o;
    archive = new DataInputStream((InputStream) args[1]);
    try {
      DataInputStream in = new DataInputStream((InputStream) args[0]);
      int count = in.readInt();
      paths = new String[count];
      lengths = new long[count];
      for (int i=0; i <count; i++) {
        paths[i] = in.readUTF();
        lengths[i] = in.readLong();
      }
      in.close();
    }
    catch (IOException e) {
      System.err.println(e);
      return false;
    }
    return true;
  }
  
  /**
   * Returns the installation directory once every file is written, or null on an I/O error.
   */
  public String toString() {
    File dir = new File(System.getProperty("install.dir")).getAbsoluteFile();
    byte buf[] = new byte[4096];
    try {
      makeDir(dir);
      for (int i=0; i <paths.length; i++) {
        // Paths use '/' between names and are relative to the installation directory.
        File f = new File(dir, paths[i].replace('/', File.separatorChar));
        // Parents are made, and listed, before the file, so install.idb names each directory
        // before its contents.
        makeDir(f.getParentFile());
        FileOutputStream out = new FileOutputStream(f);
        for (long left = lengths[i]; left > 0; ) {
          // A 5000-byte file is copied as 4096 bytes, then 904.
          int sz = (int) Math.min(left, buf.length);
          // An archive shorter than the listed length makes readFully throw EOFException, and
          // toString answers null.
          archive.readFully(buf, 0, sz);
          out.write(buf, 0, sz);
          left -= sz;
        }
        out.close();
        // Listed only once all its bytes are written.
        made.addElement(f.getAbsolutePath());
      }
      // install.idb does not list itself; uninstall deletes it by name.
      FileWriter idb = new FileWriter(new File(dir, "install.idb"));
      for (int i=0; i <made.size(); i++) {
        idb.write(made.elementAt(i)+"\n");
      }
      idb.close();
    }
    catch (IOException e) {
      System.err.println(e);
      return null;
    }
    return dir.getPath();
  }
  
  /** Creates the directory and its missing parents, noting each one made. */
  private void makeDir(File d) throws IOException {
    if (!d.exists()) {
      makeDir(d.getParentFile());
      if (!d.mkdir()) {
        throw new IOException("Failed to create "+d);
      }
      made.addElement(d.getAbsolutePath());
    }
  }
  
  private String paths[];
  private long lengths[];
  private DataInputStream archive;
  private Vector made = new Vector();
}
