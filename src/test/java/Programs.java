import COM.RalbeTo.Dbcp.ServerProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The programs of the default package run as AdmCmd's startup runs the server (ServerProcess).
 * One instance keeps a server and the folder it runs in.
 */
public class Programs {

    File dir;
    Process server;
    /** The catalog the server serves from dir/db. */
    String catalog = new AdmCmd().catalog;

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
        return startServer(null, ServerProcess.freePort());
    }

    /**
     * The option goes right after the program name, e.g. {"ServerStartup", "-r", "(localhost)",
     * port, db}.
     */
    int startServer(String option, int port) throws Exception {
        String[] args = serverArgs(port);
        if (option != null) {
            String[] a = new String[args.length + 1];
            a[0] = args[0];
            a[1] = option;
            System.arraycopy(args, 1, a, 2, args.length - 1);
            args = a;
        }
        server = ServerProcess.launch(dir(), ServerProcess.UP, args);
        return port;
    }

    /** Ends the server without a shutdown, as a crash would, and removes the folder. */
    void stop() throws Exception {
        if (server != null) {
            // Waits at most 10 seconds; server is cleared even if the process is still alive.
            server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            server = null;
        }
        // dir is null when no server was started, so nothing is removed.
        if (dir != null) {
            ServerProcess.delete(dir);
        }
    }
}
