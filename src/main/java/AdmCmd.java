import COM.RalbeTo.Dbcp.Adm.AdmConnect;
import COM.RalbeTo.Dbcp.Adm.AdmDialog;
import COM.RalbeTo.Dbcp.Adm.AdmEnvironment;
import COM.RalbeTo.Dbcp.Adm.AdmManager;
import COM.RalbeTo.Dbcp.Adm.AdmSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

//////////////////////////////////////////////////////////////////////////
// The AdmCmd program provides a delay-limited scroll interactive environment
// that permits the user to start and stop servers, and to display server
// status.
//////////////////////////////////////////////////////////////////////////

public class AdmCmd implements Runnable {
  /**
   * Class name loaded reflectively by loadDriver; connect does nothing more than report failure
   * until this load has succeeded.
   */
  public static final String ADM_DRIVER = "COM.RalbeTo.Dbcp.Adm.DbcpAdmDriver";
  /**
   * Command ids stored in commandHash; ids with no case of their own in processCommands (list,
   * rollback, kill and the internal ones) fall to the default branch and are forwarded to the
   * server.
   */
  public static final int CMD_EXIT          = 1;
  public static final int CMD_HELP          = 2;
  public static final int CMD_SHOW          = 3;
  public static final int CMD_SET           = 4;
  public static final int CMD_CONNECT       = 5;
  public static final int CMD_SHUTDOWN      = 6;
  public static final int CMD_STARTUP       = 7;
  public static final int CMD_LIST          = 21;
  public static final int CMD_ROLLBACK      = 22;
  public static final int CMD_KILL          = 23;
  /**
   * Shared by the debug and exec verbs; like the list group it has no case of its own, so both are
   * forwarded as typed.
   */
  public static final int CMD_INTERNAL      = 10;
  /**
   * All messages go through this stream; it is public and static, so reassigning it redirects
   * output for every instance.
   */
  public static       PrintStream out       = System.out;// Output

  /**
   * Maps verb text to its command id; lookups are exact and case-sensitive, so Exit is reported as
   * unrecognized.
   */
  protected Hashtable commandHash;

  /**
   * Admin objects opened in a chain by connect, each obtained from the one above; disconnect
   * closes them and sets all four back to null.
   */
  protected AdmEnvironment  env           = null;
  protected AdmDialog       dialog        = null;
  protected AdmSession      sess          = null;
  protected AdmConnect      connect       = null;
  /**
   * Set once loadDriver succeeds so later connects skip the reflective load.
   */
  protected boolean         driver        = false;
  /**
   * Connection defaults used by main and by a connect command that gives fewer than five
   * arguments; the command saves new values only after a successful connect, and startup reads
   * host, port and catalog for server arguments.
   */
  protected String          host          = "localhost";
  protected String          port          = "8000";
  protected String          catalog       = "firstsql";
  protected String          user          = "adm";
  protected String          pwd           = "";
  /**
   * Runner thread for a locally started server; non-null while run() is active, and cleared by
   * run() under monitor so startup and shutdown can wait for it.
   */
  protected volatile Thread thread        = null;
  /**
   * Becomes true when the child process prints its startup-complete line, and false again when
   * run() finishes.
   */
  protected volatile boolean   started       = false;
  protected Object          monitor       = new Object();
  /**
   * Command line for the child process, built by startup before the runner thread starts and read
   * by run().
   */
  protected String[]        exec          = null;

  public AdmCmd() {
    //////////////////////////////////////////////////////////////////////////
    // Constructor initializes command hash table and shared attributes.
    //////////////////////////////////////////////////////////////////////////
    commandHash = new Hashtable();
    // Two spellings map to the same id, so exit and quit behave the same.
    commandHash.put("exit",     new Integer(CMD_EXIT));
    commandHash.put("quit",     new Integer(CMD_EXIT));
    commandHash.put("help",     new Integer(CMD_HELP));
    commandHash.put("show",     new Integer(CMD_SHOW));
    commandHash.put("set",      new Integer(CMD_SET));
    commandHash.put("connect",  new Integer(CMD_CONNECT));
    commandHash.put("shutdown", new Integer(CMD_SHUTDOWN));
    commandHash.put("startup",  new Integer(CMD_STARTUP));              
    commandHash.put("list",     new Integer(CMD_LIST));
    commandHash.put("rollback", new Integer(CMD_ROLLBACK));
    commandHash.put("kill",     new Integer(CMD_KILL));
    commandHash.put("debug",    new Integer(CMD_INTERNAL));
    commandHash.put("exec",     new Integer(CMD_INTERNAL));
  }

