/*
 * Adapts a prepared DBStnt to the ServerStatement interface. execute binds the caller's values
 * into stnt.bind, runs stnt.exec and sorts the outcome by the result's op code. It checks that
 * code against the cursor type the caller asked for, then either prepares a query for fetching or
 * counts the rows an update touched. fetch then steps result.tab and turns what lands on the
 * shared ValueStack into DBValue arrays, and more moves on to a following result in the same way.
 * Engine codes above 3 become ServerException, and any thrown Throwable is converted through the
 * connection.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;

import java.util.Date;

public class DBStatement implements ServerStatement
{
  DBConnect connect;
  DBStnt stnt;
  Edge edge;
  /**
   * One stack, built for this stnt in the constructor, is shared by execute, more and fetch;
   * execute clears it before each run.
   */
  ValueStack stack = null;
  /**
   * Tells fetch that result.tab still needs its start run with flag 512; set after a query is
   * found and cleared by the first fetch.
   */
  boolean reset = true;
  Integer stntId;
  /**
   * Stays -1 when no update count applies, such as after a query in execute or before any run;
   * otherwise it holds the rows counted by execute or more.
   */
  long count = -1;

  public DBStatement(DBConnect connect, int stntId, DBStnt stnt, Edge edge)
  {
    this.connect = connect;
    // Boxed so that equals and hashCode can delegate to Integer.
    this.stntId = new Integer(stntId);
    this.stnt = stnt;
    this.edge = edge;
    stack = new ValueStack(stnt);
  }

  public void cancel() throws ServerException
  {
    // Each run sets the break code back to 0 before it starts, so a cancel made between runs does
    // not reach the next one.
    stnt.setBreak(103);
  }

  public void close() throws ServerException
  {
    try
    {
      connect.removeStnt(stnt);
    }
    catch (Throwable exc)
    {
      throw dbException(exc);
    }
  }

  ServerException dbException(Throwable exc)
  {
    return connect.dbException(exc, this);
  }

  public boolean equals(Object obj)
  {
    // When obj is not a DBStatement, the id is compared to obj itself, so an Integer with the same
    // value also counts as equal.
    return stntId.equals(obj instanceof DBStatement ? ((DBStatement)obj).
                          stntId : obj);
  }

  /**
   * cursorType 1 demands a query, 2 an update and 3 a call; any other value accepts every kind.
   * The return value is the kind actually found, or -1 when exec produced no result or an unknown
   * op.
   */
  public int execute(int cursorType, ServerValue[] active) throws
                                                          ServerException
  {
    stnt.setBreak(0);
    count = -1;
    stack.clear();
    if (active != null)
    {
      // Each value must be a DBValue and is bound at its array index.
      for (int i = 0; i < active.length; i++)
        stnt.bind.
          putValue(((DBValue)active[i]).getValue(), i, 0);
    }
    int ret;
    try
    {
      stnt.currentTimestamp = new Date();
      // A non-zero ret skips the classification below; only codes above 3 are thrown, at the end
      // of the method.
      ret = stnt.exec.exec(stack, 512);
      if (ret == 0)
      {
        DBResult result = (DBResult)stnt.result;
        // result.op: 0 query, 1..3 update, 4 call
        switch (result.op)
        {
          case 0:
            if (cursorType == 2 ||
                cursorType == 3)
              throw new DBException(133, "Query found");
            // No rows are read here; with reset set, the first fetch does the start run on
            // result.tab.
            reset = true;
            count = -1;
            cursorType = 1;
            break;
          case 1:
            if (cursorType == 1 ||
                cursorType == 3)
              throw new DBException(133, "Update not found");
            count = 0;
            cursorType = 2;
            break;
          case 2:
            if (cursorType == 1 ||
                cursorType == 3)
              throw new DBException(133, "Update not found");
            // Runs the start step, then a single step; count is 1 when that step returns 0 and 0
            // otherwise, so a step result of 1 gives count 0.
            result.tab.exec(stack, 512);
            ret = result.tab.exec(stack, 1);
            count = ret > 0 ? 0 : 1;
            cursorType = 2;
            break;
          case 3:
            if (cursorType == 1 ||
                cursorType == 3)
              throw new DBException(133, "Update not found");
            count = 0;
            result.tab.exec(stack, 512);
            // Counts each step that returns 0. Example: three zero results followed by 1 give
            // count 3, and ret ends as 1, which is not an error.
            while ( (ret = result.tab.exec(stack, 1)) == 0)
              ++count;
            cursorType = 2;
            break;
          case 4:
            if (cursorType == 1 ||
                cursorType == 2)
              throw new DBException(133, "Call not found");
            // A call is stepped once here, so its output values are already on the stack when
            // fetch is called.
            result.tab.exec(stack, 512);
            ret = result.tab.exec(stack, 1);
            count = ret > 0 ? 0 : 1;
            cursorType = 3;
            break;
          default:
            // An unknown op returns -1 and leaves count at -1.
            cursorType = -1;
        }
      }
    }
    catch (Throwable exc)
    {
      throw dbException(exc);
    }
    if (ret > 3)
      throw new ServerException(new int[]
                                {ret}, 2, 0, 0,
                                new String[]
                                {""});
    return cursorType;
  }

  /**
   * Returns null when no row is available (codes 1 to 3) and throws for codes above 3.
   */
  public ServerValue[] fetch() throws ServerException
  {
    DBValue[] into = null;
    DBResult result = (DBResult)stnt.result;
    int ret;
    if (result != null)
    {
      switch (result.op)
      {
        case 0:
          try
          {
            stnt.setBreak(0);
            if (reset)
            {
              // If the start run returns above 3, the step is skipped and the code is thrown
              // below.
              ret = result.tab.exec(stack, 512);
              reset = false;
            }
            else
              ret = 0;
            if (ret <= 3)
              ret = result.tab.exec(stack, 1);
          }
          catch (Throwable exc)
          {
            throw dbException(exc);
          }
          break;
        case 4:
          // No step is taken for a call; fetch returns the values execute left on the stack.
          ret = 0;
          break;
        default:
          // Updates have no rows to fetch, and 133 is above 3, so fetch throws for them and when
          // there is no result.
          ret = 133;
      }
    }
    else
      ret = 133;
    if (ret == 0)
    {
      into = new DBValue[stack.size()];
      int count = into.length;
      // Fills the array from the end because the stack yields its last value first. With 3 values,
      // the pops go to index 2, then 1, then 0.
      while (count-- > 0)
        into[count] = new DBValue(stack.popValue());
    }
    else if (ret > 3)
      throw new ServerException(new int[]
                                {ret}, 2, 0, 0,
                                new String[]
                                {""});
    return into;
  }

  public ServerConnect getConnect()
  {
    return connect;
  }

  public int getId()
  {
    return stntId.intValue();
  }

  public ServerDescr[] getInto()
  {
    // Only query and call results have output columns; for any other result, or none, the method
    // returns null.
    DBDescr[] descr = null;
    DBResult result = (DBResult)stnt.result;
    if (result != null)
    {
      switch (result.op)
      {
        case 0:
        case 4:
          descr = new DBDescr[result.into.length];
          for (int i = 0; i < descr.length; i++)
            descr[i] = new DBDescr(result.into[i], result.names[i]);
          break;
      }
    }
    return descr;
  }

  public long getUpdateCount() throws ServerException
  {
    return count;
  }

  public ServerDescr[] getUsing()
  {
    // stnt is cast to DBBlock, so this works only for statements of that type.
    DBDescr[] descr = new DBDescr[((DBBlock)stnt).using.length];
    for (int i = 0; i < descr.length; i++)
      descr[i] = new DBDescr( (TypeDescr)((DBBlock)stnt).using[i], null);
    return descr;
  }

  public int hashCode()
  {
    return stntId.hashCode();
  }

  /**
   * Advances with exec flag 64 and does not check a cursor type or bind values. Unlike execute, a
   * query found here sets count to 0, and any non-zero exec code returns -1 unless it is above 3.
   */
  public int more() throws ServerException
  {
    count = -1;
    int cursorType = -1;
    int ret;
    try
    {
      stnt.setBreak(0);
      ret = stnt.exec.exec(stack, 64);
      if (ret == 0)
      {
        DBResult result = (DBResult)stnt.result;
        switch (result.op)
        {
          case 0:
            reset = true;
            count = 0;
            cursorType = 1;
            break;
          case 1:
            count = 0;
            cursorType = 2;
            break;
          case 2:
            result.tab.exec(stack, 512);
            ret = result.tab.exec(stack, 1);
            count = ret > 0 ? 0 : 1;
            cursorType = 2;
            break;
          case 3:
            count = 0;
            result.tab.exec(stack, 512);
            while ( (ret = result.tab.exec(stack, 1)) == 0)
              ++count;
            cursorType = 2;
            break;
          case 4:
            result.tab.exec(stack, 512);
            ret = result.tab.exec(stack, 1);
            count = ret > 0 ? 0 : 1;
            cursorType = 3;
            break;
        }
      }
    }
    catch (Throwable exc)
    {
      throw dbException(exc);
    }
    if (ret > 3)
      throw new ServerException(new int[]
                                {ret}, 2, 0, 0,
                                new String[]
                                {""});
    return cursorType;
  }

  public ServerValue newValue(byte jdbcType, byte len, byte scale, Object base)
  {
    // The new value is tied to this statement's connection.
    return new DBValue(connect, jdbcType, len, scale, base);
  }
}
