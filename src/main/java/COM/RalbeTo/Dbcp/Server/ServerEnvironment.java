/*
 * Declares the server-side operations a concrete environment supplies: failure reporting, catalog
 * lookup, link creation, logging, responses, tracing and thread bookkeeping. It adds two helpers,
 * one that copies a Hashtable's values into a Vector and one log overload that fills in a zero
 * data word.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ServerEnvironment encapsulates the environment and access to the server.
 ******************************************************
 */
public abstract class ServerEnvironment extends DbcEnvironment
{

public abstract void dm(byte[] buf, int ofs, int len);
public abstract void fail(int env, int loc, Throwable xcpt);
public abstract Object getCatalog(String catalog);
public abstract String getDefaultCatalog();
public abstract ServerLink getLink(int linkId, ServerSender sender, LinkDriver driver, LinkMessage msg);

/**
 * Get the contents of a Hashtable.
 ******************************************************
 */
public static void getList(Vector v, Hashtable h)
{
	// Holding the table's lock while enumerating stops its synchronized methods from changing it
	// mid-copy; values are appended to v without clearing it first.
	synchronized(h)
	{	Enumeration e = h.elements();
		while (e.hasMoreElements())
			v.addElement(e.nextElement());
	}
}

public abstract String getName();

public void log(int code, int op, int node, int sess, long id, Object obj)
{
	// Passes 0L as dat, and code and op widen to long.
	log(code, op, 0L, node, sess, id, obj);
}

public abstract void log(long code, long op, long dat, int node, int sess,
	long id, Object obj);

public abstract int nextLinkId();
public abstract int response(long code1, long code2, long dat, int node, int sess,
	long id, Object obj);
public abstract void stack(Object x);
public abstract void startThread(String string);
public abstract void stopThread(String string);
public abstract void trace(String s);

}