  /**
   * Success requires every link in turn: the driver, an environment for the URL, a dialog, a
   * session named command, and a connection from that session; a missing link or an SQLException
   * sets failure and prints which step failed.
   */
  public boolean connect(String host, String port, String user,
                         String password, String catalog) {
    //////////////////////////////////////////////////////////////////////////
    // Connect to admin server at named host and port using user, password
    // and catalog.  The established connection will be used by subsequent
    // commands.  The return value is true if successful, else false.  The
    // user, password and catalog values are used only during connect; they
    // are not saved for later use.
    //////////////////////////////////////////////////////////////////////////
    boolean             failure = false;
    StringBuffer        url;
    Properties          p;

    // Connection setup handled as one-time static driver load...
    if (loadDriver()) {
      // Close connections, if any ...
      disconnect();

      // Connect to admin service with named catalog...
      url = new StringBuffer("dbcp://").append(host).append(":").append(port);
      try {
        env = AdmManager.getEnvironment(url.toString(), null);
        if (env != null) {
          // Connection established, get dialog...
          dialog = env.getDialog(url.toString(), null, 300);
          if (dialog != null) {
            // Dialog established, get session...
            sess = dialog.getSession("command");
            // Session established, connect to agent...
            if (sess != null) {
              // Connection to server...
              p = new Properties();
              p.put("catalog", catalog);
              p.put("user", user);
              // An empty password is left out of the properties rather than sent as an empty
              // value.
              if (password.length() > 0) {
                p.put("password", password);
              }
              try {
                // Get connection to agent...
                connect = sess.getConnect(p);
                // A null connection counts as failure just like an SQLException, so both paths end
                // in the same cleanup below.
                if (connect == null) {
                  failure = true;
                  out.println("**Unable to get Adm Connection for " +
                              user + '@' + catalog);
                }
              } catch (SQLException sqle) {
                failure = true;
                out.println("**Unable to get Adm Connection for " +
                            user + '@' + catalog + " - ");
                out.println("     " + sqle);
              }
            }
            else { 
              failure = true;
              out.println("**Unable to get Adm Session");
            }
          }
          else {
            failure = true; 
            out.println("**Unable to get Adm Dialog");
          }
        }
        else {
          failure = true;
          out.println("**Unable to get Adm Environment (" + url + ") - No Suitable Driver");
        }
      } catch (SQLException sqle) {
        failure = true;
        out.println("**Unable to get Adm Environment (" + url + ") - " + sqle);
      }
    }
    else {
      // Driver not available...
      failure = true;
    }

    if (!failure) {
      // Now connected...
      out.println("  [[Connected: " + user + "@" + host + ":" + port + "]]");
    }
    else {
      // No connection...
      disconnect();
      // disconnect closes whatever links were opened before the failure, so no partly built chain
      // stays in the fields; connected then prints the not-connected notice.
      connected();
    }

    return !failure;
  }

  /**
   * Doubles as a status report: when not connected it prints a notice, so callers use it both as a
   * guard and to tell the user why a command did nothing.
   */
  public boolean connected() {
    //////////////////////////////////////////////////////////////////////////
    // Returns true if currently connected to an admin server, else false.
    //////////////////////////////////////////////////////////////////////////
    if (connect == null) {
      out.println("  [[Not Connected]]");
    }
    return connect != null;
  }

