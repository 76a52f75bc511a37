/*
 * Unpacks and runs an installer whose data is appended to this class's own file. The constructor
 * parses options into system properties, then finds its own .class file. It reads fixed-offset
 * sections: raw decompressor classes, compressed installation classes with four descriptive
 * strings, and info, action and archive streams. Classes go into classCode, keyed by name, and are
 * defined on demand by loadClass, so the decompressor must be loaded before decompressStream is
 * used. The loaded container objects are given their streams through equals(Object[]) and run
 * through toString(). With install.dir set, the install runs in console mode and writes an
 * uninstaller; otherwise the GUI is used.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class orsetup extends ClassLoader {
  
  /**
   * Copies in blocks of at most 1024 bytes through the shared static cbuf; a len of zero or less
   * copies nothing, and readFully throws EOFException if the input ends early.
   */
  private static final void copyBytes(DataInput in, DataOutput out, int len)
    throws IOException
  {
    while (len > 0) {
      int sz = (len>1024)? 1024 : len;
      in.readFully(cbuf, 0, sz);
      out.write(cbuf, 0, sz);
      len -= sz;
    }
  }
  
  
  static void message(String msg) {
    System.out.print(msg);
    System.out.flush();
  }
  
  public void err(String msg) {
    System.err.println(msg);
  }
  
  static void bail() {
    System.err.println("**ERROR failed to install");
    System.exit(1);
  }
  
  public static void main(String args[])  {
    new orsetup(args);
  }
  
  /**
   * Search order: each class path entry that is a directory (a trailing separator is stripped),
   * then the current directory, then the class.location property; non-directory entries such as
   * archives are skipped.
   */
  private String whereIs(String className)
    throws FileNotFoundException
  {
    String path = System.getProperties().getProperty("java.class.path");
    StringTokenizer st =
      new StringTokenizer(path, File.pathSeparator);
    
    String fname = className+".class";
    
    while (st.hasMoreElements()) {
      String p = st.nextToken();
      if (p.endsWith(File.separator))
        p = p.substring(0, p.length()-1);
      File test = new File(p);
      if (test.isDirectory()) {
        test = new File(test, fname);
        if (test.exists()) {
          return p+File.separator+fname;
        }
      }
    }
    
    File test = new File(fname);
    // Check in the local directory
    if (test.exists()) {
      return fname;
    }
    
    String loc;
    if ( (loc = System.getProperty("class.location", null)) != null) {
      return loc;
    }
    
    throw new FileNotFoundException("Did not find "+className+".class");
  }
  
  
  public Object getContext() {
    return opaque;
  }
  
  public void setContext(Object o) {
    opaque = o;
  }
  
  
  /**
   * These four strings stay null until the constructor reads them from the end of the decompressed
   * installation-code stream.
   */
  public String appName() {
    return _appName;
  }
  
  public String compName() {
    return _compName;
  }
  
  public String compURL() {
    return _compURL;
  }
  
  public String copyright() {
    return _copyright;
  }
  
  
  /**
   * Results of both system lookups and embedded definitions are cached by name, so each class is
   * defined at most once per loader.
   */
  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    Class c = (Class) cache.get(name);
    if (c!=null) {
      return c;
    }
    
    // Inflater is tried from the system first and falls back to embedded bytes only if that fails;
    // other system misses throw ClassNotFoundException.
    boolean retry = name.equals("java.util.zip.Inflater");
    
    byte classBuf[];
    
    // This class itself, Inflater and any name without embedded bytes go to the system loader
    // first; classBuf is only assigned when the first two tests are false, so for Inflater it is
    // fetched in the catch instead.
    if (name.equals(_myClassName) || retry || (classBuf=(byte []) classCode.get(name))==null) {
      try {
	c = findSystemClass(name);
	cache.put(name, c);
	if (resolve)
	  resolveClass(c);
	return c;
      }
      catch(Throwable t) {
	if (!retry) {
	  throw new ClassNotFoundException(name);
	}
	else {
	  classBuf = (byte []) classCode.get(name);
	}
      }
    }
    
    // Embedded classes are always resolved, whatever the resolve flag says.
    c = defineClass(classBuf, 0, classBuf.length);
    resolveClass(c);
    cache.put(name, c);
    
    return c;
  }
  
  
  /**
   * Needs decompressorClass, which the constructor sets right after reading the raw class table;
   * the new instance receives {f, null} through equals and must return true to count as ready.
   */
  private InputStream decompressStream(FileInputStream f)
    throws InstantiationException,
           IllegalAccessException
  {
    Object args[] = new Object[2];
    
    InputStream is = (InputStream) decompressorClass.newInstance();
    
    args[0] = f;
    args[1] = null;
    
    if (is.equals(args))
      return is;
    else
      throw new
        InstantiationException("Failed to initialize decompressor");
  }
  
  
  private void debug(String s) {
    System.out.println(s);
  }
  
  
  /**
   * Decimal byte positions, parsed with Long.parseLong, of the sections inside this class's own
   * file; each section starts with a 4-byte big-endian int.
   */
  public static final String decompressorOffset = "0000010289";
  public static final String installCodeOffset = "0000036296";
  public static final String infoDataOffset = "0000101461";
  public static final String actionDataOffset = "0000111469";
  public static final String archiveDataOffset = "0000128745";
  
  
  //------------------------------------------------------------------------
  
  /**
   * Construct the object
   *
   */
  
  public orsetup(String options[]) {
    
    message("InstallShield JavaTM Edition\n");
    
    Hashtable props = System.getProperties();
    
    boolean error = false;
    
    // Example: "foo=bar" has sep 3 and length 7, and 3 < 6 holds, so foo maps to bar; "foo=" gives
    // 3 < 3, false, and "=x" gives sep 0, so both are errors.
    for (int i=0; i <options.length; i++) {
      if ("-o".equals(options[i])) {
        i++;
        if (i<options.length) {
          // Writing into System.getProperties makes the value visible to the later
          // System.getProperty("install.dir") checks.
          props.put("install.dir", new
            File(options[i]).getAbsolutePath());
        }
        else {
          err("-o requires a path as its argument");
          error = true;
        }
      }
      else {
        int sep = options[i].indexOf('=');
        if (sep >0 && sep <options[i].length()-1) {
          props.put(options[i].substring(0, sep),
                    options[i].substring(sep+1, options[i].length()));
        }
        else {
          err("Unknown option "+options[i]);
          error = true;
        }
      }
    }
    
    if (error) {
      err("Options: [-o <path to target installation>] "+
        "[key1=val1] [key2=val2] ...");
      bail();
    }
    
    // the data is read through 3 separate streams, all opened together
    FileInputStream dataFil1, dataFil2, dataFil3;
    
    // Each stream keeps its own position: dataFil1 reads the info section, dataFil2 the action
    // section and dataFil3 the archive section, while installMe serves random access.
    try {
      actualPath = whereIs(getClass().getName());
      installMe = new RandomAccessFile(actualPath, "r");
      dataFil1 = new FileInputStream(actualPath);
      dataFil2 = new FileInputStream(actualPath);
      dataFil3 = new FileInputStream(actualPath);
    }
    catch(FileNotFoundException e) {
      err("Failed to find "+getClass().getName() +
        " either in the");
      err("current directory ("+
        System.getProperty("user.dir", "*unknown*")+
        ")");
      err("or in the class path ("+
        System.getProperty("java.class.path", "*unknown*")+
        ")");
      bail();
      return;
    }
    catch (Exception e) {
      err("Unable to open myself??"+e.getMessage());
      bail();
      return;
    }
    
    // Begin reading the data
    try {
      // Read in the decompressor code
      decompOffset = Long.parseLong(decompressorOffset);
      // Section layout: int decompLen, int class count, then per class a UTF name, an int length
      // and the bytes; it is stored uncompressed because no decompressor exists yet.
      installMe.seek(decompOffset);
      decompLen = installMe.readInt();
      int numClasses = installMe.readInt();
      
      for (int i=0; i <numClasses; i++) {
        String className = installMe.readUTF();
        byte classBuff[] = new byte[installMe.readInt()];
        installMe.readFully(classBuff);
        classCode.put(className, classBuff);
      }
      
      // Loaded through this loader, so it is defined from the bytes just placed in classCode.
      decompressorClass =
        loadClass("installshield.jshield.runtime.CompressedInputStream", true);
      
      installOffset = Long.parseLong(installCodeOffset);
      // Position and read the installation code
      // The class data is decompressed and kept for loading
      installMe.seek(installOffset);
      installLen = installMe.readInt();
      
      FileInputStream dataFil = new FileInputStream(actualPath);
      
      // Skips past the 4-byte length; everything after it is decompressed.
      dataFil.skip(installOffset+4);
      
      DataInputStream dis = new DataInputStream(decompressStream(dataFil));
      
      // Decompressed layout: int count, count entries of UTF name, int length and bytes, then four
      // UTF strings.
      int numInstClasses = dis.readInt();
      
      message("Extracting installation code");
      for (int i=0; i <numInstClasses; i++) {
        String name = dis.readUTF();
        byte classBuff[] = new byte[dis.readInt()];
        dis.readFully(classBuff);
        classCode.put(name, classBuff);
        message(".");
      }
      
      _appName = dis.readUTF();
      _compName = dis.readUTF();
      _compURL = dis.readUTF();
      _copyright = dis.readUTF();
      
      message("done\n");
      
      dis.close();
      
      // Info, action and archive streams
      infoOffset = Long.parseLong(infoDataOffset);
      // dataFil1 starts at byte 0, so this lands on the length int, and readInt leaves the stream
      // at the info data.
      dataFil1.skip(infoOffset);
      infoLen = readInt(dataFil1);
      
      // The GUI is only prepared when no -o or install.dir option was given.
      if (System.getProperty("install.dir", null) == null) {
        if (!initiateGUI(dataFil1)) {
          bail();
        }
      }
      
      dataFil1.close();
      
      // Runs in both modes; the action container must be primed before executeActions or showGUI.
      if (!primeActions(dataFil2, dataFil3)) {
        bail();
      }
      
      if (System.getProperty("install.dir", null) != null) {
        if (!executeActions()) {
          bail();
        }
        else {
          message("Installation is complete.\n");
        }
        return;
      }
      
      showGUI();
    }
    catch(Throwable t) {
      err("Sorry, could not extract this archive");
      t.printStackTrace();
      bail();
      return;
    }
  }
  
  private void showGUI() {
    // Calling toString on the info container triggers the UI; a null result is treated as failure.
    if (infoContainer.toString() == null) {
      err("Sorry, could not display UI. Try installing in console mode");
      err(getClass().getName()+" -o <path to installation directory>");
      bail();
    }
  }
  
  
  /**
   * The returned boolean comes from the container's equals call with {decompressed info stream,
   * this}; false makes the constructor exit.
   */
  private boolean initiateGUI(FileInputStream dataFil)
    throws IllegalAccessException,
           InstantiationException,
           ClassNotFoundException,
           IOException
  {
    Class ic =
      loadClass("installshield.jshield.runtime.InfoContainer", true);
    
    infoContainer = ic.newInstance();
    
    Object args[] = new Object[2];
    
    args[0] = decompressStream(dataFil);
    args[1] = this;
    return (infoContainer.equals(args));
  }
  
  
  /**
   * In the constructor dataFil is the second stream and dataFil2 the third; both start at byte 0,
   * so each skip lands just past its section's length int.
   */
  private boolean primeActions(FileInputStream dataFil,
                               FileInputStream dataFil2)
    
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    Class ac =
      loadClass("installshield.jshield.runtime.ActionContainer", true);
    
    actionContainer = ac.newInstance();
    
    Object args[] = new Object[3];
    
    dataFil.skip(Long.parseLong(actionDataOffset)+4);
    
    args[0] = decompressStream(dataFil);
    
    dataFil2.skip(Long.parseLong(archiveDataOffset)+4);
    
    args[1] = decompressStream(dataFil2);
    
    args[2] = this;
    
    return actionContainer.equals(args);
  }
  
  /**
   * A non-null toString result from the action container counts as successful actions, after which
   * an uninstaller is built from the embedded "uninstall" class plus copies of raw sections of
   * this file.
   */
  public boolean executeActions()
  {
    if (actionContainer.toString() != null) {
      String installdir = System.getProperty("install.dir") +
        File.separator;
      
      if (installdir == null) {
        err("Internal error: Installation directory not found");
        err("Uninstall files not created");
        return false;
      }
      
      // Without install.idb in the installation directory no uninstaller is written and false is
      // returned.
      File database = new File(installdir + "install.idb");
      
      if (!database.exists()) {
        err("Failed to find installation database");
        err("Uninstall files not created");
        return false;
      }
      
      // Time to create the uninstall files
      try {
        RandomAccessFile uninstall =
          new RandomAccessFile(installdir + "uninstall.class", "rw");
        // "rw" keeps a longer file's old bytes, so an earlier uninstall.class is cut first.
        uninstall.setLength(0);
        byte code[] = (byte []) classCode.get("uninstall");
        
        // don't write the last 4 bytes; they are replaced by the data length
        uninstall.write(code, 0, code.length -4);
        // length of the data appended below
        uninstall.writeInt(decompLen + 4 + infoLen + installLen);
        // Add the decompressor code
        installMe.seek(decompOffset);
        // Copies the length int and decompLen bytes; with decompLen 100, installLen 2000 and
        // infoLen 300 the header int is 2404, followed by 104, 2000 and 300 bytes.
        copyBytes(installMe, uninstall, decompLen + 4);
        // Add the installation code
        installMe.seek(installOffset+4);
        copyBytes(installMe, uninstall, installLen);
        // Add the install info
        installMe.seek(infoOffset+4);
        copyBytes(installMe, uninstall, infoLen);
        // installMe is closed here, so a second call would fail its seek with IOException and
        // return false.
        installMe.close();
        uninstall.close();
      }
      catch (IOException e) {
        err("Failed to create uninstaller "+e);
        return false;
      }
      
      // Unlike installdir above, a separator is appended only when missing.
      String infFile = System.getProperty("install.dir");
      if (!infFile.endsWith(File.separator)) {
        infFile += File.separator;
      }
      infFile += "jinst__.inf";
      
      File inf = new File(infFile);
      
      // The inf file is deleted whether or not the registry step succeeded.
      if (inf.exists()) {
        addWinReg(infFile);
        inf.delete();
      }
      return true;
    }
    return false;
  }
  
  /**
   * Runs InstallHinfSection on the inf file and waits; only exit code 0 counts as success, and any
   * other outcome tells the user how to uninstall by hand.
   */
  private void addWinReg(String infFile) {
    boolean success = false;
    
    String cmd[] = {null, null, "Install", "132", infFile};
    try {
      // Windows 95 uses setupx.dll through RunDll,
      // other versions use setupapi.dll through RunDll32
      if (System.getProperty("os.name").startsWith("Windows 95")) {
        cmd[0] = "RunDll";
        cmd[1] = "setupx.dll,InstallHinfSection";
      }
      else {
        cmd[0] = "RunDll32";
        cmd[1] = "setupapi.dll,InstallHinfSection";
      }
      Process p = Runtime.getRuntime().exec(cmd);
      int result = p.waitFor();
      success = (result == 0);
    }
    catch (Exception e) {
      err("Failed to add Control panel entry: "+e);
    }
    if (!success) {
      err("Please run ``java uninstall'' to uninstall");
    }
  }
  
  //------------ State
  private Hashtable classCode = new Hashtable(20);
  /**
   * Maps class names to Class objects for both system and embedded classes.
   */
  private Hashtable cache = new Hashtable();
  
  private String actualPath;
  /**
   * Offsets and lengths are set in the constructor and reused by executeActions to copy raw
   * sections into the uninstaller.
   */
  private long decompOffset;
  private long installOffset;
  private long infoOffset;
  
  private int decompLen;
  private int installLen;
  private int infoLen;
  
  RandomAccessFile installMe;
  
  Class decompressorClass;
  
  private Object actionContainer;
  private Object infoContainer;
  
  private static byte cbuf[] = new byte[1024];
  
  
  private Object opaque;
  
  
  private String _appName;
  private String _compName;
  private String _compURL;
  private String _copyright;
  
  // The name of this class
  private String _myClassName = getClass().getName();
  
  
  /**
   * Big-endian like DataInputStream.readInt: bytes 0x00 0x00 0x01 0x02 give 258; any -1 from read
   * makes the OR negative and raises EOFException.
   */
  private static final int readInt(InputStream in)
    throws IOException {
    int b1 = in.read();
    int b2 = in.read();
    int b3 = in.read();
    int b4 = in.read();
    
    if ((b1 | b2 | b3 | b4) <0) {
      throw new EOFException();
    }
    return (b1<<24) + (b2<<16) + (b3<<8) + b4;
  }
}
