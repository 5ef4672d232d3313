package COM.RalbeTo.Dbcp;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;

/**
 * The programs of the default package in child JVMs with this class path, as AdmCmd's startup
 * runs the server. One instance keeps a ServerStartup on a new database folder and its port.
 */
public class ServerProcess {

    /** The catalog a new database folder serves: the session's default. */
    static final String CATALOG = new COM.RalbeTo.DBSystem.DBSession().catalogName;
    /** What ServerStartup says once it is up. */
    public static final String UP = "Server Startup complete";
    /**
     * Null until the first start, which creates the folder once and keeps it for restarts.
     */
    File dir;
    Process server;
    int port;
    /** The options after the host name, and the lines a new database's header starts with. */
    String options = "", header = "";

    public static ProcessBuilder java(File dir, String... args) {
        // Three more slots: the java program, "-cp" and the class path.
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 3, args.length);
        // The error stream is merged so run's output and launch's line search also see error
        // messages.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
    }

    /** Runs a program to its end; returns its exit code, then its output. */
    public static String[] run(File dir, String... args) throws Exception {
        Process p = java(dir, args).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // The output is read to its end before waitFor, so a child cannot block on a full pipe.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return new String[] {String.valueOf(p.waitFor()), out.toString()};
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before the server binds
        // it, so the port is only likely still free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a program and reads it until it says a line starting "Server ", which must be said; else ends it. */
    public static Process launch(File dir, String said, String... args) throws Exception {
        Process p = java(dir, args).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Lines before the first "Server " line are skipped; if the output ends first, line is
        // null and the assertion fails.
        while ((line = in.readLine()) != null && !line.startsWith("Server ")) {
        }
        // The process is ended before the assertion throws, so a failed start leaves no server
        // running.
        if (!said.equals(line)) {
            p.destroyForcibly().waitFor();
        }
        assertEquals(said, line);
        return p;
    }

    /** Starts ServerStartup with the options on a new folder, or again with recovery, and waits until it is up. */
    void start() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("srv").toFile();
            port = freePort();
            new File(dir, "db").mkdir();
            Files.write(new File(dir, "db/catalog.header").toPath(), header.getBytes());
        }
        String db = CATALOG + "@" + new File(dir, "db");
        // A server already set means this folder has run before, so the restart adds -r; setting
        // server to null restarts without it.
        server = server == null ? launch(dir, UP, "ServerStartup", "localhost" + options, String.valueOf(port), db)
                 : launch(dir, UP, "ServerStartup", "-r", "localhost" + options, String.valueOf(port), db);
    }

    /** Ends the server without a shutdown, as a crash would, and removes the folder. */
    public void stop() throws Exception {
        if (server != null) {
            server.destroyForcibly().waitFor();
        }
        delete(dir);
    }

    public static void delete(File f) {
        // Null-safe, and a plain file lists as null, so recursion stops there.
        File[] files = f == null ? null : f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        if (f != null) {
            f.delete();
        }
    }

    /** A connection of adm to the server on port, auto-commit off. */
    public static Connection connect(int port) throws Exception {
        Connection c = JdbcConnection.getConnection("dbcp://localhost:" + port + ";user=adm;password=p");
        c.setAutoCommit(false);
        return c;
    }

    /** The rows of t, read in a transaction of their own. */
    static String rows(Connection c) throws Exception {
        String rows = "";
        java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT a FROM t ORDER BY a");
        while (rs.next()) {
            rows += rs.getInt(1) + " ";
        }
        rs.close();
        // The commit ends the read's transaction so a later read sees work committed or undone
        // since.
        c.commit();
        return rows;
    }
}