  /**
   * Closes from the innermost object outward, since each was obtained from the one enclosing it;
   * connect fills the fields in that same order.
   */
  public void disconnect() {
    //////////////////////////////////////////////////////////////////////////
    // Close down all current admin interface object connections...
    //////////////////////////////////////////////////////////////////////////
    if (env != null) {
      if (dialog != null) {
        if (sess != null) {
          if (connect != null) {
            connect.close();
          }
          sess.close();
        }
        dialog.close();
      }
      env.close();
    }
    // Fields are nulled even when env was already null, so calling this twice or on a
    // never-connected instance leaves the same state.
    connect = null;
    sess = null;
    dialog = null;
    env = null;
  }

  /**
   * The string 12 gives 12, while a missing key, abc or -3 all give def; zero is kept, so callers
   * test for values above zero themselves.
   */
  protected int getInt(Properties p, String key, int def) {
    //////////////////////////////////////////////////////////////////////////
    // Fetches named property int value.  Returns def if property value not
    // found, not an int value, or negative.
    //////////////////////////////////////////////////////////////////////////
    int          idx = def;
    String       k = p.getProperty(key);

    if (k != null) {
      try {
        idx = Integer.parseInt(k);
      } catch (NumberFormatException exc) { }
    }

    return idx < 0 ? def : idx;
  }

  /**
   * For key port and idx 2 it looks up port.2 first and falls back to port2; the result is null if
   * neither exists.
   */
  protected String getServerProp(Properties p, String key, int idx) {
    //////////////////////////////////////////////////////////////////////////
    // Return named key.idx or keyidx property values.
    //////////////////////////////////////////////////////////////////////////
    String      value = p.getProperty(key + '.' + idx);
    if (value == null) {
      value = p.getProperty(key + idx);
    }
    return value;
  }

  /**
   * A failed load is not remembered, so each later call tries again and prints the error again.
   */
  public boolean loadDriver() {
    //////////////////////////////////////////////////////////////////////////
    // One time load of admin jdbc driver
    //////////////////////////////////////////////////////////////////////////
    if (!driver) {
      try {
        Class.forName(ADM_DRIVER).newInstance();
        driver = true;
      } catch (Exception e) {
        out.println("**Unable to Load JDBC Adm Driver (" +
           ADM_DRIVER + ") - " + e);
      }
    }
    return driver;
  }

  /**
   * Positional arguments override host, port, catalog, user and password in that order, so a
   * password needs all four before it; with no arguments only the not-connected notice is shown
   * and the console starts unconnected.
   */
  public static void main(String[] args) {
    //////////////////////////////////////////////////////////////////////////
    // AdmCmd - create admin, process interactive commands, and cleanup...
    //////////////////////////////////////////////////////////////////////////
    AdmCmd           admCmd;

    out.println("FirstSQL/J Enterprise Server AdmCmd 2.00 Copyright 2002, FirstSQL, Inc.");
    out.println("  Enter 'help' for command list; 'exit' or 'quit' when done");
    admCmd = new AdmCmd();

    // Connect if arguments present; if not, report connection status...
    if (args.length > 0) {
      // A help flag prints usage and returns before any connection or console loop.
      if (args[0].equals("-?") || args[0].equals("?")) {
        out.println("java  AdmCmd  host port catalog user pwd");
        return;
      }
      admCmd.host = args[0];
      if (args.length > 1) {
        admCmd.port = args[1];
        if (args.length > 2) {
          admCmd.catalog = args[2];
          if (args.length > 3) {
            admCmd.user = args[3];
            if (args.length > 4) {
              admCmd.pwd = args[4];
            }
          }
        }
      }
      // Connection failure is reported but not fatal; the console still runs and a later connect
      // command can retry.
      admCmd.connect(admCmd.host, admCmd.port, admCmd.user, admCmd.pwd, admCmd.catalog);
    }
    else {
      admCmd.connected();
    }

    admCmd.processCommands();

    // Closes any connection left open after exit, quit or end of input.
    admCmd.disconnect();
  } 

