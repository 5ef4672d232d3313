package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBConstraint;
import COM.RalbeTo.DBSystem.DBDayTime;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBYearMonth;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.Jit;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Keyed;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDateTime;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class DTSystem extends DTCatalog
{
    public static final int COMP_BASE = 0;
    public static final int COMP_SET = 1;

    public static DBIndirectClass[] componentClasses = {
	null,
	new DBIndirectClass("COM.RalbeTo.DTSystem.SetComponent", 16)
    };

    public static DTComponent componentDefault = new DTComponent();

    public static final int DVMATTR = 1;
    public static final int DVINNER = 2;
    public static final int DVOUTER = 4;
    public static final int DVATTR = DVMATTR | DVINNER;
    public static final int DVSINGLE = DVINNER;
    public static final int DVOATTR = DVMATTR | DVOUTER;
    public static final int DVOSINGLE = DVOUTER;
    public static final int DVAGG = 8;

    public static final int DTDECLARE = 1;
    public static final int DTUSING = 2;
    public static final int DTSELECT = 3;
    public static final int DTFROM = 4;
    public static final int DTWHERE = 5;
    public static final int DTINSERT = 6;
    public static final int DTOUTPUT = 7;
    public static final int DTUNION = 8;
    public static final int DTEXISTS = 9;
    public static final int DTORDER = 10;
    public static final int DTVALUE = 11;
    public static final int DTALIAS = 12;
    public static final int DTQUAL = 13;
    public static final int DTASSIGN = 14;
    public static final int DTGROUP = 15;
    public static final int DTDISTINCT = 16;
    public static final int DTOUTERJOIN = 17;
    public static final int DTUPDATE = 18;
    public static final int DTDELETE = 19;
    public static final int DTDDL = 20;
    public static final int DTBATCH = 21;
    public static final int DTAUTH = 22;
    public static final int DTCHECK = 23;
    public static final int DTVIEW = 24;
    public static final int DTCALL = 25;
    public static final int DTCOMMIT = 26;
    public static final int DTROLLBACK = 27;

    public static final byte DBPTR = 3;
    public static final int MAXBLK = 16777216;
    public static final int MAXKEY = 5592391;
    public static final KeyDescr[] EMPTY_KEYS = new KeyDescr[0];

    public PrintWriter debug = new PrintWriter(new NullWriter());
    public DescrStack ctStack = new DescrStack();

    public Hashtable nodeTable = new Hashtable();
    public Hashtable predicateTable = new Hashtable();
    public Hashtable dtTable = new Hashtable();

    public DTTable curTable = null;
    public long dbId;
    public DBStnt stnt = null;
    public int traceCtl = 20;
    public BaseComponent baseComponent = new BaseComponent();

    protected DTComponent[] componentInstances =
	new DTComponent[componentClasses.length];
    
    protected Object[] initArgs = {this};

    static Class stackArithClass;
    static Class stackCompClass;
    static Class stackLogClass;
    static Class stackLikeClass;
    static Class stackLogfClass;
    static Class stackMarkedClass;
    static Class stackStringClass;
    static Class stackSysClass;
    static Class stackDateTimeClass;

    public DTSystem(DBSession session) throws DBException
    {
	super(session);

	(componentInstances[COMP_BASE] = baseComponent).init(initArgs);

	// The flag from the session overrides the default trace level of 20.
	traceCtl = session.control.getFlag(1);

	dtTable.put("declare", new Integer(DTDECLARE));
	dtTable.put("using", new Integer(DTUSING));
	dtTable.put("select", new Integer(DTSELECT));
	dtTable.put("from", new Integer(DTFROM));
	dtTable.put("where", new Integer(DTWHERE));
	dtTable.put("insert1", new Integer(DTINSERT));
	dtTable.put("insert2", new Integer(DTINSERT));
	dtTable.put("output", new Integer(DTOUTPUT));
	dtTable.put("union", new Integer(DTUNION));
	dtTable.put("unionall", new Integer(DTUNION));
	dtTable.put("exists", new Integer(DTEXISTS));
	dtTable.put("order", new Integer(DTORDER));
	dtTable.put("value", new Integer(DTVALUE));
	dtTable.put("alias", new Integer(DTALIAS));
	dtTable.put("qual", new Integer(DTQUAL));
	dtTable.put("assign", new Integer(DTASSIGN));
	dtTable.put("group", new Integer(DTGROUP));
	// This key has a leading space.
	dtTable.put(" distinct", new Integer(DTDISTINCT));
	dtTable.put("outerjoinleft", new Integer(DTOUTERJOIN));
	dtTable.put("outerjoinright", new Integer(DTOUTERJOIN));
	dtTable.put("update", new Integer(DTUPDATE));
	dtTable.put("delete", new Integer(DTDELETE));
	dtTable.put("ddl", new Integer(DTDDL));
	dtTable.put("program", new Integer(DTBATCH));
	dtTable.put("auth", new Integer(DTAUTH));
	dtTable.put("check", new Integer(DTCHECK));
	dtTable.put("view", new Integer(DTVIEW));
	dtTable.put("call", new Integer(DTCALL));
	dtTable.put("commit", new Integer(DTCOMMIT));
	dtTable.put("rollback", new Integer(DTROLLBACK));

	predicateTable.put("or", new Integer(0));
	predicateTable.put("orf", new Integer(0));
	predicateTable.put("<", new Integer(1));
	predicateTable.put("<=", new Integer(3));
	predicateTable.put("=", new Integer(2));
	predicateTable.put(">", new Integer(4));
	predicateTable.put(">=", new Integer(6));
	predicateTable.put("<>", new Integer(5));
	predicateTable.put("and", new Integer(7));
	predicateTable.put("andf", new Integer(7));
	predicateTable.put("not", new Integer(-1));

	Class arithClass = stackArithClass != null
	    ?stackArithClass:(stackArithClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackArith"));

	Class compClass = stackCompClass != null
	    ?stackCompClass:(stackCompClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackComp"));

	Class logClass = stackLogClass != null?
	    stackLogClass:(stackLogClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackLog"));

	Class likeClass = stackLikeClass != null?
	    stackLikeClass:(stackLikeClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackLike"));

	Class logfClass = stackLogfClass != null?
	    stackLogfClass:(stackLogfClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackLogf"));

	Class markedClass = stackMarkedClass != null?
	    stackMarkedClass:(stackMarkedClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackMarked"));

	Class stringClass = stackStringClass != null?
	    stackStringClass:(stackStringClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackString"));

	Class sysClass = stackSysClass != null?
	    stackSysClass:(stackSysClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackSys"));

	Class dateTimeClass = stackDateTimeClass != null?
	    stackDateTimeClass:(stackDateTimeClass = DTSystem.classForName(
	    "COM.RalbeTo.DBSystem.StackDateTime"));

	// The two argument type masks are reused for every overload below. Each putDescr call takes
	// its mask from these arrays.
	int[] args2Arith = {8640, 8640};

	int[] args1Arith = {8640};

	putDescr("+", 0, 8640, args2Arith, (byte)1, arithClass);
	putDescr("-", 0, 8640, args2Arith, (byte)2, arithClass);
	putDescr("*", 0, 8640, args2Arith, (byte)3, arithClass);
	putDescr("/", 0, 8640, args2Arith, (byte)4, arithClass);

	int[] args2DateLHS = {8206, 32};

	int[] args2DateLHS4 = {8204, 16};

	int[] args2DateRHS = {32, 8206};

	int[] args2DateRHS4 = {16, 8204};

	int[] args2Interval = {8224, 8224};

	int[] args2Decimal = {8208, 8208};

	int[] args2IntMul = {8224, 448};

	int[] args2DecimalMul = {8208, 448};

	int[] args2IntMulRHS = {448, 8224};

	int[] args2DecimalMulRHS = {448, 8208};

	putDescr("+", 0, 24590, args2DateRHS, (byte)1, arithClass);

	putDescr("+", 0, 24588, args2DateRHS4, (byte)1, arithClass);

	putDescr("+", 0, 8206, args2DateLHS, (byte)1, arithClass);

	putDescr("+", 0, 8204, args2DateLHS4, (byte)1, arithClass);

	putDescr("+", 0, 8224, args2Interval, (byte)1, arithClass);

	putDescr("+", 0, 8208, args2Decimal, (byte)1, arithClass);

	putDescr("-", 0, 8206, args2DateLHS, (byte)2, arithClass);

	putDescr("-", 0, 8204, args2DateLHS4, (byte)2, arithClass);

	putDescr("-", 0, 8224, args2Interval, (byte)2, arithClass);

	putDescr("-", 0, 8208, args2Decimal, (byte)2, arithClass);

	putDescr("*", 0, 24608, args2IntMulRHS, (byte)3, arithClass);

	putDescr("*", 0, 24592, args2DecimalMulRHS, (byte)3, arithClass);

	putDescr("*", 0, 8224, args2IntMul, (byte)3, arithClass);

	putDescr("*", 0, 8208, args2DecimalMul, (byte)3, arithClass);

	putDescr("/", 0, 8224, args2IntMul, (byte)4, arithClass);

	putDescr("/", 0, 8208, args2DecimalMul, (byte)4, arithClass);

	int[] args2Comp = {8703, 8703};

	int[] args1Comp = {8703};

	int[] args1Null = {10239};

	putDescr("=", 0, 512, args2Comp, (byte)2, compClass);

	putDescr("<>", 0, 512, args2Comp, (byte)5, compClass);

	putDescr("<=", 0, 512, args2Comp, (byte)3, compClass);

	putDescr("<", 0, 512, args2Comp, (byte)1, compClass);

	putDescr(">=", 0, 512, args2Comp, (byte)6, compClass);

	putDescr(">", 0, 512, args2Comp, (byte)4, compClass);

	int[] args2Logic = {512, 512};

	int[] args1Logic = {512};

	putDescr("andf", 1, 512, args2Logic, (byte)0, logfClass);

	putDescr("orf", 1, 512, args2Logic, (byte)1, logfClass);

	putDescr("not", 0, 512, args1Logic, (byte)3, logClass);

	putDescr("maybe", 0, 512, args1Logic, (byte)4, logClass);

	int[] args2String = {1, 1};

	int[] args3String = {1, 1, 1};

	putDescr("like", 0, 512, args2String, (byte)0, likeClass);

	putDescr("elike", 0, 512, args3String, (byte)1, likeClass);

	putDescr("under", 2, 0, null, (byte)0, null);

	putDescr("exists", 3, 0, null, (byte)0, null);

	putDescr("value", 4, 0, null, (byte)0, null);

	putDescr("name", 5, 8703, args1Comp, (byte)0, null);

	putDescr("sum", 6, 8640, args1Arith, (byte)1, null);

	putDescr("avg", 6, 8640, args1Arith, (byte)2, null);

	putDescr("max", 6, 8703, args1Comp, (byte)3, null);

	putDescr("min", 6, 8703, args1Comp, (byte)4, null);

	putDescr("count", 6, 64, args1Comp, (byte)5, null);

	putDescr("countall", 6, 64, null, (byte)6, null);
	putDescr("distinct", 0, 8703, args1Comp, (byte)0, null);
	putDescr("coalesce", 8, 0, null, (byte)0, null);
	putDescr("inherits", 24, 0, null, (byte)0, null);
	putDescr("cast", 7, 0, null, (byte)0, null);
	putDescr("seq", 0, 0, null, (byte)0, null);
	putDescr("sql", 13, 0, null, (byte)0, null);
	putDescr("method", 22, 0, null, (byte)0, null);
	putDescr("evalmethod", 25, 0, null, (byte)0, null);
	putDescr("new", 23, 0, null, (byte)0, null);

	int[] args2Concat = {8193, 8193};

	putDescr("concat", 0, 8193, args2Concat, (byte)1, stringClass);

	int[] args1String = {1};

	putDescr("upper", 0, 8193, args1String, (byte)9, stringClass);

	putDescr("lower", 0, 8193, args1String, (byte)10, stringClass);

	putDescr("charlen", 0, 64, args1String, (byte)2, stringClass);

	putDescr("octlen", 0, 64, args1String, (byte)3, stringClass);

	putDescr("leading", 0, 1, args2String, (byte)7, stringClass);

	putDescr("trailing", 0, 1, args2String, (byte)8, stringClass);

	putDescr("both", 0, 1, args2String, (byte)6, stringClass);

	int[] args2Substr = {1, 448};

	putDescr("substr", 0, 1, args2Substr, (byte)4, stringClass);

	int[] args3Substr = {1, 448, 448};

	putDescr("substrlen", 0, 1, args3Substr, (byte)5, stringClass);

	putDescr("position", 0, 64, args2String, (byte)11, stringClass);

	putDescr("var", 16, 0, null, (byte)0, null);

	putDescr("missing", 0, 512, args1Comp, (byte)6, markedClass);

	putDescr("a_marked", 0, 512, args1Comp, (byte)2, markedClass);

	putDescr("i_marked", 0, 512, args1Comp, (byte)4, markedClass);

	putDescr("null", 0, 512, args1Null, (byte)6, markedClass);

	putDescr("case", 17, 0, null, (byte)0, null);
	putDescr("sys_value", 15, 0, null, (byte)0, sysClass);
	putDescr("extract", 18, 0, null, (byte)4, dateTimeClass);
	putDescr("diff", 19, 0, null, (byte)1, dateTimeClass);

    }

    public void addConstraint(Vector constraint, KeyedAccess ctl, DBTable tab,
	int mode, DBConstraint[] constr, KeyedAccess ref)
    {
	DBConstraint cons = new DBConstraint(tab, ctl, mode, constr, ref);
	int pos = 0;

	// Constraints with either 0x80080 bit set always go to the front. Other constraints are placed
	// after that leading run.
	if ((mode & 0x80080) == 0)
	{
	    for (; pos < constraint.size() &&
		    (((DBConstraint)constraint.elementAt(pos)).mode &
		    0x80080) != 0; ++pos);

	    // Kinds that do not match either pattern are also placed after every leading entry of
	    // those two patterns, so that group stays ahead of them.
	    if ((mode & 0x70) != 16 && (mode & 0xe) != 2)
	    {
		// Place after the constraints of the same kinds

		for (; pos < constraint.size() &&
			((((DBConstraint)constraint.elementAt(pos)).mode &
			0x70) == 16 ||
			(((DBConstraint)constraint.elementAt(pos)).mode &
			0xe) == 2); ++pos);
	    }
	}

	constraint.insertElementAt(cons, pos);
    }

    // Construct alias node. save, exp are changed.
    public DTTable alias(DTTable ct, String rn, String own, String db, int type)
    {
	// A table that already has a save only has the new name put on it. A join of several relations
	// gets a new table with a "seq" expression over its columns. A single relation is wrapped in
	// place, with a copy of each attribute.
	if (ct.save != null)
	{
	    ct.save.name = rn;

	    if ((type & 8) != 0)
	    {
		ct.save.type |= 8;
	    }
	}
	else if ((ct = nextTable(ct)).relTab.length > 1)
	{
	    Edge[] arg = new Edge[ct.attr.length];

	    for (int i = 0; i < arg.length; ++i)
	    {
		arg[i] = new Edge(ct.attr[i]);
	    }

	    ct.exp = new Edge(new Node("seq", arg));

	    save(ct.attr, ct.save = new DTRel(rn, own, db));

	    if ((type & 8) != 0)
	    {
		ct.save.type |= 8;
	    }
	}
	else
	{
	    DTRel r = new DTRel(rn, own, db, type);

	    r.parent = ct.relTab[0].rel;

	    ct.relTab[0].rel = r;

	    if (ct.attr != null)
	    {
		for (int i = 0; i < ct.attr.length; ++i)
		{
		    (ct.attr[i] = (DTAttr)ct.attr[i].copy()).rel = r;
		}
	    }
	}

	return ct;
    }

    public DBConstraint[] allIndex(DTRel rel, int mode, DTTable ref, ConstraintReference recursive) throws DBException
    {
	long dbMeta = 0L;
	boolean dbMetaLoop = false;
	ConstraintReference recur = new ConstraintReference(rel, recursive);

	((DBTable)rel.getCompile()).mode |= 0x90;

	stack.pushValue((byte)65, rel.name);
	stack.pushValue((byte)65, rel.owner);
	stack.pushValue((byte)65, rel.catalog);

	for (boolean first = true;;)
	{
	    // After a nested constraint build, the scan is restarted and fast-forwarded to the dbMeta
	    // entry just handled, because the nested build may have disturbed the scan position.
	    if (dbMetaLoop)
	    {
		// Skip the remaining entries up to the last one handled

		for (boolean dbFirst = true; dbMeta > 0L; dbFirst = false)
		{
		    stackOver(0, 3);

		    if (!rndxScanEx(dbFirst))
		    {
			break;
		    }

		    if (dbMeta == stack.popValue().toLong().longValue())
		    {
			dbMeta = 0L;
		    }

		    stackDrop(4);
		}
	    }

	    dbMetaLoop = false;

	    stackOver(0, 3);

	    if (!rndxScanEx(first))
	    {
		stackDrop(3);

		return recur.build.size() > 0?(DBConstraint[])
		    DTCatalog.VectorToArray(new DBConstraint[recur.build.size()],
		    recur.build):null;
	    }

	    dbMeta = stack.popValue().toLong().longValue();

	    stackOver(3, 1);
	    stackOver(5, 2);
	    stackOver(9, 1);

	    Vector keyVector = new Vector();
	    boolean optimize = buildKeysEx(ref, null, keyVector, 0);
	    KeyDescr[] col = (KeyDescr[])DTCatalog.VectorToArray(
		new KeyDescr[keyVector.size()], keyVector);

	    stack.popValue();

	    // When the keys cannot be optimized and the cache mode is not 2, the 0x80 bit is cleared
	    // and no index is created.
	    if (!optimize && session.cacheMode != 2)
	    {
		((DBTable)rel.getCompile()).mode &= ~0x80;
		stackDrop(3);
	    }
	    else
	    {
		KeyedAccess ctl = newKeyedIndexEx(rel, col, col.length);

		if (ctl != null && optimize &&
		    (ctl.mode & 0x400) == 0)
		{
		    // Bit 0x400 marks that an index has already been handled, so it is processed only
		    // once.
		    ctl.mode |= 0x400;

		    if ((ctl.mode & 0x800fe) != 0)
		    {
			dbMetaLoop = indexConstraint(ctl, mode, recur);
		    }
		}
	    }

	    stackDrop(4);

	    first = false;
	}
    }

    public DBConstraint[] allIndex(DTTable tab, int mode, DTTable ref) throws DBException
    {
	// The walk goes down first children until it reaches a base table (op 1 or 7).
	while (tab.op != 1 && tab.op != 7)
	{
	    tab = tab.tab[0];
	}

	return allIndex(tab.relTab[0].rel, mode, ref, null);
    }

    // Not supported at this level

    public int analyse(Node node, int id) throws DTException
    {
	throw new DTException(100, null);
    }

    public int analyse(Edge[] expr, int id) throws DTException
    {
	throw new DTException(100, expr[id]);
    }

    public int analyse(Edge[] expr, int id, int result) throws DTException
    {
	return coalesce(result, analyse(expr, id), expr[id]);
    }

    public void attrResult(DTAttr attr, Edge expr) throws DTException
    {
	forceResult(attr.type, expr);
    }

    // Return allocation block to suit object

    public int blockPick(int length)
    {
	int blockSize = 512;
	
	// Block sizes grow by factors of four from 512 (512, 2048, 8192, ... 4194304); the loop never
	// reaches 16777216 itself, so the cap is handled by the return below.
	while (blockSize << 2 < 16777216 && blockSize < length)
	{
	    blockSize <<= 2;
	}

	// A length that fits a grown block gets that block; anything larger falls back to the 16777216
	// maximum. For example, length 3000 gives 8192, and length 5000000 gives 16777216.
	return blockSize >= length?blockSize:16777216;
    }

    public int blockSelect(int start, int current, int count)
    {
	int blockSize = 16777216;
	int pos;

	switch (count)
	{
	    case 1:
	    case 3:
	    case 4:
		// Grow the record count while the block stays under
		// a quarter of spare room

		while ((blockSize = blockPick(pos = current + start))
		    < 16777216)
		{
		    // Rounds the record count down to the largest whole multiple of the record size
		    // (start) that fits the picked block. With start 100 and pos 600, blockPick gives
		    // 2048, so current becomes 600 + (1448 / 100) * 100 = 2000.
		    current = pos + ((blockSize - pos) / start) * start;

		    // Stops once the spare room is under a quarter of the used bytes; otherwise the loop
		    // asks for the next larger block.
		    if (current + (current >> 2) > blockSize)
		    {
			break;
		    }
		}
		break;

	    default:
		break;
	}

	// Any count other than 1, 3 or 4 always gets the 16777216 maximum block.
	return blockSize;
    }

    public KeyDescr[] buildKeysEx(DTTable ref, DTTable constraint)
	throws DBException
    {
	Vector vector = new Vector();

	return buildKeysEx(ref, constraint, vector, 0)?
	    (KeyDescr[])DTCatalog.VectorToArray(new KeyDescr[vector.size()],
	    vector):null;
    }

    public boolean buildKeysEx(DTTable ref, DTTable tab, Vector vector,
	int next) throws DBException
    {
	boolean found = ref == null;

	for (;;)
	{
	    // Locate key column

	    stackOver(1, 3);
	    stack.pushValue((byte)19, new Long(next + 1));

	    if (!kndxSearchEx())
	    {
		break;
	    }

	    stackOver(4, 2);

	    // Generate column reference. Extract returns seq no.

	    stackCtl(2, 3);
	    int dat = newKeyEx(vector, tab);

	    for (int i = 0; !found && i < ref.attr.length; ++i)
	    {
		found = dat == ref.attr[i].seq;
	    }

	    ++next;
	}

	return found;
    }

    static Class classForName(String name)
    {
	try
	{
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // Merge two analysis results

    public static int coalesce(int result, int arg, Edge expr)
	throws DTException
    {
	if (result == 0)
	{
	    return arg;
	}
	else
	{
	    int diff = result ^ arg;

	    // It is an error when exactly one side is inner and exactly one side is an aggregate.
	    if ((diff & (DVINNER | DVAGG)) == (DVINNER | DVAGG))
	    {
		throw new DTException(105, expr);
	    }

	    if ((diff & DVMATTR) != 0)
	    {
		// When the two results differ in DVMATTR or DVOUTER, that bit is cleared from the merged
		// result, so it survives only when both sides carry it.
		result &= ~DVMATTR;
	    }

	    if ((diff & DVOUTER) != 0)
	    {
		result &= ~DVOUTER;
	    }

	    // DVINNER and DVAGG are OR-ed in from both sides. For example, result DVATTR (3) merged
	    // with arg DVSINGLE (2) gives 2 | 2 = 2, because the DVMATTR bit is dropped.
	    return result | (result | arg) & (DVINNER | DVAGG);
	}
    }

    // Compile relation to DBTable, link
    public void compile(DTRel rel) throws DBException
    {
	if (rel.getCompile() == null)
	{
	    if (rel.meta != null)
	    {
		DBTable tab = rel.meta.makeTable(stnt, 0);

		tab.link = stnt.head;
		stnt.head = tab;
		rel.compile = tab;
	    }
	    else
	    {
		tracel(0, "!!!rel didn't have meta " + rel);

		stack.pushValue((byte)65, rel.catalog);
		stack.pushValue((byte)65, rel.owner);
		stack.pushValue((byte)65, rel.name);

		if (tabSearchEx())
		{
		    stackDrop(2);

		    DBTable tab = newDBTable(stnt, rel.catalog,
			rel.owner, rel.name, 1);

		    tab.link = stnt.head;
		    stnt.head = tab;
		    rel.compile = tab;
		    rel.meta = tab.getMeta();
		}
	    }
	}
    }

    public StackDescr descrExtract(Edge[] expr, int id) throws DTException
    {
	if (expr[id].op != 12)
	{
	    typeConvert(expr, id);
	}

	return new StackDescr((TypeDescr)expr[id].obj);
    }

    public void dump(Vector v)
    {
	if (v != null)
	{
	    tracel(0, "{" + v.size() + "}");

	    for (int i = 0; i < v.size(); ++i)
	    {
		tracel(0, "  " + v.elementAt(i));
	    }
	}
	else
	{
	    tracel(0, "" + v);
	}
    }

    public void dump(Object[] v)
    {
	if (v != null)
	{
	    tracel(0, "[" + v.length + "]");

	    for (int i = 0; i < v.length; ++i)
	    {
		tracel(0, "  " + v[i]);
	    }
	}
	else
	{
	    tracel(0, "" + v);
	}
    }

    public void dumpTable(DTTable d)
    {
	if (session.debugOut != null && traceCtl > 0)
	{
	    tracel(0, "Nested table dump...");
	    d.publish(debug, 0, true);
	    debug.flush();
	}
    }

    public void evaluate(Edge expr)
    {
	NodeDescr node;
	int i;
	int base;
	Node r;

	switch (expr.op)
	{
	    case 1:
		ctStack.replace(typeLiteral((Value)expr.obj));
		break;

	    case 4:
		r = (Node)expr.obj;
		node = (NodeDescr)nodeTable.get(r.name);
		base = ctStack.get();

		if (node != null)
		{
		    try
		    {
			switch (node.mode)
			{
			    case 2:
				evaluate(r.edge[0]);
				ctStack.at(0).ref = (Long)r.edge[2].obj;
				ctStack.up();
				evaluate(r.edge[1]);
				ctStack.set(base);
				ctStack.replace(ctStack.at(1));
				break;

			    case 4:
				ctStack.replace(new StackDescr(
				    ((DTTable)r.edge[0].obj).attr[0].type));
				break;

			    case 7:
			    case 8:
				ctStack.replace(descrExtract(r.edge, 1));
				break;

			    case 15:
			    {
				byte type = (byte)((Value)r.edge[0].obj).toLong().intValue();

				StackDescr sData = new StackDescr(type, 0, 0, 
				    (type == 98 || type == 114)
				    ?((Value)r.edge[2].obj).toLong().intValue()
				    :0, 0L, 0L);
				
				ctStack.replace(sData);
				break;
			    }

			    case 16:
				ctStack.replace(new StackDescr(
				    (byte)8, 0, 0, 0,
				    ((Value)r.edge[0].obj).toLong().longValue(),
				    0L));
				break;

			    case 17:
			    case 19:
				ctStack.replace(descrExtract(r.edge, 2));
				break;

			    case 18:
				evaluate(r.edge[0]);
				ctStack.set(base);
				ctStack.replace(extractResult(r.edge[1]));
				break;

			    default:
				if (node.comp > 0)
				{
				    getComponent(node.comp).evaluate(expr, node);
				}
				else
				{
				    if (!classCtl.evaluate(r, node))
				    {
					if (r.edge != null)
					{
					    for (i = 0; i < r.edge.length; ++i)
					    {
						if ((node.ret & 0x2000) != 0)
						{
						    evaluate(r.edge[i]);
						}
						else
						{
						    ctStack.replace(new StackDescr((byte)8, 0, 0, 0, 0L, 0L));
						}

						ctStack.up();
					    }
					}

					ctStack.set(base);

					if (node.ret != 0)
					{
					    nodeResult(node, null);
					}
					else
					{
					    ctStack.replace();
					}
				    }
				}
				break;
			}
		    }
		    catch (DTException e)
		    {
			ctStack.replace();
		    }
		}
		break;

	    case 5:
		ctStack.replace(new StackDescr(((DTAttr)expr.obj).type));
		break;

	    case 6:
		base = ctStack.find((Long)expr.obj);

		if (base > 0)
		{
		    ctStack.replace(ctStack.ref(base));
		}
		break;

	    default:
		break;
	}
    }

    // Result type of a datetime field extraction
    public StackDescr extractResult(Edge expr) throws DTException
    {
	byte type = (byte)((Value)expr.obj).toLong().intValue();
	int scale = 0;
	TypeDescr arg = ctStack.at(0);
	int len = type == 1 ? 4 : 2;

	switch (arg.type & ~0xf)
	{
	    case -128:
		if (type != 1 && type != 2)
		{
		    throw new DTException(3, expr);
		}

		if (type == 2)
		{
		    len = 6;
		}
		break;

	    case -112:
		if (type != 3 && (type < 4 || type >= 8))
		{
		    throw new DTException(3, expr);
		}

		len = 10;
		scale = arg.scale;
		break;

	    case 80:
		if (type >= 4)
		{
		    throw new DTException(3, expr);
		}
		break;

	    case 96:
		if (type < 4 || arg.type == 97 && type >= 8)
		{
		    throw new DTException(3, expr);
		}

		scale = arg.scale;
		break;

	    case 112:
		if (arg.type == 113 && type >= 8)
		{
		    throw new DTException(3, expr);
		}

		scale = arg.scale;
		break;

	    default:
		throw new DTException(3, expr);
	}

	if (type != 7)
	{
	    scale = 0;
	}
	else if (scale > 0)
	{
	    len += 1 + scale;
	}

	// Only field 7 keeps a scale. A scale adds its digits plus one, so field 7 with scale 3 on a
	// length of 2 gives length 6, and a stored length of 7.
	return new StackDescr(type == 7 ? (byte)49 : (byte)20, 0,
	    1 + len, scale, 0L, 0L);
    }

    // Look up a column of a relation in the catalog
    public DTAttr findDTAttr(DTRel rel, String col) throws DTException
    {
	stack.pushValue((byte)65, rel.name);
	stack.pushValue((byte)65, rel.owner);
	stack.pushValue((byte)65, rel.catalog);
	stack.pushValue((byte)65, col);

	try
	{
	    return findDTAttrEx(rel);
	}
	catch (DBException e)
	{
	    throw new DTException(e);
	}
    }

    public DTAttr findDTAttr(DTRel rel, boolean first) throws DBException
    {
	stack.pushValue((byte)65, rel.name);
	stack.pushValue((byte)65, rel.owner);
	stack.pushValue((byte)65, rel.catalog);

	DTAttr attr;

	stackOver(0, 3);

	if (allaScan(first))
	{
	    attr = setDTAttrEx(rel);
	    stackDrop(4);
	}
	else
	{
	    attr = null;
	    stackDrop(3);
	}

	return attr;
    }

    public boolean findDTAttr(DTTable tab, int table, Edge expr) throws DTException
    {
	DTRel tref = tab.relTab[table].rel;

	for (;;)
	{
	    DTRelTab[] link = tab.relTab;
	    int result;

	    if ((result = findDTAttr(tab, link[table].rel, expr)) != 0 ||
		    (tab.flag & 2) != 0 || tab.save != null)
	    {
		return result > 0;
	    }

	    if (tab.op == 1)
	    {
		DTAttr au = findDTAttr(link[table].rel, (String)expr.obj);

		if (au != null)
		{
		    // Identifier is unique in the table, convert to attribute.

		    au.rel = tref;
		    expr.op = 5;
		    // The identifier edge is rewritten in place into an attribute reference bound to the
		    // original relation.
		    expr.obj = au;
		}

		return au != null;
	    }

	    tab = link[table].table;
	    table = relParent(link, table);
	}
    }

    public boolean findDTAttr(DTTable tab, DTAttr attr, String owner, String
	name, boolean schema, DTTable par)
    {
	boolean voided = false;

	if (tab.save == attr.rel)
	{
	    Edge[] expr = getSaveArgs(tab);

	    if (expr != null)
	    {
		for (int i = 0; !voided && i < tab.attr.length; ++i)
		{
		    DTAttr src;

		    if (attr.equals(tab.attr[i]) &&
			    expr.length > i && expr[i].op == 5 &&
			    tab.attr[i].name.equals((src = (DTAttr)expr[i].obj).name))
		    {
			DTRel h = src.rel;

			// For a relation without a name, the search follows the source attribute back through
			// the same saved table. A named relation matches on its name, and on its owner when
			// both owners are known; otherwise the schema flag decides.
			voided = h.name == null
			    ?findDTAttr(tab, src, owner, name, schema, par)
			    :name.equals(h.name) &&
			    (owner != null && h.owner != null?
			    owner.equals(h.owner):schema);
		    }
		}
	    }
	}
	else
	{
	    if (idFromDTRel(tab, attr.rel) >= 0)
	    {
		for (int i = 0; !voided && i < tab.tab.length; ++i)
		{
		    voided = findDTAttr(tab.tab[i], attr, owner, name, schema, null);
		}
	    }

	    voided = voided || par != null &&
		findDTAttr(par, attr, owner, name, schema, par.parent);
	}

	return voided;
    }

    public int findDTAttr(DTTable tab, DTRel rel, Edge expr)
    {
	int result = 0;

	if (tab.attr != null)
	{
	    // A pending unnamed save with an expression, and with neither bit 4 nor bit 8 set, means
	    // names must also match the underlying source column at the same position.
	    boolean ahead = tab.save != null &&
		tab.save != rel && tab.save.name == null &&
		tab.exp != null && (tab.save.type & 0xc) == 0;

	    DTRel fn = ahead?tab.save:rel;
	    String as = (String)expr.obj;

	    for (int i = 0; result <= 0 && i < tab.attr.length; ++i)
	    {
		if (tab.attr[i].rel == fn)
		{
		    Edge save;

		    if (!as.equals(tab.attr[i].name) || ahead &&
			    ((save = ((Node)tab.exp.obj).edge[i]).op != 5 ||
			    ((DTAttr)save.obj).rel != rel ||
			     !as.equals(((DTAttr)save.obj).name)))
		    {
			result = -1;
		    }
		    else
		    {
			result = 1;
			expr.op = 5;
			expr.obj = tab.attr[i];
		    }
		}
	    }
	}

	return result;
    }

    public boolean findDTAttr(DTTable tab, DTRel rel, Edge expr,
	String owner, String name, boolean schema, int base)
    {
	String as = (String)expr.obj;
	boolean voided = false;

	for (int i = 0; !voided && i < tab.attr.length; ++i)
	{
	    if ((voided = as.equals(tab.attr[i].name) && tab.attr[i].rel == rel &&
		findDTAttr(tab, tab.attr[i], owner, name, schema, tab.parent)))
	    {
		expr.op = 5;
		expr.obj = tab.attr[i];
		ctStack.set(base);
		ctStack.replace(new StackDescr(tab.attr[i].type));
	    }
	}

	return voided;
    }

    public int findDTAttr(DTTable tab, Edge expr) throws DTException
    {
	int result = DVATTR;
	boolean voided = false;

	while (!voided && tab != null)
	{
	    if (tab.save != null)
	    {
		voided = findDTAttr(tab, tab.save, expr) > 0;
	    }
	    else if (tab.relTab != null)
	    {
		for (int i = 0; i < tab.relTab.length; ++i)
		{
		    if (voided = findDTAttr(tab, i, expr))
		    {
			break;
		    }
		}
	    }

	    if (!voided)
	    {
		tab = tab.parent;
		// Once the search moves into a parent table, the result is marked as an outer attribute.
		result = DVOATTR;
	    }
	}

	if (tab == null)
	{
	    // The whole chain of parents was searched without finding the name.
	    throw new DTException(52, expr);
	}

	return result;
    }

    public DTAttr findDTAttrEx(DTRel rel) throws DBException
    {
	// Subroutine of findDTAttr()

	DTAttr attr = null;

	stackOver(0, 4);

	if (adtSearchEx())
	{
	    attr = setDTAttrEx(rel);
	}

	stackDrop(4);

	return attr;
    }

    // Locate table for relation
    public DTTable findDTRel(DTRel rel) throws DTException
    {
	stack.pushValue((byte)65, rel.catalog);
	stack.pushValue((byte)65, rel.owner);
	stack.pushValue((byte)65, rel.name);

	try
	{
	    DTTable ret;

	    if (tabSearchEx())
	    {
		byte type = (byte)stack.popValue().toLong().intValue();
		DTTable us;

		stackDrop(1);

		switch (type)
		{
		    case 1:
			us = setDTRel(rel);		
			rel.meta = newDBMeta(rel.catalog, rel.owner, rel.name, 1);
			break;

		    case 2:
			// For non-table entries, the remaining ten catalog values are dropped before the view
			// lookup pushes its own keys.
			stackDrop(10);

			stack.pushValue((byte)65, rel.name);
			stack.pushValue((byte)65, rel.owner);
			stack.pushValue((byte)65, rel.catalog);

			if (viewSearch())
			{
			    Value viewValue = stack.popValue();

			    stack.popValue();

			    String query = stack.popValue().toString();
			    Edge[] expr = new Edge[]{parse(null, query, 950)};
			    Node save = (Node)expr[0].obj;

			    // The edge list of the parsed view is extended with the view's name, owner,
			    // catalog (the session catalog when none is given) and the value from the catalog,
			    // before the view is analysed.
			    save.edge = new Edge[]{save.edge[0],
				new Edge(7, rel.name),
				new Edge(7, rel.owner),
				new Edge(7, rel.catalog != null?
				rel.catalog:session.catalogName),
				new Edge(viewValue)};

			    analyse(expr, 0);
			    us = (DTTable)expr[0].obj;
			}
			else
			{
			    us = null;
			}
			break;

		    default:
			stackDrop(10);
			us = null;
			break;
		}
		
		ret = grantAttach(us, rel);
	    }
	    else
	    {
		ret = null;
	    }

	    return ret;
	}
	catch (DBException e)
	{
	    throw new DTException(e);
	}
    }

    public void firmTable(Edge expr, DTTable tab)
    {
	expr.op = 3;
	expr.obj = tab;
	curTable = tab.parent;
	ctStack.replace(new StackDescr((byte)3, 0, 0, 0, 0L, 0L));
    }

    public void forceResult(TypeDescr tr, Edge expr) throws DTException
    {
	forceResult(tr, ctStack.at(0), expr);
    }

    public void forceResult(TypeDescr typ, TypeDescr tsub, Edge expr)
	throws DTException
    {
	int[] trange = NodeDescr.type(using, typ);
	int[] prange = NodeDescr.type(using, tsub);
	int result = using.resolve(tsub, prange, typ, trange);

	if (result == 0 && (trange[0] & prange[1]) == 0 || typ.obj != null &&
		tsub.type != 9 && tsub.obj != null &&
		!tsub.obj.isSuper(typ.obj))
	{
	    result = 3;
	}

	if (result != 0)
	{
	    throw new DTException(result, expr);
	}
    }

    public Interpretable[] generate(Edge expr) throws DTException, DBException
    {
	throw new DTException(100, expr);
    }

    public void generate(Vector code, DTAttr pad)
    {
    }

    void generate(Vector code, Edge expr) throws DTException, DBException
    {
	throw new DTException(100, expr);
    }

    public DTComponent getComponent(int component)
    {
	DTComponent impl = componentInstances[component];

        // Component instances are created lazily. If creation fails, the shared default is cached
        // in that slot so the attempt is not repeated.
        if (impl == null)
	{
	    impl = (DTComponent)componentClasses[component].makeInstance(
		session, initArgs);

	    if (impl == null)
	    {
		impl = componentDefault;
	    }

	    componentInstances[component] = impl;
	}

	return impl;
    }

    public int getIndexMode(DBStnt stnt, DBMeta meta)
    {
	int mode = session.indexMeta;
	Jit jit = DBSystem.getJit(stnt, meta);

	if (jit != null)
	{
	    mode = jit.getMode(mode);
	}

	return mode;
    }

    // Argument edges of the expression saved for a table, or null

    public Edge[] getSaveArgs(DTTable tab)
    {
	Edge[] ret = null;

	if (tab.exp != null && tab.exp.op == 4)
	{
	    Node save = (Node)tab.exp.obj;

	    switch (tab.op)
	    {
		case 10:
		case 12:
		    ret = ((Node)save.edge[0].obj).edge;
		    break;

		default:
		    if (tab.comp == COMP_SET)
		    {
			save = (Node)save.edge[0].obj;
		    }

		    ret = save.edge;
		    break;
	    }
	}

	return ret;
    }

    // Resolve a table reference and advance the type stack
    public Edge getTable(Edge expr) throws DTException
    {
	switch (expr.op)
	{
	    case 4:
		Edge[] save = new Edge[]{expr};

		analyse(save, 0);
		expr = save[0];
		break;

	    case 7:
	    case 11:
		getTable(expr, (String)expr.obj, session.database, session.catalogName);
		break;

	    default:
		break;
	}

	ctStack.up();

	return expr;
    }

    public void getTable(Edge expr, String cn, String uid, String tid) throws DTException
    {
	DTTable tab = findDTRel(new DTRel(cn, uid, tid));

	if (tab != null)
	{
	    expr.op = 3;
	    expr.obj = tab;
	    ctStack.replace(new StackDescr((byte)3, 0, 0, 0, 0L, 0L));
	}
	else
	{
	    throw new DTException(51, expr);
	}
    }

    // Nearest enclosing variable scope block

    public DTTable getVarBlock()
    {
	DTTable tab;

	// There is no null check, so the chain of current tables must contain an op 17 block.
	for (tab = curTable; tab.op != 17; tab = tab.parent)
        {
	}

	return tab;
    }

    public boolean indexConstraint(KeyedAccess ctl, int mode, ConstraintReference recursive)
	throws DBException
    {
	boolean drop = false;
	boolean act = false;
	int op;

	// Constraints with either 0x80080 bit set scan every table that refers to this relation. For
	// each one, the entries up to the last handled table id are skipped before the scan continues.
	if ((ctl.mode & 0x80080) != 0)
	{
	    if ((op = mode & 3) != 0)
	    {
		long tableId = 0L;

		for (boolean first = true;;)
		{
		    if (act)
		    {
			// Skip forward past the entry just handled

			for (boolean actFirst = true; act; actFirst = false)
			{
			    stack.pushValue((byte)65, recursive.rel.name);
			    stack.pushValue((byte)65, recursive.rel.owner);
			    stack.pushValue((byte)65, recursive.rel.catalog);

			    if (!fndxScanEx(actFirst))
			    {
				break;
			    }

			    act = tableId != stack.popValue().toLong().longValue();
			    stackDrop(5);
			}
		    }

		    stack.pushValue((byte)65, recursive.rel.name);
		    stack.pushValue((byte)65, recursive.rel.owner);
		    stack.pushValue((byte)65, recursive.rel.catalog);

		    if (!fndxScanEx(first))
		    {
			break;
		    }

		    tableId = stack.popValue().toLong().longValue();
		    stackDrop(1);

		    act = indexConstraint_(ctl, op, recursive);
		    drop = drop || act;
		    first = false;
		}
	    }
	}
	else if ((op = mode & 5) != 0)
	{
	    stackOver(0, 3);
	    stackOver(2, 1);
	    drop = indexConstraint_(ctl, op, recursive);
	}

	return drop;
    }

    public boolean indexConstraint_(KeyedAccess ctl, int mode, ConstraintReference recursive) throws DBException
    {
	boolean drop = false;
	ConstraintReference rec;

	// The walk goes through earlier builds in the reference chain, looking for a table that is
	// already being built.
	if ((rec = recursive.prior) != null)
	{
	    while (!drop && rec.prior != null)
	    {
		stackOver(0, 3);

		// The three pops are compared with name, then catalog, then owner. drop becomes true only
		// if all three match.
		drop = stack.popValue().toString().equals(rec.rel.name);
		drop = stack.popValue().toString().equals(rec.rel.catalog) &&
		    drop;
		drop = stack.popValue().toString().equals(rec.rel.owner) &&
		    drop;

		rec = rec.prior;

		if (drop)
		{
		    // Reference back into a build in progress: add a
		    // placeholder constraint completed later

		    DBConstraint cons = new DBConstraint(null, null,
			512, null, null);

		    recursive.build.addElement(cons);

		    // Every index between the current build and the matched ancestor is marked with 0x200,
		    // which flags it as part of a cycle.
		    do
		    {
			((KeyedAccess)(recursive = recursive.prior).index).mode |= 
			    0x200;
		    } while (recursive != rec);

		    if (rec.recursive == null)
		    {
			rec.recursive = new Vector();
		    }

		    rec.recursive.addElement(cons);
		}
	    }
	}

	if (!drop)
	{
	    stackOver(2, 1);
	    String owner = stack.popValue().toString();

	    stackOver(1, 1);
	    String catalog = stack.popValue().toString();

	    stackOver(0, 1);
	    String relation = stack.popValue().toString();
	    DTRel rel = new DTRel(relation, owner, catalog);

	    compile(rel);

	    DTTable coltab = (ctl.mode & 0x80080) != 0
		?new DTTable(1):null;

	    KeyDescr[] ck = buildKeysEx(null, coltab);

	    stackOver(1, 3);

	    KeyedAccess rk = newKeyedIndexEx(rel, ck, ck != null?ck.length:0);
	    DBConstraint[] constraint = null;

	    if (rk == null)
	    {
		throw new DBException(16, "REFERENCES table missing: " +
		    owner + "." + relation);
	    }

	    // Check for legal key modes, clear adjusted options

	    if (coltab != null)
	    {
		// For a foreign-key column list, the referenced key kind decides which requested actions
		// are kept. Unsupported actions are cleared or turned into bit 8.
		switch (rk.mode & 0x70)
		{
		    case 16:
			mode &= ~2;
			break;

		    case 32:
			if ((mode & 2) != 0)
			{
			    coltab = null;
			}
			break;

		    case 48:
			if ((mode & 2) != 0)
			{
			    mode = (mode & ~2) | 8;
			}
			break;

		    default:
			break;
		}

		switch (rk.mode & 0xe)
		{
		    case 2:
			mode &= ~1;
			break;

		    case 6:
			if ((mode & 1) != 0)
			{
			    mode = (mode & ~1) | 8;
			}
			break;

		    default:
			break;
		}

		if (mode != 0)
		{
		    recursive.index = rk;
		    rk.mode |= 0xc00;

		    constraint = allIndex(rel, mode, coltab, recursive);
		    drop = true;
		}
	    }

	    addConstraint(recursive.build, (rk.mode & 0x80080) != 0 ? ctl : rk,
		(DBTable)rel.getCompile(), rk.mode,
		constraint, (rk.mode & 0x80080) != 0 ? rk : ctl);

	    // Complete placeholder constraints of recursive references

	    if (recursive.recursive != null)
	    {
		for (int i = 0; i < recursive.recursive.size(); ++i)
		{
		    DBConstraint cons = (DBConstraint)recursive.recursive.elementAt(i);

		    cons.tab = (DBTable)rel.getCompile();
		    cons.ctl = rk;
		    cons.mode |= rk.mode;
		    cons.constraint = constraint;
		    cons.ref = ctl;
		}

		recursive.recursive = null;
	    }
	}

	// Drops the three name entries and one more that the caller left on the stack.
	stackDrop(3 + 1);

	return drop;

    }

    public DTAttr[] listDTAttr(DTRel rel) throws DBException
    {
	DTAttr[] vec = null;
	DTAttr[] head = new DTAttr[1];
	int i;

	// The list grows by one for each column found, and it stays null for a relation with no
	// columns.
	for (i = 0; (head[0] = findDTAttr(rel, i == 0)) != null; ++i)
	{
	    vec = (DTAttr[])DTCatalog.ArrCombine(new DTAttr[i + 1], vec, i,
		head);
	}

	return vec;
    }

    public Node listDTAttr(DTTable tab) throws DTException
    {
	Node ret = null;

	if (tab.save == null)
	{
	    for (int table = 0; table < tab.relTab.length; ++table)
	    {
		Node node = listDTAttr(tab, table);

		if (ret == null)
		{
		    ret = node;
		}
		else if (node.edge != null)
		{
		    ret.edge = ret.edge != null?(Edge[])DTCatalog
			.ArrCombine(new Edge[ret.edge.length +
			node.edge.length], ret.edge, ret.edge.length,
			node.edge):node.edge;
		}
	    }
	}
	else
	{
	    ret = save(tab, tab.save, tab.save);
	}

	return ret;
    }

    public Node listDTAttr(DTTable tab, int table) throws DTException
    {
	DTRel tref = tab.relTab[table].rel;

	for (;;)
	{
	    DTRelTab[] link = tab.relTab;

	    if ((tab.flag & 2) != 0 || tab.save != null)
	    {
		return save(tab, tab.save != null?tab.save:link[table].rel, tref);
	    }

	    if (tab.op == 1)
	    {
		try
		{
		    DTAttr[] attr = listDTAttr(link[table].rel);
		    Edge[] save = new Edge[attr.length];

		    // Columns are placed by their sequence number, whatever order the scan returns them
		    // in; the result is 1-based, so seq 1 goes to slot 0.
		    for (int seq = 1; seq <= attr.length; ++seq)
		    {
			for (int i = 0; i < attr.length; ++i)
			{
			    DTAttr au = attr[i];

			    if (au.seq == seq)
			    {
				au.rel = tref;
				save[seq - 1] = new Edge(au);
			    }
			}
		    }

		    return new Node("seq", save);
		}
		catch (DBException e)
		{
		    throw new DTException(e);
		}
	    }

	    tab = link[table].table;
	    table = relParent(link, table);
	}
    }

    public synchronized DBTable makeDBTable(DBStnt stnt, long ctl, int bid, int eid) throws DBException
    {
	DBTable tab;

	this.stnt = stnt;

	switch (bid)
	{
	    default:
		tab = null;
		break;

	    case 1:
	    case 4:
		if (fetchTable(stack, ctl))
		{
		    String catalog = stack.popValue().toString();
		    String owner = stack.popValue().toString();
		    String name = stack.popValue().toString();
		    stackDrop(2);

		    DTRel r = new DTRel(name, owner, catalog);

		    r.compile = tab = newDBTable(stnt, catalog, owner, name, bid);
		    r.meta = tab.getMeta();

		    allIndex(r, 0, null, null);
		}
		else
		{
		    tab = null;
		}
		break;
	}

	return tab;
    }

    public void mergeIntervalPrec(TypeDescr a, TypeDescr b)
    {
	// TOPSUB maps the low four bits of each interval type to its highest set bit. SPAN gives the
	// width to take off a field whose leading unit is below the merged leading unit.
	int ai = TOPSUB[a.type & 0xf];
	int bi = TOPSUB[b.type & 0xf];
	int ti = TOPSUB[ai | bi];
	int size = SPAN[ai | bi];

	// For example, ai 2 and bi 1 give index 3, TOPSUB 2 and SPAN 2, so b's length is reduced by 2
	// before the lengths are compared.
	if (ai < ti)
	{
	    a.len -= size;
	}

	if (bi < ti)
	{
	    b.len -= size;
	}

	if (b.len > a.len)
	{
	    a.len = b.len;
	}
    }

    public DBMetaVariable newDBMeta(String name, int id, ColDescr[] cdesc)
    {
	// For type 1 on this schema name, the id is switched to 4 before it goes into the DBTableId.
	if (id == 1 && name.equals("definition_schema"))
	{
	    id = 4;
	}

	// Pops happen in reverse order of the pushes made by callers such as newSortable. objectFile
	// comes off the stack first and recl comes off last.
	String objectFile = stack.popValue().toString();
	String objectSpace = stack.popValue().toString();
	int varCount = stack.popValue().toLong().intValue();
	int recAlloc = stack.popValue().toLong().intValue();
	String dataSpace = stack.popValue().toString();
	DBTableId tid = new DBTableId(name, dbCatalog,
	    stack.popValue().toLong().longValue(), id);
	int kind = stack.popValue().toLong().intValue();
	String fileName = stack.popValue().toString();
	int blkl = stack.popValue().toLong().intValue();
	int recl = stack.popValue().toLong().intValue();
	DBMetaVariable meta;

	// Only kinds 3 to 6 produce meta, and any other kind returns null. Kind 3 uses the session's
	// base meta, while the other kinds use the index meta.
	switch (kind)
	{
	    case 3:
	    case 4:
	    case 5:
	    case 6:
		meta = new DBMetaVariable(
		    tid, dataSpace, fileName,
		    blkl, recl, varCount, recAlloc,
		    objectSpace != null?new DBMetaObject(
			new DBTableId(tid.dbName, tid.dbCatalog, tid.idTab, 5),
			objectSpace, objectFile):null, cdesc != null?cdesc:
		    new ColDescr[0], null, kind == 3?
			session.baseMeta:session.indexMeta);
		break;

	    default:
		meta = null;
	}

	return meta;
    }

    public DBMetaVariable newDBMeta(String catalog, String owner, String name, int type) throws DBException
    {
	// The one-element null array acts both as the starting column list and as the filler appended
	// when the list grows. A table with no columns therefore still passes a one-element array.
	ColDescr[] empty = {null};
	ColDescr[] cdesc = empty;
	boolean found = false;

	do
	{
	    stack.pushValue((byte)65, name);
	    stack.pushValue((byte)65, owner);
	    stack.pushValue((byte)65, catalog);

	    // The first scan call starts a new scan because found is false, and later calls continue
	    // it; the loop ends when the scan reports nothing more.
	    if (found = allaScan(!found))
	    {
		stackCtl(6, 3);

		String cn = stack.popValue().toString();
		Value nullOk = stack.popValue();
		stackDrop(3);

		long seq = stack.popValue().toLong().longValue();
		int part = stack.popValue().toLong().intValue();

		byte type0;
		int width = 0;

		// A mark of 0 on the null indicator gives column type 2 with width 0, and no type lookup
		// is made. Otherwise the declared type is looked up, and type 69 is the fallback when no
		// entry is found.
		if (nullOk.getMark() == 0)
		{
		    type0 = 2;
		}
		else
		{
		    stack.pushValue((byte)65, name);
		    stack.pushValue((byte)65, owner);
		    stack.pushValue((byte)65, catalog);
		    stack.pushValue((byte)65, cn);

		    if (ddtSearchEx())
		    {
			stackDrop(3);

			width = stack.popValue().toLong().intValue();
			type0 = DTCatalog.typeLookup(
			    stack.popValue().toString());
		    }
		    else
		    {
			type0 = 69;	
		    }
		}

		// Grow the column array up to this column's sequence number

		while (cdesc.length < seq)
		{
		    cdesc = (ColDescr[])DTCatalog.ArrCombine(
			new ColDescr[cdesc.length + 1], cdesc, cdesc.length, empty);
		}

		// Sequence numbers are 1-based, so seq 3 fills cdesc[2]. The loop above pads the array
		// with null entries for any sequence numbers that never appear.
		cdesc[(int)seq - 1] = new ColDescr(type0, width, part);
	    }
	} while (found);

	return newDBMeta(owner, type, cdesc);
    }

    public DBTable newDBTable(DBStnt stnt, String catalog, String owner, String name, int type) throws DBException
    {
	DBMeta meta = newDBMeta(catalog, owner, name, type);

	return meta != null?meta.makeTable(stnt, 0):null;
    }

    public KeyDescr newKey(DTAttr attr)
    {
	return new KeyDescr(attr.type.type, attr.type.width,
	    attr.disp, (attr.type.flag & 1) == 0);
    }

    public KeyDescr[] newKey(DTAttr[] a)
    {
	KeyDescr[] k = new KeyDescr[a.length];

	for (int i = 0; i < a.length; ++i)
	{
	    k[i] = newKey(a[i]);
	}

	return k;
    }

    public int newKeyEx(Vector vector, DTTable tab) throws DBException
    {
	// Optionally add to table attach list and keys

	DTAttr attr = findDTAttrEx(null);
	// A popped value of 0 marks the key column as descending. Flag bit 1 is set on the attribute
	// type, and newKey reads it as not ascending.
	boolean desc = stack.popValue().toLong().intValue() == 0;

	if (attr != null)
	{
	    if (desc)
	    {
		attr.type.flag |= 1;
	    }

	    if (tab != null)
	    {
		tab.attach(new DTAttr[]{attr});
	    }

	    if (vector != null)
	    {
		vector.addElement(newKey(attr));
	    }
	}

	return attr != null?attr.seq:0;
    }

    public KeyedAccess newKeyedIndex(DBStnt stnt, String table, KeyDescr[] col, int min, int data, DBMeta unbound) throws DBException
    {
	DBMetaKeyed meta = newKeyedMeta(table, col, min, data, unbound);

	return meta != null?meta.makeKeyed(stnt, 0):null;
    }

    public KeyedAccess newKeyedIndexEx(DBTable rangeTab, DBMeta unbound,
	KeyDescr[] col, int min) throws DBException
    {
	// Reuse an index already chained to the table, else create one

	stackOver(0 + 1, 1);
	String db = stack.popValue().toString();
	KeyedAccess ka;

	stackOver(0, 3);

	if (xndxSearchEx())
	{
	    stackDrop(3);

	    stackOver(5, 1);
	    long tn = stack.popValue().toLong().longValue();
	    stackOver(7, 1);
	    int data = stack.popValue().toLong().intValue();

	    StackCtl saveExtract = new StackCtl(6, 2);

	    saveExtract.exec(stack);
	    saveExtract.exec(stack);

	    // An existing index is matched by both table id and database name.
	    for (ka = rangeTab.head;
		ka != null && (tn != ka.getMeta().id.idTab ||
		!db.equals(ka.getMeta().id.dbName));
		ka = ka.chain);

	    if (ka != null)
	    {
		// A reused index takes the longer key when it is given more columns than it already has.
		if (col != null && col.length > ka.count)
		{
		    ka.setKey(col);
		}

		stackDrop(10); 
	    }
	    else if ((ka = newKeyedIndex(stnt, db, col != null?col:
		EMPTY_KEYS, min, data, unbound)) != null)
	    {
		// When the head of the chain has the 0x80 bit set, it stays first and the new index goes
		// in after it.
		if (rangeTab.head != null &&
			(((KeyedAccess)rangeTab.head).mode & 0x80) != 0)
		{
		    ka.chain = rangeTab.head.chain;
		    rangeTab.head.chain = ka;
		}
		else
		{
		    ka.chain = rangeTab.head;
		    rangeTab.head = ka;
		}
	    }
	}
	else
	{
	    ka = null;
	}

	stackDrop(3);

	return ka;
    }

    public KeyedAccess newKeyedIndexEx(DTRel rel, KeyDescr[] col,
	int min) throws DBException
    {
	return newKeyedIndexEx((DBTable)rel.getCompile(), rel.meta, col, min);
    }

    public DBMetaKeyed newKeyedMeta(String col, KeyDescr[] k, int min, int data, DBMeta unbound)
    {
	if (unbound != null)
	{
	    stackOver(7, 1);

	    DBSystem.setKey(stnt, unbound, stack.popValue().toString());
	}

	DBMetaVariable meta = newDBMeta(col, 2, null);
	DBMetaKeyed ret;

	if (meta != null)
	{
	    int mask = getIndexMode(stnt, meta);

	    KeyDescr[] full;

	    if ((mask & 1) == 0 && unbound != null)
	    {
		// Map key displacements through the unbound meta

		full = new KeyDescr[k.length];

		for (int snr = 0; snr < k.length; ++snr)
		{
		    full[snr] = new KeyDescr(k[snr].type,
			k[snr].len, unbound.getDisp(k[snr].disp), k[snr].asc);
		}
	    }
	    else
	    {
		full = k;
	    }

	    ret = new DBMetaKeyed(meta.id, meta.fileDataSpace,
		meta.fileName, meta.blkl, meta.recl, meta.varCount, meta.recAlloc,
		meta.metaObject, data, min, k, mask, full);
	}
	else
	{
	    ret = null;
	}

	return ret;
    }

    public Sortable newSortable(DBStnt stnt, KeyDescr[] col, int min, int data, DBMeta unbound) throws DBException
    {
	DBMetaKeyed meta = newKeyedMeta(session.database, col, min, data, unbound);

	return meta != null?meta.makeSortable(stnt, 0):null;
    }

    public Sortable newSortable(KeyDescr[] col, int min, boolean memory)
	throws DBException
    {
	// Each record holds the key bytes plus 8 and 1 more bytes; both the block choice and the meta
	// pushed below depend on this length.
	int recl = Keyed.length(col, col.length) + 8 + 1;
	// The first guess of record count is three records plus 42 bytes, and count 4 turns on the
	// block growth loop in blockSelect.
	int blkl = blockSelect(recl, recl * 3 + 42, 4);

	String saveName = "_" + SyntaxComponent.uniqueName();

	// Meta description consumed by newDBMeta()

	stack.pushValue((byte)19, new Long(recl));
	stack.pushValue((byte)19, new Long(blkl));
	stack.pushValue((byte)65, saveName + ".ndx");
	stack.pushValue((byte)19, new Long(4L));
	stack.pushValue((byte)19, new Long(4094L));
	stack.pushValue((byte)66, "");
	stack.pushValue((byte)19, new Long(0L));
	stack.pushValue((byte)19, new Long(0L));

	// The last two pushes are popped first by newDBMeta, as objectFile and objectSpace, so the
	// memory and non-memory cases differ only in the object space entries.
	if (memory)
	{
	    stack.pushValue((byte)66, "");
	    stack.pushValue((byte)65, saveName + ".dat");
	}
	else
	{
	    stack.pushValue((byte)66, (byte)2);
	    stack.pushValue((byte)66, (byte)2);
	}

	Sortable s = null;
	DBMetaKeyed meta = newKeyedMeta(session.database, col, min, 0, null);

	if (meta != null)
	{
	    s = meta.makeSortable(stnt, 0);
	    s.putLink(stnt.temp);
	    stnt.temp = s;
	}

	return s;
    }

    public DTTable nextTable(DTTable tab)
    {
	DTTable to = new DTTable(2);

	to.attach(tab);
	to.flag |= tab.flag & 2;
	to.parent = curTable;
	curTable = to;

	return to;
    }

    public DTTable nextTable(Edge expr) throws DTException
    {
	return nextTable((DTTable)getTable(expr).obj);
    }

    public NodeDescr nodeResult(NodeDescr node, Edge expr) throws DTException
    {
	// Match the argument types on the stack against each entry of the
	//	chain; the first match decides the result type.

	int[] onProp = null;
	StackDescr on = null;
	NodeDescr onde = null;
	int result;

	using.startScan();

	do
	{
	    int[] lhsProp = null;
	    StackDescr lhs = null;

	    result = 0;
	    using.nextScan();

	    if (node.arg != null)
	    {
		for (int i = 0; result == 0 && i < ctStack.count(); ++i)
		{
		    StackDescr rhs = ctStack.at(i);
		    int[] rhsProp = NodeDescr.type(using, rhs);
		    int argType = node.arg[i];

		    if ((rhsProp[1] & argType) == 0)
		    {
			result = 3;
		    }
		    else if ((argType & 0x2000) != 0)
		    {
			// The arguments need to be at the same base type

			if (lhsProp == null)
			{
			    lhsProp = rhsProp;
			    lhs = rhs;
			    using.resolve(lhs, argType & 0x3ff);
			}
			else if ((lhsProp[1] & rhsProp[1]) != 0)
			{
			    result = using.resolve(rhs, rhsProp, lhs, lhsProp);

			    if (result == 0 && lhsProp[0] < rhsProp[0])
			    {
				lhsProp = rhsProp;
				lhs = rhs;

				// When the wider type falls outside the allowed argument mask, its rank is shifted
				// left until it is inside the mask. lhs is then cleared so the result is built
				// from the rank instead of the operand.
				if ((rhsProp[0] & argType) == 0)
				{
				    while ((rhsProp[0] & argType) == 0)
				    {
					rhsProp[0] <<= 1;
				    }

				    lhs = null;
				}
			    }
			}
			else
			{
			    result = 3;
			}
		    }
		    else
		    {
			result = using.force(rhs, rhsProp, argType);
		    }
		}
	    }

	    if (result == 0)
	    {
		if (onde == null)
		{
		    onde = node;
		    on = lhs;
		    onProp = lhsProp;
		}

		using.saveScan();
	    }

	    node = node.chain;
	} while (node != null);

	if (onde != null &&
	    (result = using.stopScan()) == 0)
	{
	    int resultProp;
	    TypeDescr ret;

	    if (((resultProp = onde.ret) & 0x2000) != 0 &&
		onProp != null)
	    {
		resultProp = onProp[0];

		// Results of rank 64 or 256 are always rebuilt from the property bits and never copy the
		// operand descriptor.
		switch (resultProp & 0x3ff)
		{
		    case 64:
		    case 256:
			ret = null;
			break;

		    default:
			ret = on;
			break;
		}
	    }
	    else
	    {
		ret = null;
	    }

	    if (ret == null)
	    {
		ret = NodeDescr.argToDescr(resultProp);
	    }

	    ctStack.replace(new StackDescr(ret));
	}
	else if (expr != null)
	{
	    throw new DTException(result, expr);
	}

	return onde;
    }

    public boolean objKey(DTAttr attr)
    {
	boolean key;

	switch (attr.type.type)
	{
	    case 2:
		key = true;
	       	break;

	    case 69:
		key = attr.type.len > 256;
	       	break;

	    case 70:
		key = attr.type.len > 128;
	       	break;

	    default:
		key = false;
		break;
	}

	return key;
    }

    // Test if any key column is of an object-like type

    public boolean objKey(DTAttr[] key)
    {
	boolean result = false;

	for (int i = 0; !result && i < key.length; ++i)
	{
	    result = objKey(key[i]);
	}

	return result;
    }

    public Edge parse(DTUsing using, String query, int scan) throws DTException
    {
	return baseComponent.parser(session, using, query, scan);
    }

    protected void putDescr(String name, int mode, int ret, int[] arg, byte extra, Class vector)
    {
	NodeDescr node = new NodeDescr(name, mode, ret, arg, extra, vector);
	NodeDescr base;

	// Entries with the same name are chained in the order they are registered, and nodeResult
	// takes the first match in that chain. Reordering the putDescr calls in the constructor can
	// therefore change which overload wins.
	if ((base = (NodeDescr)nodeTable.get(name)) != null)
	{
	    while (base.chain != null)
	    {
		base = base.chain;
	    }

	    base.chain = node;
	}
	else
	{
	    nodeTable.put(name, node);
	}
    }

    public boolean scanDependency(DTTable tab, Edge expr, BitMap bm)
    {
	boolean result = true;
	int id;

	switch (expr.op)
	{
	    default:
		break;

	    case 4:
	    {
		result = scanDependency(tab, (Node)expr.obj, bm);
		break;
	    }

	    case 5:
		if ((id = idFromDTRel(tab,
		      ((DTAttr)expr.obj).rel)) >= 0)
		{
		    bm.putBit(idFromDTTable(tab, tab.relTab[id].table), true);
		}
		break;

	    case 3:
		result = false;
		break;
	}

	return result;
    }

    public boolean scanDependency(DTTable tab, Node node, BitMap bm)
    {
	boolean result = true;

	if (node.edge != null)
	{
	    for (int b = 0; b < node.edge.length; ++b)
	    {
		if (!(result = scanDependency(tab, node.edge[b], bm)))
		{
		    break;
		}
	    }
	}

	return result;
    }

    public Edge scanNode(Edge top, ScanPredicate test, int mode) throws DBException
    {
	Edge[] scan = new Edge[]{top};

	if (top != null)
	{
	    scanNode(scan, 0, test, mode);
	}

	return scan[0];
    }

    public void scanNode(Edge[] expr, int id, ScanPredicate test, int mode) throws DBException
    {
	if (expr[id].op == 4)
	{
	    Node check = (Node)expr[id].obj;
	    Integer delta;

	    if ((delta = (Integer)predicateTable.get(check.name)) != null)
	    {
		int side;

		// predicateTable stores a negative value only for "not". The mode is XOR-ed with 7 to
		// invert it for the operand, and the NOT node is dropped when its operand is dropped.
		if ((side = delta.intValue()) < 0)
		{
		    // NOT: scan the operand with the mode inverted

		    scanNode(check.edge, 0, test, mode ^ 7);

		    if (check.edge[0] == null)
		    {
			expr[id] = null;
		    }
		}
		else if ((side = side ^ mode) == 7)
		{
		    scanNode(check.edge, 0, test, mode);
		    scanNode(check.edge, 1, test, mode);

		    if (check.edge[0] == null)
		    {
			expr[id] = check.edge[1];
		    }
		    else if (check.edge[1] == null)
		    {
			expr[id] = check.edge[0];
		    }
		}
		else
		{
		    // A leaf comparison has its code XOR-ed with the mode before test.scan sees it.
		    // Returning null removes the predicate from the tree.
		    check = test.scan(this, check, side, mode);

		    if (check != null)
		    {
			expr[id].obj = check;
		    }
		    else
		    {
			expr[id] = null;
		    }
		}
	    }
	}
    }

    public StackDescr
	setResult(int modes, Edge expr) throws DTException
    {
	StackDescr on = null;
	byte onClass = 0;
	Edge[] era = ((Node)expr.obj).edge;

	for (int i = 0; i < modes; ++i)
	{
	    int result = 0;
	    StackDescr mn = ctStack.at(i);

	    // The 2 flag survives on the merged result only while every operand seen so far has it.
	    if (on != null && (mn.flag & 2) == 0)
	    {
		on.flag &= ~2;
	    }

	    switch (mn.type)
	    {
		case 2:
		    if ((on = classCtl.commonSuper(on, mn)) == null)
		    {
			result = 3;
		    }
		    break;

		case 8:
		    if (on == null)
		    {
			result = 3;
			break;
		    }

		    result = using.resolve(mn, on);
		    break;

		case 9:
		    break;

		default:
		{
		    byte classOf = (byte)(mn.type & ~0xf);

		    if (on == null)
		    {
			on = mn;
			onClass = classOf;
			break;
		    }

		    int len = mn.len;

		    switch (onClass)
		    {
			case -128:
			    if (classOf != onClass)
			    {
				result = 3;
				break;
			    }

			    on.type = DBYearMonth.mergeType(on.type, mn.type);
			    mergeIntervalPrec(on, mn);
			    break;

			case -112:
			{
			    if (classOf != onClass)
			    {
				result = 3;
				break;
			    }

			    byte complete = DBDayTime.mergeType(on.type, mn.type);

			    if ((complete & 1) != 0 && mn.scale > on.scale)
			    {
				on.scale = mn.scale;
			    }

			    on.type = complete;
			    mergeIntervalPrec(on, mn);
			    break;
			}

			case 16:
			    switch (classOf)
			    {
				case 16:
				    if (mn.type > on.type)
				    {
					on.type = mn.type;
					on.len = len;
				    }
				    break;

				case 32:
				    if (on.type > 18)
				    {
					on.type = 34;
					on.len = 9;
					break;
				    }

				    on.type = mn.type;
				    on.len = len;
				    break;

				case 48:
				{
				    // intTab is indexed by the low type bits. A scale adds its digits plus one for
				    // the point before the result is compared with the decimal length.
				    int lhs = intTab[on.type & 0xf];

				    if (mn.scale > 0)
				    {
					lhs += mn.scale + 1;
				    }

				    on.type = mn.type;
				    on.len = lhs > mn.len
					?lhs:mn.len;
				    on.scale = mn.scale;
				    break;
				}

				default:
				    result = 3;
				    break;
			    }
			    break;

			case 32:
			    switch (classOf)
			    {
				case 16:
				    if (mn.type > 18)
				    {
					on.type = 34;
					on.len = 9;
				    }
				    break;

				case 32:
				    if (mn.type > on.type)
				    {
					on.type = mn.type;
					on.len = len;
				    }
				    break;

				case 48:
				    if (len > 7)
				    {
					on.type = 34;
					on.len = 9;
				    }
				    break;

				default:
				    result = 3;
				    break;
			    }
			    break;

			case 48:
			    switch (classOf)
			    {
				case 16:
				{
				    int lhs = intTab[mn.type & 0xf];

				    if (on.scale > 0)
				    {
					lhs += on.scale + 1;
				    }

				    if (lhs > on.len)
				    {
					on.len = lhs;
				    }
				    break;
				}

				case 32:
				    if (on.len > 7)
				    {
					on.type = 34;
					on.len = 9;
					break;
				    }

				    on.type = mn.type;
				    on.len = len;
				    break;

				case 48:
				    // Integer-part widths are compared without the scale. The larger scale is then
				    // added back with one for the point. For example, lengths 7 (scale 2) and 6
				    // (scale 3) give 4 and 2, max 4, and the result is 4 + 4 = 8 with scale 3.
				    if (on.scale > 0)
				    {
					on.len -= on.scale + 1;
				    }

				    if (mn.scale > 0)
				    {
					len -= mn.scale + 1;

					if (mn.scale > on.scale)
					{
					    on.scale = mn.scale;
					}
				    }

				    if (len > on.len)
				    {
					on.len = len;
				    }

				    if (on.scale > 0)
				    {
					on.len += on.scale + 1;
				    }
				    break;

				default:
				    result = 3;
				    break;
			    }
			    break;

			case 64:
			    if (classOf != onClass)
			    {
				result = 3;
			    }

			    // Mixed char/varchar widens to varchar with a
			    // 4-byte length prefix

			    if (on.type == 65 && mn.type == 66)
			    {
				on.len += 4;
				on.type = 66;
			    }
			    else if (on.type == 66 && mn.type == 65)
			    {
				len += 4;
			    }

			    if (on.len < len)
			    {
				on.len = len;
			    }
			    break;

			case 80:
			case 96:
			case 112:
			    if (classOf != onClass)
			    {
				result = 3;
			    }
			    break;

			default:
			    result = 3;
			    break;
		    }
		    break;
		}
	    }

	    if (result != 0)
	    {
		throw new DTException(result, (i < era.length)?era[i]:expr);
	    }
	}

	if (on == null)
	{
	    throw new DTException(4, expr);
	}

	return on;
    }

    public void testPrivilege(DTTable tab, DTTable up, Edge context) throws DTException
    {
	testPrivilege(tab, up, context, up != null
	    ?up.flag & 0x78:8,
	   true);
    }

    public DTRel
	testPrivilege(DTTable tab, DTTable up, Edge context, int attach, boolean select) throws DTException
    {
	DTRel tn = null;

	switch (tab.op)
	{
	    case 1:
	    case 7:
		tn = tab.relTab[0].rel;
		break;

	    case 8:
		if (select)
		{
		    if ((tab.flag & attach) != attach)
		    {
			 throw new DTException(58, context);
		    }

		    if ((attach & 0x20) != 0 && tab.exp != null)
		    {
			Edge[] arg = ((Node)tab.exp.obj).edge;

			// Every column of up must be among the granted columns

			for (int i = 0; i < up.attr.length; ++i)
			{
			    int j = 0;

			    for (; j < arg.length; ++j)
			    {
				DTAttr au = (DTAttr)arg[j].obj;

				// A granted column matches only when both its displacement and its type are equal.
				if (au.disp == up.attr[i].disp &&
					au.type.equals(up.attr[i].type))
				{
				    break;
				}
			    }

			    if (j >= arg.length)
			    {
				throw new DTException(58, context);
			    }
			}
		    }
		}

		testPrivilege(tab.tab[0], up, context, attach, false);
		break;

	    default:
		// Any access other than plain select (bit 8) needs a single-relation table with no save.
		// The exception is a save on op 2, and only when bit 0x40 is clear.
		if ((attach & ~8) != 0 && (tab.relTab.length != 1 ||
			tab.save != null && (tab.op != 2 ||
			(attach & 0x40) != 0)))
		{
		    throw new DTException(54, context);
		}

		for (int i = 0; i < tab.tab.length; ++i)
		{
		    if (i == 0)
		    {
			tn = testPrivilege(tab.tab[i], up, context, attach, select);
		    }
		    else
		    {
			testPrivilege(tab.tab[i], up, context, 8, select);
		    }
		}

		if ((attach & ~8) != 0)
		{
		    scanDTRel(tn, tab.exp);
		}
		break;
	}

	return tn;
    }

    public void trace(int level, String record)
    {
	// A message is printed only when its level is below traceCtl, so a lower level means more
	// important.
	if (level < traceCtl)
	{
	    debug.print(record);
	}
    }

    public void tracel(int level, String record)
    {
	if (level < traceCtl)
	{
	    debug.println(record);
	    debug.flush();
	}
    }

    public StackDescr typeBuild(Edge[] expr, int id) throws DTException
    {
	// The copy keeps the original expression for the error report, because typeConvert rewrites
	// expr[id] in place.
	Edge sub = expr[id].copy();

	if (typeConvert(expr, id) == 0)
	{
	    throw new DTException(111, sub);
	}

	return descrExtract(expr, id);
    }

    public static void typeConvert(byte blocker, Edge[] expr, int e)
    {
	int length = ((Value)expr[e + 1].obj).toLong().intValue();

	switch (blocker)
	{
	    case 33:
	    {
		// Float precision above 24 becomes double

		int mask;

		// A float precision above 24 is stored as a double with mask 56; otherwise the mask is 24.
		if (length > 24)
		{
		    expr[e].obj = "double";
		    mask = 56;
		}
		else
		{
		    mask = 24;
		}

		expr[e + 1].obj = new ValueDescr((byte)19, new Long(mask));
		break;
	    }

	    default:
		break;
	}
    }

    public byte typeConvert(Edge[] expr, int id) throws DTException
    {
	byte resolve;
	int op = expr[id].op;
	DTClass dtc;
	TypeDescr typ;

	if (op == 12)
	{
	    resolve = ((TypeDescr)expr[id].obj).type;
	}
	else
	{
	    if (op != 4 && op != 11 && (resolve =
		DTCatalog.typeLookup(expr[id].obj)) != 0)
	    {
		typeConvert(resolve, expr, id);
		dtc = null;
	    }
	    else
	    {
		// Test for a class type

		dtc = classCtl.findClass(expr[id]);
		resolve = dtc != null ? (byte)2 : (byte)0;
	    }

	    int param = 0;

	    if (expr.length > id + 3 && (((Value)expr[id + 3].obj).toLong().intValue() &
		1) != 0)
	    {
		param = 2;
	    }

	    int base = ((Value)expr[id + 2].obj).toLong().intValue();

	    // A negative base is clamped to 0 before the descriptor is built.
	    if (base < 0)
	    {
		base = 0;
	    }

	    typ = new TypeDescr(resolve, param, 0,
		((Value)expr[id + 1].obj).toLong().intValue(), base, 0L);
	    typ.setClass(dtc);
	    // After this point the edge holds a TypeDescr and op 12, so a repeated call takes the
	    // first branch and does no new lookup.
	    expr[id].op = 12;
	    expr[id].obj = typ;
	}

	return resolve;
    }

    public StackDescr typeLiteral(Value val)
    {
	byte type = val.getType();
	int len = 0;
	int scale = 0;

	switch (type & ~0xf)
	{
	    default:
		break;

	    case -112:
	    case 96:
	    case 112:
	    {
		ValueDateTime date;
		int t;

		if ((date = ValueDateTime.getDateTime(val)) != null &&
		    (t = date.getFraction()) > 0)
		{
		    // Scale counts the significant fraction digits

		    for (scale = 9; t % 10 == 0; --scale)
		    {
			t /= 10;
		    }
		}
		break;
	    }

	    case 16:
		len = type == 20 ? 19 : 10;
		break;

	    case 32:
		len = 56;
		break;

	    case 48:
	    {
		String lit = val.toString();
		// The length counts one byte beyond the literal text. Scale is the number of characters
		// after the first '.'; for example, "12.345" gives len 7 and scale 3.
		len = 1 + lit.length();

		int point;

		if ((point = lit.indexOf('.')) >= 0)
		{
		    scale = lit.length() - (point + 1);
		}
		break;
	    }

	    case 64:
		len = 1 + val.toString().length();
		break;
	}

	return new StackDescr(type, 0, len, scale, 0L, 0L);
    }

////////////////////////////////////////////////////////////////////////

    protected static final int[] intTab = {0, 4, 6, 11, 21};

    protected static final int[] TOPSUB =
	{0, 1, 2, 2, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8};

    protected static final int[] SPAN =
	{0, 0, 0, 2, 0, 4, 2, 4, 0, 6, 4, 6, 2, 6, 4, 6};
}
