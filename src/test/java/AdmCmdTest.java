import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

/** AdmCmd's own console, without a server: what processCommands answers to each kind of line. */
public class AdmCmdTest {

    static String console(String input) {
        InputStream in = System.in;
        PrintStream out = AdmCmd.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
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
        assertEquals(2, text.split(">>", -1).length - 1);
    }

    @Test
    public void connectWithNoServerLeavesItUnconnected() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String text = console("connect localhost " + port + " cat adm\nlist sess\nshutdown\n");
        assertTrue(text, text.contains("**Unable to get Adm Dialog"));
        // once after the failed connect, then for list and for shutdown
        assertEquals(text, 3, text.split("\\[\\[Not Connected]]", -1).length - 1);
        assertFalse(text.contains("[[Connected"));
    }
}
