/*
 * Runs the create class and drop class statements against the catalog's domain table. exec asks
 * the shared ExecDDL for a statement code through ddTable and sends it to createClass or
 * dropClass. createClass loads the class bytes, checks the class by reflection against the
 * declared supertypes, and inserts one 12-value row through dctInsert. dropClass checks for
 * references with afdScan, dstScan and vfdScan, removes or refuses the dependants, and deletes the
 * row through dctPurge. Each helper pops its keys from the ValueStack into system.bind and builds
 * its executor only once, caching it on a DTSystem field; init must run first because every method
 * reads ddlMain.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBObjLocator;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**  executor for the class DDL statements.
  *  reflected classes are placed into the catalog domain table.
  */

public class ExecDDLc implements Executable, Loadable {
  /**
   * Package prefixes that checkJava rejects, compared case-insensitively against the start of a
   * class name.
   */
  protected static final String[] javaTab = {
    "java.",
    "com.firstsql.dbcp",
    "com.firstsql.dtsystem",
    "com.firstsql.dbsystem"};

    /**  index for finding a domain by [cat,sch,name]                            */
  protected KeyDescr[] dctk = {new KeyDescr((byte) 69, 10, 1, true),
                               new KeyDescr((byte) 69, 10, 11, true),
                               new KeyDescr((byte) 69, 10, 21, true)};
    /**  index for finding domains by referenced [cat,sch,name]                  */
  protected KeyDescr[] dstk = {new KeyDescr((byte) 69, 10, 51, true),
                               new KeyDescr((byte) 69, 10, 61, true),
                               new KeyDescr((byte) 69, 10, 71, true),
                               new KeyDescr((byte) 69, 10,  1, true),
                               new KeyDescr((byte) 69, 10, 11, true),
                               new KeyDescr((byte) 69, 10, 21, true)};
    /**  index for finding a domain by its java class name                       */
  protected KeyDescr[] djtk = {new KeyDescr((byte) 69, 10, 81, true)};

  /**
   * Being negative, this code differs from 40, 41 and from 0, which exec treats as nothing to do.
   */
  public final static int SCHEMA_DROP_CLASS = -1;
  /**
   * Passed to ddlMain.exec, which returns one of these codes for exec to switch on; it is static,
   * so every instance shares it.
   */
  public static Hashtable ddTable = new Hashtable();
  static {
      // 40 and 41 match the case labels in exec.
      ddTable.put("createclass", new Integer(40));
      ddTable.put("dropclass"  , new Integer(41));
      ddTable.put("schema.dropclass" , new Integer(SCHEMA_DROP_CLASS));
    }

  /**
   * Set only by init; every other method dereferences it, so init has to be called before exec.
   */
  ExecDDL ddlMain;
  /**
   * Filled the first time createClass needs it and then reused by every instance.
   */
  static Class serializableClass;

