import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** ServerStartup run as AdmCmd's startup runs it: a child JVM with the same class path. */
public class ServerStartupTest {

    /** Runs a program of the default package in a child JVM; returns exit code, then stdout. */
    static String[] run(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    @Test
    public void badArgumentsGiveTheUsageAndExitOne() throws Exception {
        String dir = new File(System.getProperty("java.io.tmpdir"), "db").getPath();
        String[][] bad = {
            {"ServerStartup"},
            {"ServerStartup", "-r", "localhost", "8000"},
            {"ServerStartup", "localhost", "8000:x1", "c@" + dir},
            {"ServerStartup", "localhost;mode=flash", "8000", "c@" + dir, dir},
        };
        for (String[] args : bad) {
            String[] r = run(args);
            assertEquals(String.join(" ", args), "1", r[0]);
            assertTrue(r[1], r[1].startsWith("java ServerStartup [-r] host[;key=value...] port[:port...] catalog@path ..."));
            assertTrue(r[1], !r[1].contains("Server Startup complete"));
        }
    }
}