  /**
   * Loops until exit or quit, end of input, or a console read error; only the verb is looked up,
   * the remainder rest feeds connect and startup, and forwarded commands send the full original
   * line.
   */
  public void processCommands() {
    //////////////////////////////////////////////////////////////////////////
    // Process user commands arriving via console
    //////////////////////////////////////////////////////////////////////////
    String                  l;
    String                  rest;
    BufferedReader          reader = new BufferedReader(new
                            InputStreamReader(System.in));
    StringBuffer            token = new StringBuffer();
    String                  response;
    int                     i, j, k;
    Integer                 commandId;

    try {
      while (true) {
        // Fetch next line...
        out.print(">>");
        // readLine returns null at end of input, which ends the loop just like exit.
        l = reader.readLine();
        if (l == null) {
          break;
        }

        // Get command...
        rest = tokenizer(l, token);
        // Any verb beginning with # skips the whole line, including #note written without a space
        // after the mark.
        if (token.length() == 0 || token.toString().startsWith("#")) {
          // Skip blank line or comment...
          continue;
        }
        commandId = (Integer)commandHash.get(token.toString());
        if (commandId == null) {
          // Command not recognized, ignore and continue...
          out.println("**Unrecognized command - " + token);
          continue;
        }

        // Command recognized, process...
        switch(commandId.intValue()) {
        case CMD_EXIT:
          // Terminate program...
          return;

        case CMD_HELP:
          // Help command...
          out.println("  Commands:");
          out.println("    help");
          out.println("    exit");
          out.println("    quit");
          out.println("    connect [host [port [catalog [ user [pwd]]]]]");
          out.println("    shutdown");
          out.println("    startup [recovery] [properties-file]");
          out.println("    list deadlock gen#");
          out.println("    list statistics");
          out.println("    list sess [port# [link# [sess#]]]");
          out.println("    rollback port# link# sess#");
          out.println("    kill port# link# sess#");
          out.println("  # introduces comments (rest of line ignored)");
          break;

        case CMD_SHOW:
          // Unimplemented...  invalid command
          out.println("**Unrecognized command - " + token);
          break;

        case CMD_SET:
          // Unimplemented...  invalid command
          out.println("**Unrecognized command - " + token);
          break;

        // Arguments are taken positionally, so a later value can only be given along with all
        // earlier ones; omitted ones keep the stored defaults.
        case CMD_CONNECT:
          // Fetch connection parameters...
          // host port catalog user pwd
          String        h = host, p = port, u = user, pw = pwd, c = catalog;

          // l is reused here as the remaining-text cursor and no longer holds the typed line after
          // this.
          l = tokenizer(rest, token);
          if (token.length() > 0) {
            h = token.toString();
            l = tokenizer(l, token);
            if (token.length() > 0) {
              p = token.toString();
              l = tokenizer(l, token);
              if (token.length() > 0) {
                c = token.toString();
                l = tokenizer(l, token);
                if (token.length() > 0) {
                  u = token.toString();
                  l = tokenizer(l, token);
                  if (token.length() > 0) {
                    pw = token.toString();
                  }
                }
              }
            }
          }
          // Stored values change only on success, so a failed connect leaves the previous defaults
          // in place for the next attempt.
          if (connect(h, p, u, pw, c)) {
            // Record connection parameters
            host = h;
            port = p;
            catalog = c;
            user = u;
            pwd = pw;
          }
          break;

        case CMD_SHUTDOWN:
          //////////////////////////////////////////////////////////////////////////
          // Attempt to shutdown server and close connection.
          //////////////////////////////////////////////////////////////////////////
          if (connected()) {
            // The shutdown case sends request code 2 with an empty body, unlike forwarded verbs
            // which use code 1; a null reply means refusal and the server's error text is shown.
            if (connect.request(2, "") != null) {
              // Disconnect before waiting, since the server is going away and the connection is
              // not used again.
              disconnect();
              out.println("Shutdown accepted.");
              // If this console started the server, wait until run() sees the child finish and
              // clears thread; with no local child, thread is null and the wait is skipped.
              synchronized (monitor) {
                while (thread != null) {
                  try {
                    monitor.wait();
                  } catch (InterruptedException ex) {
                  }
                }
              }
              connected();
            }
            else {
              out.println("**Failure - " + connect.getErrorText());
            }
          }
          break;

        case CMD_STARTUP:
          //////////////////////////////////////////////////////////////////////////
          // Startup server and initiate transportation of console stream output to
          // local output.
          //////////////////////////////////////////////////////////////////////////
          startup(reader, rest);
          break;

        default:
          // Send all remaining verbs to the server...
          if (connected()) {
            // l is still the whole typed line here, verb included, since only rest and token were
            // derived from it.
            response = connect.request(1, l);
            if (response != null) {
              // Display response...
              if (response.length() > 0) {
                // i is the start of the current line in response, j the next newline, k the count
                // printed so far; the loop stops after the segment that has no newline following
                // it.
                i = j = k = 0;
                while (j >= 0) {
                  // After every 15 printed lines the user is asked whether to go on; an answer
                  // starting with n stops the listing, anything else continues, and end of input
                  // leaves processCommands entirely.
                  if (k > 0 && (k%15 == 0)) {
                    out.print("<<continue (y/n)?>>");
                    l = reader.readLine();
                    if (l == null) {
                      return;
                    }
                    if (l.toLowerCase().startsWith("n")) {
                      break;
                    }
                  }
                  // For the reply a, newline, b the first pass prints ..a and moves i to 2; the
                  // second finds no newline, prints ..b and ends.
                  j = response.indexOf('\n', i);
                  out.println(".." + (j >= 0 ? response.substring(i,j) : response.substring(i)));
                  i =j+1;
                  k++;
                }
              }
            }
            else {
              out.println("**Failure - " + connect.getErrorText());
            }
          }
          break;
        }
      }
    } catch(IOException e) {
      // A console read error ends the loop; main then still disconnects.
      out.println("**Console Failure - " + e);
    }
  }