  /**  runs columns defined on the domain [cat sch name] given on the stack   */
protected boolean afdScan (DTSystem system, ValueStack s, boolean more) throws DBException {
  // Pops in reverse order, so the caller pushes cat, sch, name: name goes to bind slot 2, schema
  // to slot 1 and catalog to slot 0.
  system.bind.putValue(s.popValue(), 2, 0);
  system.bind.putValue(s.popValue(), 1, 0);
  system.bind.putValue(s.popValue(), 0, 0);
  // The scan is built once per DTSystem and kept in system.afd; later calls only refill the bind
  // slots.
  if (system.afd == null) {
    // Session mode 2 chooses between an index lookup on the three bind values (ExecIndex) and a
    // full pass over the table (ExecProd over ExecBlock). Both paths filter each row with andConj.
    boolean keyed = system.session.checkMode(2);
    DBMeta keyMeta[] = (keyed ? new DBMeta[] {
      new DBMetaKeyed(DBUserCatalog.idx, "", "n1003.ndx", 512, 79,
                 0, 0, null, 1, 3, ddlMain.addk, system.session.indexMeta),
                         } : null);
    DBTable table = (new DBMetaVariable(DBUserCatalog.id, "", "t2.tab",
                                   2048, 93, 8, 93, null,
                                              DBCatalog.COLUMNS_COLUMNS, keyMeta, system.session.catMeta)
                                   ).makeTable(system, 0);
    // Pushes the new table onto the system.head chain of open tables.
    table.link = system.head; system.head = table;
    table.open(1);
    // Column 5 is compared with bind slot 0, column 6 with slot 1 and column 7 with slot 2. Each
    // StackLogf chains the earlier comparisons into the next array, so andConj holds all three.
    Interpretable[] keyBuf = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[5], 1),
                            DBUserCatalog.makeComp(2)};
    Interpretable[] keyBuf2 = {new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[6], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf))};
    Interpretable[] andConj = {new StackBuffer(system.bind, 2, 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[7], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf2))};
    Interpretable[] keyBuf3 = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(system.bind, 2, 1)};
    // For each matching row, columns 0 to 3 are pushed, four values in all; dropClass depends on
    // that count.
    Interpretable[] keyBuf4 = {new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[0], 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[1], 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[2], 1),
                            new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[3], 1)};
    Executable scanIt = (keyed ? new ExecIndex(table, table.head, keyBuf3, andConj)
                               : new ExecProd(new Executable[] {new ExecBlock(table)}, andConj, 0));
    system.afd = new ExecExec(scanIt, keyBuf4);
    }
  // Returns true when a matching row was found; dropClass uses this as "columns still use the
  // domain".
  return(ExecDDLx.scanDB(s, system.afd, more));
  }

  /*****
	 * Find out if the leaf class "cls" implements the interface
	 * with name "name".
	 *****/
	 
	protected boolean checkImplements(Class cls, String name) {
		// Works recursively: a type matches if its own name, its superclass chain or any of its
		// interfaces matches. For example, Foo extends Bar implements java.io.Serializable fails
		// on Foo, then on Bar's chain, and then matches through its interface.
		String thisName= cls.getName();
		if (thisName.equals(name)) {
			return true;
		}
		Class parent= cls.getSuperclass();
		// Deal with being stopped by builtin type
		if (parent != null) {
			// The climb to the superclass happens only while the current class is not built in for
			// the session. Interfaces below are still checked either way.
			if (!ddlMain.session.checkClass(thisName)) { // Not builtin
				if (checkImplements(parent, name))
					return(true);
			}
		}
		int i;
		Class[] intBases= cls.getInterfaces();
		for (i=0; i<intBases.length; i++) {
			if (checkImplements(intBases[i], name))
				return(true);
		}
		return(false);
	}
	/*****
	  Check that one of the names in "classes" is the given
	  "name". Once a name is matched move it to resolved by nulling
	  it.
	  
	  If not found in the class then check to see if it
	  is a builtin class.
	 *****/
		

	
  protected void checkInherits(String[] classes, String name, Edge var)
            throws DBException {
    // Only the first equal entry is nulled, so a name given twice needs two calls to clear both
    // entries. Null entries from earlier matches fail equals and are skipped.
    for (int i = 0; i < classes.length; i++) {
        if (name.equals(classes[i])) {  classes[i] = null;  return; }
      }
    // A name that is not listed is still accepted when the session reports it as a built-in class;
    // otherwise the error -55 is raised against var.
    if (ddlMain.session.checkClass(name)) ;
    else throw new DDException(-55, var);
    }

  /**  false if java.* or one of the FirstSQL system packages  */
public static boolean checkJava(String name) {
  // A name must be longer than a prefix to be tested, so substring never goes past its end.
  // "java.util.Vector" (16 characters) starts with "java." (5) and returns false, and so does
  // "JAVA.Foo"; "java." alone returns true.
  int len = name.length();
  for (int i = 0; i < javaTab.length; i++) {
    if (len > javaTab[i].length() && javaTab[i].equalsIgnoreCase(name.substring(0, javaTab[i].length()))) return false;
    }
  return true;
  }    

/**
 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lookup
 * can sit inside an expression in createClass.
 */
