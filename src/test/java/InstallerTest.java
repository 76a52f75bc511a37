/*
 * Each program runs as its own java process: build makes an installer with orbuild from a
 * temporary folder, the tests run it with orsetup, and they check the copied files, install.idb
 * and uninstall. run stores the child's exit code in the shared status field, so each check of
 * status must come before the next call to run or build. The TemporaryFolder rule gives each test
 * a fresh root, so the fixed names files, out, inst and default cannot clash between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the programs as a user does, each as a java child process. */
public class InstallerTest {
  
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  
  /**
   * Exit code of the most recent run.
   */
  int status;
  
  /** Runs java with the space-separated arguments, PATH set to path unless it is null. */
  String run(String path, String args) throws Exception {
    // The command line is split on single spaces, so no argument may itself contain a space.
    // Standard error is merged in, so the returned text also holds the error messages the tests
    // look for.
    ProcessBuilder pb = new ProcessBuilder((System.getProperty("java.home")+"/bin/java "+args)
                                           .split(" ")).redirectErrorStream(true);
    if (path != null) {
      pb.environment().put("PATH", path);
    }
    Process p = pb.start();
    // Output is read to its end before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    status = p.waitFor();
    return out;
  }
  
  void write(File f, byte data[]) throws Exception {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
  }
  
  byte[] read(File f) throws Exception {
    return Files.readAllBytes(f.toPath());
  }
  
  /** Makes an installer of a.txt and sub/b.bin (and jinst__.inf if asked); returns its folder. */
  String build(boolean inf) throws Exception {
    File files = new File(tmp.getRoot(), "files");
    byte big[] = new byte[5000];
    for (int i=0; i <big.length; i++) {
      // Values wrap modulo 256, so a shifted or misplaced block shows up in the byte comparison.
      // At 5000 bytes the file is larger than ActionContainer's 4096-byte buffer, so it is copied
      // in two reads: 4096 bytes, then 904.
      big[i] = (byte) (i * 7);
    }
    write(new File(files, "a.txt"), "alpha".getBytes());
    write(new File(files, "sub/b.bin"), big);
    if (inf) {
      write(new File(files, "jinst__.inf"), "[Install]".getBytes());
    }
    String out = tmp.getRoot()+"/out";
    String log = run(null, "-cp target/classes orbuild "+files+" "+out+" App Co http://co.example (c)Co "+
                     tmp.getRoot()+"/default");
    assertEquals(log, 0, status);
    return out;
  }
  
  @Test
  public void isjversion1PrintsWhetherAnEntryMatches() throws Exception {
    String misses = "1.2:A:A A:zz:A A:A:zz";
    String here = "1.1:"+System.getProperty("java.vendor").substring(0, 2)+":"+
      System.getProperty("os.name").substring(0, 2);
    String out = run(null, "-cp target/classes isjversion1 "+misses+" "+here);
    assertTrue(out, out.trim().endsWith("71"));
    assertEquals(0, status);
    out = run(null, "-cp target/classes isjversion1 "+misses);
    assertTrue(out, out.trim().endsWith("22"));
    assertEquals(0, status);
  }
  
  @Test
  public void buildsInstallsAndUninstalls() throws Exception {
    String out = build(false);
    File top = new File(tmp.getRoot(), "inst");
    File dir = new File(top, "deep");
    String log = run(null, "-cp "+out+" orsetup -o "+dir);
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("Installation is complete."));
    File files = new File(tmp.getRoot(), "files");
    assertArrayEquals(read(new File(files, "a.txt")), read(new File(dir, "a.txt")));
    assertArrayEquals(read(new File(files, "sub/b.bin")), read(new File(dir, "sub/b.bin")));
    // makeDir recurses to the parents first, so inst is listed before deep. The sorted file list
    // puts a.txt before sub/b.bin, and sub is made just before b.bin.
    assertEquals(top+"\n"+dir+"\n"+dir+"/a.txt\n"+dir+"/sub\n"+dir+"/sub/b.bin\n",
                 new String(read(new File(dir, "install.idb"))));
    
    log = run(null, "-cp "+dir+" uninstall");
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("Uninstallation is complete."));
    // uninstall deletes in reverse order, so each file goes before its directory and inst goes
    // last.
    assertFalse(top.exists());
  }
  
  @Test
  public void orsetupRejectsBadOptions() throws Exception {
    String bad[] = {"-o", "novalue"};
    for (int i=0; i <bad.length; i++) {
      String log = run(null, "-cp target/classes orsetup "+bad[i]);
      assertEquals(log, 1, status);
      assertTrue(log, log.contains("Options: [-o <path to target installation>]"));
    }
  }
  
  @Test
  public void failuresExitWithStatus1() throws Exception {
    String log = run(null, "-cp target/classes orbuild files out");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("Usage: orbuild"));
    log = run(null, "-cp target/classes orbuild nosuchdir out a b c d e");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("nosuchdir is not a directory"));
    log = run(null, "-cp target/classes uninstall");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("Failed to find installation database"));
    // An installation directory that is a file: the files cannot be written.
    log = run(null, "-cp "+build(false)+" orsetup -o "+tmp.newFile());
    assertEquals(log, 1, status);
    assertFalse(log, log.contains("Installation is complete."));
  }
  
  @Test
  public void windowWithoutDisplayAdvisesConsoleMode() throws Exception {
    String log = run(null, "-Djava.awt.headless=true -cp "+build(false)+" orsetup");
    assertEquals(log, 1, status);
    assertTrue(log, log.contains("Sorry, could not display UI. Try installing in console mode"));
    // With no window shown, no default directory may be created.
    assertFalse(new File(tmp.getRoot(), "default").exists());
  }
  
  @Test
  public void jinstInfIsHandedToRunDll32() throws Exception {
    String out = build(true);
    File dir = new File(tmp.getRoot(), "inst");
    // The stubs folder is placed ahead of the existing PATH, so programs found there take
    // precedence.
    String log = run(new File("stubs").getAbsolutePath()+File.pathSeparator+System.getenv("PATH"),
                     "-cp "+out+" orsetup -o "+dir);
    assertEquals(log, 0, status);
    assertTrue(log, log.contains("Installation is complete."));
    assertFalse(log, log.contains("Please run"));
    assertFalse(new File(dir, "jinst__.inf").exists());
  }
}
