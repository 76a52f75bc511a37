import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes an installer: packs the files under a folder, the runtime classes from this class path and
 * the installer's strings into <output dir>/orsetup.class, in the layout that orsetup reads.
 */
public class orbuild {
  
  static final String runtime = "installshield.jshield.runtime.";
  
  // Bytes that follow the tag of a constant pool entry, by tag; Utf8 (1) holds its own length.
  static final int entrySize[] = {0, 0, 0, 4, 4, 8, 8, 2, 2, 4, 4, 4, 4, 0, 0, 3, 2, 4, 4, 2, 2};
  
  public static void main(String args[]) {
    if (args.length != 7) {
      System.err.println("Usage: orbuild <files dir> <output dir> <application name> "+
        "<company name> <company URL> <copyright> <default installation directory>");
      System.exit(1);
    }
    File files = new File(args[0]);
    if (!files.isDirectory()) {
      System.err.println(args[0]+" is not a directory");
      System.exit(1);
    }
    try {
      // The bodies of the decompressor, installation code, info, actions and archive sections
      ByteArrayOutputStream body[] = new ByteArrayOutputStream[5];
      DataOutputStream d[] = new DataOutputStream[5];
      for (int i=0; i <5; i++) {
        body[i] = new ByteArrayOutputStream();
        d[i] = new DataOutputStream(body[i]);
      }
      packClasses(d[0], new String[] {runtime+"CompressedInputStream"});
      packClasses(d[1], new String[] {runtime+"InfoContainer", runtime+"ActionContainer",
                                      "uninstall"});
      for (int i=2; i <6; i++) {
        d[1].writeUTF(args[i]);
      }
      d[2].writeUTF(args[6]);
      Vector names = new Vector();
      // Sorting makes one folder always give the same file order, and the same installer.
      list(files, "", names);
      d[3].writeInt(names.size());
      for (int i=0; i <names.size(); i++) {
        String name = (String) names.elementAt(i);
        byte data[] = readAll(new FileInputStream(new File(files, name)));
        d[3].writeUTF(name);
        // The lengths go here and the bytes go to d[4] in the same order. ActionContainer splits
        // the archive by these lengths.
        d[3].writeLong(data.length);
        d[4].write(data);
      }
      
      byte code[] = classBytes("orsetup");
      // ISO-8859-1 maps each byte to one char, so an index into text is a byte offset into code.
      String text = new String(code, "ISO-8859-1");
      // Each mark is a constant string in orsetup's class file. Its first 10 bytes are overwritten
      // in place, so the class length is unchanged.
      String marks[] = {orsetup.decompressorOffset, orsetup.installCodeOffset,
                        orsetup.infoDataOffset, orsetup.actionDataOffset,
                        orsetup.archiveDataOffset};
      byte sections[][] = new byte[5][];
      // The class part grows by the added attribute's 6 bytes.
      long pos = code.length + 6;
      for (int i=0; i <5; i++) {
        // Zero-pads to ten digits: pos 1234 gives "10000001234", then "0000001234".
        String digits = String.valueOf(10000000000L + pos).substring(1);
        System.arraycopy(digits.getBytes("ISO-8859-1"), 0, code, text.indexOf(marks[i]), 10);
        // Section 0 stays uncompressed because it holds the decompressor itself.
        sections[i] = section(body[i].toByteArray(), i > 0);
        pos += sections[i].length;
      }
      // The attribute's length covers all five sections, so the JVM skips the appended data. With
      // sections totalling 1000 bytes it is 1000.
      code = addAttribute(code, "orsetup", (int) (pos - code.length - 6));
      
      File out = new File(args[1]);
      out.mkdirs();
      out = new File(out, "orsetup.class");
      FileOutputStream fos = new FileOutputStream(out);
      fos.write(code);
      for (int i=0; i <5; i++) {
        fos.write(sections[i]);
      }
      fos.close();
      System.out.println("Created "+out.getPath());
    }
    catch (IOException e) {
      System.err.println("Failed to make the installer: "+e);
      System.exit(1);
    }
  }
  