static Class classForName (String name) {
  try {
    return(Class.forName (name));
    }
  catch (ClassNotFoundException ex) {
    throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**  defines a new Java class domain */
protected void createClass (DTSystem system, ValueStack s, Node edge) throws DBException {
  // edge[0] holds the domain's authName and edge[1] the Java class name; an optional edge[2] lists
  // the declared supertypes.
  ddlMain.checkAuthName(ddlMain.system, edge.edge[0]);      //  authName.className
  String authName = ddlMain.getAuthName(edge.edge[0]);
  String className = edge.edge[1].obj.toString();
  String[] superInterfs = new String[0];
  boolean serialized = false;
  // With only two edges, nothing is declared and serialized stays false. With edge[2] of op 4, the
  // supertypes are read from its node and serialized is set only when a fourth edge is present.
  // Any other edge[2] sets serialized.
  if (edge.edge.length > 2) {
    Edge iface = edge.edge[2];
    if (iface.op == 4) {
      serialized = edge.edge.length > 3;
      Node interfNode = (Node)iface.obj;
      superInterfs = new String[interfNode.edge.length];
      for (int j = 0; j < superInterfs.length; j++) {
        // Each declared supertype must already exist as a class domain, or -58 is raised. After
        // the lookup, six stack values are dropped and the next popped value is kept as the name
        // that checkInherits later matches against reflected names.
        system.classCtl.loadClassReference(s, interfNode.edge[j]);
        if (ddlMain.system.session.findDBClassDomain(s) == null) throw new DDException(-58, interfNode.edge[j]);
        ddlMain.stackDrop(s, 6);
        superInterfs[j] = s.popValue().toString();
        }
      }
    else serialized = true;
    }
  // The -41 error covers missing bytes, a missing class controller, and bytes that fail to load or
  // link (a ClassFormatError is a LinkageError).
  byte[] data = ddlMain.session.loadClassBytes(className);
  if (data == null) throw new DDException(-41, edge.edge[1]);
  Class c;
  if (ddlMain.session.classCtl == null) throw new DDException(-41, edge.edge[1]);
  try {   c = new ForceClassLoader(ddlMain.session.classCtl, className, data).loadClass(className);
    }
  catch (ClassNotFoundException ex) {
    throw new DDException(-41, edge.edge[1]);
    }
  catch (LinkageError ex) {
    throw new DDException(-41, edge.edge[1]);
    }
  String name = c.getName();
  // A class is refused with -45 if authName already names a built-in class or the loaded class
  // lies under a javaTab prefix.
  if (BaseClassCtl.findBuiltInClass(authName) != null || !checkJava(name)) throw new DDException(-45, edge.edge[1]);
  // The simple name after the last dot must equal authName, ignoring case. A name without a
  // package has lastIndexOf of -1, so the whole name is compared: "pkg.Point" passes with authName
  // "POINT".
  if (!authName.equalsIgnoreCase(name.substring(name.lastIndexOf('.') + 1))) 
      throw new DDException(-42, edge.edge[1]);
  String superClsName = null;
  Class superClass = c.getSuperclass();
  // Interfaces have no superclass, so this block runs only for classes. The superclass must be
  // declared or built in.
  if (superClass != null) {
    superClsName = superClass.getName();
		checkInherits(superInterfs, superClsName, edge.edge[1]);
		// The superclass name is kept only when it matched the first declared entry, which nulled
		// superInterfs[0]; in every other case no superclass is recorded.
		if (superInterfs.length == 0 || superInterfs[0] != null)
				superClsName= null;
    }
  String serName = (serializableClass == null ? (serializableClass = classForName("java.io.Serializable"))
                                              : serializableClass).getName();
  boolean doSerialize = false;
  Class[] interfs = c.getInterfaces();
  for (int i = 0; i < interfs.length; i++) {
    String interfName = interfs[i].getName();
    // This catches a class that names Serializable directly. checkImplements below also finds it
    // when it is inherited through superclasses or interfaces.
    doSerialize = doSerialize || serName.equals(interfName);
    // Every interface the class implements directly must be declared or built in.
    checkInherits(superInterfs, interfName, edge.edge[1]);
    }
		doSerialize = doSerialize || checkImplements(c, serName);
  // Check to verify that if the number of interfaces from 
  // reflection and from the create domain class statement
  // were different that something clearly did not match.
  if (superInterfs.length != interfs.length + 1) {
    for (int j = 0; j < superInterfs.length; j++) {
      if (superInterfs[j] != null) 
        throw new DDException(-56, edge.edge[1]);
    }
  }
  int domType;
  // The codes stored as the domain type are 0 for an interface, 1 for an abstract class, 5 for a
  // serializable concrete class and 2 for any other concrete class.
  if (c.isInterface()) domType = 0;
  else {
    int mod = c.getModifiers();
    if (Modifier.isAbstract(mod)) domType = 1;
    else if (Modifier.isInterface(mod)) domType = 1;
    else if (doSerialize) domType = 5;
    else domType = 2;
    }
  // Pushes exactly twelve values in the order dctInsert binds them to slots 0 to 11. These are
  // catalog, database, authName, "java", a filler, three values for the superclass reference, the
  // class name, the stored bytes or a filler, domType and 0.
  s.pushValue((byte) 69, ddlMain.session.catalogName);
  s.pushValue((byte) 69, ddlMain.session.userDatabase);
  s.pushValue((byte) 69, authName);
  s.pushValue((byte) 69, "java");
  s.pushValue((byte) 69, (byte) 2);
  // Slots 5 to 7 are the referenced [cat,sch,name] that dstScan matches. They come from the
  // superclass's catalog entry when findDBClass succeeds; otherwise three fillers are pushed.
  if (superClsName != null) {
    s.pushValue((byte) 69, superClsName);
    if (ddlMain.session.findDBClass(s) != null) ddlMain.stackDrop(s, 6);
    else superClsName = null;
    }
  if (superClsName == null) {
    s.pushValue((byte) 69, (byte) 2);
    s.pushValue((byte) 69, (byte) 2);
    s.pushValue((byte) 69, (byte) 2);
    }
  // Slot 8 is the column covered by the djtk index for finding a domain by Java class name.
  s.pushValue((byte) 69, name);
  if (serialized) s.pushValue((byte) 69, (byte) 2);
  else s.pushValue((byte) 69, new DBObjLocator(ddlMain.system.session, data));
  s.pushValue((byte) 17, new Long(domType));
  s.pushValue((byte) 17, new Long(0));
  // A false return from the insert becomes error -43 against the authName edge.
  if (dctInsert(ddlMain.system, s)) {
                                }
    else throw new DDException (-43, edge.edge[0]);
  }

  /**  inserts the 12 values on the stack as a row of the domains table {t12.tab}  */
protected boolean dctInsert (DTSystem system, ValueStack s) throws DBException {
  // Pops in reverse, so the last value pushed lands in slot 11 and the first in slot 0.
  system.bind.putValue(s.popValue(), 11, 0);
  system.bind.putValue(s.popValue(), 10, 0);
  system.bind.putValue(s.popValue(), 9, 0);
  system.bind.putValue(s.popValue(), 8, 0);
  system.bind.putValue(s.popValue(), 7, 0);
  system.bind.putValue(s.popValue(), 6, 0);
  system.bind.putValue(s.popValue(), 5, 0);
  system.bind.putValue(s.popValue(), 4, 0);
  system.bind.putValue(s.popValue(), 3, 0);
  system.bind.putValue(s.popValue(), 2, 0);
  system.bind.putValue(s.popValue(), 1, 0);  //  schem
  system.bind.putValue(s.popValue(), 0, 0);  //  cat
  // Built once and cached in system.dcti. All three indexes are attached, so each inserted row is
  // entered under its own key, its referenced key and its Java class name.
  if (system.dcti == null) {
    DBMetaKeyed idxInfo = new DBMetaKeyed(DBUserCatalog.idx, "", "n6144.ndx",
                               512, 39, 0, 0, null,
                               1025, dctk, system.session.indexMeta
                               );
    DBMetaKeyed idxInfo1 = new DBMetaKeyed(DBUserCatalog.idx, "", "n6145.ndx",
                               512, 69, 0, 0, null,
                               1025, dstk, system.session.indexMeta
                               );
    DBMetaKeyed idxInfo2 = new DBMetaKeyed(DBUserCatalog.idx, "", "n6146.ndx",
                               512, 19, 0, 0, null,
                               1025, djtk, system.session.indexMeta
                               );
    // This is a separate table object from the ones built by dctPurge and dstScan, even though
    // they use the same files; each one is linked into system.head.
    DBTable table = (new DBMetaVariable(DBUserCatalog.id, "", "t12.tab",
                                   2048, 105, 10, 105,
                                   new DBMetaObject(DBUserCatalog.ido, "", "t12.dat"), DBUserCatalog.DOMAINS_COLUMNS,
                                              new DBMeta[] {idxInfo, idxInfo1, idxInfo2}, system.session.catMeta)
                                   ).makeTable(system, 0);
    table.link = system.head; system.head = table;
    table.open(2);
    // Each pair copies bind slot i into DOMAINS_COLUMNS[i] for i from 0 to 11.
    Interpretable[] insCols = {new StackBuffer(system.bind, 0, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[0], 2),
                               new StackBuffer(system.bind, 1, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[1], 2),
                               new StackBuffer(system.bind, 2, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[2], 2),
                               new StackBuffer(system.bind, 3, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[3], 2),
                               new StackBuffer(system.bind, 4, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[4], 2),
                               new StackBuffer(system.bind, 5, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[5], 2),
                               new StackBuffer(system.bind, 6, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[6], 2),
                               new StackBuffer(system.bind, 7, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[7], 2),
                               new StackBuffer(system.bind, 8, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[8], 2),
                               new StackBuffer(system.bind, 9, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[9], 2),
                               new StackBuffer(system.bind, 10, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[10], 2),
                               new StackBuffer(system.bind, 11, 1), new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[11], 2)};
    system.dcti = new ExecInsert(table, insCols, ExecDDLx.test, null, null);
    }
  // The result of insertDB is returned to createClass, which treats false as a failure.
  return(ExecDDLx.insertDB(s, system.dcti));
  }

  /**  delete from {t12.tab} where cat=stack[0] sch=stack[1] name=stack[2] */
protected boolean dctPurge(DTSystem system, ValueStack s) throws DBException {
  system.bind.putValue(s.popValue(), 2, 0);  //  name
  system.bind.putValue(s.popValue(), 1, 0);  //  schem
  system.bind.putValue(s.popValue(), 0, 0);  //  cat
  // Built once and cached in system.dctd, with the same three indexes as the insert, so deletions
  // reach every index.
  if (system.dctd == null) {
    DBMetaKeyed idxInfo = new DBMetaKeyed(DBUserCatalog.idx, "", "n6144.ndx",
                               512, 39, 0, 0, null,
                               1025, dctk, system.session.indexMeta
                               );
    DBMetaKeyed idxInfo1 = new DBMetaKeyed(DBUserCatalog.idx, "", "n6145.ndx",
                               512, 69, 0, 0, null,
                               1025, dstk, system.session.indexMeta
                               );
    DBMetaKeyed idxInfo2 = new DBMetaKeyed(DBUserCatalog.idx, "", "n6146.ndx",
                               512, 19, 0, 0, null,
                               1025, djtk, system.session.indexMeta
                               );
    DBTable table = (new DBMetaVariable(DBUserCatalog.id, "", "t12.tab",
                                   2048, 105, 10, 105,
                                   new DBMetaObject(DBUserCatalog.ido, "", "t12.dat"), DBUserCatalog.DOMAINS_COLUMNS,
                                              new DBMeta[] {idxInfo, idxInfo1, idxInfo2}, system.session.catMeta)
                                   ).makeTable(system, 0);
    table.link = system.head; system.head = table;
    table.open(2);
    // Same chained filter as afdScan, here on columns 0, 1 and 2, which together form the domain's
    // own key.
    Interpretable[] keyBuf = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[0], 1),
                            DBUserCatalog.makeComp(2)};
    Interpretable[] keyBuf2 = {new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[1], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf))};
    Interpretable[] andConj = {new StackBuffer(system.bind, 2, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[2], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf2))};
    Interpretable[] keyBuf3 = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(system.bind, 2, 1)};
    // The index lookup uses the exact three bind values, and andConj rechecks each candidate row
    // before it is deleted.
    system.dctd = new ExecDelete(table, new ExecIndex(table, table.head, keyBuf3, andConj), null);
    }
  return(ExecDDLx.purgeDB (s, system.dctd, true));
  }

  /**  drops the class domain [cat sch name] on the stack from the catalog domain table.
   *  with restrict, fails if columns, other domains or views still refer to it;
   *  otherwise those are dropped as well.  returns 0 or an error code.	*/
