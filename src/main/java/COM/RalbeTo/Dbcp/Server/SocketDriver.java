/*
 * Adapts a connected TCP socket to the Piped byte transport. The constructor turns on TCP_NODELAY,
 * ignoring a refusal, and fetches both streams, wrapping any IOException in LinkException(2). recv
 * reads exactly the requested byte count, optionally before an absolute deadline, and send writes
 * a whole buffer; both answer true or false and pass I/O failures to the DbcFail set by setFail.
 * close drops the socket and its streams, after which closed() is true and recv and send return
 * false.
 */
package COM.RalbeTo.Dbcp.Server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketDriver implements Piped {
    Socket socket;
    InputStream input = null;
    OutputStream output = null;
    DbcFail fail = null;
    public SocketDriver(Socket socket) throws LinkException {
        this.socket = socket;
        try {
            this.socket.setTcpNoDelay(true);
        }
        catch (SocketException exception) {}
        try {
            this.input = this.socket.getInputStream();
            this.output = this.socket.getOutputStream();
        } catch (IOException exception) {
        	throw new LinkException(2,exception);
        }
    }
    /**
     * Each field is nulled before its close call, and the method is synchronized, so a resource is
     * closed only once even if close runs again; close errors are dropped.
     */
    public synchronized void close() {
        if (this.input != null) {
            InputStream input2 = this.input;
            this.input = null;
            try {
                input2.close();
            }
            catch (IOException exception) {}
        }
        if (this.output != null) {
            OutputStream output2 = this.output;
            this.output = null;
            try {
                output2.close();
            }
            catch (IOException exception) {}
        }
        if (this.socket != null) {
            Socket socket2 = this.socket;
            this.socket = null;
            try {
                socket2.close();
            }
            catch (IOException exception) {}
        }
    }
    public boolean closed() {
        return this.socket == null;
    }
    /**
     * Failures are reported with code 1, and silently dropped when no handler has been set.
     */
    protected void fail(Throwable err) {
        if (fail != null)
            fail.fail(1,err);
    }
    public String getLogicalAddress() {
        return socket != null
                ? socket.getInetAddress().getHostName()
                : (String)null;
    }
    public String getPhysicalAddress() {
        // Formats the first four address bytes as dotted decimal; &0xFF turns a signed byte such
        // as -64 into 192.
        byte addr[] = socket.getInetAddress().getAddress();
        StringBuffer buff = new StringBuffer();
        for (int i = 0;i < 4;i++) {
            if (i > 0)
                buff.append('.');
            buff.append(addr[i]&0xFF);
        }
        return buff.toString();
    }
    /**
     * Read with no deadline, where a LinkException is turned into false.
     */
    public boolean recv(byte data[],int offset,int length) {
        try {
            return recv(data,offset,length,0L);
        }
        catch (LinkException error) {
            return false;
        }
    }
    public boolean recv(byte data[],int offset,int length,long until)
            throws LinkException {
        int bytesRead;
        InputStream input2 = this.input;
        boolean done = !this.closed();
        if (done) {
            try {
                while (true) {
                    // remaining time until the deadline, 0 means no timeout
                    int timeout;
                    // until is an absolute time in milliseconds, and the time left becomes the
                    // socket timeout for this read: a deadline 500 ms ahead sets 500, while a
                    // deadline already passed throws LinkException(1).
                    if (until > 0L) {
                        timeout = (int)(until - System.currentTimeMillis());
                        if (timeout <= 0)
                            throw new LinkException(1);
                    }
                    else
                        timeout = 0;
                    try {
                        socket.setSoTimeout(timeout);
                    }
                    catch (SocketException exception) {}
                    try {
                        bytesRead = input2.read(data,offset,length);
                    }
                    catch (InterruptedIOException error) {
                        throw new LinkException(2,error);
                    }
                    // A short read loops with offset and length moved past the bytes received; for
                    // example, asking for 100 bytes and getting 40 reads again at offset+40 for
                    // the other 60. End of stream (-1) or a zero count stops the loop.
                    if (bytesRead <= 0 || bytesRead >= length)
                        break;
                    offset += bytesRead;
                    length -= bytesRead;
                }
            } 
            catch (IOException error) {
                this.fail(error);
                bytesRead = 0;
            }
            // End of stream or an I/O error closes the driver, and the call reports false.
            if (bytesRead <= 0) {
                done = false;
                close();
            }
        }
        return done;
    }
    public boolean send(byte data[],int offset,int length) {
        OutputStream output2 = this.output;
        boolean done = false;
        try {
            // A closed driver returns false without writing; success turns true only once write
            // returns.
            if (!(done = !this.closed())) {
                return done;
            }
            output2.write(data,offset,length);
            done = true;
        }
        catch (IOException error) {
            this.fail(error);
        }
        return done;
    }
    public void setFail(DbcFail fail) {
        this.fail = fail;
    }
}