  /** Adds each regular file under dir, in sorted order, by its path with '/' between names. */
  private static void list(File dir, String prefix, Vector names) {
    String entries[] = dir.list();
    Arrays.sort(entries);
    for (int i=0; i <entries.length; i++) {
      File f = new File(dir, entries[i]);
      if (f.isDirectory()) {
        list(f, prefix+entries[i]+"/", names);
      }
      else if (f.isFile()) {
        names.addElement(prefix+entries[i]);
      }
    }
  }
  
  private static byte[] classBytes(String name) throws IOException {
    // Classes are read from this class path, so the runtime classes and orsetup must be on it.
    return readAll(orbuild.class.getResourceAsStream("/"+name.replace('.', '/')+".class"));
  }
  
  private static byte[] readAll(InputStream in) throws IOException {
    byte data[] = in.readAllBytes();
    in.close();
    return data;
  }
  
  /** Writes the class count, then each class's name, length and bytes. */
  private static void packClasses(DataOutputStream d, String names[]) throws IOException {
    d.writeInt(names.length);
    for (int i=0; i <names.length; i++) {
      byte code[] = classBytes(names[i]);
      // Only uninstall gets an empty attribute of its own name.
      if (names[i].equals("uninstall")) {
        // orsetup replaces the 0 length with that of the data it appends
        code = addAttribute(code, "uninstall", 0);
      }
      d.writeUTF(names[i]);
      d.writeInt(code.length);
      d.write(code);
    }
  }
  
  /** The int length of the (compressed) body, then the body. */
  private static byte[] section(byte body[], boolean compress) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    if (compress) {
      DeflaterOutputStream z = new DeflaterOutputStream(b);
      z.write(body);
      // close finishes the deflate stream; reading b before it would miss the tail.
      z.close();
      body = b.toByteArray();
      b.reset();
    }
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(body.length);
    d.write(body);
    return b.toByteArray();
  }
  
  /**
   * Adds one class attribute to a class file, named by the class's Utf8 entry for name, with the u4
   * length given; the JVM skips its body.
   */
  private static byte[] addAttribute(byte code[], String name, int length) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(code));
    // Magic number and version.
    in.skipBytes(8);
    int count = in.readUnsignedShort();
    int nameIndex = 0;
    // Pool indices start at 1, so count is one more than the slots. nameIndex stays 0 if no Utf8
    // entry equals name.
    for (int i=1; i <count; i++) {
      int tag = in.readUnsignedByte();
      if (tag == 1) {
        // readUTF reads a u2 length and modified UTF-8, the class file's Utf8 layout.
        if (in.readUTF().equals(name)) {
          nameIndex = i;
        }
      }
      else {
        in.skipBytes(entrySize[tag]);
        // a long or a double takes two entries
        if (tag == 5 || tag == 6) {
          i++;
        }
      }
    }
    // Access flags, this_class, super_class, then two bytes per interface.
    in.skipBytes(6);
    in.skipBytes(2 * in.readUnsignedShort());
    // fields, then methods
    for (int k=0; k <2; k++) {
      for (int n = in.readUnsignedShort(); n > 0; n--) {
        // Access, name and descriptor indices, then the attributes.
        in.skipBytes(6);
        for (int a = in.readUnsignedShort(); a > 0; a--) {
          in.skipBytes(2);
          in.skipBytes(in.readInt());
        }
      }
    }
    // Offset of the class attributes_count.
    int at = code.length - in.available();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.write(code, 0, at);
    out.writeShort(in.readUnsignedShort() + 1);
    out.write(code, at + 2, code.length - at - 2);
    // The new attribute ends the file, so any appended data directly follows its header and must
    // match its length.
    out.writeShort(nameIndex);
    out.writeInt(length);
    return b.toByteArray();
  }
}
