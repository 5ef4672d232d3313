package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.ExecCall;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackEvaluate;
import COM.RalbeTo.DBSystem.StackInherits;
import COM.RalbeTo.DBSystem.StackInvoke;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackNew;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Compile-time support for Java classes used in SQL statements.
 *
 * <p>The class handles:
 * <ul>
 * <li>class references and class descriptors;
 * <li>static and instance method calls;
 * <li>constructor calls ("new") and inherits tests;
 * </ul>
 *
 * <p>The following exceptions can be raised:<ul>
 * <li>DTException - an error in sql statement detected;
 * </ul>
 */
public class BaseClassCtl extends DTClassCtl implements Loadable {

protected DTCompile system;
protected DBSession session;

protected Hashtable domainHash = new Hashtable();
protected Hashtable classHash = new Hashtable();

/**
 * Reference to the analyse phase runtime values stack control object.
 */
public DescrStack ctStack;

/**
 * Built-in class descriptor for java.lang.Math.
 */
private static final DTClass mathClass = new DTClass(
		(BaseClassCtl.mathClassCache != null) ? BaseClassCtl.mathClassCache
			: (BaseClassCtl.mathClassCache = lookupClass("java.lang.Math")), "math",
				(byte) 1, (byte) 0, 1);

/**
 * Argument match quality used in overload resolution.
 */
private static final int NONE = 0, TRANSFERRABLE = 1, EXACT = 2;

/**
 * Cached class references.
 */
static Class mathClassCache;
static Class statementClassCache;
static Class resultSetClassCache;
static Class stringClassCache;

/**
 * Analyse a class method call used as a table expression.
 */
public int analyseCall(Edge target, int ctState, int depth) throws DTException
{
Node fe = (Node) target.obj;
DTTable tabDescr = new DTTable(18);

Edge[] edge = fe.edge;

DTClass djc = findClass(edge[0]);// Class reference expression
if (djc == null)
	throw new DTException(111, edge[0]);
if (djc.getMode() == 0)
	throw new DTException(120, edge[0]);

TypeDescr ds = new TypeDescr(djc.getSqlType(), 32, 0, 0,
				0, 0);// Simple expression descriptor
ds.setClass(djc);
edge[0].op = 12;
edge[0].obj = ds;// The rule marked as already analyzed

Node fex = (Node) edge[2].obj;// Arguments list

// A call with no arguments has a null edge array, handled as N = 0.
int j, N = (fex.edge == null) ? 0 : fex.edge.length;
String[][][] javaClassMatch = new String[N][][];
for (j = 0; j < N; j++) {
	// Each argument is analysed onto the descriptor stack and popped at once; only its class match
	// lists are kept for overload resolution.
	depth = system.analyse(fex.edge, j, depth);
	javaClassMatch[j] = ctStack.at(0).getJavaClassMatch();
	ctStack.up();
}
// Restore the stack to the caller's depth before resolving, since resolve reads untyped arguments
// by stack offset.
ctStack.set(ctState);
Method method = findMethod(target, djc, javaClassMatch, false);

// A fourth edge is the result target, so the method has to return a value.
if (edge.length > 3) {// check if we have return value
	Class type = method.getReturnType();
	if (type.getName().equals(void.class.getName()))
		throw new DTException(125, edge[1]);

	TypeDescr df;
	String name = type.getName();
	// Statement and ResultSet results get special types -95 and -94 instead of a class descriptor.
	if (name.equals(((statementClassCache != null)
			? statementClassCache
			: (statementClassCache = lookupClass("java.sql.Statement")))
				.getName()))
		df = new TypeDescr((byte) -95, 0, 0, 0, 0, 0);
	else if (name.equals(((resultSetClassCache != null)
			? resultSetClassCache
			: (resultSetClassCache = lookupClass("java.sql.ResultSet")))
				.getName()))
		df = new TypeDescr((byte) -94, 0, 0, 0, 0, 0);
	else
		df = class2Descr(type, edge[1]);

	system.analyse(edge, 3);

	ctStack.set(ctState);
	// A non-zero result is an error code and is raised as is.
	j = system.using.resolve(ctStack.at(0), df);

	if (j != 0)
		throw new DTException(j, edge[1]);

	j = 1;
	TypeDescr el;
	if ((el = system.using.typeDescr(1)) != null) {
		// Flag 0x40 is set on the single result column when a type was resolved.
		el.flag |= 0x40;
	}
	tabDescr.attr = new DTAttr[j];
	tabDescr.attr[0] = new DTAttr("", el, 1, 0, null);
} else
	tabDescr.attr = new DTAttr[0];

tabDescr.exp = new Edge(fe);
target.op = 3;
target.obj = tabDescr;// The rule marked as already analyzed

return depth;
}

/**
 * Analyse an inherits test of an object against a class.
 */
public int analyseInherits(Edge target, int ctState, int depth) throws DTException
{
Edge[] edge = ((Node) target.obj).edge;

int j = system.analyse(edge, 0, depth);
depth = j;

TypeDescr du = ctStack.at(0);
if (du.type != 2)
	throw new DTException(122, edge[0]);

DTClass djc = findClass(edge[1]);
if (djc == null)
	throw new DTException(111, edge[1]);
TypeDescr ds = new TypeDescr(djc.getSqlType(), 0, 0, 0, 0, 0);
ds.setClass(djc);

// The object and the class must be related in either direction, otherwise error 123; an unrelated
// test could never succeed.
castSuper(du.obj, djc, edge[0], 123);

edge[1].op = 12;
edge[1].obj = ds;// The rule marked as already analyzed

// Return BOOLEAN type
ctStack.set(ctState);
ctStack.replace(new StackDescr((byte) 1, 0, 0, 0, 0L, 0L));

return depth;
}

/**
 * Analyse a static or instance method call.
 */
public int analyseMethod(Edge target, int ctState, NodeDescr descr, int depth)
		throws DTException
{
boolean instance = true;

Edge[] edge = ((Node) target.obj).edge;

DTClass djc = null;

// An unqualified name or a "qual" node is first tried as a class; if no class is found, the
// expression is treated as an instance target.
if (edge[0].op != 4 || ((Node) edge[0].obj).name.equals("qual")) {
	if ((djc = findClass(edge[0])) != null)
		instance = false;
}

if (instance) {
	// A "seq" wrapper around the target is dropped so only its first element is analysed.
	if (edge[0].op == 4
			&& ((Node) edge[0].obj).name.equals("seq"))
		edge[0] = ((Node) edge[0].obj).edge[0];
	depth = system.analyse(edge, 0, depth);

	// The target of an instance call has to be an object (type 2), otherwise error 112.
	if (ctStack.at(0).type != 2)
		throw new DTException(112, edge[0]);

	djc = ctStack.at(0).getJavaClass();
	ctStack.up();
} else {
	if (djc.getMode() == 0)
		throw new DTException(120, edge[0]);
	TypeDescr ds = new TypeDescr(djc.getSqlType(), 32, 0, 0,
					0, 0);
	ds.setClass(djc);
	edge[0].op = 12;
	edge[0].obj = ds;// The rule marked as already analyzed
}

Node fe = (Node) edge[2].obj;

int j, N = (fe.edge == null) ? 0 : fe.edge.length;
String[][][] javaClassMatch = new String[N][][];
for (j = 0; j < N; j++) {
	depth = system.analyse(fe.edge, j, depth);
	javaClassMatch[j] = ctStack.at(0).getJavaClassMatch();
	ctStack.up();
}
ctStack.set(ctState);

Method method = findMethod(target, djc, javaClassMatch, instance);

// Mode 22 means the call is used as a value, so void methods are rejected and the stack top
// becomes the return type.
if (descr.mode == 22) {
	if (method.getReturnType().getName().equals(void.class.getName()))
		throw new DTException(125, edge[1]);
	ctStack.replace(methodReturn(method, edge[1]));
}

return depth;
}

/**
 * Analyse a "new" constructor call.
 */
public int analyseNew(Edge target, int ctState, int depth) throws DTException
{
Edge[] edge = ((Node) target.obj).edge;

DTClass djc = findClass(edge[0]);// Class reference expression
if (djc == null)
	throw new DTException(111, edge[0]);

byte mode = djc.getMode();
// Mode 0 or 1 classes cannot be instantiated; the built-in math class has mode 1.
if (mode == 0 || mode == 1)
	throw new DTException(120, edge[0]);

TypeDescr ds = new TypeDescr(djc.getSqlType(), 32, 0, 0,
				0, 0);// Simple expression descriptor
ds.setClass(djc);
edge[2].op = 12;
edge[2].obj = ds;// The rule marked as already analyzed

Node fex = (Node) edge[1].obj;// Arguments list

int j, N = (fex.edge == null) ? 0 : fex.edge.length;
String[][][] javaClassMatch = new String[N][][];
for (j = 0; j < N; j++) {
	depth = system.analyse(fex.edge, j, depth);
	javaClassMatch[j] = ctStack.at(0).getJavaClassMatch();
	ctStack.up();
}
ctStack.set(ctState);

Constructor constructor = matchConstructor(system.using, djc, javaClassMatch,
				target, ctStack);

if (constructor == null)
	throw new DTException(116, edge[0]);

// The class reference edge now holds the chosen constructor for code generation.
edge[0].op = 10;
edge[0].obj = constructor;

ctStack.replace(new StackDescr(ds));

return depth;
}

/**
 * Check that one class is a super class of the other.
 * @param dc - first class descriptor;
 * @param ds - second class descriptor;
 * @param edge - expression reference;
 * @param code - code of error;
 * @return - true if dc is a super class of ds, false if ds is a super
 * class of dc;
 * @throws DTException - classes are unrelated.
 */
protected boolean castSuper(DTClass dc, DTClass ds, Edge edge, int code)
		throws DTException
{
// Checked in this order, so equal classes give true.
if (dc.isSuper(ds))
	return true;
if (ds.isSuper(dc))
	return false;
throw new DTException(code, edge);
}

/**
 * Check that the class of one data type descriptor is a super class of
 * the other.
 * @param dt - first data type descriptor;
 * @param ds - second data type descriptor;
 * @param edge - expression reference;
 * @param code - code of error;
 * @return - true if the first class is a super class of the second,
 * false if the second is a super class of the first;
 * @throws DTException - classes are unrelated.
 */
public boolean castSuper(StackDescr dt, StackDescr ds, Edge edge, int code)
		throws DTException
{
return castSuper(dt.obj, ds.obj, edge, code);
}

static Class lookupClass(String className)
{
try {
	return Class.forName(className);
} catch (ClassNotFoundException ex) {
	// A missing platform class is turned into an unchecked error, so the static caches need no
	// throws clause.
	throw new NoClassDefFoundError(ex.getMessage());
}
}

/**
 * Convert the class data type into Sql data type descriptor.
 * @param c - simple class;
 * @param edge - expression reference;
 * @return converted class data type descriptor;
 * @throws DTException - class unknown.
 */
public StackDescr class2Descr(Class c, Edge edge) throws DTException
{
byte type = TypeDescr.getJava2Sql(c);
if (type == 2)
	return new StackDescr(setDTClass(c, edge), edge);
// java.lang.String results get flag 64; other non-object types get no flags.
return new StackDescr(type, 0,
	(c.getName().equals(((stringClassCache != null) ? stringClassCache
			: (stringClassCache = lookupClass("java.lang.String")))
				.getName())) ? 64 : 0, 0, 0L, 0L);
}

/**
 * Determine the least upper bound in the Java class hierarchy.
 * @param ds - class descriptor;
 * @param dt - class descriptor;
 * @return common super class, null if no super is found.
 */
protected DTClass commonSuper(DTClass ds, DTClass dt) throws DTException
{

// Climb from ds until a class is found that dt descends from; a null result means no common class.
while (ds != null && !dt.isSuper(ds))
	ds = ds.getSuper();

// When dt descends from the found class, the found class is itself the answer; otherwise it is
// returned unchanged.
if (ds != null && ds.isSuper(dt))
	return dt;

return ds;
}

public StackDescr commonSuper(StackDescr ds, StackDescr dt) throws DTException
{
StackDescr dc;
if (ds == null)
	dc = dt;
else if (ds.type == 2) {
	DTClass dj = commonSuper(ds.obj, dt.obj);
	// Reuses an existing descriptor when the bound equals one of the inputs, so a new one is made
	// only for a true common ancestor.
	if (dj == ds.obj)
		dc = ds;
	else if (dj == dt.obj)
		dc = dt;
	else if (dj != null)
		dc = new StackDescr(dj);
	else
		dc = null;
} else
	dc = null;
return dc;
}

// Compile a table expression calling a class method
public void compileCall(DTTable tabDescr) throws DTException, DBException
{
Vector buffer = new Vector();
Node fex = (Node) tabDescr.exp.obj;
Method method = generateMethod(buffer, fex, true);

// With a result target the value is consumed by the call; without one, a non-void result is
// dropped so the stack stays balanced.
if (fex.edge.length > 3 ? true : false)
	;
else {// No result target: drop the returned value
	Class type = method.getReturnType();
	if (type.getName().equals(void.class.getName()) == false)
		buffer.addElement(new StackCtl(0, 2));
}

tabDescr.compile = new ExecCall(system.generate(buffer));
}

// Set the result type of a method, constructor or inherits node
public boolean evaluate(Node fe, NodeDescr fn) throws DTException
{
boolean done = true;
switch (fn.mode) {
case 22: {
	Method method = (Method) fe.edge[1].obj;
	ctStack.replace(methodReturn(method, fe.edge[1]));
	break;
	}
case 23: {
	Constructor constructor = (Constructor) fe.edge[0].obj;
	DTClass djc =
		setDTClass(constructor.getDeclaringClass(),
				fe.edge[0]);

	ctStack.replace(new StackDescr(djc, fe.edge[0]));
	break;
	}
case 24:
	ctStack.replace(new StackDescr((byte) 1, 0, 0, 0, 0L, 0L));
	break;
default:
	done = false;
	break;
}
return done;
}

/**
 * Fetch the DataBase class named on top of the values stack.
 * @return - class descriptor, null if the class is not found.
 */
protected DTClass fetchClass()
{
// Move the class name from the work stack onto the value stack; on a failed lookup the rest of the
// reference is dropped.
system.stackOver(6, 1);
Class dbClass = session.getDBClass(system.stack.popValue().toString());
session.tracel(0,0,"fetchClass() " + dbClass);
DTClass djc;

if (dbClass != null)
	djc = fetchClass(dbClass);
else {
	system.stackDrop(10);
	djc = null;
}

return djc;
}

/**
 * Create a class descriptor and register it.
 * @param dbClass - class to be described.
 * @return - new class descriptor.
 */
protected DTClass fetchClass(Class dbClass)
{
DTClass djc = new DTDBClass(system, dbClass);

// The descriptor is registered under its name in both tables, so the domain lookup and the Java
// class lookup share it.
domainHash.put(djc.getName(), djc);
classHash.put(djc.getName(), djc);

return djc;
}

/**
 * See if one of the built in classes is referred - return descriptor.
 * @param domainName - class domain name to search for;
 * @return - DT class descriptor, null if not found.
 */
public static DTClass findBuiltInClass(String domainName) {
DTClass djc;
if (domainName.equals(mathClass.getDomainName()))
	djc = mathClass;
else
	djc = null;
return djc;
}

/**
 * Get class referred by class reference expression name.
 * @return - corresponding class descriptor, null if not found.
 * @throws DBException - class lookup error.
 */
public DTClass findClass() throws DBException
{
DTClass djc;

// The three reference parts (catalog, database, name) are copied to build the lookup key; the copy
// is dropped again when the cached entry is found.
system.stackOver(0, 3);
String domainName = DTClass.makeSqlName(system.stack);
if ((djc = (DTClass) domainHash.get(domainName)) == null) {
	system.stackOver(0, 3);
	if (system.dctSearch())
		djc = fetchClass();
	else
		system.stackDrop(3);
}
else
	system.stackDrop(3);

return djc;
}

/**
 * Get class referred by class reference expression name.
 * @param edge - start node
 * @return - corresponding class descriptor, null if not found.
 * @throws DTException - class lookup error.
 */
public DTClass findClass(Edge edge) throws DTException
{
try {
	DTClass dc;

	// Only a plain name can be the built-in math class; a qualified reference always goes through
	// the catalog.
	if (edge.op == 4 ||
		(dc = findBuiltInClass((String) edge.obj)) == null) {
		loadClassReference(system.stack, edge);
		dc = findClass();
	}

	return dc;
} catch (DBException exception) {
	throw new DTException(exception);
}
}

protected Method findMethod(Edge func, DTClass djc, String[][][] javaClassMatch,
	boolean instance) throws DTException
{
Node eex = (Node) func.obj;
Edge edge = eex.edge[1];

Method method = matchMethod(system.using, djc, new Identifier(edge),
					javaClassMatch, instance, func, ctStack);
if (method == null)
	throw new DTException(114, edge);

edge.op = 10;
edge.obj = method;// The rule marked as already analyzed

return method;
}

protected byte[] generateArgs(Vector buffer, Edge[] el, Class[] dr)
		throws DTException, DBException {
// Check argument types to be correct
byte fetch[] = new byte[(dr == null) ? 0 : dr.length];
int k;
byte sqlType;

for (k = 0; k < fetch.length; k++) {
	system.generate(buffer, el[k]);
	sqlType = TypeDescr.getJava2Sql(dr[k]);
	// Any type in the -128 or -112 groups takes its actual type from the argument just generated
	// on the stack.
	switch (sqlType & ~0xf) {
	case -128:
	case -112:
		sqlType = ctStack.at(-1).type;
		break;
	}
	fetch[k] = sqlType;
}
return fetch;
}

public int generateEval(Vector buffer, Edge fn, DTTable tabDescr, int ctState)
		throws DTException, DBException
{
int k;
Node eda;

Edge[] edge = ((Node) fn.obj).edge;
for (k = 0; k < edge.length; k++) {
	eda = (Node) edge[k].obj;
	eda = (Node) eda.edge[0].obj;

	Method method = (Method) eda.edge[1].obj;
	system.generate(buffer, eda.edge[0]);
	byte fetch[] = generateArgs(buffer, ((Node) eda.edge[2].obj).edge,
						method.getParameterTypes());

	buffer.addElement(new StackEvaluate(session, fetch, method));
	TypeDescr el0 = tabDescr.attr[k].type;
	buffer.addElement(new StackBuffer(tabDescr.attr[k].rel.getCompile(),
				tabDescr.attr[k].disp, el0.type,
				el0.width, ((el0.flag & 2) == 0) ?
							2 :
							3)); 
	ctStack.set(ctState);
}

return k;
}

public void generateInherits(Vector buffer, Node fex, int ctState)
		throws DTException, DBException
{
// Op 12 means a class was resolved in analysis; otherwise the test is compiled as the constant
// true.
if (fex.edge[1].op == 12) {
	system.generate(buffer, fex.edge[0]);
	ctStack.set(ctState);
	DTClass djc = ((TypeDescr) fex.edge[1].obj).getJavaClass();
	buffer.addElement(new StackInherits(djc.getClassReference()));
}
else
	buffer.addElement(new StackLiteral(new ValueDescr(
			(byte) 1, new Boolean(true))));
ctStack.replace(new StackDescr((byte) 1, 0, 0, 0, 0L, 0L));
}

//Generate "class.method(...)".
public void generateMethod(Vector buffer, Node fex) throws DTException, DBException
{
Method method = generateMethod(buffer, fex, false);
ctStack.replace(methodReturn(method, fex.edge[1]));
}

protected Method generateMethod(Vector buffer, Node fex, boolean call)
		throws DTException, DBException
{
byte fetch[];
int ctState = ctStack.get();

Method method = (Method) fex.edge[1].obj;
Class undo;

// An instance call generates its target first so it lies below the arguments.
if (Modifier.isStatic(method.getModifiers()) == false)
	system.generate(buffer, fex.edge[0]);

fetch = generateArgs(buffer, ((Node) fex.edge[2].obj).edge,
					method.getParameterTypes());

undo = method.getReturnType();
byte sqlType = TypeDescr.getJava2Sql(undo);

// Statement and ResultSet results are retagged only for a table call, matching analyseCall.
if (call && sqlType == 2) {
	String name = undo.getName();

	if (name.equals(((statementClassCache != null) ? statementClassCache
			: (statementClassCache = lookupClass("java.sql.Statement")))
				.getName()))
		sqlType = -95;
	else if (name.equals(((resultSetClassCache != null) ? resultSetClassCache
			: (resultSetClassCache = lookupClass("java.sql.ResultSet")))
				.getName()))
		sqlType = -94;
}

buffer.addElement(new StackInvoke(session, fetch, sqlType, method));

ctStack.set(ctState);

return method;
}

public void generateNew(Vector buffer, Node fex, int ctState) throws DTException, DBException
{
Constructor constructor = (Constructor) fex.edge[0].obj;

byte fetch[] = generateArgs(buffer, ((Node) fex.edge[1].obj).edge,
						constructor.getParameterTypes());
buffer.addElement(new StackNew(session, fetch, constructor));
ctStack.set(ctState);
ctStack.replace(new StackDescr((TypeDescr) fex.edge[2].obj));
}

public void init(Object[] controls)
{
system = (DTCompile) controls[0];
session = system.session;
ctStack = system.ctStack;
}

/**
 * Put Class reference identifier ontop of the stack.
 * @param stack - values stack;
 * @param edge - class reference expression;
 */
public void loadClassReference(ValueStack stack, Edge edge) {
Edge[] el;
int k = 0;

// A plain name is qualified with the session's catalog and database; a qualified one fills only
// the parts it lacks, e.g. two parts give session catalog, given database, name.
if (edge.op != 4) {
	stack.pushValue((byte) 69, session.catalogName);
	stack.pushValue((byte) 69, session.database);
}
else {
	el = ((Node) edge.obj).edge;
	stack.pushValue((byte) 69,
		(el.length < 3) ? session.catalogName : el[k++].obj);
	stack.pushValue((byte) 69,
		(el.length < 2) ? session.database : el[k++].obj);
	edge = el[k];
}
stack.pushValue((byte) 69, edge.obj);
}

/**
 * Search identifier for given type in a string list.
 * @param list a list of strings to search to;
 * @param identifier - string value to search for;
 * @return true if the identifier is in the list.
 */
public static boolean match(String[] list, String identifier)
{
int j;

for (j = 0; j < list.length; j++)
	if (identifier.equals(list[j]))
		break;

return (j < list.length);
}

protected Constructor matchConstructor(DTUsing classSystem, DTClass djc,
		String[][][] javaClassMatch, Edge edge, DescrStack ctStack)
		throws DTException
{
Constructor matchDescr = null;

try {
	Constructor[] constructor = djc.getClassReference().getConstructors();
	int i, j, k;
	int argsSize = javaClassMatch.length;
	int sqLen = constructor.length;
	int degrate = NONE;
	boolean rough = false;
	// A candidate is EXACT when every argument matches its primary type
	// list, TRANSFERRABLE when some argument matches only the secondary one
	osc:	for (k = 0; k < sqLen; k++) {
		Constructor o = constructor[k];
		Class[] el = o.getParameterTypes();
		i = EXACT;
		if (el == null ?
			argsSize <= 0 : el.length == argsSize) {
			for (j = 0; j < argsSize; j++) {
				String type = el[j].getName();

				// A null match list means the argument type is not fixed yet (e.g. a parameter
				// marker); any parameter is accepted here and the type is bound later by resolve.
				if (javaClassMatch[j] == null) {
					rough = true;
					continue;
				}

				// An empty match list is satisfied only by a parameter that maps to SQL type 2,
				// the object type.
				if (javaClassMatch[j].length == 0) {
					if (TypeDescr.getJava2Sql(el[j]) ==
								2)
						continue;
				}
				else if (match(javaClassMatch[j][0], type))
					continue;
				else if (degrate != EXACT &&
					javaClassMatch[j].length != 1) {
					// EXACT - TRANSFERRABLE is 1, the index of the secondary type list.
					if (match(javaClassMatch[j][EXACT - TRANSFERRABLE],
							type)) {
						i = TRANSFERRABLE;
						continue;
					}
				}

				continue osc;
			}
		}
		else
			continue osc;
		if (degrate == i)
			throw new DTException(117, edge);
		// An EXACT candidate is never replaced; a TRANSFERRABLE one is replaced by the first EXACT
		// found later.
		if (degrate != EXACT) {
			degrate = i;
			matchDescr = o;
		}
	}

	// Bind the still-untyped arguments only after a single candidate is chosen, so an ambiguity
	// error comes before any binding.
	if (rough == true && matchDescr != null) {
		resolve(classSystem, matchDescr.getParameterTypes(),
					javaClassMatch, 0, edge, ctStack); 
	}
} catch (NoClassDefFoundError exception) {
	matchDescr = null;
}

return matchDescr;
}

protected Method matchMethod(DTUsing classSystem, DTClass djc, Identifier mn,
		String[][][] javaClassMatch, boolean instance, Edge edge,
		DescrStack ctStack)
		throws DTException
{
Method matchDescr = null;

try {
	Method[] methods = djc.getClassReference().getMethods();
	int i, j, k;
	int argsSize = javaClassMatch.length;
	int sqLen = methods.length;
	int degrate = NONE;
	boolean rough = false;
// Same scan as matchConstructor, restricted to public methods whose name matches; a second
// candidate of the best grade so far raises error 113.
o:	for (k = 0; k < sqLen; k++) {
		Method o = methods[k];
		if (mn.equals(o.getName()) == true) {
			// A static method is skipped for an instance call and an instance method for a class
			// call, so both kinds of the same name never compete.
			if (Modifier.isStatic(o.getModifiers()) ?
					instance : !instance)
				continue o;
			Class[] el = o.getParameterTypes();
			i = EXACT;
			if (el == null ?
				argsSize <= 0 : el.length == argsSize) {
				for (j = 0; j < argsSize; j++) {
					String type = el[j].getName();
					if (javaClassMatch[j] == null) {
						rough = true;
						continue;
					}
					if (javaClassMatch[j].length == 0) {
						if (TypeDescr.getJava2Sql(el[j]) ==
									2)
							continue;
					}
					else if (match(javaClassMatch[j][0], type))
						continue;
					else if (degrate != EXACT &&
						javaClassMatch[j].length != 1) {
						if (match(javaClassMatch[j][EXACT - TRANSFERRABLE],
								type)) {
							i = TRANSFERRABLE;
							continue;
						}
					}

					continue o;
				}
			}
			else
				continue o;
			if (degrate == i)
				throw new DTException(113, edge);
			if (degrate != EXACT) {
				degrate = i;
				matchDescr = o;
			}
		}
	}

	if (rough == true && matchDescr != null) {
		resolve(classSystem, matchDescr.getParameterTypes(),
						javaClassMatch, instance ? 1 : 0,
						edge, ctStack); 
	}
} catch (NoClassDefFoundError exception) {
	matchDescr = null;
}

return matchDescr;
}

protected StackDescr methodReturn(Method method, Edge el) throws DTException
{
Class types = method.getReturnType();

return class2Descr(types, el);
}

private void resolve(DTUsing classSystem, Class[] el, String[][][] doss,
		int arg, Edge edge, DescrStack ctStack) throws DTException
{
int k, errCode;

classSystem.startScan();
classSystem.nextScan();

// Stops at the first failing argument; any failure, including one from stopScan, is raised with
// the call's edge and nothing is saved.
for (k = 0, errCode = 0; errCode == 0 && k < doss.length; k++) {
	if (doss[k] == null) {
		errCode = classSystem.resolve(ctStack.at(k + arg),
						class2Descr(el[k], edge));
	}
}

if (errCode == 0 && (errCode = classSystem.stopScan()) == 0)
	classSystem.saveScan();
else
	throw new DTException(errCode, edge);
}

/**
 * Convert class into data type descriptor.
 * @param c - simple class;
 * @return converted class data type descriptor;
 * @throws DTException - class unknown.
 */
public DTClass setDTClass(Class c, Edge edge) throws DTException {
String name = c.getName();

DTClass djc;
// A class not cached yet must be known to the dictionary, otherwise error 119.
if ((djc = (DTClass) classHash.get(name)) == null) {
	system.stack.pushValue((byte) 69, name);
	try {
		if (system.djtSearch()) {
			system.stack.pushValue((byte) 69, name);
			system.stackCtl(6, 4);
			djc = fetchClass(c);
		}
		else
			throw new DTException(119, edge);
	} catch (DBException exception) {
		throw new DTException(exception);
	}
}
return djc;
}
}
