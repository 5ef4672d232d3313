import COM.RalbeTo.Dbcp.Adm.AdmConnect;
import COM.RalbeTo.Dbcp.Adm.AdmDialog;
import COM.RalbeTo.Dbcp.Adm.AdmEnvironment;
import COM.RalbeTo.Dbcp.Adm.AdmManager;
import COM.RalbeTo.Dbcp.Adm.AdmSession;

import java.sql.SQLException;
import java.util.Properties;

////////////////////////////////////////////////////////////////////////////////
// The ServerShutdown program provides a remote invocation of server shutdown.
////////////////////////////////////////////////////////////////////////////////

public class ServerShutdown {
    /**
     * Must name a driver class on the class path; if loading or instantiating it throws, status
     * becomes 2.
     */
    public static final String ADM_DRIVER = "COM.RalbeTo.Dbcp.Adm.DbcpAdmDriver";

    public static void main(String[] args) {
        //////////////////////////////////////////////////////////////////////////
        // Main method receives arguments: server, catalog, user, password (optional)
        //////////////////////////////////////////////////////////////////////////
        int status = 0;
        StringBuffer url;
        AdmEnvironment env;
        AdmDialog dialog;
        AdmSession sess;
        AdmConnect connect;
        Properties p;

        System.out.println("FirstSQL/J Enterprise Server Shutdown 2.00 Copyright 2002, FirstSQL, Inc.");
        if (args.length > 2) {
            url = new StringBuffer("dbcp://").append(args[0]);
            try {
                Class.forName(ADM_DRIVER).newInstance();
                try {
                    env = AdmManager.getEnvironment(url.toString(), null);
                    if (env != null) {
                        // Connection established, get dialog...
                        dialog = env.getDialog(url.toString(), null, 300);
                        if (dialog != null) {
                            // Dialog established, get session...
                            sess = dialog.getSession("shutdown");
                            // Session established, connect to agent...
                            if (sess != null) {
                                    // Connection to server...
                                    p = new Properties();
                                    p.put("catalog", args[1]);
                                    p.put("user", args[2]);
                                    // A fourth argument is sent as password; without it no
                                    // password property is set.
                                    if (args.length > 3) {
                                        p.put("password", args[3]);
                                    }
                                    try {
                                        // Get connection to agent...
                                        connect = sess.getConnect(p);
                                        if (connect != null) {
                                            System.out.println("Shutting down server at " + url);
                                            // Request code 2 with an empty body is the shutdown
                                            // request; a null reply is treated as refusal and sets
                                            // status 5 with the server's error text.
                                            if (connect.request(2, "") != null) {
                                                System.out.println("Shutdown accepted.");
                                            }
                                            else {
                                                status = 5;
                                                System.out.println("Shutdown failure - " +
                                                    connect.getErrorText());
                                            }
                                            // Closed on both outcomes of the request, before the
                                            // session and dialog that enclose it.
                                            connect.close();
                                        }
                                        else {
                                            // Status 4 covers both a null connection and an
                                            // SQLException from getConnect.
                                            status = 4;
                                            System.out.println("Unable to get Adm Connection for " +
                                                args[2] + '@' + args[1]);
                                        }
                                   } catch (SQLException sqle) {
                                        status = 4;
                                        System.out.println("Unable to get Adm Connection for " +
                                            args[2] + '@' + args[1] + " - ");
                                        System.out.println("   " + sqle);
                                    }
                                    sess.close();
                                }
                                else { 
                                    // Status 3 is shared by environment, dialog and session
                                    // failures, so the exit code alone does not tell which of
                                    // those links failed.
                                    status = 3;
                                    System.out.println("Unable to get Adm Session");
                                }
                                dialog.close();
                            }
                            else {
                                status = 3; 
                                System.out.println("Unable to get Adm Dialog");
                            }
                            env.close();
                        }
                        else {
                            status = 3;
                            System.out.println("Unable to get Adm Environment (" + url + ") - No Suitable Driver");
                        }
                    } catch (SQLException sqle) {
                        status = 3;
                        System.out.println("Unable to get Adm Environment (" + url + ") - " + sqle);
                    }
            } catch (Exception e) {
                status = 2;
                System.out.println("Unable to Load JDBC Adm Driver (" +
                   ADM_DRIVER + ") - " + e);
            }
            if (status == 0) {
                try {
                    // On success the process stays up three seconds before exiting; an interrupt
                    // only shortens the pause and leaves status at 0.
                    Thread.sleep(3000);
                } catch (InterruptedException exc) {
                }
            }
            else {
                System.out.println("Unable to shutdown server at " + url);
            }
        }
        else {
            status = 1;
            System.out.println("java ServerShutdown server catalog user [password]");
            System.out.println(" ... java ServerShutdown hostname:8000 firstsql adm");
        }

        // The exit code is the status: 0 success, 1 usage, 2 driver load, 3 environment, dialog or
        // session, 4 connection, 5 refused request.
        System.exit(status);
        return;
    }
}
