/*
 * Frames link messages over a Piped transport, where each message is a 24-byte header followed by
 * an optional body whose length the header gives. get reads and checks the header, then reads the
 * body and builds a message through the environment. put writes the header and then the message
 * buffer. The getHdr and putHdr buffers are reused on every call.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

/**
 * A PipeDriver is a LinkDriver.  It is given a Piped object.
 ******************************************************
 */
public class PipeDriver implements LinkDriver
{

Piped pipe;
DbcEnvironment env;
byte[] getHdr = new byte[24];
byte[] putHdr = new byte[24];

public PipeDriver(DbcEnvironment env, Piped pipe)
{
	this.pipe = pipe;
	this.env = env;
}

public void close()
{
	pipe.close();
}

public boolean closed()
{
	return pipe.closed();
}

public LinkMessage get()
{
	try { return get(0); } catch (LinkException e) { return null; }

}

public LinkMessage get(long timeout) throws LinkException
{
	byte[] data = null;
	LinkMessage msg = null;

	// The result stays null unless the header starts with the expected signature, has a
	// non-negative length at offset 4 and a zero int at offset 20.
	if (pipe.recv(getHdr, 0, getHdr.length, timeout))
	{	// Check the header signature
		if (LinkMessage.getShort(getHdr, 0) == -9253)
		{	int len = LinkMessage.getInt(getHdr, 4);
			if (len < 0)
				return null;
			if (LinkMessage.getInt(getHdr, 20) == 0)
			{
				if (len != 0)
				{	data = recvData(len, timeout);
					if (data == null)
						return null;
				}
				msg = env.newMessage((short)0, 0);
				msg.setMsg(getHdr, data, len);
			}
		}
	}
	return msg;
}

private byte[] recvData(int len, long timeout) throws LinkException
{
	// The buffer starts at no more than 8192 bytes and doubles, capped at len, only as data
	// arrives; for len 20000 it grows from 8192 to 16384 to 20000, with a final read of 3616
	// bytes.
	byte[] data = new byte[Math.min(len, 8192)];
	int got = 0;
	while (got < len)
	{
		if (got == data.length)
		{	byte[] grown = new byte[(int)Math.min((long)len, 2L * data.length)];
			System.arraycopy(data, 0, grown, 0, got);
			data = grown;
		}
		int n = data.length - got;
		// Each recv returning true is taken to have filled all n requested bytes.
		if (!pipe.recv(data, got, n, timeout))
			return null;
		got += n;
	}
	return data;
}

public String getLogicalAddress()
{
	return pipe.getLogicalAddress();
}

public String getPhysicalAddress()
{
	return pipe.getPhysicalAddress();
}

public boolean put(LinkMessage msg)
{
	msg.getHdr(putHdr);
	// The body is sent only after the header goes out and only when its size is nonzero; false
	// means either send failed.
	boolean status = pipe.send(putHdr, 0, putHdr.length);
	if (status)
	{
		int len = msg.getSize();
		if (len != 0)
			status = pipe.send(msg.getBuf(), 0, len);
	}
	return status;
}

public void setFail(DbcFail fail)
{
	pipe.setFail(fail);
}

}
