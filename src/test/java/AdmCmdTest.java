/*
 * Drives AdmCmd's console in this JVM by feeding a scripted System.in and capturing AdmCmd.out,
 * then checks the printed text for help, comments, unknown words, end of input, a failed connect,
 * connected commands and a startup then shutdown. The console helper swaps both streams and
 * restores them in a finally block, so each test sees only its own output. Tests that need a
 * server get one from Programs or launch it with startup. After each test, any child process whose
 * command line contains ServerStartup is killed before Programs is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import COM.RalbeTo.Dbcp.ServerProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** AdmCmd's own console, without a server: what processCommands answers to each kind of line. */
public class AdmCmdTest {

    /**
     * JUnit builds a new test object per test method, so each test gets its own Programs, which
     * supplies the scratch folder and any started server.
     */
    Programs programs = new Programs();

    @After
    public void stop() throws Exception {
        // the server a startup launched is a child of this JVM
        for (ProcessHandle p : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
            // A child whose command line is not available maps to the empty string and is never
            // killed.
            if (p.info().commandLine().orElse("").contains("ServerStartup")) {
                p.destroyForcibly();
                // Blocks until the killed process has exited, so its port is released before
                // programs.stop and the next test.
                p.onExit().get();
            }
        }
        programs.stop();
    }

    /**
     * Returns everything processCommands printed while reading input, up to exit or end of input.
     */
    static String console(String input) {
        InputStream in = System.in;
        PrintStream out = AdmCmd.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            // Autoflush pushes every println into the buffer, so nothing is lost when the stream
            // is swapped back.
            AdmCmd.out = new PrintStream(bytes, true);
            new AdmCmd().processCommands();
        } finally {
            System.setIn(in);
            AdmCmd.out = out;
        }
        return bytes.toString();
    }

    @Test
    public void helpCommentsUnknownWordsAndExit() {
        String text = console("help\n# a comment\n\nfrobnicate now\nshow\nset x\nexit\nhelp\n");
        assertTrue(text.contains("  Commands:"));
        assertTrue(text.contains("    list sess [port# [link# [sess#]]]"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences; exactly one means the help after exit was never read.
        assertEquals(1, text.split("  Commands:", -1).length - 1);
        assertTrue(text.contains("**Unrecognized command - frobnicate"));
        assertTrue(text.contains("**Unrecognized command - show"));
        assertTrue(text.contains("**Unrecognized command - set"));
        assertFalse(text.contains("a comment"));
        // one prompt for each line read up to exit: help, comment, blank, frobnicate, show, set, exit
        assertEquals(7, text.split(">>", -1).length - 1);
    }

    @Test
    public void endOfInputEndsTheLoop() {
        String text = console("quit-not\n");
        assertTrue(text.contains("**Unrecognized command - quit-not"));
        // One prompt before quit-not and one before the read that meets end of input.
        assertEquals(2, text.split(">>", -1).length - 1);
    }

    @Test
    public void connectWithNoServerLeavesItUnconnected() throws Exception {
        int port = ServerProcess.freePort();
        String text = console("connect localhost " + port + " cat adm\nlist sess\nshutdown\n");
        assertTrue(text, text.contains("**Unable to get Adm Dialog"));
        // once after the failed connect, then for list and for shutdown
        assertEquals(text, 3, text.split("\\[\\[Not Connected]]", -1).length - 1);
        assertFalse(text.contains("[[Connected"));
    }

    @Test(timeout = 60000)
    public void connectedCommands() throws Exception {
        int port = programs.startServer();
        // The catalog name is read from a fresh AdmCmd.
        String text = console("connect localhost " + port + " " + new AdmCmd().catalog
                              + " adm\nlist sess\nexec 1\nkill 999 1 1\n");
        assertTrue(text, text.contains("  [[Connected: adm@localhost:" + port + "]]"));
        assertTrue(text, text.contains("..sess <" + port + ">:1:1  adm"));
        // (?s) lets .* match across lines, so the Memory=(n,n) line may appear anywhere in the
        // output.
        assertTrue(text, text.matches("(?s).*\\.\\.Memory=\\(\\d+,\\d+\\).*"));
        // kill 999 1 1 names a session that was never opened, so the server answers with a
        // failure.
        assertTrue(text, text.contains("**Failure - Resource not found"));
    }

    @Test(timeout = 90000)
    public void startupFromAPropertiesFileThenShutdown() throws Exception {
        int port = ServerProcess.freePort();
        File prop = new File(programs.dir(), "server.prop");
        try (FileWriter w = new FileWriter(prop)) {
            // no log files in the folder the tests run in
            w.write("hostname=(localhost)\nports=1\nport1=" + port + "\ncatalogs=1\ncatalog1="
                    + new AdmCmd().catalog + "@" + new File(programs.dir, "db").getPath().replace('\\', '/')
                    + "\nadm.log=off\nfail.log=off\n");
        }
        // The list sess after shutdown shows whether the console dropped its connection.
        String text = console("startup " + prop + "\nconnect localhost " + port + " "
                              + new AdmCmd().catalog + " adm\nlist sess\nshutdown\nlist sess\n");
        assertTrue(text, text.contains("@@Server Startup complete"));
        assertFalse(text, text.contains("**Server not started"));
        assertTrue(new File(programs.dir, "db/catalog.header").isFile());
        assertTrue(text, text.contains("..sess <" + port + ">:1:1  adm"));
        assertTrue(text, text.contains("Shutdown accepted.\n  [[Not Connected]]\n"));
        assertFalse(text, text.contains("**Exit value"));
        // The last prompt is printed before the read that meets end of input, and nothing follows
        // it.
        assertTrue(text, text.endsWith(">>  [[Not Connected]]\n>>"));
    }
}
