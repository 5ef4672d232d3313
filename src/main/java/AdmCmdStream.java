import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a process stream on its own thread so that neither stdout nor stderr can fill and block
 * the process while the other is being read.
 */
class AdmCmdStream extends Thread {
  //////////////////////////////////////////////////////////////////////////
  // AdmCmdStream (helper for AdmCmd)
  //   used to fetch lines from stdout and stderr through BufferedReaders.
  //////////////////////////////////////////////////////////////////////////

  protected BufferedReader reader;
  protected Vector        lines;
  protected int           index;
  protected volatile boolean     eof;

  public AdmCmdStream(InputStream in) {
    //////////////////////////////////////////////////////////////////////////
    // Construct a reader over the input stream.
    //////////////////////////////////////////////////////////////////////////
    lines = new Vector();
    index = 0;
    eof = false;
    reader = new BufferedReader(new InputStreamReader(in));
    setDaemon(true);
  }

  public void close() throws IOException {
    //////////////////////////////////////////////////////////////////////////
    // Close the buffered reader.
    //////////////////////////////////////////////////////////////////////////
    reader.close();
    return;
  }

  /**
   * Blocks until an unread line is buffered or the stream ends. Returns null once eof is set and
   * all buffered lines have been read.
   */
  public synchronized String next() {
    //////////////////////////////////////////////////////////////////////////
    // Wait for new input or eof.
    //////////////////////////////////////////////////////////////////////////
    String          item = null;

    while (item == null && (!eof || index < lines.size())) {
      if (index < lines.size()) {
        item = lines.elementAt(index++).toString();
      }
      else {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
    }

    return item;
  }

  /**
   * Rewinds so that buffered lines are returned again from the start.
   */
  public void reset() {
    index = 0;
  }

  public void run() {
    //////////////////////////////////////////////////////////////////////////
    // Thread runner pulls lines off input stream into the internal lines
    // vector, and signals any waiters each time a line is read.  Thread stops
    // running at eof.
    //////////////////////////////////////////////////////////////////////////
    String          cur;

    while (!eof) {
      try {
        cur = reader.readLine();
        // Appending and setting eof are done under the same lock that next() waits on, so
        // notifyAll cannot be missed.
        synchronized(this) {
          eof = cur == null;
          if (!eof) {
            lines.addElement(cur);
          }
          notifyAll();
        }
      } catch (IOException e) {
        synchronized(this) {
          eof = true;
          notifyAll();
        }
      }
    }

    return;
  }
}