  /**
   * Runs only on the thread created by startup, which sets exec before starting it.
   */
  public void run() {
    //////////////////////////////////////////////////////////////////////////
    // Thread runner for sending console output to system out.
    //////////////////////////////////////////////////////////////////////////
    Runtime         r;
    Process         processID;
    AdmCmdStream    pout;
    AdmCmdStream    perr;
    String          item;
    int             ev;

    r = Runtime.getRuntime();
    try {
      // exec is passed as separate arguments, so a path taken from the properties stays a single
      // argument even if it has spaces.
      processID = r.exec(exec);
      // Display Output...
      pout = new AdmCmdStream(processID.getInputStream());
      pout.start();
      perr = new AdmCmdStream(processID.getErrorStream());
      perr.start();

      try {
        while (true) {
          // next blocks until a line is ready and returns null only after the child's stdout has
          // ended and every buffered line has been taken.
          item = pout.next();
          if (item == null) {
            break;
          }
          out.println("@@" + item);
          // This exact text marks the server as up and ends startup's wait; a child that never
          // prints it keeps startup waiting until run() finishes.
          if (item.equals("Server Startup complete")) {
            // Server has started
            synchronized(monitor) {
              started = true;
              monitor.notifyAll();
            }
          }
        }
        pout.close();
        // Error lines are shown only after stdout ends, tagged && to tell them apart from the @@
        // output.
        while (true) {
          item = perr.next();
          if (item == null) {
            break;
          }
          out.println("&&" + item);
        }
        perr.close();
      } catch (IOException e) {
        out.println("**Failure: " + e.getMessage());
      }

      // Wait for exit value...
      try {
        // The exit value is checked after both streams end; zero prints nothing.
        processID.waitFor();
        ev = processID.exitValue();
        if (ev != 0) {
          out.println("**Exit value: " + ev);
        }
      } catch (InterruptedException exc) { }
    } catch (IOException e) {
      out.println("**Failure: " + e.getMessage());
    }

    // Let waiting parties know...
    synchronized(monitor) {
      started = false;
      thread = null;
      monitor.notifyAll();
    }

    return;
  }

