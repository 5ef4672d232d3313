import COM.RalbeTo.Dbcp.Adm.AdmDescr;
import COM.RalbeTo.Dbcp.Adm.AdmImmediate;
import COM.RalbeTo.Dbcp.Adm.AdmManager;

import java.util.Properties;

////////////////////////////////////////////////////////////////////////////////
// The ServerStartup program runs the server: an embedded administrator loads
// the catalogs and opens the ports, and the program lasts until a shutdown
// request ends the administrator.  AdmCmd's startup command launches it.
////////////////////////////////////////////////////////////////////////////////

public class ServerStartup {
  /**
   * Exit status: 0 after a shutdown, 1 means bad arguments, 2 means no administrator could be
   * loaded, 3 means no port started.
   */
  public static void main(String[] args) {
    //////////////////////////////////////////////////////////////////////////
    // Main method receives arguments: [-r] host[;key=value...] port[:port...]
    // catalog@path ...  Every catalog is served on every port; the first one
    // is the default catalog of each port.
    //////////////////////////////////////////////////////////////////////////
    int             a, i, j, k, started = 0;
    String          spec, name;
    String[]        ports;
    Properties      p = new Properties();
    AdmDescr[]      pathCatalog, serverCatalog;
    AdmImmediate    imm;

    // -r counts only as the first argument; it opens every catalog with CATALOG_RECOVER.
    a = args.length > 0 && args[0].equals("-r") ? 1 : 0;
    // Ports are read only when at least one catalog follows; otherwise pathCatalog is empty and
    // the usage is printed.
    ports = args.length > a + 2 ? args[a + 1].split(":") : new String[0];
    pathCatalog = new AdmDescr[Math.max(args.length - a - 2, 0)];
    // There is one entry per port and catalog, at index j * catalogs + k. With 2 ports and 3
    // catalogs, the second port's first catalog is at 3.
    serverCatalog = new AdmDescr[ports.length * pathCatalog.length];
    try {
      for (k = 0; k < pathCatalog.length; k++) {
        // name@path; the path is the database folder
        spec = args[a + 2 + k];
        // A spec with no @, or with @ first (an empty name), rejects the whole command line.
        if ((i = spec.indexOf('@')) <= 0) {
          throw new IllegalArgumentException(spec);
        }
        name = spec.substring(0, i);
        pathCatalog[k] = new AdmDescr(name, spec.substring(i + 1),
                                      a == 1 ? AdmImmediate.CATALOG_RECOVER : 0);
        for (j = 0; j < ports.length; j++) {
          // A bad port makes parseInt throw NumberFormatException, an IllegalArgumentException, so
          // it also leads to the usage.
          serverCatalog[j * pathCatalog.length + k] = new AdmDescr(
              "<" + Integer.parseInt(ports[j]) + ">", name,
              k == 0 ? AdmImmediate.SERVER_CATALOG_DEFAULT : 0);
        }
      }
    } catch (IllegalArgumentException e) {
      pathCatalog = new AdmDescr[0];
    }
    if (pathCatalog.length == 0) {
      System.out.println("java ServerStartup [-r] host[;key=value...] port[:port...] catalog@path ...");
      System.out.println(" ... java ServerStartup localhost 8000 mydb@/home/me/db");
      System.exit(1);
    }

    // Host name, then the engine properties key=value separated by ';'...
    spec = args[a];
    i = spec.indexOf(';');
    String host = i < 0 ? spec : spec.substring(0, i);
    // The host is followed by ';'-separated pairs, and a pair without '=' or starting with '=' is
    // ignored. For example, localhost;a=1;b gives host localhost and a=1.
    while (i >= 0) {
      j = spec.indexOf(';', i + 1);
      name = spec.substring(i + 1, j < 0 ? spec.length() : j);
      if ((k = name.indexOf('=')) > 0) {
        p.put(name.substring(0, k), name.substring(k + 1));
      }
      i = j;
    }

    imm = AdmManager.getAdmImmediate();
    if (imm == null) {
      System.out.println("Unable to load the administrator (" + AdmManager.ADM_IMMEDIATE + ")");
      System.exit(2);
    }
    System.out.println(imm.getSignOn());
    // The administrator thread loads the catalogs; each port request waits until it is done.
    imm.startupServer(host, serverCatalog, pathCatalog, p);
    for (j = 0; j < ports.length; j++) {
      // 0 means the port started. Each failure is reported, and the remaining ports are still
      // tried.
      if (imm.startPort("<" + Integer.parseInt(ports[j]) + ">") == 0) {
        started++;
      }
      else {
        System.out.println("**Port " + ports[j] + " not started - " + imm.getErrorText());
      }
    }
    if (started == 0) {
      // Closes what was loaded, so the databases are left unlocked.
      imm.shutdownServer();
      imm.joinServer();
      System.out.println("Server not started");
      System.exit(3);
    }

    // AdmCmd waits for exactly this line...
    System.out.println("Server Startup complete");
    // This returns only when a shutdown request ends the administrator.
    imm.joinServer();
    System.exit(0);
  }
}