int dropClass(DTSystem system, ValueStack s,  boolean restrict, boolean topLevel) throws DBException {
  // The return is 0 on success. A negative code names the refusal reason, and 1 means the domain,
  // or a table to drop, was not found. exec raises any nonzero value as a DDException.
  int msg = 0;
    //  phase 1 -- check column references and that the class domain exists
  if (topLevel) {
    // Each scan and lookup consumes a [cat sch name] triple, so the triple is copied with
    // stackOver before every call and the original stays available for later steps.
    ddlMain.stackOver(s, 0, 3);
    StackCtl notSetBuf = new StackCtl(3, 2);
    // After each successful lookup, this seven-step program of the same StackCtl is run on the
    // stack, and its top value's mark decides whether the loop ends.
    Interpretable[] delBuf = {notSetBuf, notSetBuf, notSetBuf, notSetBuf, notSetBuf, notSetBuf, notSetBuf};
    boolean checkRefs = restrict;
    // The first pass checks column use only under restrict, and every later pass always checks it.
    // Any use stops with -49 after dropping the four values the scan left.
    while (msg == 0) {
      if (checkRefs) {
        ddlMain.stackOver(s, 0, 3);
        if (afdScan(system, s, true)) {  //  columns use the domain
          ddlMain.stackDrop(s, 4);
          msg = -49; break;
          }
        }
      ddlMain.stackOver(s, 0, 3);
      if (ddlMain.session.findDBClassDomain(s) != null) {   //  find class
        DBSystem.interpreter(s, delBuf);
        if (s.peekValue().getMark() != 0) break;           //  flag set
        }
      else {
        msg = 1; break;
        }
      checkRefs = true;
      }
    ddlMain.stackDrop(s, 3);
    }
    //  phase 2 -- delete domains and tables referring to it
  if (msg == 0) {
    if (restrict) {
      ddlMain.stackOver(s, 0, 3);
      // Under restrict, any domain or view that still refers to this one refuses the drop with
      // -57, after discarding the three key values the scan pushed.
      if (dstScan(system, s, true)) {
        ddlMain.stackDrop(s, 3); msg = -57;
        }
      else {
        ddlMain.stackOver(s, 0, 3);
        if (vfdScan(system, s, true)) {
          ddlMain.stackDrop(s, 3); msg = -57;
          }
        }
      }
    else {
      // Without restrict, every domain that refers to this one is dropped by a recursive
      // non-top-level call, one per scan hit, until no hit remains or a call fails.
      for ( ; msg == 0; msg = dropClass(system, s, false, false)) {
        ddlMain.stackOver(s, 0, 3);
        if (!dstScan(system, s, true)) break;
        }
      for ( ; msg == 0; ) {
        ddlMain.stackOver(s, 0, 3);
        // Each column user leaves four values; popping the fourth leaves the table key for ttFind.
        // That table or view is then dropped, and a table that cannot be found ends with 1.
        if (!afdScan(system, s, true)) break;
        s.pop();
        if (ddlMain.ttFind(system, s)) {
          msg = ddlMain.dropTableOrView(system, s);
          }
        else msg = 1;
        }
      }
    }
    //  phase 3 -- delete views referring to it
  for ( ; msg == 0; msg = ddlMain.dropView(system, s, false, false)) {
    ddlMain.stackOver(s, 0, 3);
    if (!vfdScan(system, s, true)) break;
    s.pop();
    ddlMain.stackCtl(s, 1, 3);
    ddlMain.stackCtl(s, 2, 3);
    }
    //  phase 4 - delete the domain entry
  if (msg == 0) dctPurge(system, s);
    else ddlMain.stackDrop(s, 3);
  return(msg);
  }

  /**  runs domains referring to the domain [cat sch name] on the stack  */
