/*
 * Listens for TCP connections and hands each accepted socket to the link layer as a PipeDriver
 * around a SocketDriver. The port-only constructor swallows any failure and leaves socket null, so
 * accept then returns null, getPort returns 0 and getPhysicalAddress returns null; the other
 * constructor lets the IOException through. Failures while accepting or wrapping a connection also
 * yield null.
 */
package COM.RalbeTo.Dbcp.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer implements ServerDriver {
    ServerSocket socket;
    String hostName = null;
    public DbcEnvironment env;
    public SocketServer(int port) {
        try {
            this.socket = new ServerSocket(port);
        }
        catch (java.lang.Throwable exception) {
            this.socket = null;
        }
    }
    public SocketServer(String hostName,int port,int backlog,InetAddress bindAddr)
            throws IOException {
        this.hostName = hostName;
        this.socket = new ServerSocket(port,backlog,bindAddr);
    }
    /**
     * Blocks until a client connects. The PipeDriver receives whatever env holds at that moment,
     * so setEnv has to come first for accepted links to carry an environment.
     */
    public LinkDriver accept() {
        PipeDriver pipe;
        if (this.socket != null) {
            try {
                Socket socket2 = this.socket.accept();
                SocketDriver driver = new SocketDriver(socket2);
                pipe = new PipeDriver(this.env,driver);
            } 
            catch (IOException exception) {
                pipe = null;
            }
            catch (LinkException exception) {
                pipe = null;
            }
        } 
        else
            pipe = null;
        return pipe;
    }
    public void close() {
        if (this.socket != null) {
            ServerSocket socket2 = this.socket;
            // The field is nulled first, so a repeated call closes nothing and accept returns null
            // afterwards.
            this.socket = null;
            try {
                socket2.close();
            }
            catch (IOException exception) {}
        }
    }
    public String getHostName() {
        return this.hostName;
    }
    public String getPhysicalAddress() {
        return this.socket == null ? (String)null
                : Integer.toString(this.socket.getLocalPort());
    }
    public int getPort() {
        return this.socket == null ? 0 : this.socket.getLocalPort();
    }
    public void setEnv(DbcEnvironment env) {
        this.env = env;
    }
    public String toString() {
        return String.valueOf(this.socket);
    }
}
