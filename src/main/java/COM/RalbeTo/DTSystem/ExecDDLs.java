/*
 * Drops tables and views from the catalogs and builds and registers table, index and sortable
 * handles. Operands travel on a ValueStack: names are rearranged with stackOver and stackCtl,
 * written into sys.bind slots 0 to 2, and a catalog search or scanDB leaves the matching row's
 * columns on a stack for the caller to pop in a fixed order. dropTable, fndxPurge and dropView
 * call one another, so dropping one object can also drop further tables and views found by the
 * fndx and vft scans. Handles made through getStnt share one lazily created DBStnt, which close
 * removes.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

public class ExecDDLs extends ExecDDLt {

  /**
   * Returns 0 once every row of tab has been fed into ndx, the first nonzero ndx.build result
   * otherwise, or 1 when tab is null. When done is false, start also receives the index catalog
   * tag and the table resource. On the normal path, ndx and tab are removed whatever dir ends up
   * as.
   */
  protected int buildIndex(DTSystem sys, ValueStack stack, Sortable ndx, DBTable tab, boolean done) throws DBException {
    int dir;
    if ( tab != null ) {
      tab.open(1);
      if ( done )
        ndx.start(sys, 4);
      else
        ndx.start(sys, 4, sys.ndxi.tab.getTag(), tab.getResource());
      tab.reset();
      dir = 0;
      // The loop stops at the first nonzero build result or when fetchNext returns nonzero, so the
      // closing build with tag 0L runs only if every row succeeded.
      while ( dir == 0 && tab.fetchNext(false) == 0 ) {
        ndx.load(stack, tab, ndx.key().length);
        dir = ndx.build(stack, tab.getTag());
      }
      if ( dir == 0 )
        dir = ndx.build(stack, 0L);
      ndx.remove();
      tab.remove();
    } else
      dir = 1;
    return dir;
  }

  /**
   * Unqualified names resolve to session.userDatabase and session.catalogName, so they always pass
   * this check; a qualified name fails with -31 if either part differs.
   */
  void checkAuthName(DTSystem sys, Edge edge) throws DDException {
    if ( !getSchemaName(edge).equals(session.userDatabase) ||
       !getCatalogName(edge).equals(session.catalogName) )
      throw new DDException(-31, edge);
  }

  protected void close() throws DBException {
    if ( stnt != null ) stnt.remove();
  }

  /**
   * Returns -37 or -36 when the found object is not of kind objCode, -27 when force meets a vft
   * row, an fndxPurge code, or 1 when tdtPurge fails. The three names the caller pushed stay on
   * stack for the purge phase; the failure branch at the end discards them with stackDrop(stack,
   * 3).
   */
  protected int dropTable(DTSystem sys, ValueStack stack, byte objCode, boolean force, boolean part, int dim, boolean run)
      throws DBException {
    int dir;
    boolean purged;
    Value valBase, valName, valObj;

    dir = 0;

    stackOver(stack, 0, 3);
    sys.bind.putValue(stack.popValue(), 2, 0);
    sys.bind.putValue(stack.popValue(), 1, 0);
    sys.bind.putValue(valBase = stack.popValue(), 0, 0);
    // After the object code is popped, the rest of the catalog row is still on sys.stack, so every
    // error branch drops those eleven values.
    if ( sys.searchDB(sys.tdt) ) {
      if ( sys.stack.popValue().toLong().intValue() != objCode ) {
        sys.stackDrop(11);
        if ( objCode == 2 )
          dir = -37;
        else
          dir = -36;
      } else if ( part && objCode == 1 ) {
        // Passing dim + 1 gives the nested fndxPurge one more saved name triple to compare
        // against.
        dir = fndxPurge(sys, stack, force, dim + 1);
        if ( dir != 0 )
          sys.stackDrop(11);
      }
      if ( part && dir == 0 ) {
        // Each vft hit either fails with -27 under force or is dropped as a view; this repeats
        // until the scan finds nothing or a drop returns nonzero.
        do {
          stackOver(stack, 0, 3);
          if ( !vftScan(sys, stack, true) )
            break;
          if ( force )
            dir = -27;
          else {
            stackCtl(stack, 1, 3);
            stackCtl(stack, 2, 3);
            dir = dropView(sys, stack, force, part);
          }
        } while ( dir == 0 );
        if ( dir != 0 )
          sys.stackDrop(11);
      }
      if ( dir == 0 ) {
        // eraseTable pops name, cache code and a third value from sys.stack, so the pushes supply
        // them in that order: the obj 5 erase runs only when valObj's mark is 0, then the obj 1
        // erase always runs.
        if ( objCode == 1 ) {
          sys.stack.popValue();
          valObj = sys.stack.popValue();
          if ( valObj.getMark() == 0 ) {
            valName = sys.stack.popValue();
            sys.stack.pushValue(valObj);
            sys.stack.pushValue(valObj);
            sys.stack.pushValue(valName);
            eraseTable(sys, 5, valBase);
          } else
            sys.stack.popValue();
          sys.stackDrop(2);
          valName = sys.stack.popValue();
          sys.stack.popValue();
          sys.stack.pushValue(valName);
          eraseTable(sys, 1, valBase);
          sys.stackDrop(2);
        } else
          sys.stackDrop(11);
      }
    }
    if ( dir == 0 ) {
      if ( objCode == 1 ) {
        do {
          stackOver(stack, 0, 3);
          sys.bind.putValue(stack.popValue(), 2, 0);
          sys.bind.putValue(stack.popValue(), 1, 0);
          sys.bind.putValue(stack.popValue(), 0, 0);
          // For a table, each rndx row matching the three bound names is passed to purgeIndex
          // until the scan finds no more.
          if ( ExecDDLx.scanDB(stack, sys.rndx, true) ) {
            stackDrop(stack, 4);
            stack.pushValue(sys.bind.getValue((byte) 66, 1, 0));
            stack.pushValue(sys.bind.getValue((byte) 66, 2, 0));
            purgeIndex(sys, stack);
          } else
            break;
        } while ( true );
      }
      purged = false;
      stackOver(stack, 1, 1);
      // purged carries across the loops, and each loop exits with it false, so !purged is true
      // only on the first call of each purge loop.
      do {
        stackOver(stack, 0, 4);
      } while ( ( purged = pcgPurge(sys, stack, !purged) ) );
      do {
        stackOver(stack, 0, 4);
      } while ( ( purged = ptgPurge(sys, stack, !purged) ) );
      stack.popValue();
      do {
        stackOver(stack, 0, 3);
      } while ( ( purged = adtPurge(sys, stack, !purged) ) );
      do {
        stackOver(stack, 0, 3);
      } while ( ( purged = ddtPurge(sys, stack, !purged) ) );
      // log has an empty body here, so logging a dropped table's tdtd row id has no effect unless
      // a subclass overrides it.
      if ( !tdtPurge(sys, stack) )
        dir = 1;
      else if ( objCode == 1 )
        log(2, sys.tdtd.tab.getRowId(), run);
    } else
      stackDrop(stack, 3);
    return dir;
  }

  /**
   * Tag 2 goes to dropView; any other tag is passed to dropTable as its object code, without force
   * or cascade.
   */
  int dropTableOrView(DTSystem sys, ValueStack stack) throws DBException {
    byte objTag = (byte)stack.popValue().toLong().intValue();
    new StackCtl(1, 3).exec(stack);
    new StackCtl(2, 3).exec(stack);
    switch ( objTag ) {
      case 2:
        return dropView(sys, stack, false, false);
      default:
        return dropTable(sys, stack, objTag, false, false, 0, true);
    }
  }

  /**
   * Returns only the dropTable code; the vct, vtt and vdd loops and vdtPurge run regardless of it,
   * and the vdd loop runs only under session.checkMode(2).
   */
  protected int dropView(DTSystem sys, ValueStack stack, boolean force, boolean hard) throws DBException {
    boolean dir;

    stackOver(stack, 0, 3);
    int ret = dropTable(sys, stack, (byte) 2, force, hard, 0, true);

    dir = false;
    do {
      stackOver(stack, 0, 3);
    } while ( ( dir = vctPurge(sys, stack, !dir) ) );
    do {
      stackOver(stack, 0, 3);
    } while ( ( dir = vttPurge(sys, stack, !dir) ) );
    if ( session.checkMode(2) )
      do {
        stackOver(stack, 0, 3);
      } while ( ( dir = vddPurge(sys, stack, !dir) ) );
    vdtPurge(sys, stack);
    return ret;
  }

  /**
   * A null cache code becomes 3, and session cacheMode 1 or 2 overrides any value with 5; for
   * example, popped cache code 7 with session mode 2 gives 5.
   */
  protected void eraseTable(DTSystem sys, int obj, Value key) throws DBException {
    Long cacheVal;
    String varName;
    int cacheMode;

    varName = sys.stack.popValue().toString();
    cacheVal = sys.stack.popValue().toLong();
    if ( cacheVal != null )
      cacheMode = cacheVal.intValue();
    else
      cacheMode = 3;
    switch ( sys.session.cacheMode ) {
      case 1:
      case 2:
        cacheMode = 5;
    }
    DBSystem.drop(sys, varName, sys.stack.popValue().toString(), obj, cacheMode, key.toString());
  }

  /**
   * Scans fndx rows for the three names. Each row's names are compared with the dim saved triples
   * deeper on the stack (offsets 3, 6, …); a row matching any triple in all three parts is
   * skipped, otherwise it fails with -21 under force or is dropped through dropTable. Returns 0
   * once the scan runs out.
   */
  protected int fndxPurge(DTSystem sys, ValueStack stack, boolean force, int dim) throws DBException {
    int dir;
    boolean dropCurrent;

    dir = 0;
    dropCurrent = true;
    do {
      stackOver(stack, 0, 3);
      sys.bind.putValue(stack.popValue(), 2, 0);
      sys.bind.putValue(stack.popValue(), 1, 0);
      sys.bind.putValue(stack.popValue(), 0, 0);
      if ( !ExecDDLx.scanDB(stack, sys.fndx, dropCurrent) )
        return dir;
      stackDrop(stack, 2);
      stackCtl(stack, 3, 2);
      stackCtl(stack, 2, 3);
      stackCtl(stack, 2, 3);
      boolean hit = false;
      // hit is true only when all three match calls succeed for the same saved triple; the loop
      // stops at the first such triple.
      for ( int i = 1; !hit && i <= dim; i++ ) {
        stackOver(stack, i*3, 3);
        stackCtl(stack, 3, 1);
        boolean same = match(stack);
        stackCtl(stack, 3, 1);
        same = match(stack) && same;
        stackCtl(stack, 3, 1);
        hit = match(stack) && same;
      }

      if ( hit ) {
        // A skipped row passes false to the next scanDB, while a dropped row passes true.
        dropCurrent = false;
        stackDrop(stack, 3);
      } else if ( force ) {
        dir = -21;
        stackDrop(stack, 3);
      } else {
        dir = dropTable(sys, stack, (byte) 1, false, true, dim, true);
        dropCurrent = true;
      }
    } while ( dir == 0 );
    return dir;
  }

  /**
   * For a qualified name (op 4), the last part is the object name, the one before it the schema,
   * and the first part the catalog only when there are more than two parts. For example, a.b.c
   * gives catalog a, schema b, name c, while b.c takes its catalog from the session.
   */
  String getAuthName(Edge edge) {
    return (String)(( edge.op == 4 ) ?
        ((Node)edge.obj).edge[((Node)edge.obj).edge.length-1].obj : edge.obj);
  }

  String getCatalogName(Edge edge) {
    if ( edge.op != 4 ) return session.catalogName;
    Edge[] authName;
    if ( ( authName = ((Node)edge.obj).edge).length <= 2 ) return session.catalogName;
    return (String)authName[0].obj;
  }

  String getSchemaName(Edge edge) {
    return (String)(( edge.op == 4 ) ?
        ((Node)edge.obj).edge[((Node)edge.obj).edge.length-2].obj : session.userDatabase);
  }

  /**
   * Creates the shared statement on first use, ties it to the session and parent statement, and
   * clears bits 8 to 15 of its lockMask.
   */
  protected DBStnt getStnt(DTSystem sys) {
    if ( stnt== null ) {
      stnt = new DBStnt(null);
      stnt.session = sys.session;
      ((DBStnt)stnt).parent = sys.stnt;
      stnt.lockMask &= ~0xff00;
    }
    return stnt;
  }

  /**
   * Returns null unless tabSearch finds the name and the top popped value is 1; it then pops the
   * remaining row values in this fixed order and passes them to setTable.
   */
  protected DBTable getTable(DTSystem sys, String objName, String schema, boolean physical)
      throws DBException {
    DBTable dbTab;
    int keyCount;

    dbTab = null;
    sys.stack.pushValue((byte) 66, objName);
    sys.stack.pushValue((byte) 66, schema);
    if ( sys.tabSearch() ) {
      if ( sys.stack.popValue().toLong().intValue() == 1 ) {
        Long ver = sys.stack.popValue().toLong();
        int source = ( ver != null ) ? ver.intValue() : 0;
        String keyStr = sys.stack.popValue().toString();
        String tcolStr = sys.stack.popValue().toString();
        int base = sys.stack.popValue().toLong().intValue();
        keyCount = sys.stack.popValue().toLong().intValue();
        String table = sys.stack.popValue().toString();
        long ddefval = sys.stack.popValue().toLong();
        int dprec = sys.stack.popValue().toLong().intValue();
        String column = sys.stack.popValue().toString();
        int flags = sys.stack.popValue().toLong().intValue();
        int database = sys.stack.popValue().toLong().intValue();
        dbTab = setTable(sys, objName, schema, 1, database, flags, column, dprec, ddefval, table, base, keyCount, tcolStr, keyStr, physical);
      } else
        sys.stackDrop(11);
    }
    return dbTab;
  }

  protected DBTable getTable(DTSystem sys, String objName, boolean physical) throws DBException {
    return getTable(sys, objName, session.userDatabase, physical);
  }

  /**
   * Pushes catalog, schema and name in that order, leaving the name on top.
   */
  void loadAuthName(ValueStack stack, Edge edge) {
    stack.pushValue((byte) 69, getCatalogName(edge));
    stack.pushValue((byte) 69, getSchemaName(edge));
    stack.pushValue((byte) 69, getAuthName(edge));
  }

  public void log(int flag, long rowId, boolean run) throws DBException {
  }

  /**
   * Pops two values and reports whether compare's result has bit value 2 set.
   */
  protected boolean match(ValueStack stack) {
    Value val1, val2;
    int cmp;

    val1 = stack.popValue();
    val2 = stack.popValue();
    cmp = val1.compare(val2);
    return ( ( cmp & 2 ) != 0 );
  }

  /**
   * Pushes base, name and catalog onto sys.stack for xndxSearchEx. On a hit, one row value is kept
   * as the name eraseTable pops first, and the two values left after the erase are dropped.
   * Returns 1 if ndxPurge fails, otherwise 0.
   */
  protected int purgeIndex(DTSystem sys, ValueStack stack) throws DBException {
    Value valObj, valName, valBase, valCat;
    boolean dir;
    int ret;

    ret = 0;

    stackOver(stack, 0, 3);
    valCat = stack.popValue();
    valName = stack.popValue();
    valBase = stack.popValue();
    sys.stack.pushValue(valBase);
    sys.stack.pushValue(valName);
    sys.stack.pushValue(valCat);
    if ( sys.xndxSearchEx() ) {
      sys.stackDrop(7);
      valObj = sys.stack.popValue();
      sys.stackDrop(3);
      sys.stack.pushValue(valObj);
      eraseTable(sys, 2, valBase);
      sys.stackDrop(2);
    }

    dir = false;
    do {
      stackOver(stack, 0, 3);
    } while ( ( dir = ndkPurge(sys, stack, !dir) ) );
    if ( !ndxPurge(sys, stack) ) {
      ret = 1;
    }
    return ret;
  }

  /**
   * The ten pushed values, with two zero longs at seventh and eighth place, must match the order
   * newKeyedIndex consumes.
   */
  protected KeyedAccess setIndex(DTSystem sys, String name, KeyDescr[] keys, int visible, int cav, String objStr,
      int obj, int database, long date, Value inline, Value mapid, Value hasNulls, DBMeta meta) throws DBException {
    sys.stack.pushValue((byte) 19, new Long(visible));
    sys.stack.pushValue((byte) 19, new Long(cav));
    sys.stack.pushValue((byte) 66, objStr);
    sys.stack.pushValue((byte) 19, new Long(obj));
    sys.stack.pushValue((byte) 19, new Long(date));
    sys.stack.pushValue(inline);
    sys.stack.pushValue((byte) 19, new Long(0));
    sys.stack.pushValue((byte) 19, new Long(0));
    sys.stack.pushValue(mapid);
    sys.stack.pushValue(hasNulls);
    return sys.newKeyedIndex(getStnt(sys), name, keys, keys.length, database, meta);
  }

  protected Sortable setSortable(DTSystem sys, String name, KeyDescr[] keys, int visible, int cav, String objStr,
      int obj, int database, long date, Value inline, Value mapid, Value hasNulls, DBMeta meta) throws DBException {
    sys.stack.pushValue((byte) 19, new Long(visible));
    sys.stack.pushValue((byte) 19, new Long(cav));
    sys.stack.pushValue((byte) 66, objStr);
    sys.stack.pushValue((byte) 19, new Long(obj));
    sys.stack.pushValue((byte) 19, new Long(date));
    sys.stack.pushValue(inline);
    sys.stack.pushValue((byte) 19, new Long(0));
    sys.stack.pushValue((byte) 19, new Long(0));
    sys.stack.pushValue(mapid);
    sys.stack.pushValue(hasNulls);
    return sys.newSortable(getStnt(sys), keys, keys.length, database, meta);
  }

  /**
   * When column is null, both trailing descriptors get second byte 2 instead of 0. The stnt field
   * is used after the call because getStnt has just created it if needed.
   */
  protected DBTable setTable(DTSystem sys, String table, String schema, int ckeys, int cav, int obj, String objStr,
      int database, long date, String mapid, int remap, int dscale, String ddefval, String column, boolean physical)
      throws DBException {
    sys.stack.pushValue((byte) 19, new Long(cav));
    sys.stack.pushValue((byte) 19, new Long(obj));
    sys.stack.pushValue((byte) 66, objStr);
    sys.stack.pushValue((byte) 19, new Long(database));
    sys.stack.pushValue((byte) 19, new Long(date));
    sys.stack.pushValue((byte) 66, mapid);
    sys.stack.pushValue((byte) 19, new Long(dscale));
    sys.stack.pushValue((byte) 19, new Long(remap));
    sys.stack.pushValue(new ValueDescr((byte) 66, column != null ? (byte) 0 : (byte) 2, ddefval));
    sys.stack.pushValue(new ValueDescr((byte) 66, column != null ? (byte) 0 : (byte) 2, column));

    DBTable dbTab = sys.newDBTable(getStnt(sys),
        sys.session.catalogName, schema, table, ckeys);
    if ( physical ) {
      DTRel rel = new DTRel(table, schema, sys.session.catalogName);
      rel.compile = dbTab;
      rel.meta = dbTab.getMeta();
      sys.allIndex(rel, 0, null, null);
    }
    // Prepends the new table to the statement's linked list of handles.
    dbTab.link = stnt.head;
    stnt.head = dbTab;
    dbTab.stnt = stnt;
    return dbTab;
  }

  public void stackCtl(ValueStack stack, int pos, int ctl) {
    new StackCtl(pos, ctl).exec(stack);
  }

  /**
   * Executes StackCtl(start + stop - 1, 1) stop times at the same position; for example, start 0
   * and stop 3 apply position 2 three times.
   */
  public void stackOver(ValueStack stack, int start, int stop) {
    StackCtl op = new StackCtl(start+stop-1, 1);
    while ( stop-- > 0 )
      op.exec(stack);
  }

  /**
   * Binds the names in the reverse slot order from dropTable: the top value goes into slot 0. On a
   * hit, only the row's top value is kept, and the eleven beneath it are dropped.
   */
  protected boolean ttFind(DTSystem sys, ValueStack stack) throws DBException {
    Value val;

    stackOver(stack, 0, 3);
    sys.bind.putValue(stack.popValue(), 0, 0);
    sys.bind.putValue(stack.popValue(), 1, 0);
    sys.bind.putValue(stack.popValue(), 2, 0);
    if ( ExecDDLx.scanDB(stack, sys.tdt, true) ) {
      val = stack.popValue();
      stackDrop(stack, 11);
      stack.pushValue(val);
      return true;
    } else {
      stackDrop(stack, 3);
      return false;
    }
  }
}
// local variables:
// mode: java
// c-basic-offset: 2
// tab-width: 4
// fill-column: 120
// end:
