/*
 * Executes parsed data-definition statements against the catalog. The static ddTable maps a
 * statement node's name either to a numeric code handled by the switch in exec, or to a
 * DBIndirectClass whose instance runs the statement instead. exec holds the system and catalog
 * monitors while it dispatches to the create, drop and reindex routines. It then writes a log
 * record through the LogDDL given to init, and closes and cleans the open table and index pages
 * whether or not the statement failed. Catalog rows are written by pushing their fields on a
 * ValueStack and calling an insert helper, while lookups run on the DTSystem's own stack, so every
 * search is followed by pops and stackDrop calls whose counts must match the row layout.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableFile;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Keyed;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.KeyedNdx;
import COM.RalbeTo.DBSystem.LogDDL;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class ExecDDL extends ExecDDLs implements Executable {
 /* static */ public static DBIndirectClass classDDL
                                          = new DBIndirectClass("COM.RalbeTo.DTSystem.ExecDDLc",13);
 /* static */ public static Hashtable ddTable = new Hashtable();
             /**
              * Set by init: node is the statement node held by edge.
              */
             Node            node;
             Edge            edge;
             LogDDL          logDDL;
             /**
              * Id of the table found by the last makeIndex or dropForeign lookup; dropForeign sets
              * 0 when the table row is missing. exec logs it for createindex, createunique and
              * dropfk.
              */
             long            tableId;
 /* static */ static {
  // Reached only through ddTable: the three user statements share one instance and the two
  // privilege statements another.
  DBIndirectClass userDDL
                          = new DBIndirectClass("COM.RalbeTo.DTSystem.ExecDDLa",3),
                  privDDL = new DBIndirectClass("COM.RalbeTo.DTSystem.ExecDDLb",5);
  ddTable.put("createtable",       new Integer(1));
  ddTable.put("droptable",         new Integer(2));
  ddTable.put("createindex",       new Integer(3));
  ddTable.put("createunique",      new Integer(4));
  ddTable.put("dropindex",         new Integer(5));
  ddTable.put("createview",        new Integer(6));
  ddTable.put("dropview",          new Integer(7));
  ddTable.put("createclass",       classDDL);
  ddTable.put("dropclass",         classDDL);
  ddTable.put("reindex",           new Integer(10));
  ddTable.put("dropfk",            new Integer(11));
  ddTable.put("createuser",        userDDL);
  ddTable.put("dropuser",          userDDL);
  ddTable.put("alteruser",         userDDL);
  ddTable.put("grantprivilege",    privDDL);
  ddTable.put("revokeprivilege",   privDDL);
 }
 /**
  * Writes one column-catalog row per view attribute through adtInsert, numbering positions from 1
  * in attribute order, and stops at the first failed insert with -13. Unlike the table version,
  * the offset field is always the constant 2.
  */
 protected int addColumns(DTSystem f,ValueStack s,String table,
       Edge p,DTAttr [] attr) throws DBException {
  byte           t;
  int            err = 0,
                 n,
                 g = 1;
  TypeDescr      e;
  for(n = 0; err == 0 && n < attr.length; n++) {
   e = attr[n].type;
   t = e.type;
   int w = e.width, l = e.len, c = e.scale;
   long b = e.flag;
   // The push order is the column-row layout adtInsert pops and must stay in step with the table
   // version; loadDBClass appends the class fields last.
   s.pushValue((byte)69,attr[n].name);
   s.pushValue((byte)69,table);
   s.pushValue((byte)69,session.userDatabase);
   s.pushValue((byte)19,new Byte((byte)2));
   s.pushValue((byte)19,new Long(w));
   // Class-typed columns (type 2) store no type name.
   s.pushValue((byte)69,t == 2 ? null : Value.typeName(t));
   s.pushValue((byte)19,new Long(g++));
   // Bit 2 of the type flag is stripped from the stored flag and instead decides the type-17
   // field: 0 when it is set, 1 otherwise.
   s.pushValue((byte)19,new Long(b & ~2L));
   s.pushValue((byte)19,new Long(c));
   s.pushValue((byte)19,new Long(l));
   s.pushValue((byte)17,new Long((b & 2L) != 0 ? 0 : 1));
   s.pushValue((byte)69,session.catalogName);
   loadDBClass(s,e);
   if(adtInsert(f,s,t == 2) == false)
    err = -13;
  }
  return err;
 }
 /**
  * Walks the definition from edge m, handling only 'type' nodes so key clauses are skipped.
  * Columns are laid out in two areas: class and text columns at running offset e, all others at
  * running offset k, each advanced by the column width after a successful insert. Example from
  * createTable: a 10-wide varchar and a 4-wide integer start with e=1 and k=11, so the varchar
  * lands at 1 and the integer at 11.
  */
 protected int addColumns(DTSystem f,ValueStack sk,String table,
       Node p,int m,int e,int k,int g) throws DBException {  // from table def
  Node              a;
  TypeDescr         t;
  int               err = 0;
  byte              ty;
  while(err == 0 && m < p.edge.length) {
   a = (Node)p.edge[m].obj;
   if(a.name.equals("type")) {
    t = (TypeDescr)a.edge[1].obj;
    ty = t.type;
    int w = t.width, c = t.scale, l = t.len;
    boolean varChar = false;
    switch(ty) {
     // Class columns take a fixed 10-wide slot in the variable area, with length and scale forced
     // to 0.
     case 2:
         w = 10;
         varChar = true;
         l = c = 0;
         break;
     case 69:
     case 70:
         varChar = true;
         break;
    }
    long z = t.flag;
    sk.pushValue((byte)69,a.edge[0].obj);
    sk.pushValue((byte)69,table);
    sk.pushValue((byte)69,session.userDatabase);
    // Offset of this column, taken before the running total is advanced.
    sk.pushValue((byte)19,new Long(varChar ? e : k));
    sk.pushValue((byte)19,new Long(w));
    sk.pushValue((byte)69,ty == 2 ? null : Value.typeName(ty));
    sk.pushValue((byte)19,new Long(g));
    sk.pushValue((byte)19,new Long(z & ~2L));
    // A negative scale is stored as 0.
    if(c < 0) c = 0;
    sk.pushValue((byte)19,new Long(c));
    sk.pushValue((byte)19,new Long(l));
    sk.pushValue((byte)17,new Long((z & 2L) != 0 ? 0 : 1));
    sk.pushValue((byte)69,session.catalogName);
    loadDBClass(sk,t);
    // Offsets advance only on success; a failed insert sets -13 and ends the loop.
    if(adtInsert(f,sk,ty == 2))
     if(varChar)
      e += w;
     else k += w;
    else err = -13;
    g++;
   }
   m++;
  }
  return err;
 }
 /**
  * Follows an attribute down through the tables behind its relation, recursing into the first
  * attribute of the source table that equals it and is bound to the parent relation; it walks the
  * same path as attrSource but returns nothing.
  */
 private void attrDescend(DTTable t,DTAttr a) {
  int ix = system.idFromDTRel(t,a.rel),
      px = ix >= 0 ? system.relParent(t.relTab,ix) : ix;
  if(ix >= 0) {
   DTTable    scan = t.relTab[ix].table;
   DTRel      rel = scan.relTab[px].rel;
   if(scan.attr != null)
    for(int n = 0; n < scan.attr.length; n++)
     if(rel == scan.attr[n].rel && a.equals(scan.attr[n])) {
      attrDescend(scan,scan.attr[n]);
      return;
     }
  }
 }
 /**
  * Returns the name an attribute has in the deepest table it can be traced to. While the table
  * lacks flag 0x1000 and its relTab resolves the attribute's relation, it recurses into the source
  * table's equal attribute bound to the parent relation; otherwise the current name is returned.
  * createView uses it to find two view columns fed by the same source column.
  */
 protected String attrSource(DTTable t,DTAttr a) {
  if((t.flag & 0x1000) == 0) {
   // ix is negative when the relation is not found, and then relParent is not called.
   int ix = system.idFromDTRel(t,a.rel),
       px = ix >= 0 ? system.relParent(t.relTab,ix) : ix;
   if(ix >= 0) {
    DTTable  scan = t.relTab[ix].table;
    DTRel    rel = scan.relTab[px].rel;
    if(scan.attr != null) {
     for(int n = 0; n < scan.attr.length; n++)
      if(rel == scan.attr[n].rel && a.equals(scan.attr[n]))
       return attrSource(scan,scan.attr[n]);
    }
   }
  }
  return a.name;
 }
 protected void clean(DBTable t) throws DBException {
  system.session.tracel(2,0,"ddl:clean("+t+")");
  // Only file-backed tables get their pages cleaned; any other DBTable is only traced.
  if(t instanceof DBTableFile) {
   DBTableFile      f = (DBTableFile)t;
   f.file.cleanPage(f);
  }
 }
 /**
  * Creates the catalog rows for the index behind one key clause of a new table, always with
  * projection type 4, then starts and at once removes the returned Sortable against the table's
  * resource. The caller passes magic 1, 2 or 4 for primary, unique and foreign keys. A null
  * Sortable is reported as -32 at the key's edge.
  */
 protected void controlIndex(DTSystem f,ValueStack stack,String tx,String tabname,
       String extn,int magic,int mode,Edge p,String table,String db,
       DBTable dt) throws DBException {
  int err = 0;
  Sortable h = makeIndex(f,stack,tx,tabname,extn,4,mode,
                         magic,p,table,db,dt.getMeta());
  if(h != null) {
   h.start(f,4,f.ndxi.tab.getTag(),dt.getResource());
   h.remove();
  } else throw new DDException(-32,p);
 }
 /**
  * Registers the index named by edge 0 on the table named by edge 1, with key columns from edge 2
  * and mode 1 for a unique index or 0 otherwise, then fills it with buildIndex.
  */
 protected void createIndex(DTSystem f,ValueStack sk,Node p,boolean mode) throws DBException {
  int          err;
  Sortable     x;
  checkAuthName(f,p.edge[0]);
  checkAuthName(f,p.edge[1]);
  String       tx = getAuthName(p.edge[0]),
               tabname = getAuthName(p.edge[1]);
  DBTable      tab = getTable(f,tabname,true);
  x = makeIndex(f,sk,tx,tabname,".ndx",4,mode ? 1 : 0,0,
                p.edge[2],null,null,tab != null ? tab.getMeta() : null);
  if(x != null) {
   // A failed build purges the new catalog rows again so no half-made index remains; error 4 from
   // buildIndex is reported as -68.
   if((err = buildIndex(f,sk,x,tab,false)) != 0) {
    sk.pushValue((byte)66,tx);
    sk.pushValue((byte)66,session.userDatabase);
    sk.pushValue((byte)66,session.userCatalog);
    purgeIndex(f,sk);
    if(err == 4)
     err = -68;
   }
  } else err = -32;
  if(err != 0)
   throw new DDException(err,p.edge[0]);
 }
 /**
  * Validates the column and key clauses, then writes the table row, the column rows and one index
  * per primary, unique and foreign key. Edge 0 holds the table name and edges 1 onward hold
  * 'type', 'pk', 'sk' and 'fk' nodes. A DDException raised after the table row exists drops the
  * table again before it is rethrown.
  */
 protected void createTable(DTSystem f,ValueStack stack,Node p) throws DBException {
  byte               ty;
  Node               e;
  int                err = 0,
                     n,k,m,w,i,l,b,c;
  int g = 1;
  Edge x;
  boolean            large = false;
  // m: width of variable columns, c: width of fixed columns,
  // k: number of variable columns, b: summed length of short texts
  for(n = 1,k = 0,c = 0,m = 0,l = 0,b = 0; n < p.edge.length; n++) {
   e = (Node)p.edge[n].obj;
   if(e.name.equals("type")) {
    // A copy of the type edge taken before conversion is what the -41 error reports.
    x = e.edge[1].copy();
    // A conversion error that wraps another exception rethrows it; a plain failure becomes type 0
    // and is reported below as -41.
    try {
     ty = f.typeConvert(e.edge,1);
    } catch(DTException ex) {
     if(ex.getException() != null)
      throw ex.getException();
     ty = 0;
    }
    int le = ((TypeDescr)e.edge[1].obj).len;
    w = ((TypeDescr)e.edge[1].obj).width;
    switch(ty) {
     case 0:
        throw new DDException(-41,x);
     case 2: {
        byte dm = ((TypeDescr)e.edge[1].obj).obj.getMode();
        // Class columns are accepted only with class mode 3 or 5, and they always make the table
        // large.
        if(dm != 3 && dm != 5)
         throw new DDException(-44,p.edge[n]);
        m += w;
        large = true;
        k++;
        break;
     }
     case 69:
     case 70:
        m += w;
        // Type 70 lengths are doubled before the size checks, so a length of 200 counts as 400 and
        // makes the table large.
        if(ty == 70) le <<= 1;
        // Texts longer than 256 mark the table large. Lengths from 5 to 256 add to b, which raises
        // the block-size estimate; lengths up to 4 add nothing.
        if(le > 256)
         large = true;
        else if(le > 4)
         b += le;
        k++;
        break;
     default:
        c += w;
    }// switch
    // A later 'type' node with the same column name is a duplicate, reported at that later edge
    // with -13.
    for(i = n + 1; i < p.edge.length; i++)
     if(((Node)p.edge[i].obj).name.equals("type")
      && ((String)e.edge[0].obj).equals(((Node)p.edge[i].obj).edge[0].obj))
      throw new DDException(-13,p.edge[i]);
   }
  }// for
  p.publish(f.debug,2);
  // l is the row length: all column widths plus 1. Example: a 10-wide varchar and a 4-wide integer
  // give m=10 and c=4, so l=15.
  l = c + m + 1;
  c = 1 + m; // fixed columns start behind the variable ones
  // m is reused as the offset where variable columns start.
  m = 1;
  boolean mark = false;
  for(i = 1; i < p.edge.length; i++) { // check keys
   e = (Node)(x = p.edge[i]).obj;
   boolean primary;
   // Each primary or unique key must list distinct columns, must not be covered by another pk or
   // sk clause, and must name declared columns; scanKeys also sets bit 2 on the type flags of
   // primary-key columns.
   if((primary = e.name.equals("pk")) || e.name.equals("sk")) {
    if((n = duplicates((Node)e.edge[0].obj)) >= 0)
     throw new DDException(-13,((Node)e.edge[0].obj).edge[n]);
    if(matchUnique(p,i)) // cannot match any pk,sk
     throw new DDException(-30,x);
    scanKeys(p,i,primary ? 1 : 0);
    if(primary) {
     if(mark) // only one primary key
      throw new DDException(-26,x);
     // Checks foreign keys already stored against this table name against the new primary key.
     scanPrimary(f,stack,p,i);
     mark = true;
    }
   } else if(e.name.equals("fk")) {
    if((n = duplicates((Node)e.edge[0].obj)) >= 0)
     throw new DDException(-13,((Node)e.edge[0].obj).edge[n]);
    if(matchForeign(p,i)) // cannot match any fk
     throw new DDException(-70,x);
    scanForeign(f,stack,p,i);
   }
  }
  checkAuthName(f,p.edge[0]);
  // 2^24 is the largest row length accepted.
  if(l > 16777216)
   throw new DDException(-12,p.edge[1]);
  String name = getAuthName(p.edge[0]);
  // The block size comes from the row length and an estimate of (l + b/2)*3 + 29; l=15 and b=0
  // give 74.
  int mode = 3,
      key = f.blockSelect(l,(l + b / 2) * 3 + 29,mode);
  stack.pushValue((byte)69,name);
  stack.pushValue((byte)69,session.userDatabase);
  stack.pushValue((byte)19,new Long(l));
  stack.pushValue((byte)19,new Long(key));
  // Without session mode 8 the extent name carries a trailing '$', as in makeIndex.
  stack.pushValue((byte)66,system.session.checkMode(8) ? ".tab" : ".tab$");
  stack.pushValue((byte)17,new Long(mode));
  stack.pushValue(ExecDDLx.emptyString);
  stack.pushValue((byte)19,new Long(l));
  stack.pushValue((byte)19,new Long(k));
  // Only a large table in mode 8 gets the separate '.dat' extent; otherwise both extent fields are
  // mark strings and the type-17 field is 2.
  if(large && system.session.checkMode(8)) {
   stack.pushValue(ExecDDLx.emptyString);
   stack.pushValue((byte)66,".dat");
   stack.pushValue((byte)17,new Long(3L));
  } else {
   stack.pushValue(ExecDDLx.markString);
   stack.pushValue(ExecDDLx.markString);
   stack.pushValue((byte)17,new Byte((byte)2));
  }
  stack.pushValue((byte)69,session.catalogName);
  // The table row is written first and its failure is thrown before the try block, since there is
  // nothing yet to drop.
  if(tdtInsert(f,stack,(byte)1) == false)
   throw new DDException(-39,p.edge[0]);
  try {
   // Columns start at edge 1, with variable offset 1, fixed offset c and column number 1.
   if((err = addColumns(f,stack,name,p,1,m,c,g)) == 0) {
    DBTable    t = getTable(f,name,false);
    if(t != null) {
     t.getMeta().mode &= ~8;
     t.open(3,f.tdti.tab.getTag());
     // Counters that name unique and foreign key indexes s1_T, s2_T, f1_T and so on for table T;
     // the primary-key index takes the table's own name.
     int idx_c = 0, fk_c = 0;
     for(i = 1; i < p.edge.length; i++) {
      e = (Node)(x = p.edge[i]).obj;
      if(e.name.equals("pk"))
       controlIndex(f,stack,name,name,".ndx",1,
                    129,
                    e.edge[0],null,null,t);
      else if(e.name.equals("sk")) {
       String indexname = "s" + ++idx_c + "_" + name;
       controlIndex(f,stack,indexname,name,".ndx",2,
                    524289,
                    e.edge[0],null,null,t);
      } else if(e.name.equals("fk")) {
       Edge pt = e.edge[1];
       // mode2 ORs the values from edge 2 onward, then gets defaults: 0x10 when no bit of 0x70 is
       // set and 2 when no bit of 0xe is set. Example: all values 0 give 0x12.
       int mode2 = 0;
       for(int p2 = 2; p2 < e.edge.length; p2++)
        mode2 |= ((Value)e.edge[p2].obj).toLong().intValue();
       if((mode2 & 0x70) == 0)
        mode2 |= 0x10;
       if((mode2 & 0xe) == 0)
        mode2 |= 2;
       String indexname = "f" + ++fk_c + "_" + name;
       // A referenced-table node other than 'auth' wraps the table reference and its column list,
       // and only the reference is kept. The referenced database comes from an 'auth' node's
       // second edge, else from the session.
       if(pt.op == 4 && !((Node)pt.obj).name.equals("auth"))
        pt = ((Node)pt.obj).edge[0];
       controlIndex(f,stack,indexname,name,".ndx",4,mode2,
                    e.edge[0],getAuthName(pt),pt.op == 4 ? (String)((Node)pt.obj).edge[1].obj : 
                                                            session.userDatabase,t);
      }
     }
     // The table opened above is removed once all key indexes exist.
     t.remove();
    } else err = 1;
   }
   if(err != 0)
    throw new DDException(err,p.edge[1]);
  } catch(DDException ex) {
   stack.pushValue((byte)66,name);
   stack.pushValue((byte)66,session.userDatabase);
   stack.pushValue((byte)66,session.catalogName);
   dropTable(f,stack,(byte)1,false,false,0,true);
   throw ex;
  }
 }
 /**
  * Analyses the query at edge 3, checks its column names, decides whether the view is updatable,
  * and writes the view's table, column, view, used-table, used-column and domain rows. Edge 4
  * holds the statement text, and edges 1 and 2 the start and end offsets of the query in it. A
  * failed catalog insert drops the view again and throws.
  */
 protected void createView(DTSystem f,ValueStack stack,Node p) throws DBException {
  DTUsage z;
  int     nr, ni, err = 0;
  DTTable t = null;
  DTRelUsage r = null,
             s;
  Hashtable    y = new Hashtable();
  p.publish(f.debug,2);
  checkAuthName(f,p.edge[0]);
  String name = getAuthName(p.edge[0]);
  try {
   f.analyse(p.edge,3);
  } catch(DTException ex) {
   if(ex.getException() != null)
    throw ex.getException();
   throw new DDException(ex.err,p.edge[3]);
  }
  p.edge[3].publish(f.debug,0);
  t = (DTTable)p.edge[3].obj;
  // Each result column needs a non-empty name (-25), and the names must be distinct (-14).
  for(nr = 0; nr < t.attr.length; nr++) {
   if(t.attr[nr].name == null || t.attr[nr].name.length() == 0)
    throw new DDException(-25,p.edge[3]);
   for(ni = nr + 1; ni < t.attr.length; ni++)
    if(t.attr[nr].name.equals(t.attr[ni].name))
     throw new DDException(-14,p.edge[3]);
  }
  z = new DTUsage(p.edge[3]);
  z.publish(f.debug);
  String check_mode;
  DTTable t0 = t;
  check_mode = null;
  // A check option is read from flags 0x600, 0x400 meaning local and otherwise cascaded. It is
  // taken from the top table, then from the single table under a top with flag 0x100, then from
  // each table passed while descending.
  if((t.flag & 0x600) != 0) {
   check_mode = (t.flag & 0x400) != 0 ? "local" : "cascaded";
  }
  if((t.flag & 0x100) != 0 &&
      t.relTab.length == 1 && t.save == null &&
     ((t = t.tab[0]).flag & 0x600) != 0) {
    check_mode = (t.flag & 0x400) != 0 ? "local" : "cascaded";
  }
  // Descends through op-2 tables that have one relation, no save and a child that is not op 1,
  // stopping at flag 0x800.
  while(t.op == 2 &&
      t.relTab.length == 1 && t.save == null &&
      t.tab[0].op != 1 &&
     (t.flag & 0x800) == 0) {
    if(((t = t.tab[0]).flag & 0x600) != 0)
     check_mode =  (t.flag & 0x400) != 0 ? "local" : "cascaded";
  }
  // The view can be updatable only if the table reached is op 2 and either reads one op-1 table
  // directly or has flag 0x1000. In the first case every expression from the top down to it must
  // resolve against the base relation, or the view is not updatable.
  if(t.op == 2 &&
       (t.relTab.length == 1 && t.save == null &&
                                t.tab[0].op == 1 ||
                               (t.flag & 0x1000) != 0)) {
   DTRel rel;
   if((t.flag & 0x800) != 0)
    rel = t.relTab[0].rel;
   else {
    rel = t.tab[0].relTab[0].rel;
    try {
     for(DTTable y2 = t0; y2 != t; y2 = y2.tab[0])
      f.scanDTRel(rel,y2.exp);
    } catch(DTException ex) {
     t = null;
    }
   }
   if(t != null) {
    r = z.findRel(rel);
    if(r != null) {   // updatable only if every column has a distinct source
     // y maps each source column name to its view column name; the first repeated source ends the
     // loop early, leaving nr below the attribute count.
     for(nr = 0; nr < t0.attr.length; nr++)
      if(y.containsKey(attrSource(t0,t0.attr[nr])))
       break;
      else y.put(attrSource(t0,t0.attr[nr]),t0.attr[nr].name);
     // An updatable view is marked with flag 0x80 on the table reached.
     if(nr >= t0.attr.length)
      t.flag |= 0x80;
     else t = null;
    } else t = null;
   }
  } else t = null;
  // A check option on a view that is not updatable is refused with -38.
  if(t == null && check_mode != null)
   throw new DDException(-38,p.edge[0]);
  stack.pushValue((byte)69,name);
  stack.pushValue((byte)69,session.userDatabase);
  // After name and database, the view's table row carries only the constant 2 and mark strings;
  // tdtInsert gets row type 2.
  stack.pushValue((byte)19,new Byte((byte)2));
  stack.pushValue((byte)19,new Byte((byte)2));
  stack.pushValue(ExecDDLx.markString);
  stack.pushValue((byte)17,new Byte((byte)2));
  stack.pushValue(ExecDDLx.markString);
  stack.pushValue((byte)19,new Byte((byte)2));
  stack.pushValue((byte)19,new Byte((byte)2));
  stack.pushValue(ExecDDLx.markString);
  stack.pushValue(ExecDDLx.markString);
  stack.pushValue((byte)17,new Byte((byte)2));
  stack.pushValue((byte)69,session.catalogName);
  if(tdtInsert(f,stack,(byte)2) == false)
   throw new DDException(-16,p.edge[0]);
  if((err = addColumns(f,stack,name,p.edge[0],t0.attr)) == 0) {
   stack.pushValue((byte)69,name);
   stack.pushValue((byte)69,session.userDatabase);
   // The stored definition is the slice of the statement text between the offsets in edges 1 and
   // 2.
   stack.pushValue((byte)69,((String)p.edge[4].obj).substring(
    ((Value)p.edge[1].obj).toLong().intValue(),
    ((Value)p.edge[2].obj).toLong().intValue()));
   stack.pushValue((byte)69,check_mode != null ? check_mode : "none");
   // 1 when the view is updatable, else 0.
   stack.pushValue((byte)17,new Long(t != null ? 1 : 0));
   stack.pushValue((byte)69,session.catalogName);
   if(vdtInsert(f,stack) == false)
    err = -39;
   else {
    // One used-table row per relation the query reads; only the base relation of an updatable view
    // gets 1.
    for(Enumeration at = z.getRels(); at.hasMoreElements() ;)
     try {
      s = (DTRelUsage)at.nextElement();
      DTRel rel = s.getRel();
      stack.pushValue((byte)69,rel.name);
      stack.pushValue((byte)69,rel.owner != null ? rel.owner : session.userDatabase);
      stack.pushValue((byte)69,name);
      stack.pushValue((byte)69,session.userDatabase);
      stack.pushValue((byte)17,new Long(s == r ? 1 : 0));
      stack.pushValue((byte)69,session.catalogName);
      if(vttInsert(f,stack) == false)
       err = -39;
     } catch(NoSuchElementException ex) {break;}
    // One used-column row per attribute read from each relation. For the updatable base relation
    // the view column fed by that attribute is stored; otherwise, or when none is found, a value
    // with mark 2 is stored.
    for(Enumeration at = z.getRels(); at.hasMoreElements() ;)
     try {
      s = (DTRelUsage)at.nextElement();
      DTRel rel = s.getRel();
      for(Enumeration at2 = s.getAttrs(); at2.hasMoreElements() ;)
       try {
        DTAttr a = (DTAttr)at2.nextElement();
        stack.pushValue((byte)69,rel.name);
        stack.pushValue((byte)69,rel.owner != null ? rel.owner : session.userDatabase);
        stack.pushValue((byte)69,a.name);
        stack.pushValue((byte)69,name);
        stack.pushValue((byte)69,session.userDatabase);
        String source = s == r ? (String)y.get(a.name) : null;
        stack.pushValue(new ValueDescr((byte)69,source != null ? (byte)0 : (byte)2,source));
        stack.pushValue((byte)69,session.catalogName);
        if(vctInsert(f,stack) == false)
         err = -39;
       } catch(NoSuchElementException ex) {break;}
     } catch(NoSuchElementException ex) {break;}
    // Class domains used by the query are recorded as exact when flag 0x20 is set, else as base.
    Enumeration e2 = z.getDomains();
    while(e2.hasMoreElements()) {
     try {
      TypeDescr d = (TypeDescr)e2.nextElement();
      if(d.type == 2) {
       DTClass dbc = d.obj;
       stack.pushValue((byte)69,dbc.getDomainName());
       stack.pushValue((byte)69,dbc.getDomainSchema());
       stack.pushValue((byte)69,dbc.getDomainCatalog());
       stack.pushValue((byte)69,(d.flag & 0x20) != 0 ? "exact" : "base");
       stack.pushValue((byte)69,name);
       stack.pushValue((byte)69,session.userDatabase);
       stack.pushValue((byte)69,session.catalogName);
       if(vddInsert(f,stack) == false)
        err = -39;
      }
     } catch(NoSuchElementException ex) {break;}
    }
   }
  }
  // Rows written so far are removed through dropView before the error is thrown.
  if(err != 0) {
   stack.pushValue((byte)69,name);
   stack.pushValue((byte)69,session.userDatabase);
   stack.pushValue((byte)69,session.catalogName);
   dropView(f,stack,false,false);
   throw new DDException(err,p.edge[0]);
  }
 }
 /**
  * Removes the indexes found for the table named by the first popped value whose entry compares to
  * the second popped value with result 2 in the user's database and catalog, dropping each one's
  * data and purging its catalog rows. exec pushes the names so that the first pop is edge 0's name
  * and the second edge 1's. Returns -46 when nothing matched, otherwise the last purgeIndex
  * result, stopping at the first non-zero one.
  */
 protected int dropForeign(DTSystem f,ValueStack stack) throws DBException {
  boolean  fg = true;
  Value    x = stack.popValue(),
           y = stack.popValue(),
           z;
  int      err = -46;
  f.stack.pushValue((byte)66,session.catalogName);
  f.stack.pushValue((byte)69,session.userDatabase);
  f.stack.pushValue(x);
  // The table id is kept only for the log record.
  if(f.tabSearchEx()) {
   f.stackDrop(7);
   tableId = f.stack.popValue().toLong();
   f.stackDrop(4);
  } else tableId = 0L;
  while(true) {
   f.stack.pushValue(x);
   f.stack.pushValue((byte)69,session.userDatabase);
   f.stack.pushValue((byte)66,session.userCatalog);
   if(f.rndxScanEx(fg)) {
    f.stack.popValue();
    // A hit counts only when its catalog and database both match the session's.
    boolean catcheck = session.userCatalog.equals(f.stack.popValue().toString());
    boolean dbcheck = session.userDatabase.equals(f.stack.popValue().toString()) && catcheck;
    fg = f.stack.popValue().compare(y) == 2 && dbcheck; // restart the scan after a drop
    z = f.stack.popValue();
    if(fg) {
     KeyedAccess    k = getIndex(f,z.toString());
     if(k != null)
      k.dropData(getStnt(f));
     stack.pushValue(z);
     stack.pushValue((byte)66,session.userDatabase);
     stack.pushValue((byte)66,session.userCatalog);
     if((err = purgeIndex(f,stack)) != 0)
      break;
    }
   } else break;
  }
  return err;
 }
 /**
  * Drops the index named by edge 0 and returns its table's id for the log. An index whose mode has
  * any of its three lowest bits set is refused with 16. The index data is dropped only when the
  * popped remote value has mark 0, while the catalog rows are purged in both cases.
  */
 protected long dropIndex(DTSystem f,ValueStack stack,Node p) throws DBException {
  int         mode;
  String      tx;
  checkAuthName(f,p.edge[0]);
  tx = getAuthName(p.edge[0]);
  f.stack.pushValue((byte)66,tx);
  f.stack.pushValue((byte)66,session.userDatabase);
  f.stack.pushValue((byte)66,session.userCatalog);
  if(f.xndxSearchEx()) {
   // This local hides the field, so the field keeps its earlier value.
   long tableId;
   if(f.tabSearchEx()) {
    f.stackDrop(7);
    tableId = f.stack.popValue().toLong();
    f.stackDrop(4);
   } else tableId = 0L;
   Value    remote = f.stack.popValue();
   f.stackDrop(5);
   mode = f.stack.popValue().toLong().intValue();
   f.stackDrop(5);
   if((mode & 7) != 0)
    throw new DDException(16,p.edge[0]);
   else if(remote.getMark() == 0) {
    KeyedAccess    k = getIndex(f,tx);
    if(k != null)
     k.dropData(getStnt(f));
   }
   stack.pushValue((byte)66,tx);
   stack.pushValue((byte)66,session.userDatabase);
   stack.pushValue((byte)66,session.userCatalog);
   purgeIndex(f,stack);
   return tableId;
  } else {
   stack.pushValue((byte)66,tx);
   stack.pushValue((byte)66,session.userDatabase);
   stack.pushValue((byte)66,session.userCatalog);
   purgeIndex(f,stack);
  }
  throw new DDException(-28,p.edge[0]);
 }
 protected int duplicates(Node p) { // index of a column listed twice, or -1
  int n = 0, m;
  while(n < p.edge.length) {
   Object obj = getColRef(p.edge[n]);
   m = -1;
   // The search is resumed past the column's own position so it does not count itself; for
   // (a,b,a), column 0 is found first at 0 and then at 2, so 2 is returned.
   do {
    m = scanList(p,obj,m);
   } while(m == n);
   if(m >= 0)
    return m;
   else n++;
  }
  return -1;
 }
 public int exec(ValueStack stack,int mode) throws DBException {
  // Runs the statement only when mode has a bit outside 0x300; otherwise it returns 0 at once.
  if((mode & ~0x300) == 0)
   return 0;
  // Both monitors are held for the whole statement, so other code holding them cannot interleave
  // with these catalog reads and writes.
  synchronized(system) {
   synchronized(session.control.getCatalogMonitor()) {
    system.session.setUpdated();
    try {
     system.tracel(9,"executing ddl...");
     edge.publish(system.debug,2);
     Node p = (Node)edge.obj;
     // Statement state and the system stack are reset so leftovers from an earlier statement
     // cannot shift stack positions.
     stnt = null;
     system.stack.clear();
     mode = exec(stack,ddTable);
     switch(mode) {
     case 0  :break;
     case 1  :createTable(system,stack,p);
              log(mode,system.tdti.tab.getRowId());
              break;
     case 2  :checkAuthName(system,p.edge[0]);
              stack.pushValue((byte)66,getAuthName(p.edge[0]));
              stack.pushValue((byte)66,session.userDatabase);
              stack.pushValue((byte)66,session.catalogName);
              // Cascade applies when edge 1 is absent or holds 0.
              boolean cascade = p.edge.length < 2 ||
                    ((ValueDescr)p.edge[1].obj).toLong().intValue() == 0;
              int    err;
              if((err = dropTable(system,stack,(byte)1,cascade,true,0,false)) != 0)
               throw new DDException(err,p.edge[0]);
              break;
     case 3  :
     case 4  :createIndex(system,stack,p,mode == 4);
              log(mode,tableId);
              break;
     // The log gets the table id returned by dropIndex.
     case 5  :log(mode,dropIndex(system,stack,p));
              break;
     case 6  :createView(system,stack,p);
              log(mode,0L);
              break;
     case 7  :checkAuthName(system,p.edge[0]);
              stack.pushValue((byte)66,getAuthName(p.edge[0]));
              stack.pushValue((byte)66,session.userDatabase);
              stack.pushValue((byte)66,session.catalogName);
              cascade = p.edge.length < 2 || (
                    ((ValueDescr)p.edge[1].obj).toLong().intValue() == 0);
              if((err = dropView(system,stack,cascade,true)) != 0)
               throw new DDException(err,p.edge[0]);
              log(mode,0L);
              break;
     case 10 :reIndex(system,stack,p.edge[0]);
              log(mode,0L);
              break;
     case 11 :checkAuthName(system,p.edge[0]);
              checkAuthName(system,p.edge[1]);
              stack.pushValue((byte)66,getAuthName(p.edge[1]));
              stack.pushValue((byte)66,getAuthName(p.edge[0]));
              if((err = dropForeign(system,stack)) != 0)
               throw new DDException(err,p.edge[0]);
              log(mode,tableId);
              break;
     default: throw new DDException(-47,edge);
     }
    } catch(Throwable s) {
     close();
     system.session.tracel(1,0,"ddl closedown");
     // Each table's pages and those of its KeyedNdx indexes are cleaned.
     for(DBTable e = system.head; e != null; e = e.link) {
      clean(e);
      for(KeyedAccess u = e.head; u != null; u = u.chain)
       if(u instanceof KeyedNdx)
        clean(((KeyedNdx)u).tab);
     }
     throw s;
    }
    close();
    system.session.tracel(1,0,"ddl closedown");
    for(DBTable e = system.head; e != null; e = e.link) {
     clean(e);
     for(KeyedAccess u = e.head; u != null; u = u.chain)
      if(u instanceof KeyedNdx)
       clean(((KeyedNdx)u).tab);
    }
   }
  }
  return 0;
 }
 /**
  * Resolves the statement node's name. A number is returned as the code. A DBIndirectClass is
  * instantiated with this object and run with -769, which is ~0x300, so every bit outside 0x300 is
  * set, and the call then returns 0. A missing entry or a null instance gives -47.
  */
 int exec(ValueStack stack,Hashtable table) throws DBException {
  Object    bt = table.get(((Node)edge.obj).name);
  if(bt instanceof Number)
   return ((Number)bt).intValue();
  if(bt instanceof DBIndirectClass) {
   Executable x = (Executable)((DBIndirectClass)bt).makeInstance(system.session,new Object [] { this });
   if(x != null) {
    x.exec(stack,-769);
    return 0;
   }
  }
  throw new DDException(-47,edge);
 }
 /**
  * An op-4 edge wraps the column in a node such as an asc node, whose first child is the column;
  * any other edge holds the column directly.
  */
 protected Object getColRef(Edge p) {
  return p.op == 4 ? ((Node)p.obj).edge[0].obj : p.obj;
 }
 /**
  * Looks up the index's catalog row on f.stack, pops its fields in row order, rebuilds the key
  * list with buildKeysEx and makes a KeyedAccess through setIndex. Returns null when no row is
  * found; on success three of the popped values are pushed back for the caller.
  */
 protected KeyedAccess getIndex(DTSystem f,String indexname) throws DBException {
  KeyedAccess       k = null;
  f.stack.pushValue((byte)66,indexname);
  f.stack.pushValue((byte)66,session.userDatabase);
  f.stack.pushValue((byte)66,session.userCatalog);
  if(f.xndxSearchEx()) {
   Value rating = f.stack.popValue(),
   obj = f.stack.popValue(),
   dbname = f.stack.popValue(),
   dbcatalog = f.stack.popValue(),
   key = f.stack.popValue();
   f.stackDrop(2);
   Value      gn = f.stack.popValue();
   long       ix = f.stack.popValue().toLong();
   f.stack.popValue();
   int        mode = f.stack.popValue().toLong().intValue(),
              level = f.stack.popValue().toLong().intValue();
   String     table = f.stack.popValue().toString();
   int        rlen = f.stack.popValue().toLong().intValue(),
              blen = f.stack.popValue().toLong().intValue();
   f.stack.pushValue((byte)66,indexname);
   f.stack.pushValue(obj);
   f.stack.pushValue(dbname);
   f.stack.pushValue(rating);
   k = setIndex(f,session.userDatabase,f.buildKeysEx(null,null),blen,rlen,
                table,level,mode,ix,gn,key,dbcatalog,null);
   f.stackDrop(4);
   if(k != null) {
    f.stack.pushValue(dbname);
    f.stack.pushValue(obj);
    f.stack.pushValue(rating);
   }
  }
  return k;
 }
 /**
  * The same lookup as getIndex, but builds a Sortable through setSortable; reIndex reads the
  * values it leaves on f.stack.
  */
 protected Sortable getSortable(DTSystem f,String indexname) throws DBException {
  Sortable          k = null;
  f.stack.pushValue((byte)66,indexname);
  f.stack.pushValue((byte)66,session.userDatabase);
  f.stack.pushValue((byte)66,session.userCatalog);
  if(f.xndxSearchEx()) {
   Value rating = f.stack.popValue(),
         obj = f.stack.popValue(),
         dbname = f.stack.popValue(),
         dbcatalog = f.stack.popValue(),
         key = f.stack.popValue();
   f.stackDrop(2);
   Value       gn = f.stack.popValue();
   long        ix = f.stack.popValue().toLong();
   f.stack.popValue();
   int         mode = f.stack.popValue().toLong().intValue(),
               level = f.stack.popValue().toLong().intValue();
   String      table = f.stack.popValue().toString();
   int         rlen = f.stack.popValue().toLong().intValue(),
               blen = f.stack.popValue().toLong().intValue();
   f.stack.pushValue((byte)66,indexname);
   f.stack.pushValue(obj);
   f.stack.pushValue(dbname);
   f.stack.pushValue(rating);
   k = setSortable(f,session.userDatabase,f.buildKeysEx(null,null),blen,rlen,
                   table,level,mode,ix,gn,key,dbcatalog,null);
   f.stackDrop(4);
   if(k != null) {
    f.stack.pushValue(dbname);
    f.stack.pushValue(obj);
    f.stack.pushValue(rating);
   }
  }
  return k;
 }
 /**
  * p[0] goes to the superclass, p[1] is the statement edge whose node is cached, and p[2] is the
  * log target.
  */
 public void init(Object [] p) {
  super.init(new Object [] { p[0] });
  edge = (Edge)p[1];
  node = (Node)edge.obj;
  logDDL = (LogDDL)p[2];
 }
 /**
  * For a class-typed column, pushes the class name and, when the session finds the class, drops
  * six stack entries and returns. In every other case it pushes three type-69 values with mark 2
  * as the class fields.
  */
 protected void loadDBClass(ValueStack stack,TypeDescr e) throws DBException {
  if(e.type == 2) {
   stack.pushValue((byte)69,e.getDBClass());
   if(system.session.findDBClass(stack) != null) {
    stackDrop(stack,6);
    return;
   }
  }
  ValueDescr    x = new ValueDescr((byte)69,(byte)2);
  stack.pushValue(x);
  stack.pushValue(x);
  stack.pushValue(x);
 }
 public void log(int mode,long val) throws DBException {
  log(mode,val,false);
 }
 public void log(int mode,long val,boolean req) throws DBException {
  logDDL.log(mode,val,req);
 }
 /**
  * Writes the catalog rows for a new index and returns a Sortable over it, taking table and column
  * facts from searches on f.stack. The table must exist (-22) and be type 1 (-35), and every key
  * column must be found (-20) and pass the mark check (-40).
  */
 protected Sortable makeIndex(DTSystem f,ValueStack stack,String indexName,String tableName,
        String        extn,int projType,int mode,int magic,Edge p,String remoteTable,String refDb,
        DBMeta meta) throws DBException {
  Node              v;
  Edge              m;
  byte              mod;
  f.stack.pushValue((byte)66,tableName);
  f.stack.pushValue((byte)69,session.userDatabase);
  if(f.tabSearch() == false)
   throw new DDException(-22,p);
  if(f.stack.popValue().toLong().intValue() != 1)
   throw new DDException(-35,p);
  Long key = f.stack.popValue().toLong();
  mod = (byte)(key != null ? key.intValue() : 0);
  Value      total = f.stack.popValue(),
             attributes = f.stack.popValue();
  f.stackDrop(2);
  Value catalog = f.stack.popValue();
  tableId = f.stack.popValue().toLong();
  f.stackDrop(4);
  Object obj = null;
  v = (Node)p.obj;
  KeyDescr []       k = new KeyDescr [v.edge.length];
  int               c, n;
  for(c = 0,n = 0; c < k.length; c++) {
   m = v.edge[c];
   boolean asc = true;
   // An op-4 key edge carries a direction node: 'asc' means ascending, any other name descending.
   if(m.op == 4) {
    asc = ((Node)m.obj).name.equals("asc");
    m = ((Node)m.obj).edge[0];
   }
   f.stack.pushValue((byte)66,tableName);
   f.stack.pushValue((byte)66,session.userDatabase);
   f.stack.pushValue((byte)66,m.obj);
   f.stackOver(0,3);
   if(f.adtSearch() == false) {
    f.stackDrop(3);
    throw new DDException(-20,m);
   }
   if(f.stack.peekValue().getMark() == 0) {
    f.stackDrop(9);
    throw new DDException(-40,m);
   }
   f.stackDrop(5);
   int l = f.stack.popValue().toLong().intValue();
   if(f.ddtSearch() == false)
    throw new DDException(-20,m);
   f.stackDrop(2);
   int width = f.stack.popValue().toLong().intValue(),
       scale = f.stack.popValue().toLong().intValue();
   Value type = f.stack.popValue();
   byte g = DTCatalog.typeLookup(type.toString());
   k[c] = new KeyDescr(g,scale,l,asc);
   // n becomes 1 once any key column is a class or text wider than 256, or a type-70 text wider
   // than 128. If it stays 0, the attributes and total fields are replaced by mark strings.
   switch(g) {
    case 2:
    case 69:
                 if(n > 0 || width > 256)
                  n = 1;
                 break;
    case 70:
                 if(n > 0 || width > 128)
                  n = 1;
                 break;
   }
  }
  if(n == 0) {
   attributes = total = ExecDDLx.markString;
  }
  int length = Keyed.length(k,k.length);
  // Keys longer than 5592391 are refused; 9 is then added for the stored entry. Example: a key
  // length of 20 becomes 29, with an estimate of 42 + 87 = 129.
  if(length > 5592391)
   throw new DDException(-24,v.edge[v.edge.length - 1]);
  length += 8 + 1;
  int bs = f.blockSelect(length,42 + length * 3,4);
  stack.pushValue((byte)69,indexName);
  stack.pushValue((byte)69,session.userDatabase);
  stack.pushValue((byte)19,new Long(mode));
  stack.pushValue((byte)19,new Long(magic));
  stack.pushValue((byte)19,new Long(length));
  stack.pushValue((byte)19,new Long(bs));
  // The extension gets a trailing '$' unless session mode 8 is set.
  stack.pushValue((byte)66,system.session.checkMode(8) ? extn : extn + '$');
  stack.pushValue((byte)17,new Long(projType));
  stack.pushValue((byte)69,tableName);
  // For a local index the remote table, referenced database and remote catalog fields carry mark
  // 2.
  stack.pushValue(new ValueDescr((byte)69,remoteTable != null ? (byte)0 : (byte)2,remoteTable));
  stack.pushValue(new ValueDescr((byte)69,refDb != null ? (byte)0 : (byte)2,refDb));
  stack.pushValue((byte)69,session.userDatabase);
  stack.pushValue(catalog);
  stack.pushValue(attributes);
  stack.pushValue(total);
  stack.pushValue(new ValueDescr((byte)17,total.getMark(),new Long(3L)));
  stack.pushValue((byte)69,session.catalogName);
  stack.pushValue(new ValueDescr((byte)69,remoteTable != null ? (byte)0 : (byte)2,session.catalogName));
  if(ndxInsert(f,stack) == false)
   throw new DDException(-29,p);
  // One key-column row per key column, numbered from 1, with 1 for ascending.
  for(int i = 0; i < k.length; i++) {
   m = v.edge[i];
   if(m.op == 4)
    m = ((Node)m.obj).edge[0];
   stack.pushValue((byte)69,m.obj);
   stack.pushValue((byte)69,indexName);
   stack.pushValue((byte)69,session.userDatabase);
   stack.pushValue((byte)19,new Long(i + 1));
   stack.pushValue((byte)17,new Long(k[i].asc ? 1 : 0));
   stack.pushValue((byte)69,session.catalogName);
   ndkInsert(f,stack);
  }
  // The new row is read back for its offset and extent name; if it cannot be found, error 1 is
  // thrown.
  f.stack.pushValue((byte)66,indexName);
  f.stack.pushValue((byte)66,session.userDatabase);
  f.stack.pushValue((byte)66,session.userCatalog);
  if(f.xndxSearchEx()) {
   f.stackDrop(8);
   long offset = f.stack.popValue().toLong();
   f.stackDrop(3);
   String extent = f.stack.popValue().toString();
   f.stackDrop(2);
   return setSortable(f,
                      session.userDatabase,
                      k,
                      length,
                      bs,
                      extent,
                      projType,
                      mode,
                      offset,
                      catalog,
                      attributes,
                      total,
                      meta);
  }
  throw new DDException(1,p);
 }
 /**
  * True when a later foreign key clause has the same number of columns and contains every column
  * of clause i. Order is not compared, so fk(a,b) and a later fk(b,a) match.
  */
 protected boolean matchForeign(Node t,int i) {
  Node d = (Node)((Node)t.edge[i].obj).edge[0].obj,
       n;
  int           c, m;
  m = d.edge.length;
  for(c = i + 1; c < t.edge.length; c++) {
   n = (Node)t.edge[c].obj;
   if(((Node)t.edge[c].obj).name.equals("fk") &&
      ((Node)((Node)t.edge[c].obj).edge[0].obj).edge.length == m &&
      matchUnique(d,(Node)((Node)t.edge[c].obj).edge[0].obj))
    return true;
  }
  return false;
 }
 /**
  * True when another pk or sk clause contains every column of clause i; sk(a) against pk(a,b)
  * matches, so createTable refuses it.
  */
 protected boolean matchUnique(Node t,int i) {
  Node  n = (Node)t.edge[i].obj,
        d = (Node)n.edge[0].obj;
  int   c;
  for(c = 1; c < t.edge.length; c++) {
   if(c != i) {
    n = (Node)t.edge[c].obj;
    if((n.name.equals("pk") ||
        n.name.equals("sk")) &&
       matchUnique(d,(Node)n.edge[0].obj))
     return true;
   }
  }
  return false;
 }
 /**
  * True when u has no more columns than v and each of u's columns occurs in v. An empty u always
  * matches; a longer u never does, since the loop does not run and the count stays 0.
  */
 protected boolean matchUnique(Node u,Node v) {
  int c, cmm;
  for(c = 0,cmm = 0; u.edge.length <= v.edge.length && c < u.edge.length; c++)
   if(scanList(v,getColRef(u.edge[c]),-1) >= 0)
    cmm++;
  return cmm == u.edge.length;
 }
 /**
  * Rebuilds an index: its data is dropped and, when the table's index mode has its lowest bit set,
  * buildIndex refills it. An unknown index gives -23, and buildIndex error 4 becomes -68.
  */
 protected void reIndex(DTSystem f,ValueStack stack,Edge p) throws DBException {
  Sortable     sx;
  KeyedAccess  k;
  DBTable      t;
  DBStnt       stnt;
  String       indexname, tableName;
  int          err = 0;
  checkAuthName(f,p);
  indexname = getAuthName(p);
  k = getIndex(f,indexname);
  sx = getSortable(f,indexname);
  if(sx != null) {
   // The top value left by getSortable is read as the table name, and the next two are dropped.
   tableName = f.stack.popValue().toString();
   f.stackDrop(2);
   stnt = getStnt(f);
   if(k != null)
    k.dropData(stnt);
   t = getTable(f,tableName,true);
   if((f.getIndexMode(stnt,t.getMeta()) & 1) != 0
      && (err = buildIndex(f,stack,sx,t,true)) != 0)
    throw new DDException(err == 4 ? -68 : err,p);
  } else throw new DDException(-23,p);
 }
 /**
  * Finds the 'type' node declaring the referenced column, searching from edge 1 because edge 0 is
  * the table name; null when none matches.
  */
 protected Node scanAttr(Node t,Edge r) {
  Object obj = getColRef(r);
  for(int c = 1; c < t.edge.length; c++)
   if(((Node)t.edge[c].obj).name.equals("type")
         && obj.equals(((Node)t.edge[c].obj).edge[0].obj))
    return (Node)t.edge[c].obj;
  return null;
 }
 /**
  * Checks a foreign key clause at edge i: its edge 0 lists the columns, edge 1 names the
  * referenced table with or without a column list, edge 2 holds a value, and edges from 3 on hold
  * action values.
  */
 protected void scanForeign(DTSystem f,ValueStack stack,Node l,int i) throws DBException {
  Node              m = (Node)l.edge[i].obj,
                    s = (Node)m.edge[0].obj, // key desc
                    e;
  Edge [] k = s.edge;
  boolean anyd = false,
          teo = false;
  // Actions 48 or 6 set anyd and 64 or 8 set teo. If any is present, an anyd action with 32768 in
  // edge 2, or a clause column with type-flag bit 2, is refused with -19.
  for(int c = 3; c < m.edge.length; c++) {
   int ref = ((Value)m.edge[c].obj).toLong().intValue();
   anyd = anyd || ref == 48 || ref == 6;
   teo  = teo  || ref == 64 || ref == 8;
  }
  if(anyd || teo) {
   if(anyd &&
    ((Value)m.edge[2].obj).toLong().intValue() == 32768)
    throw new DDException(-19,m.edge[2]);
   for(int c = 0; c < k.length; c++) {
    e = scanAttr(l,k[c]);
    if(e != null)
     if((((TypeDescr)e.edge[1].obj).flag & 2) != 0)
      throw new DDException(-19,e.edge[0]);
   }
  }
  Node    n = null;
  Edge    x = m.edge[1];
  // A non-'auth' node holds the table with an explicit column list; n keeps it for the column
  // checks and x becomes the table reference.
  if(x.op == 4 && !(n = ((Node)x.obj)).name.equals("auth"))
   x = n.edge[0];
  else n = null;
  String table = getAuthName(x),
         db = x.op != 4 ? session.userDatabase : (String)((Node)x.obj).edge[1].obj;
  if(table.equals(getAuthName(l.edge[0])) && // foreign key refers to the table itself
     session.userDatabase.equals(db)) {
   // A self-reference needs this definition's primary key (-10), matching column counts (-6, -10),
   // columns that are not the key itself (-33) and, when listed, referenced columns in primary-key
   // order (-6).
   Node pk = null;
   for(int c = 1; pk == null && c < l.edge.length; c++)
    if(!(pk = (Node)l.edge[c].obj).name.equals("pk"))
     pk = null;
   if(pk == null)
    throw new DDException(-10,x);
   Node d = (Node)pk.edge[0].obj;
   if(n != null && n.edge.length - 1 != d.edge.length)
    throw new DDException(-6,m.edge[1]);
   if(k.length != d.edge.length)
    throw new DDException(-10,m.edge[0]);
   if(matchUnique(s,d))
    throw new DDException(-33,m.edge[0]);
   for(int c = 0; c < k.length; c++) {
    if(n != null &&
       !getColRef(n.edge[c + 1]).equals(getColRef(d.edge[c])))
     throw new DDException(-6,n.edge[c + 1]);
    e = scanAttr(l,d.edge[c]);
    if(e == null)
     throw new DDException(-10,d.edge[c]);
    TypeDescr t = (TypeDescr)e.edge[1].obj;
    String tn = Value.typeName(t.type);
    // Eight values describe the primary-key column in the layout the five-argument scanForeign
    // pops; it takes five, and the remaining three are dropped after it.
    f.stack.pushValue((byte)66,getAuthName(x));
    f.stack.pushValue((byte)66,db);
    f.stack.pushValue((byte)66,e.edge[0].obj);
    f.stack.pushValue((byte)66,tn);
    f.stack.pushValue(null);
    f.stack.pushValue((byte)19,new Long(t.len));
    f.stack.pushValue((byte)19,new Long(t.scale));
    f.stack.pushValue(null);
    scanForeign(f,l,m,k,c);
    f.stackDrop(3);
    // Bit 0x100 is ORed into edge 2's value once per key column, which gives the same result each
    // time.
    m.edge[2].obj = new ValueDescr((byte)19,new Long(0x100 | ((Value)m.edge[2].obj).
                        toLong().intValue()));
   }
  } else {
   f.stack.pushValue((byte)66,getAuthName(x));
   f.stack.pushValue((byte)66,db);
   // The referenced table must be type 1 (-34); its name and database are pushed again for the
   // four-argument check.
   if(f.tabSearch()) {
    byte tabtype = (byte)f.stack.popValue().toLong().intValue();
    f.stackDrop(11);
    if(tabtype != 1)
     throw new DDException(-34,x);
    f.stack.pushValue((byte)66,getAuthName(x));
    f.stack.pushValue((byte)66,db);
    scanForeign(f,l,m,s);
   } else {
    // When the referenced table does not exist, only this definition's own columns are checked.
    scanKeys(l,i,0);
    if(n != null && n.edge.length - 1 != k.length)
     throw new DDException(-6,m.edge[1]);
   }
  }
 }
 /**
  * Compares the columns listed in e with the referenced key, expecting the referenced table and
  * database on f.stack. Position c is looked up as key column c+1; a missing key column or column
  * definition gives -10.
  */
 protected void scanForeign(DTSystem f,Node t,Node m,Node e) throws DBException {
  int c;
  int E = 0;
  Edge [] k = e.edge;
  for(c = 0; E == 0 && c < k.length; c++) {
   f.stackOver(0,2);
   f.stack.pushValue((byte)19,new Long(c + 1));
   if(f.kndxSearch()) {
    f.stackOver(3,1);
    f.stackCtl(1,3);
    f.stackOver(0,3);
    if(f.ddtSearch())
     scanForeign(f,t,m,k,c);
    else E = -10;
    f.stackDrop(4);
   } else E = -10;
  }
  // c has already moved past the failing position, so k[c-1] is that position: a failure at the
  // first column leaves c=1 and reports k[0].
  if(E != 0) {
   f.stackDrop(2);
   throw new DDException(E,k[c - 1]);
  }
  // After the loop c equals the key length, so this looks for one more referenced key column;
  // finding it means the referenced key is longer and the clause is refused.
  f.stack.pushValue((byte)19,new Long(c + 1));
  if(f.kndxSearch()) {
   f.stackDrop(3);
   throw new DDException(E,e.edge[e.edge.length - 1]);
  }
  Node n = null;
  // An explicit column list must have as many columns as the key (-10).
  if(m != null && m.edge[1].op == 4 && !(n = (Node)m.edge[1].obj).name.equals("auth") &&
                  n.edge.length - 1 != k.length)
   throw new DDException(-10,m.edge[1]);
 }
 /**
  * Compares column k[i] of this definition with a referenced column whose fields lie on f.stack.
  * It pops five values, checking scale (negatives as 0), length and type name, and gives -8 on a
  * mismatch; an undeclared column drops eight values and gives -10. With an explicit column list,
  * the name left on top must equal the listed column (-8).
  */
 protected void scanForeign(DTSystem f,Node t,Node m,Edge [] k,int i) throws DDException {
  Node           n = scanAttr(t,k[i]);
  int            err;
  if(n != null) {
   TypeDescr b = (TypeDescr)n.edge[1].obj;
   // The value 32768 in edge 2 sets bit 2 on the column's type flag.
   if(m != null &&
    ((Value)m.edge[2].obj).toLong().intValue() == 32768)
    b.flag |= 2;
   f.stack.popValue();
   int i0 = b.scale;
   if(i0 < 0) i0 = 0;
   String type0 = Value.typeName(b.type);
   int i1 = f.stack.popValue().toLong().intValue();
   if(i1 < 0) i1 = 0;
   boolean condi = b.len == f.stack.popValue().toLong().intValue() && i0 == i1;
   f.stack.popValue();
   err = type0.equals(f.stack.popValue().toString()) && condi ? 0 : -8;
   if(m != null && m.edge[1].op == 4 &&
                    !(n = (Node)m.edge[1].obj).name.equals("auth") &&
          !f.stack.peekValue().toString().equals(n.edge[i + 1].obj)
          ) throw new DDException(-8,n.edge[i + 1]);
  } else {
   f.stackDrop(8);
   err = -10;
  }
  if(err != 0)
   throw new DDException(err,k[i]);
 }
 /**
  * Every key column must be declared (-5); mode bit 1 also sets bit 2 on each column's type flag.
  */
 protected void scanKeys(Node t,int p,int mode) throws DDException {
  Edge  m = t.edge[p];
  Node  n = (Node)m.obj,
	d = (Node)n.edge[0].obj,
        e;
  for(int c = 0; c < d.edge.length; c++) {
   e = scanAttr(t,d.edge[c]);
   if(e == null)
    throw new DDException(-5,d.edge[c]);
   if((mode & 1) != 0)
    ((TypeDescr)e.edge[1].obj).flag |= 2;
  }
 }
 /**
  * Returns the first index after i whose column reference equals obj, or -1; pass -1 to search
  * from the start.
  */
 protected int scanList(Node t,Object obj,int i) {
  while(++i < t.edge.length)
   if(obj.equals(getColRef(t.edge[i])))
    return i;
  return -1;
 }
 /**
  * Runs through each entry that fndxScanEx finds for the new table's name in the user's database
  * and catalog, calling it first with fg true and then with false. Each entry is checked against
  * the key clause's columns with the four-argument scanForeign, with no clause node.
  */
 protected void scanPrimary(DTSystem f,ValueStack stack,Node m,int i) throws DBException {
  boolean fg = true;
  Node            n = (Node)m.edge[i].obj,
                  s = (Node)n.edge[0].obj;
  // The loop test assigns false and so always holds; the loop ends only through the break when the
  // scan finds nothing more.
  do {
   f.stack.pushValue((byte)66,getAuthName(m.edge[0]));
   f.stack.pushValue((byte)66,session.userDatabase);
   f.stack.pushValue((byte)66,session.userCatalog);
   if(f.fndxScanEx(fg)) {
    f.stackDrop(4);
    scanForeign(f,m,null,s);
   } else break;
  } while((fg = false) == false);
 }
}
