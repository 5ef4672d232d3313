/*
 * Holds a value passed around as a locator in one of three forms: a mode and reference into a
 * table variable, a raw byte array, or an object with a type code. Bytes and object are each built
 * lazily from the other and kept, so later calls reuse the stored form. A table-backed locator
 * reads through its table until an object has been built.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

/**
*  DBLocator implementation for object conversions
*/

public class DBObjLocator implements DBLocator
{
/**
 * Encoded size: the mode byte at offset followed by the reference read from offset + 1.
 */
public static final int LOC_LEN = 9;
public DBTableVariable table = null;
public byte mode;
public long ref;
public Object obj = null;
protected byte type = 0;
protected byte[] bytes = null;
protected DBSession session;

	public DBObjLocator(DBTableVariable table, byte[] bytes, int offset)
	{this.table = table;
	 session = table.stnt.session;
	 mode = bytes[offset];
	 ref = Value.getLong(bytes, offset + 1);
	}
	
	public DBObjLocator(DBSession session, byte[] bytes)
	{this.session = session;
	 this.bytes = bytes;
	}
	
	public DBObjLocator(DBSession session, byte type, Object obj)
	{this.session = session;
	 this.obj = obj;
	 this.type = type;
	}
	
	/**
	 * The copy holds the converted object, tagged with the requested mode as its type, so it no
	 * longer reads through this locator's table.
	 */
	public DBLocator copy(DBSession session, byte mode) throws ServerException
	{return new DBObjLocator(session, mode, toObject(mode));
	}
	
	protected void dbException(int errno, String msgText) throws ServerException
	{throw new ServerException(new int[]{errno}, 2, 0, 0, new String[]{msgText});
	}
	
	/**
	 * Answers whether the local byte array is to be used, building it from the object on first
	 * need: type 2 serializes, 69 stores one byte per char, 70 two. A 145 raised inside the try is
	 * caught by the same handler and reported as 142. Without an object, it answers true only for
	 * a locator that has no table.
	 */
	protected boolean getBytes() throws ServerException
	{if (obj != null)
		{if (bytes == null)
			switch (type)
			{case 2:
				try
					{bytes = session.serialize(obj);
					 if (bytes == null) dbException(145, "");
					}
				catch (Throwable e)
					{objectException(e);
					}
				break;
			
			case 69:
				bytes = new byte[((String)obj).length()];
				((String)obj).getBytes(0, bytes.length, bytes, 0);
				break;
			
			case 70:
				bytes = new byte[((String)obj).length() << 1];
				Value.toBytesWide((String)obj, bytes, 0);
				break;
			}
		 return true;
		}
	 return table == null;
	}
	
	protected void objectException(Throwable e) throws ServerException
	{dbException(142, e.toString());
	}
	
	public int size() throws ServerException
	{if (getBytes()) return bytes.length;
	 try
		{return (int)table.locatorLength(mode, ref);
		}
	 catch (Throwable e)
		{throw session.dbException(e);
		}
	}
	
	public int toBytes(byte[] bytes, int offset) throws ServerException
	{if (getBytes()) Value.move(bytes, offset, this.bytes, 0, this.bytes.length);
	 else try
		{return (int)table.locatorToBytes(mode, ref, bytes, offset);
		}
	 catch (Throwable e)
		{throw session.dbException(e);
		}
	 return this.bytes.length;
	}
	
	public int toBytes(int start, int reqLen, byte[] bytes, int offset) throws ServerException
	{int len;
	 if (getBytes())
		{if ((len = this.bytes.length - start) > reqLen) len = reqLen;
		 Value.move(bytes, offset, this.bytes, start, len);
		}
	 else try
		{return (int)table.locatorToBytes(mode, ref, start, reqLen, bytes, offset);
		}
	 catch (Throwable e)
		{throw session.dbException(e);
		}
	 return len;
	}
	
	/**
	 * Converts once: the first result and its mode are kept in obj and type, so later calls return
	 * that object whatever mode they pass.
	 */
	public Object toObject(byte mode) throws ServerException
	{if (obj == null)
		{switch (mode)
			{case 2:
				if (bytes == null)
					{bytes = new byte[size()];
					 toBytes(bytes, 0);
					}
				try
					{obj = session.deserialize(bytes);
					 if (obj == null) dbException(145, "");
					}
			 	catch (Throwable e)
					{objectException(e);
					}
				break;
			
			case 69:
			case 70:
				if (table != null)
					try
						{obj = table.locatorToString(mode, this.mode, ref);
						}
					catch (Throwable e)
						{throw session.dbException(e);
						}
				else if (mode == 70) obj = Value.wideString(bytes, 0, bytes.length);
				else obj = Value.toString(bytes, 0, bytes.length);
				break;
			}
		 type = mode;
		}
	 return obj;
	}
	
	public String toString(byte mode) throws ServerException
	{return toObject(mode).toString();
	}
}