  /**
   * Returns line.length() when only whitespace remains, so callers can take a substring from the
   * result without going out of range.
   */
  public int skipWhitespace(String line, int i) {
    //////////////////////////////////////////////////////////////////////////
    // Step past any whitespace starting with ith character of line.
    //////////////////////////////////////////////////////////////////////////
    while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
      i++;
    }
    return i;
  }

  /**
   * Refuses a second start while a runner thread exists. A first token of recovery, in any case,
   * adds a -r flag and the rest of the line is the properties path; otherwise the whole trimmed
   * line is the path, and an empty one means server.prop in the user's home directory.
   */
  public void startup(BufferedReader reader, String line) {
    //////////////////////////////////////////////////////////////////////////
    // Start server if not already started using the parameters in the indicated
    // properties file or the default, server.prop.
    //////////////////////////////////////////////////////////////////////////
    File            file;
    Properties      p;
    InputStream     in;
    String          s;
    Vector          args;
    int             j, ports, catalogs;
    boolean         defParms, recovery;
    StringBuffer    token = new StringBuffer();

    synchronized(monitor) {
      if (thread != null) {
        out.println("**Server already started");
        return;
      }
    }

    // See if recovery option indicated....
    s = tokenizer(line, token);
    recovery = token.toString().equalsIgnoreCase("recovery");

    // See if name of properties file given, or if default needed...
    if (recovery) {
      line = s;
    }
    // For 'recovery my.prop' line becomes my.prop; for 'my.prop' alone the token was not recovery,
    // so the whole line is kept.
    line = line.trim();
    AdmManager.getAdmImmediate();

    // Open and read properties, replacing defaults...
    p = new Properties();
    if (line.length() > 0) {
      file = new File(line);
    }
    else {
      file = new File(System.getProperty("user.home"), "server.prop");
    }
    // A missing or unreadable file is ignored, leaving p empty, which the port and catalog check
    // below then treats as incomplete.
    try {
      in =  new FileInputStream(file);
      try {
        p.load(in);
      } catch (IOException ioe) {
      }
      in.close();
    } catch (IOException exc) {
    }

    // See if port and catalog information is there...
    ports = getInt(p, "ports", -1);
    catalogs = getInt(p, "catalogs", -1);
    if (ports <= 0 || catalogs <= 0) {
      // Cannot find port and catalog information...
      defParms = true;
      out.print("<<Incomplete properties in " + file + " -- " +
                "use defaults (y/n)?>>");
      try {
        s = reader.readLine();
      } catch (IOException e) {
        return;
      }
      // Only an answer starting with y goes ahead; no, end of input or a read error abandon the
      // start without launching anything.
      if (s == null || !s.toLowerCase().startsWith("y")) {
        return;
      }
    }
    else {
      defParms = false;
    }

    // Fill out command string into vector...
    args = new Vector();
    // The child runs with the jre property or plain java, and with this process's class path so
    // that ServerStartup resolves the same way it does here.
    args.addElement(p.getProperty("jre", "java"));
    args.addElement("-cp");
    args.addElement(System.getProperty("java.class.path"));
    args.addElement("ServerStartup");
    // Default database directory, db under server under a folder in the user's home; used wherever
    // a catalog argument needs a path.
    file = new File(new File(new File(System.getProperty("user.home"), "firstsql"),
                    "server"), "db");

    // Add startup parameters...
    if (defParms) {
      // Defaults...
      if (recovery) {
        args.addElement("-r");
      }
      // Open command line/admin db port...
      args.addElement(host);
      args.addElement(port);
      try {
        // getCanonicalPath can throw, which here aborts the start before any process is launched.
        args.addElement(catalog + '@' + file.getCanonicalPath());
      } catch (IOException e) {
        out.println("**Unable to access default db - " + e);
        out.println("**Server not started");
        return;
      }
    }
    else {
      try {
        startupArgs(p, args, host, port, catalog, file, recovery);
      } catch (IOException e) {
        out.println("**Unable to access default db - " + e);
        out.println("**Server not started");
        return;
      }
    }

    // Go do it...
    exec = new String[args.size()];
    args.copyInto(exec);
    thread = new Thread(this);
    // Daemon, so the echo thread does not keep this JVM alive after exit.
    thread.setDaemon(true);
    thread.start();

    // Wait for server to start...
    synchronized (monitor) {
      // j is 1 while the runner thread is still registered; the loop waits until the server
      // reports started or run() clears thread, and j then tells which of the two happened.
      while ((j = thread != null ? 1 : 0) != 0 && !started) {
        try {
          monitor.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    // j of 0 means run() ended before the startup marker, so the child exited or failed to launch.
    if (j == 0) {
      out.println("**Server not started");
    }
  }

  /**
   * Appends, after an optional -r, one engine argument, one port-list argument and one argument
   * per catalog.
   */
  protected void startupArgs(Properties p, Vector args, String host,
      String port, String catalog, File file, boolean recovery)
      throws IOException {
    //////////////////////////////////////////////////////////////////////////
    // Fill Vector with startup arguments given information in the propertes p
    // and default parameters host, port, catalog, and file.
    //////////////////////////////////////////////////////////////////////////
    int             i, j, k, ports, catalogs;
    String          s;

    if (recovery) {
      args.addElement("-r");
    }

    StringBuffer av = new StringBuffer();
    // Hostname and other engine properties...
    av.append(p.getProperty("hostname", host));
    Enumeration e = p.keys();
    while (e.hasMoreElements()) {
      s = (String) e.nextElement();
      if (s.equals("jre")) {
        continue;
      }
      if (s.equals("hostname")) {
        continue;
      }
      if (s.startsWith("port")) {
        continue;
      }
      if (s.startsWith("catalog")) {
        continue;
      }
      av.append(";" + s + "=" + p.getProperty(s));
    }
    args.addElement(av.toString());

    // i marks the first port written so later ones are preceded by a colon: ports=2 with
    // port.1=8000 and port2=8001 gives 8000:8001.
    i = 1;
    av.setLength(0);
    ports = getInt(p, "ports", 0);
    if (ports > 0) {
      for (j = 1; j <= ports; j++) {
        s =  getServerProp(p, "port", j);
        // A single declared port with no port.1 or port1 falls back to the current port; with more
        // than one, missing entries are skipped.
        if (s == null && ports == 1) {
          s = port;
        }
        if (s != null) {
          if (i != 0) {
            i = 0;
          }
          else {
            av.append(":");
          }
          av.append(s);
        }
      }
    }
    else {
      av.append(port);
    }
    args.addElement(av.toString());

    // Catalog properties...
    catalogs = getInt(p, "catalogs", 0);
    // Each catalog becomes its own argument; a lone missing catalog entry falls back to
    // catalog@path, while missing entries among several are skipped.
    if (catalogs > 0) {
      for (k = 1; k <= catalogs; k++) {
        s = getServerProp(p, "catalog", k);
        if (s != null) {
          args.addElement(s);
        }
        else {
          if (catalogs == 1) {
            args.addElement(catalog + '@' + file.getCanonicalPath());
          }
        }
      }
    }
    else {
      // Use default catalog...
      args.addElement(catalog + '@' + file.getCanonicalPath());
    }
  }

  /**
   * Clears token first, so the shared buffer never mixes tokens; on blank input token ends empty
   * and an empty remainder is returned, which callers treat as no more arguments.
   */
  public String tokenizer(String line, StringBuffer token) {
    //////////////////////////////////////////////////////////////////////////
    // Return next token from line (up to whitespace), writing it into the buffer
    // token and returning string remainder of the line.
    //////////////////////////////////////////////////////////////////////////
    int            i, j;

    // Clear out token buffer...
    token.setLength(0);
    // Skip to start of token...
    i = skipWhitespace(line, 0);
    // Find end of token...
    j = i;
    while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
      j++;
    }
    // Get token...
    token.append(line.substring(i, j));

    // Return remainder of line...
    return line.substring(skipWhitespace(line, j));
  }
}
