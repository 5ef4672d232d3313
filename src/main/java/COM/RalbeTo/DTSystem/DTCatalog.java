package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackConvert;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackOp;
import COM.RalbeTo.DBSystem.ValueBuffer;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Class DTCatalog provides common access methods to the dictionary and
 *  catalog tables/indexes.
 */

public class DTCatalog extends DBCatalog
{
/**
 * Type-name key that is mapped to code 2 in typeHash; setDTAttrEx pushes it as the type when a
 * column is backed by a Java class.
 */
public static String TYPE_NAME_OBJECT = "object'";

/**
 * Maps lower-case SQL type names to internal type codes; typeLookup returns 0 for any name not
 * listed, so lookups must use these exact spellings.
 */
public static Hashtable typeHash = new Hashtable();

static
    {
    typeHash.put ("char",            new Integer (65));
    typeHash.put ("int",             new Integer (19));
    typeHash.put ("float",           new Integer (33));
    typeHash.put ("double",          new Integer (34));
    typeHash.put ("dec",             new Integer (49));
    typeHash.put ("varchar",         new Integer (69));
    // Synonym for varchar; both names must map to the same code.
    typeHash.put ("character varying", new Integer (69));
    typeHash.put ("bigint",          new Integer (20));
    typeHash.put ("smallint",        new Integer (18));
    typeHash.put ("date",            new Integer (81));
    typeHash.put ("time",            new Integer (97));
    typeHash.put ("timestamp",       new Integer (113));
    typeHash.put ("tinyint",         new Integer (17));

    typeHash.put ("time with time zone",  new Integer (98));
    typeHash.put ("timestamp with time zone",  new Integer (114));

    // Interval types use negative codes, which still fit the byte cast in typeLookup.
    typeHash.put ("interval year",    new Integer (-126));
    typeHash.put ("interval year to month",  new Integer (-125));
    typeHash.put ("interval month",   new Integer (-127));
    typeHash.put ("interval day",     new Integer (-104));
    typeHash.put ("interval day to hour",    new Integer (-100));
    typeHash.put ("interval day to minute",  new Integer (-98));
    typeHash.put ("interval day to second",  new Integer (-97));
    typeHash.put ("interval hour",    new Integer (-108));
    typeHash.put ("interval hour to minute",    new Integer (-106));
    typeHash.put ("interval hour to second",     new Integer (-105));
    typeHash.put ("interval minute",  new Integer (-110));
    typeHash.put ("interval minute to second",   new Integer (-109));
    typeHash.put ("interval second",  new Integer (-111));

    typeHash.put (TYPE_NAME_OBJECT,  new Integer (2));
    }

/**
 * Copies the first len entries of a into target, then fills the rest of target from the start of
 * b; a may be null only when len is 0, and b needs at least target.length - len entries.
 */
public static Object[] ArrCombine (Object[] target, Object[] a, int len, Object[] b)
    {
    if (len > 0)
         System.arraycopy (a, 0, target, 0, len);
    if (target.length > len)
         System.arraycopy (b, 0, target, len, target.length - len);
    return target;
    }

/**
 * ar must have at least v.size() slots; the same array is returned so callers can cast it to its
 * typed form.
 */
public static Object[] VectorToArray (Object[] ar, Vector v)
    {
    v.copyInto (ar);
    return ar;
    }

/**
 *  Creates a catalog for the given session.
 */

public DTCatalog (DBSession session)
        throws DBException
    {
    super (session);
    }

/**
 *  Used to scan Attribute DreamTable.
 */

public boolean adtSearch ()
        throws DBException
    {
    // Binds the catalog of the session as key part 3, then pops three stack values into parts 2,
    // 1, 0; the top of the stack therefore supplies part 2.
    bind.putValue (new ValueDescr ((byte) 69, session.catalogName), 3, 0);
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (adt);
    }

/**
 *  Used to scan Attribute DreamTable.  Each parameter to the executable
 *  corresponds directly to a value on the stack, requiring no cataltag.
 */

public boolean adtSearchEx ()
        throws DBException
    {
    // Unlike adtSearch, all four key parts come from the stack; the top value goes to part 2 and
    // the next to part 3, so the push order differs from the key order.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 3, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (adt);
    }

/**
 *  Used to scan Attribute DreamTable in index order.
 */

public boolean allaScan (boolean bFirst)
        throws DBException
    {
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return scanDB (allattr, bFirst);
    }

/**
 *  Method attrBase finds the relation an attribute derives from inside
 *  the table of its relation.  Null is returned if the attribute's
 *  relation is not in the context or its table is not of op 1.
 */

public DTRel attrBase (
DTTable context,
DTAttr attr)
    {
    // idFromDTRel also matches through rel parents, so an attribute of a derived relation still
    // resolves to its base slot.
    int relId = idFromDTRel (context, attr.rel);
    if (relId < 0)
        return null;

    DTTable table = (DTTable) context.relTab [relId].table;
    if (table.op != 1)
        return null;
    // relParent gives the offset of relId within the run of entries that share its table; that
    // offset indexes the inner table's relTab.
    int parent = relParent (context.relTab, relId);
    return table.relTab [parent].rel;
    }

/**
 *  Allocates the compile buffer of a relation if it has none.
 */

public void compile (
DTRel rel,
int valueWidth)
    {
    if (rel.compile == null)
         rel.compile = new ValueBuffer (valueWidth);
    }

/**
 *  Used to scan Class Catalog DreamTable.
 */

public boolean dctSearch ()
        throws DBException
    {
    // The lookup reads its arguments from the stack; only whether a domain is found matters here.
    return session.findDBClassDomain (stack) != null;
    }

/**
 *  Used to scan Datatype DreamTable.
 */

public boolean ddtSearch ()
        throws DBException
    {
    // Same binding layout as adtSearch: session catalog as part 3, stack top as part 2.
    bind.putValue (new ValueDescr ((byte) 69, session.catalogName), 3, 0);
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (ddt);
    }

/**
 *  Used to scan Datatype DreamTable.  Each parameter to the executable
 *  corresponds directly to a value on the stack, requiring no cataltag.
 */

public boolean ddtSearchEx ()
        throws DBException
    {
    // Stack top is bound to part 2 and the next value to part 3, matching adtSearchEx.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 3, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (ddt);
    }

/**
 *  Used to scan Java Class Catalog DreamTable.
 */

public boolean djtSearch ()
        throws DBException
    {
    // The lookup reads its arguments from the stack; only whether a class is found matters here.
    return session.findDBClass (stack) != null;
    }

/**
 *  Used to scan Foreign Index DreamTable in index order.
 */

public boolean fndxScanEx (boolean bFirst)
        throws DBException
    {
    // Three stack values fill key parts 2, 1, 0, top first.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return scanDB (fndx, bFirst);
    }

/**
 *  Instantiates a stack operator of the given class and sets its op;
 *  null is returned if it cannot be instantiated.
 */

public StackOp generate (
Class c1,
byte op)
    {
    // Access and instantiation failures are swallowed, leaving null; a failure inside set after
    // construction still returns the new instance.
    StackOp so = null;
    try
        {
        so = (StackOp) c1.newInstance ();
        so.set (op);
        }
    catch (IllegalAccessException e) { }
    catch (InstantiationException e) { }
    return so;
    }

/**
 * Copies the vector into a typed array so the result is a real Interpretable[] and not Object[].
 */
public Interpretable[] generate (Vector vector)
    {
    return (Interpretable[]) VectorToArray
        (new Interpretable [vector.size ()], vector);
    }

/**
 *  Generate code for DTAttr.
 */

public void generate (
Vector vector,
DTAttr attr,
boolean converToJava)
    {
    // The conversion must come before the buffer push so the value is converted after it is
    // loaded.
    if (converToJava)
        generate (vector, attr.type);
    vector.addElement (new StackBuffer
        (attr.rel.getCompile (), attr.disp, attr.type.type, attr.type.width,
        2));
    }

public void generate (Vector vector, TypeDescr type)
    {
    vector.addElement (makeConvert (type));
    }

/**
 *  Translate edges to an DTAttr array.
 */

public DTAttr[] getAttrs (Edge[] edge)
    {
    // Every edge must hold a DTAttr in obj, or the cast fails.
    DTAttr[] attr = new DTAttr [edge.length];
    for (int i = 0; i < attr.length; i++)
        attr [i] = (DTAttr) edge [i].obj;
    return attr;
    }

/**
 *  @param auth	tn
 *		qual<tn owner>
 *  		qual<catalog owner tn>
 */

public DTRel getAuthName (Edge auth)
    {
    // Without qualification, the catalog defaults to the session catalog and the owner to the
    // session database.
    String catalog = session.catalogName;
    String owner   = null;
    if (auth.op == 4)
        {
        Edge[] edge = ((Node) auth.obj).edge;
        int z;
        // Three edges mean catalog, owner, name; two mean owner, name.
        if (edge.length > 2)
            {
            catalog = (String) edge [0].obj;
            z = 1;
            }
        else
            z = 0;
        owner = (String) edge [z++].obj;
        auth = edge [z];
        }
    else
        owner = session.database;

    return new DTRel ((String) auth.obj, owner, catalog);
    }

/**
 *  Attach privilege check operator to a sub-tree, or mark it with flag 8
 *  when no privilege checker is available.
 */

protected DTTable grantAttach (DTTable context, DTRel rel)
    throws DBException
{
    String catalog = rel.catalog;
    String owner = rel.owner;

        /*  If the context is "NULL" or the table belongs to the user's
         *  database and catalog, never needs to do the checking.
         */
    if (context != null &&
         (!owner.equals (session.userDatabase) ||
          !catalog.equals (session.userCatalog)))
        {
        DTTable inner = context;
        // The original context is wrapped in an op 8 table, which idFromDTTable looks through.
        context = new DTTable (8);
        context.attach (inner);
        // The privilege class and instance are created once per catalog and reused afterwards.
        if (dtPrivilegeClass == null)
        {
            dtPrivilegeClass = new DBIndirectClass
                ("COM.RalbeTo.DTSystem.DTPrivilege", true, 5);
            dtPrivilegeInstance =
                    dtPrivilegeClass.makeInstance (session, new Object[] { this });
        }

        if (dtPrivilegeInstance != null)
            {
            // Pushes catalog, owner, name for the privilege check; the three values are dropped
            // again after the call.
            stack.pushValue ((byte) 65, catalog);
            stack.pushValue ((byte) 65, owner);
            stack.pushValue ((byte) 65, rel.name);

            dtPrivilegeClass.invokeDB (dtPrivilegeInstance,
                    new Object[] { context }
                    );
            stackDrop (3);
        }

        else
            context.flag |= 8;
    }
    return context;
}

/**
 *  Method idFromDTRel maps a DTRel to a relTab index. <p>
 *
 *  -1 is returned if searching fails. <p>
 */

public int idFromDTRel (
DTTable context,
DTRel rel)
    {
    // Each entry is matched against its rel and its whole parent chain, so an ancestor rel gives
    // the index of its first descendant in order.
    for (int id = 0; id < context.relTab.length; id++)
        {
        DTRel comp = context.relTab [id].rel;
        do
            {
            if (rel == comp)
                return id;
            }
        while ((comp = comp.parent) != null);
        }

    return -1;
    }

/**
 *  Method idFromDTTable maps a DTTable to a tab index. <p>
 */

public int idFromDTTable (
DTTable context,
DTTable table)
    {
    for (int z = 0; z < context.tab.length; z++)
        {
        if (table == context.tab [z])
            return z;
        }
    // When there is no direct match, a single-child op 2 table or an op 8 wrapper is looked
    // through to its first child.
    switch (table.op)
        {
    case 2:
        if (table.tab.length == 1)
            return idFromDTTable (context, table.tab [0]);
        break;
    case 8:
        return idFromDTTable (context, table.tab [0]);
        }
    return -1;
    }

/**
 *  Used to scan Index DreamTable.
 */

public boolean kndxSearch ()
        throws DBException
    {
    // Session catalog is part 3; stack top goes to part 2.
    bind.putValue (new ValueDescr ((byte) 69, session.catalogName), 3, 0);
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (kndx);
    }

/**
 *  Used to scan Index DreamTable.  Each parameter to the executable
 *  corresponds directly to a value on the stack, requiring no cataltag.
 */

public boolean kndxSearchEx ()
        throws DBException
    {
    // Stack top is bound to part 2 and the next value to part 3, as in the other Ex searches.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 3, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (kndx);
    }

/**
 *  Search for DTAttr in a list.
 */

public int listScan (
DTAttr[] list,
int len,
DTAttr search)
    {
    // Returns len when search is not found, so callers compare the result with len.
    int i = 0;

    while (i < len)
        {
        if (search.equalsExact (list [i]))
            break;
        else
            i++;
        }

    return i;
    }

public Interpretable makeConvert (TypeDescr type)
    {
    DTClass cls = type.getJavaClass ();
    return new StackConvert
        (type.type,
         type.len,
         type.scale < 0 ? 0 : type.scale,
         cls != null ? cls.getClassReference () : null);
    }

public void markAttr (Vector vector, DTAttr attr)
    {
    // A literal marker of the attribute type is pushed before the attribute value and its
    // conversion.
    vector.addElement (new StackLiteral (new ValueDescr (attr.type.type, (byte) 2)));
    generate (vector, attr, true);
    }

public static boolean match (String[] list, String value)
    {
    int i;
    // Returns true only on an exact equals match; a null value throws.
    for (i = 0; i < list.length && !value.equals (list [i]); i++)
        ;
    return i < list.length;
    }

/**
 *  Used to scan PRIMARY Index DreamTable in index order.
 */

public boolean pndxScanEx (boolean bFirst)
        throws DBException
    {
    // Stack top is bound to part 2 and the next value to part 3.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 3, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return scanDB (pndx, bFirst);
    }

/**
 *  Counts the entries before 'last' that belong to the same table.
 */

public int relParent (
DTRelTab[] relTab,
int last)
    {
    DTTable table = (DTTable) relTab [last].table;
    int first = last;
    // Example: entries 3, 4, 5 share a table and last is 5, so first becomes 3 and 2 is returned.
    while (first > 0 && table == relTab [first - 1].table)
        first--;
    return last - first;
    }

/**
 *  Used to scan Rename DreamTable in index order.
 */

public boolean rndxScanEx (boolean bFirst)
        throws DBException
    {
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return scanDB (rndx, bFirst);
    }

/**
 *  Save all system specific information of columns of a table under
 *  certain DTRel.
 */

public Node save (
DTTable table,
DTRel oldRel,
DTRel newRel)
    {
    // edge stays null when no attribute belongs to oldRel, so the node may have a null edge list.
    Edge[] edge = null;
    Edge[] e = new Edge [1];
    int z = 0;
    for (int i = 0; i < table.attr.length; i++)
        {
        DTAttr attr = table.attr [i];
        if (attr.rel == oldRel)
            {
            // Attributes are copied before being rebound, so the table's own attributes are never
            // changed.
            if (newRel != oldRel)
                {
                attr = (DTAttr) attr.copy ();
                attr.rel = newRel;
                }
            e [0] = new Edge (attr);
            // Grows the array by one for each match; z is raised after it is used as the copy
            // length.
            edge = (Edge[]) ArrCombine (new Edge [z + 1], edge, z++, e);
            }
        }
    return new Node ("seq", edge);
    }

/**
 *  Replaces each attribute by a copy bound to rel and numbered by its
 *  position in the list.
 */

public void save (
DTAttr[] attr,
DTRel rel)
    {
    if (attr != null)
        {
        for (int i = 0; i < attr.length; i++)
            {
            // Copies replace the entries in place; disp starts at 0 and seq at 1.
            attr [i] = (DTAttr) attr [i].copy ();
            attr [i].disp = i;
            attr [i].seq = i + 1;
            attr [i].rel = rel;
            }
        }
    }

/**
 *  Executes the command, initializing it first if bFirst; true is
 *  returned if the fetch succeeds.
 */

public boolean scanDB (
Executable command,
boolean bFirst)
        throws DBException
    {
    // Step 0 initializes the command; step 1 fetches, and a result of 0 means a row was found.
    if (bFirst)
        command.exec (stack, 0);
    return command.exec (stack, 1) == 0; 
    }

/**
 *  Method scanDTRel verifies whether DTRel is scaned by a DTTable.
 */

public void scanDTRel (
DTRel rel,
DTTable table,
Edge edge)
        throws DTException
    {
    switch (table.op)
        {
    // Error 55 is raised when the rel is the base rel of a leaf table; other tables are searched
    // through their children, then the expression is scanned too.
    case 1:
        if (rel.equals (table.relTab [0].rel))
            throw new DTException (55, edge);
        break;
    default:
        for (int i = 0; i < table.tab.length; i++)
            scanDTRel (rel, (DTTable) table.tab [i], edge);
        break;
        }
    scanDTRel (rel, table.exp);
    }

/**
 *  Traverse DTRel in a table expression.
 */

public void scanDTRel (
DTRel rel,
Edge edge)
        throws DTException
    {
    if (edge == null)
        return;

    switch (edge.op)
        {
    case 3:
        scanDTRel (rel, (DTTable) edge.obj, edge);
        break;
    case 4:
        Node node = (Node) edge.obj;
        Edge[] edges = node.edge;
        if (edges != null)
            {
            for (int z = 0; z < edges.length; z++)
                scanDTRel (rel, edges [z]);
            }
        break;
        }
    }

/**
 *  Initializes the command and fetches from it.
 */

public boolean searchDB (Executable command)
        throws DBException
    {
    return scanDB (command, true);
    }

/**
 *  Builds a DTAttr from the column description on the stack.
 */

public DTAttr setDTAttr (
String name,
DTRel rel,
DTClass cls)
    {
    // Pops in the fixed reverse order in which the column description was pushed; nine values are
    // consumed.
    int  flags     = stack.popValue().toLong().intValue();
    int  scale     = stack.popValue().toLong().intValue();
    int  precision = stack.popValue().toLong().intValue();
    int  len       = stack.popValue().toLong().intValue();
    String type    = stack.popValue().toString();
    int  nullable  = stack.popValue().toLong().intValue();
    byte aType     = typeLookup (type);
    int  seq       = stack.popValue().toLong().intValue();
    Long attr      = stack.popValue().toLong();
    // A null disp value becomes 0.
    int  disp      = attr != null ? attr.intValue () : 0;
    int  typeFlags;

    // Flag 128 is set when flag 4 is present, or when flag 2 is present and the rel is not owned
    // by the current user.
    if ((flags & 4) == 0 &&
         ((flags & 2) == 0 || rel != null &&
                rel.owner != null && rel.owner.equals (session.currentUser)))
        typeFlags = 0;
    else
        typeFlags = 128;
    // A nullable value of 0 adds type flag 2.
    if (nullable == 0)
        typeFlags |= 2;

    TypeDescr descr =
         new TypeDescr (aType, typeFlags, len, precision, scale,
             0L);
    descr.setClass (cls);
    return new DTAttr (name, descr, seq, disp, rel);
    }

/**
 *  setDTAttrEx builds a DTAttr either from a Java class or from a
 *  datatype of the catalog; null is returned if neither is found.
 */

public DTAttr setDTAttrEx (DTRel dDef)
        throws DBException
    {
    DTAttr attr = null;
    // Brings the column name to the top before popping it.
    stackOver (6, 1);
    String cName = stack.popValue().toString();
    DTClass cls = null;

    // A mark of 0 selects a Java class; in that case type, length and scale are pushed in place of
    // a catalog datatype.
    if (stack.peekValue().getMark() == 0)
        {
        cls = classCtl.findClass ();
        if (cls != null)
            {
            stack.pushValue ((byte) 69, TYPE_NAME_OBJECT);
            stack.pushValue ((byte) 19, new Long (10L));
            stack.pushValue ((byte) 19, new Long (0L));
            stackOver (0, 1);
            stackOver (0, 1);
            attr = setDTAttr (cName, dDef, cls);
            }
        }
    else
        {
        // Drops three values and reorders the rest so that ddtSearchEx gets its four key parts; on
        // a miss, three more values are dropped to restore the stack.
        stackDrop (3);
        stackOver (3, 4);
        if (ddtSearchEx ())
            attr = setDTAttr (cName, dDef, null);
        else
            stackDrop (3);
        }
    return attr;
    }

/**
 *  Method setDTRel is used to make up a DTTable from a DTRel.
 *
 *  Catalog rule: <p>
 *	relTab={rel}; <p>
 */

public DTTable setDTRel (DTRel rel)
    {
    DTTable table = new DTTable (1);
    table.attach (0,
        new DTRelTab[] { new DTRelTab (rel, null) },
        null);
    return table;
    }

/**
 *  Executes a StackCtl built from the given arguments on the stack.
 */

public void stackCtl (
int from,
int times)
    {
    new StackCtl (from, times).exec (stack);
    }

/**
 *  Drop the top 'times' values of the stack.
 */

public void stackDrop (int times)
    {
    while (times-- > 0)
        stack.pop();
    }

/**
 *  Executes 'times' times a StackCtl at position skip + times - 1.
 */

public void stackOver (
int skip,
int times)
    {
    // Each exec moves the value at depth skip + times - 1; repeating it times times moves the
    // whole block.
    StackCtl move = new StackCtl (skip + times - 1, 1);
    while (times-- > 0)
        move.exec (stack);
    }

/**
 *  Returns the index of an item in the vector, appending it if absent.
 */

public int stuffVector (
Vector vector,
Object item)
    {
    // Uses equals, so equal items share one index.
    int z = vector.indexOf (item);
    if (z < 0)
        {
        z = vector.size ();
        vector.addElement (item);
        }
    return z;
    }

public static Object[] subarray (
Object[] array,
Object[] src,
int start)
    {
    // Fills all of array from src starting at start; src needs start + array.length entries.
    System.arraycopy (src, start, array, 0, array.length);
    return array;
    }

/**
 *  Used to scan Table DreamTable.
 */

public boolean tabSearch ()
        throws DBException
    {
    // This table has three key parts: session catalog as part 2, stack top as part 1.
    bind.putValue (new ValueDescr ((byte) 69, session.catalogName), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (tdt);
    }

/**
 *  Used to scan Table DreamTable.  Each parameter to the executable
 *  corresponds directly to a value on the stack, requiring no cataltag.
 */

public boolean tabSearchEx ()
        throws DBException
    {
    // The pop order is the reverse of tabSearch: the stack top becomes part 0.
    bind.putValue (stack.popValue(), 0, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 2, 0);
    return searchDB (tdt);
    }

public static Edge[] typeAttach (
Edge[] cName,
TypeDescr type)
    {
    int len = cName.length;
    Edge name[] = new Edge [len + 1];
    System.arraycopy
        (cName, 0, name, 0, len);
    // The type is appended as a final op 12 edge after the name edges.
    name [len] = new Edge (12, type);
    return name;
    }

public static byte typeLookup (Object type)
    {
    Integer typeID = null;
    // Unknown names give 0.
    return (typeID = (Integer) typeHash.get (type)) != null
        ? (byte) typeID.intValue ()
        : (byte) 0;
    }

/**
 *  Used to scan View DreamTable.
 */

public boolean viewSearch ()
        throws DBException
    {
    // There is no catalog part; three stack values fill parts 2, 1, 0.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (vdt);
    }

/**
 *  Used to scan Index DreamTable.  Each parameter to the executable
 *  corresponds directly to a value on the stack, requiring no cataltag.
 */

public boolean xndxSearchEx ()
        throws DBException
    {
    // Three stack values fill parts 2, 1, 0, top first.
    bind.putValue (stack.popValue(), 2, 0);
    bind.putValue (stack.popValue(), 1, 0);
    bind.putValue (stack.popValue(), 0, 0);
    return searchDB (xndx);
    }

public static final byte COMPILE_PROC = 1;

public byte mode  = 0;
public ValueStack stack = new ValueStack (this);
protected DTUsing using = new DTUsing();
public DTClassCtl classCtl;

public ExecInsert tdti = null;
public ExecInsert ndxi = null;
public ExecDelete tdtd = null;
public Executable adti = null;
public Executable adtd = null;
public Executable ndki = null;
public Executable ndxd = null;
public Executable ndkd = null;
public Executable ddti = null;
public Executable ddtd = null;
public Executable vdti = null;
public Executable vdtd = null;

public Executable vtti = null;
public Executable vttd = null;
public Executable vcti = null;
public Executable vctd = null;
public Executable vddi = null;
public Executable vddd = null;

public Executable vft  = null;
public Executable dcti = null;
public Executable dctd = null;

public Executable ptt  = null;
public Executable pct  = null;
public Executable ptti = null;
public Executable pcti = null;
public Executable pttd = null;
public Executable pctd = null;
public Executable ptgd = null;
public Executable pcgd = null;

public Executable udti = null;
public Executable udtd = null;
public Executable udtu = null;

public Executable tds = null;
public Executable dcs = null;
public Executable dst = null;
public Executable vfd = null;
public Executable afd = null;

public static final DBResult emptyResult = new DBResult ((byte) 1, null);

DBIndirectClass dtPrivilegeClass = null;
Object dtPrivilegeInstance = null;

static public DBIndirectClass execDDL = new DBIndirectClass
    ("COM.RalbeTo.DTSystem.ExecDDL", 7);

static public DBIndirectClass classCtlIndirect = new DBIndirectClass
    ("COM.RalbeTo.DTSystem.BaseClassCtl", 12);

}