protected boolean dstScan (DTSystem system, ValueStack s, boolean more) throws DBException {
  // Pops name, schema and catalog into bind slots 2, 1 and 0, as afdScan does.
  system.bind.putValue(s.popValue(), 2, 0);
  system.bind.putValue(s.popValue(), 1, 0);
  system.bind.putValue(s.popValue(), 0, 0);
  // Built once and cached in system.dst. It uses only the referenced-key index (dstk), so rows are
  // looked up by the domain they refer to.
  if (system.dst == null) {
    DBMetaKeyed idxInfo = new DBMetaKeyed(DBUserCatalog.idx, "", "n6145.ndx",
                               512, 69, 0, 0, null,
                               1, 3, dstk, system.session.indexMeta
                               );
    DBTable table = (new DBMetaVariable(DBUserCatalog.id, "", "t12.tab",
                                   2048, 105, 10, 105,
                                   new DBMetaObject(DBUserCatalog.ido, "", "t12.dat"), DBUserCatalog.DOMAINS_COLUMNS,
                                              new DBMeta[] {idxInfo}, system.session.catMeta)
                                   ).makeTable(system, 0);
    table.link = system.head; system.head = table;
    table.open(1);
    // Compares columns 5, 6 and 7, the referenced [cat,sch,name], with the bind values.
    Interpretable[] keyBuf = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[5], 1),
                            DBUserCatalog.makeComp(2)};
    Interpretable[] keyBuf2 = {new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[6], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf))};
    Interpretable[] andConj = {new StackBuffer(system.bind, 2, 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[7], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf2))};
    Interpretable[] andConj3 = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(system.bind, 2, 1)};
    // Each hit pushes the referring domain's own key (columns 0 to 2), the triple that the
    // recursion in dropClass goes on to drop.
    Interpretable[] andConj2 = {new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[0], 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[1], 1),
                            new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[2], 1)};
    system.dst = (new ExecExec(new ExecIndex(table, table.head, andConj3, andConj), andConj2));
    }
  return(ExecDDLx.scanDB(s, system.dst, more));
  }

  /**  executes the create class and drop class statements */
