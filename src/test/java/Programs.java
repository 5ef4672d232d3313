import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The programs of the default package run as AdmCmd's startup runs the server: child JVMs with
 * this class path. One instance keeps a server and the folder it runs in.
 */
public class Programs {

    File dir;
    Process server;
    /** The catalog the server serves from dir/db. */
    String catalog = new AdmCmd().catalog;

    static ProcessBuilder java(File dir, String... args) {
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    /** Runs a program to its end; returns its exit code, then its output. */
    static String[] run(File dir, String... args) throws Exception {
        Process p = java(dir, args).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    File dir() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("srv").toFile();
        }
        return dir;
    }

    /** The arguments that serve AdmCmd's default catalog from dir/db on port. */
    String[] serverArgs(int port) throws Exception {
        return new String[] {"ServerStartup", "(localhost)", String.valueOf(port),
                             catalog + "@" + new File(dir(), "db")};
    }

    /** Starts a server with its log files in dir and waits until it says it is up. */
    int startServer() throws Exception {
        return startServer(null, freePort());
    }

    int startServer(String option, int port) throws Exception {
        String[] args = serverArgs(port);
        if (option != null) {
            String[] a = new String[args.length + 1];
            a[0] = args[0];
            a[1] = option;
            System.arraycopy(args, 1, a, 2, args.length - 1);
            args = a;
        }
        server = java(dir(), args).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = in.readLine()) != null && !line.equals("Server Startup complete")) {
        }
        assertEquals("Server Startup complete", line);
        return port;
    }

    /** Ends the server without a shutdown, as a crash would, and removes the folder. */
    void stop() throws Exception {
        if (server != null) {
            server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            server = null;
        }
        if (dir != null) {
            delete(dir);
        }
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }
}
