package installshield.jshield.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads back what orbuild compressed. equals is the set-up call: it takes {stream, null}, and the
 * stream is inflated from then on.
 */
public class CompressedInputStream extends InputStream {
  
  /**
   * Must be called before any read. It inflates the deflated sections that orbuild writes.
   */
  public boolean equals(Object o) {
    in = new InflaterInputStream((InputStream) ((Object []) o)[0]);
    return true;
  }
  
  public int read() throws IOException {
    return in.read();
  }
  
  public int read(byte b[], int off, int len) throws IOException {
    return in.read(b, off, len);
  }
  
  public void close() throws IOException {
    in.close();
  }
  
  private InputStream in;
}
