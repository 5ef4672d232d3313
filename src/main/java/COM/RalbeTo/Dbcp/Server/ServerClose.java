/*
 * A thread that waits one second, then opens and closes a socket to the given port on the local
 * host, passing any failure to the host's fail handler.
 */
package COM.RalbeTo.Dbcp.Server;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Close an accepting server.
 *******************************************************
 */
class ServerClose extends Thread
{

protected int port;
protected ServerHost env;

public ServerClose(ServerHost env, int port)
{
	this.env = env;
	this.port = port;
}

public void run()
{
	env.startThread("ServerClose:" + env.portName);
	try
	{	try
		{ Thread.sleep(1000); }
		catch (InterruptedException e) {}
		Socket socket = new Socket(InetAddress.getLocalHost(), port);
		env.trace("ServerClose(" + env.portName + ") going to socket close");
		socket.close();
	} catch (Throwable e)
	{	env.fail(0, 1, e);
	};
	// This runs even after a failure, because the catch takes every Throwable.
	env.stopThread("ServerClose:" + env.portName);
}

}