public int exec(ValueStack s, int ctl) throws DBException {
  int ret = 0;
  // A ctl of 0 does nothing and returns 0.
  if (ctl != 0) {
    ddlMain.system.tracel(9, "executing ddlc...");
    ddlMain.system.session.tracel(1, 0, "executing ddlc...");
    Node edge = (Node)ddlMain.edge.obj;
    // ddlMain.exec matches the statement against ddTable; a result of 0 falls through to the case
    // that does nothing, and an unknown code raises -47.
    int ddlEval = ddlMain.exec(s, ddTable);
    switch (ddlEval) {
  case 40: {
      createClass(ddlMain.system, s, edge);
      ddlMain.log(ddlEval, 0L);
      break;
      }
    case 41: {
      ddlMain.checkAuthName(ddlMain.system, edge.edge[0]);
      // The key is built from the session's catalog and user database plus the authName from the
      // statement.
      s.pushValue((byte) 66, ddlMain.session.catalogName);
      s.pushValue((byte) 66, ddlMain.session.userDatabase);
      s.pushValue((byte) 66, ddlMain.getAuthName(edge.edge[0]));
      // The drop is restrictive when no option edge is present or its value is 0. Any nonzero
      // value, 1 for example, gives restrict false, and referencing domains, tables and views are
      // dropped too.
      boolean dropRestrict = edge.edge.length < 2 || ((ValueDescr)edge.edge[1].obj).toLong().intValue() == 0;
      if ((ret = dropClass(ddlMain.system, s, dropRestrict, true)) == 0) {
        ddlMain.log(ddlEval, 0L);
        }
      else throw new DDException(ret, edge.edge[0]);
      break;
      }
    case SCHEMA_DROP_CLASS: {
      // Unlike the plain drop, catalog and schema come from the statement's name; no checkAuthName
      // or log call is made here.
      s.pushValue((byte) 66, ddlMain.getCatalogName(edge.edge[0]));
      s.pushValue((byte) 66, ddlMain.getSchemaName(edge.edge[0]));
      s.pushValue((byte) 66, ddlMain.getAuthName(edge.edge[0]));
      boolean dropRestrict = edge.edge.length < 2 || ((ValueDescr)edge.edge[1].obj).toLong().intValue() == 0;
      if ((ret = dropClass(ddlMain.system, s, dropRestrict, true)) != 0) {
        throw new DDException(ret, edge.edge[0]);
        }
      break;
      }
    case 0: break;
    default: 
      throw new DDException(-47, ddlMain.edge);
      }
    }
  // Stays 0 for create class and for every successful drop; failures leave through exceptions.
  return(ret);
  }

public void init (Object[] m) {
  // m[0] must be the ExecDDL that the other methods use through ddlMain; any other type fails the
  // cast.
  ddlMain = (ExecDDL)m[0];
  ddlMain.system.session.tracel(1, 0, "ExecDDLc init(" + ddlMain + ")");
  }

  /**  runs vfd containing stack[0 1 2]  */
protected boolean vfdScan (DTSystem system, ValueStack s, boolean more) throws DBException {
  system.bind.putValue(s.popValue(), 2, 0);
  system.bind.putValue(s.popValue(), 1, 0);
  system.bind.putValue(s.popValue(), 0, 0);
  // The triple is popped before this test, so the stack effect is the same in either case. Outside
  // session mode 2, no view references are reported.
  if (!system.session.checkMode(2)) return false;
  if (system.vfd == null) {
    DBMetaKeyed idxInfo = new DBMetaKeyed(DBUserCatalog.idx, "", "n1002.ndx",
                               512, 69, 0, 0, null,
                               1, 3, ddlMain.vfdk, system.session.indexMeta
                               );
    DBTable table = (new DBMetaVariable(DBUserCatalog.id, "", "t13.tab",
                                   512, 71, 7, 71, null,
                                   ddlMain.VIEW_DOMAINS_COLUMNS, new DBMeta[] {idxInfo}, system.session.catMeta)
                                   ).makeTable(system, 0);
    table.link = system.head; system.head = table;
    table.open(1);
    // Compares view columns 3, 4 and 5 with the bind values; each hit pushes columns 0, 1, 2 and
    // 6, four values that dropClass cuts down before dropping the view.
    Interpretable[] keyBuf = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[3], 1),
                            DBUserCatalog.makeComp(2)};
    Interpretable[] keyBuf2 = {new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[4], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf))};
    Interpretable[] andConj = {new StackBuffer(system.bind, 2, 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[5], 1),
                            DBUserCatalog.makeComp(2),
                            (((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(keyBuf2))};
    Interpretable[] andConj3 = {new StackBuffer(system.bind, 0, 1),
                            new StackBuffer(system.bind, 1, 1),
                            new StackBuffer(system.bind, 2, 1)};
    Interpretable[] andConj2 = {new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[0], 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[1], 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[2], 1),
                            new StackBuffer(table, ddlMain.VIEW_DOMAINS_COLUMNS[6], 1)};
    system.vfd = new ExecExec(new ExecIndex(table, table.head, andConj3, andConj), andConj2);
    }
  return(ExecDDLx.scanDB(s, system.vfd, more));
  }
}
