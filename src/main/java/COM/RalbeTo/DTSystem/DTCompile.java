/*
 * Compiles a parsed SQL statement or statement block into executable plans and result descriptions
 * held on a DBStnt. parse keeps the source text and resets the DDL read offset. analyse must
 * follow parse, because DDL nodes cut their text from that offset, and analyse clears the text
 * when it finishes. analyse walks the tree with the type stack ctStack and turns table operators
 * into DTTable objects linked through parent and tab. It then passes the root through DTOptimize
 * and DTIndex and calls compile. compile builds an Executable for each table, children first, and
 * the generate overloads turn expressions into Interpretable arrays while tracking the same stack
 * slots that analyse filled.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBConstraint;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.ExecBatch;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecNil;
import COM.RalbeTo.DBSystem.ExecOrder;
import COM.RalbeTo.DBSystem.ExecOuter;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.ExecSave;
import COM.RalbeTo.DBSystem.ExecTransaction;
import COM.RalbeTo.DBSystem.ExecUnion;
import COM.RalbeTo.DBSystem.ExecUpdate;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.LogDDL;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCase;
import COM.RalbeTo.DBSystem.StackCoalesce;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackDateTime;
import COM.RalbeTo.DBSystem.StackExecute;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.StackResult;
import COM.RalbeTo.DBSystem.StackTable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueBuffer;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.util.Vector;

/**
 * Compiler that carries per-statement state: the source text, the offset where the next DDL
 * statement's text starts, and the aggregate helper that generate writes through.
 */
public class DTCompile extends DTSystem {
	
	/**
	 * Source of the current parse. parse sets it and analyse's finally block clears it, so DDL
	 * nodes can only be analysed between those two calls.
	 */
	protected String sql;
	/**
	 * Start of the next DDL statement's text. Each DDL node takes sql from here up to its own end
	 * offset and moves this forward.
	 */
	protected int sqlEnd;
	/**
	 * Aggregate generator used by generate's aggregate case, which writes its vector field
	 * directly, so it has to be assigned before such a node is generated.
	 */
	public DTAgg agg;
	
	/**
	 * Gets the class-handling helper through DTCatalog's indirect factory, passing this compiler,
	 * and falls back to a plain DTClassCtl when the factory yields null, so classCtl is set after
	 * construction.
	 */
	public DTCompile(DBSession session) throws DBException {
		super(session);
		classCtl = (DTClassCtl)DTCatalog.classCtlIndirect.makeInstance(
			session, new Object[] {this});
		if (classCtl == null)
			classCtl = new DTClassCtl();
	}
	
	/**
	 * Fills stnt with the compiled plan in exec, the parameter types in using and, for a single
	 * statement, a DBResult. The sql text is cleared on exit whether compiling succeeds or throws.
	 */
	public void analyse(Edge parsed, DBStnt stnt)
		throws DTException, DBException
	{
		Node root = (Node) parsed.obj;
		Node main;
		DTTable sqlTab = null;
		DTTable bodyTab;
		Executable body;
		// Resets per-statement state. The bind buffer gets one slot per parameter the parser
		// collected in using.
		curTable = null;
		mode = 0;
		this.stnt = stnt;
		stnt.bind = new ValueBuffer(using.size());
		stack.clear();
		try {
			// A root with exactly one child named sql is a single statement and gets a DBResult
			// describing its output. Any other root is a program that runs as its own batch.
			if (root.edge.length == 1
				&& (main = (Node) root.edge[0].obj).name.equals("sql")) {
				analyse(main.edge, 0);
				DTTable main_sql_tab = (DTTable) main.edge[0].obj;
				dumpTable(main_sql_tab);
				// compile reads the table tree after DTOptimize and then DTIndex have worked on
				// it, so these steps keep this order.
				DTOptimize.optimize(main_sql_tab);
				tracel(0, "optimized");
				dumpTable(main_sql_tab);
				DTIndex.index(this, main_sql_tab);
				tracel(0, "indexed");
				dumpTable(main_sql_tab);
				compile(main_sql_tab);
				DBSystem.statistics.sql(stnt);
				// The result is created with 0. Its op changes below only for data changes, DDL,
				// calls and transaction statements.
				DBResult result = new DBResult((byte)0, main_sql_tab.compile);
				stnt.result = result;
				// Flag bits 0x70 mark data-changing tables: insert sets 0x11, update 0x20, delete
				// 0x41. Inserts of VALUES give result op 2; updates, deletes and inserts of a query
				// (a second child table) give op 3, which counts their rows. DDL gives op 2.
				if ((main_sql_tab.flag & 0x70) != 0) {
					result.op = (byte)(((main_sql_tab.flag & 0x10) != 0 && main_sql_tab.tab.length < 2 ||
								 main_sql_tab.op == 16) ? 2 : 3);
				} else if (main_sql_tab.op == 16) {
					result.op = 2;
					DBSystem.statistics.ddlSql(stnt);
				} else {
					switch (main_sql_tab.op)
					{
					  // Op 18 is a call. Its table is kept so that its parameter flags can be set
					  // once the parameter types are resolved.
					  case 18:
						sqlTab = main_sql_tab;
						result.op = 4;
						DBSystem.statistics.callSql(stnt);
						break;
					  // Ops 19 and 20 are the transaction statements. Like DDL, they report no
					  // columns.
					  case 19:
					  case 20:
						result.op = 2;
						break;
					  default:
						DBSystem.statistics.selectSql(stnt);
					}
					// Statements that return rows report one name and one type per column of the
					// root table.
					if (result.op != 2) { 
						result.into = new TypeDescr[main_sql_tab.attr.length];
						result.names = new String[main_sql_tab.attr.length];
						for (int i = 0; i < main_sql_tab.attr.length; i++) {
							result.names[i] = main_sql_tab.attr[i].name;
							result.into[i] = main_sql_tab.attr[i].type;
						}
					}
				}
				Vector bodyVec = new Vector();
				// Even a single statement is wrapped in a batch whose only step delivers the
				// DBResult.
				bodyVec.addElement(new StackResult(result, stnt));
				tracel(0, "DTCompile single");
				body = new ExecBatch(generate(bodyVec), stnt, DTCatalog.emptyResult);
			} else {
				session.tracel(0, 0, "analyse 2");
				// A program: the whole parsed edge is analysed as one node. Its table is then
				// optimised and indexed through its exp rather than through the table itself.
				Edge[] edge = new Edge[] { parsed };
				analyse(edge, 0);
				edge[0].publish(debug, 0);
				bodyTab = (DTTable) edge[0].obj;
				dumpTable(bodyTab);
				DTOptimize.optimize(bodyTab.exp);
				tracel(0, "optimized");
				dumpTable(bodyTab);
				DTIndex.index(this, bodyTab.exp);
				tracel(0, "indexed");
				dumpTable(bodyTab);
				compile(bodyTab);
				body = bodyTab.compile;
			}
			
			// Types are read before and after resolve. resolve returns the number of parameters
			// whose type is still unknown, and any nonzero count fails with that number.
			stnt.using = using.getTypes();
			int unresolved = using.resolve();
			if (unresolved != 0) {
				throw new DTException(unresolved, parsed);
			}
			stnt.using = using.getTypes();
			// For a call, the first parameter is flagged 0x40 when the call returns columns, and
			// every remaining parameter of type 2 is flagged 0x10.
			if (sqlTab != null && stnt.using.length > 0) {
				int i = 0;
				if (sqlTab.attr.length > 0) {
					((TypeDescr) stnt.using[i++]).flag |= 0x40;
				}
				for (; i < stnt.using.length; i++) {
					TypeDescr parm = (TypeDescr) stnt.using[i];
					if (parm.type == 2)
						parm.flag |= 0x10;
				}
			}
			stnt.exec = body;
			
		} finally {
			// Because sql is cleared here, analysing again without a new parse leaves no text for
			// DDL statements to cut.
			sql = null;
		}
		return;
	}
	
	/**
	 * Analyses each child in turn, threading mode through the three-argument overload, and moves
	 * ctStack up one slot after each, so child i's type sits i slots above the saved mark. The
	 * mark is restored before returning, and the caller places the node's own type.
	 */
	public int analyse(Node node, int mode) throws DTException {
		int mark = ctStack.get();
		if (node.edge != null)
			for (int i = 0; i < node.edge.length; i++) {
				mode = analyse(node.edge, i, mode);
				ctStack.up();
			}
		ctStack.set(mark);
		return mode;
	}

	/**
	 * Analyses edge i in place and may replace edge[i] with a rewritten edge. It records the
	 * edge's type in the top ctStack slot and returns a mode that tells callers how the expression
	 * relates to the current table. Plain expressions return 4.
	 */
	public int analyse(Edge[] edge, int i) throws DTException {
		int mode = 4;
		Object data = edge[i].obj;
		switch (edge[i].op) {
		  case 1:
			ctStack.replace(typeLiteral((Value) data));
			break;
		  case 2:
			// Op 2 edges get type 9. generate later turns them into literals of the target type.
			ctStack.replace(new StackDescr((byte) 9, 0, 0, 0, 0L, 0L));
			break;
		  case 4: {
			int mark = ctStack.get();
			Node node = (Node) data;
			// Names found in dtTable are table operators and finish inside this branch. All other
			// names go to the expression table nodeTable.
			Integer tableOp = (Integer) dtTable.get(node.name);
			if (tableOp != null) {
				DTTable expr;
				switch (tableOp.intValue()) {
				  // A table expression used as a value. The privilege check runs only when none of
				  // flag bits 0x78 are set on the source.
				  case 1:
					expr = (DTTable) getTable(node.edge[0]).obj;
					if ((expr.flag & 0x78) == 0)
						testPrivilege(expr, null, node.edge[0]);
					DTTable derived = nextTable(expr);
					derived.op = 3;
					ctStack.set(mark);
					firmTable(edge[i], derived);
					break;
							
				  // Select list: the source table becomes curTable while the items are analysed,
				  // so column names resolve against it.
				  case 3: {
					expr = (DTTable) getTable(node.edge[0]).obj;
					expr.parent = curTable;
					curTable = expr;
					int coalesce = 0;
					int nAttrs = 0;
					for (int j = 1; j < node.edge.length; j++) {
						// A bare quote item stands for every column of the source table and is
						// replaced by their list. coalesce is then forced to 3.
						if (node.edge[j].op == 7
							&& "'".equals(node.edge[j].obj)) {
							node.edge[j].op = 4;
							node.edge[j].obj = listDTAttr(expr);
							coalesce = 3;
						} else {
							int t;
							// The first item's mode is taken as it is. Each later item whose mode
							// differs is merged with the running value by coalesce.
							if ((t = analyse(node.edge, j)) != coalesce && j > 1) {
								coalesce = coalesce(coalesce, t, node.edge[j]);
							} else {
								coalesce = t;
							}
						}
						// A seq item adds one column per child, and every other item adds one. For
						// an item a followed by a seq of three children, nAttrs is 4.
						nAttrs += node.edge[j].op == 4
							&& ((Node) node.edge[j].obj).edge != null
							&& ((Node) node.edge[j].obj).name.equals("seq")
						? ((Node) node.edge[j].obj).edge.length
						: 1;
						ctStack.up();
					}
					ctStack.set(mark);
					curTable = expr.parent;
					// Bit 0 of coalesce decides the table. When it is set, the select reuses its
					// source table; when it is clear, the select gets a new table with its own
					// saved columns. A comp of 1 always clears the bit.
					if (expr.comp == 1) {
						coalesce &= ~1;
					}
					if ((coalesce & 1) == 0) {
						expr = nextTable(expr);
					}
					expr.attr = new DTAttr[nAttrs];
					DTAttr[] nameTab = new DTAttr[nAttrs];
					int nDist = 0;
					// stack position of the current select item
					int nStack = 1;
					boolean unamed = false;
					for (int j = 1; j < node.edge.length; j++) {
						named:
						{
							switch (node.edge[j].op) {
							  case 5:
								// A plain column item: the attribute itself becomes the output
								// column.
								nameTab[nDist] = expr.attr[nDist] = (DTAttr) node.edge[j].obj;
								nDist += 1;
								nStack += 1;
								break;

							  default:
								String label = null;
								if (node.edge[j].op == 4) {
									Node exp = (Node) node.edge[j].obj;
									if (exp.name.equals("seq")) {
										// The children of a seq are already attributes and are
										// copied over, one per column.
										for (int k = 0, klim = exp.edge.length; k < klim; k++) {
											nameTab[nDist] = expr.attr[nDist] = (DTAttr) exp.edge[k].obj;
											nDist += 1;
										}
										break named;
									} else if (exp.name.equals("name")) {
										expr.attr[nDist] = (exp.edge[0].op == 5)
											? (DTAttr) ((DTAttr) exp.edge[0].obj).copy()
											: new DTAttr(null, ctStack.at(nStack), 0, 0, null);
										label = (String) exp.edge[1].obj;
										if ((coalesce & 1) != 0) {
											(nameTab[nDist] = (DTAttr) expr.attr[nDist].copy()).name = label;
										} else {
											expr.attr[nDist].name = label;
										}
										nDist += 1;
										node.edge[j] = exp.edge[0];
										unamed = true;
										nStack += 1;
										break;
									} else if (exp.name.equals("sys_value")) {
										label = (String) exp.edge[1].obj;
									}
								}
								// A computed item: a new column takes the type that analysis left
								// in this item's stack slot.
								nameTab[nDist] = expr.attr[nDist] = new DTAttr(label, ctStack.at(nStack++), 0, 0, null);
								nDist += 1;
								break;
							}
						}
					}
					// Flag bit 2 marks a table that carries a select list. Order by (case 10)
					// requires it.
					expr.flag |= 2;
					// New table: the columns are saved into a fresh relation, and the item edges,
					// flattened to one per column, become its seq expression.
					if ((coalesce & 1) == 0) {
						save(expr.attr, expr.save = new DTRel(null, 0));
						Edge[] columns = new Edge[expr.attr.length];
						nDist = 0;
						for (int j = 1; j < node.edge.length; j++) {
							Node exp;
							if (node.edge[j].op == 4
								&& (exp = (Node) node.edge[j].obj).name.equals("seq")) {
								for (int k = 0, klim = exp.edge.length; k < klim; k++, nDist++) {
									columns[nDist] = exp.edge[k];
								}
							} else {
								columns[nDist++] = node.edge[j];
							}
						}
						expr.exp = new Edge(new Node("seq", columns));
						// Mode 8 comes from an aggregate outside a group-by table. The select is
						// then rewritten as op 12, which compile hands to DTAgg. It has an empty
						// first seq and the columns in the third slot, the same slots that
						// distinct and case 15 fill.
						if (coalesce == 8) {
							Edge[] iterative = new Edge[] { new Edge(new Node("seq", new Edge[] { })),
												  null, expr.exp, null };
							expr.exp = new Edge(new Node("seq", iterative));
							expr.op = 12;
						}
					} else if (unamed) {
						curTable = expr.parent;
						expr = nextTable(expr);
						expr.attr = nameTab;
						expr.flag |= 0x100;
					}
					firmTable(edge[i], expr);
					break;
				  }
					
				  // Several source tables: the first is wrapped in a new table, and each further
				  // one is attached to it.
				  case 4:
					expr = nextTable(node.edge[0]);
					curTable = expr.parent;
					for (int j = 1; j < node.edge.length; j++) {
						expr.attach((DTTable) getTable(node.edge[j]).obj);
					}
					ctStack.set(mark);
					firmTable(edge[i], expr);
					break;
					
				  // Filter. A bare op-2 table with no condition and no columns of its own takes
				  // the condition directly and becomes curTable. Any other table is wrapped first.
				  case 5:
					expr = (DTTable) getTable(node.edge[0]).obj; 
					if (expr.op == 2 && expr.exp == null && expr.attr == null) {
						expr.parent = curTable;
						curTable = expr;
					} else {
						expr = nextTable(expr);
					}
					ctStack.set(mark);
					analyse(node.edge, 1);
					expr.exp = node.edge[1];
					firmTable(edge[i], expr);
					break;
					
				  case 6: {
					// insert
					if (session.checkMode(15)) {
						throw new DTException(127, edge[i]);
					}
					expr = nextTable(node.edge[0]);
					if (expr.attr == null) {
						expr.attr = getAttrs(listDTAttr(expr, 0).edge);
					}
					expr.op = 5;
					// insert1 carries a VALUES list. Each value is analysed and coerced to the
					// column at its position; values beyond the column count are left for the
					// count check below.
					if (node.name.equals("insert1")) {
						for (int j = 1; j < node.edge.length; j++) {
							analyse(node.edge, j);
							if (j <= expr.attr.length)
								attrResult(expr.attr[j - 1], node.edge[j]);
						}
					} else {
						// Otherwise edge 1 is a query. It is attached as a second child, and the
						// node's edges are rebuilt from its columns, each forced to the matching
						// target type.
						DTTable source;
						expr.attachTab(source = (DTTable) getTable(node.edge[1]).obj);
						scanDTRel(expr.relTab[0].rel, source, node.edge[1]);
						node.edge = new Edge[source.attr.length + 1];
						for (int j = 1; j < node.edge.length; j++) {
							node.edge[j] = new Edge(source.attr[j - 1]);
							if (j <= expr.attr.length)
								forceResult(expr.attr[j - 1].type, source.attr[j - 1].type, node.edge[j]);
						}
					}
					// The value count must equal the column count, else error 80. For insert into
					// t(a,b) values (1), the count is 1 against 2.
					if (node.edge.length - 1 != expr.attr.length) {
						throw new DTException(80, edge[i]);
					}
					// Edge 0 becomes a constant true. compile passes this slot to ExecInsert next
					// to the row code.
					node.edge[0] = new Edge(new ValueDescr((byte) 1, Boolean.valueOf(true)));
					node.name = "seq";
					expr.exp = new Edge(node);
					expr.flag |= 0x11;
					firmTable(edge[i], expr);
					testPrivilege(expr, expr, node.edge[0]);
					ctStack.set(mark);
					break;
				  }

				  case 8: {
					// union, "union" removes duplicate rows
					expr = nextTable(node.edge[0]);
					expr.op = 4;
					curTable = expr.parent;
					for (int j = 1; j < node.edge.length; j++) {
						DTTable branch = (DTTable) getTable(node.edge[j]).obj;
						// Each branch must match the first in column count (error 57) and in the
						// type of every column (error 56).
						if (branch.attr.length != expr.attr.length) {
							throw new DTException(57, node.edge[j]);
						}
						for (int k = 0; k < expr.attr.length; k++) {
							if (!expr.attr[k].type.equals(branch.attr[k].type)) {
								throw new DTException(56, node.edge[j]);
							}
						}
						expr.attachTab(branch);
					}
					// The branches stay in tab. Their rows are saved into the union's own relation
					// of kind 4, which compile's case 4 stores into.
					expr.relTab = null;
					save(expr.attr, expr.save = new DTRel(null, 4));
					ctStack.set(mark);
					firmTable(edge[i], expr);
					// Only the plain union name adds a distinct step over the result; the other
					// name keeps duplicate rows.
					if (node.name.equals("union")) {
						DTTable unique;
						distinct(unique = nextTable(expr));
						firmTable(edge[i], unique);
					}
					break;
				  }

				  // A subquery used as a truth value: after the privilege check, the node's type
				  // becomes 1, the type the code pairs with Boolean values.
				  case 9:
					testPrivilege((DTTable) getTable(node.edge[0]).obj, null, node.edge[0]);
					ctStack.set(mark);
					ctStack.replace(new StackDescr((byte) 1, 0, 0, 0, 0L, 0L));
					break;
					
				  case 10: {
					// Order by needs a table with a select list (flag bit 2), else error 102. The
					// parent link is cleared while the keys are analysed and restored afterwards.
					expr = nextTable(node.edge[0]);
					expr.op = 6;
					if ((expr.flag & 2) == 0) {
						throw new DTException(102, edge[i]);
					}
					DTTable orderTable = expr.parent;
					expr.parent = null;
					DTAttr[] orderAttr = new DTAttr[expr.attr.length];
					int nOrders = 0;
					// Order keys are taken in written order with duplicates dropped. Then every
					// select column not already a key is appended, and seqs[j] records its
					// position. For select a,b,c order by c the key list is c,a,b and the seqs are
					// 1,2,0.
					for (int j = 1; j < node.edge.length; j++) {
						DTAttr attr;
						if ((attr = orderDTAttr(expr, node.edge, j)) != null
							&& listScan(orderAttr, nOrders, attr) == nOrders)
							orderAttr[nOrders++] = attr;
					}
					int[] seqs = new int[expr.attr.length];
					for (int j = 0; j < expr.attr.length; j++) {
						int seq;
						if ((seq = listScan(orderAttr, nOrders, expr.attr[j])) == nOrders) {
							orderAttr[nOrders++] = (DTAttr) expr.attr[j].copy();
						}
						seqs[j] = seq;
					}
					node.name = "seq";
					node.edge = new Edge[orderAttr.length];
					for (int j = 0; j < orderAttr.length; j++) {
						node.edge[j] = new Edge(orderAttr[j]);
					}
					expr.exp = new Edge(node);
					save(orderAttr, expr.save = new DTRel(null, 0));
					// Output columns point at their copies in the sorted relation through seqs, so
					// in the example above column a reads key position 1.
					for (int j = 0; j < expr.attr.length; j++) {
						expr.attr[j] = orderAttr[seqs[j]];
					}
					ctStack.set(mark);
					expr.parent = orderTable;
					firmTable(edge[i], expr);
					break;
				  }

				  // Scalar subquery. Its table must have exactly one column (error 106). The node
				  // keeps a new table that selects that column, the expression takes the column's
				  // type, and mode 2 is returned.
				  case 11:
					expr = (DTTable) getTable(node.edge[0]).obj;
					if (expr.attr.length != 1)
						throw new DTException(106, node.edge[0]);
					testPrivilege(expr, null, node.edge[0]);
					expr = nextTable(expr);
					node.edge[0].obj = expr;
					expr.exp = new Edge(new Node("seq", new Edge[] { new Edge(expr.attr[0]) }));
					save(expr.attr, expr.save = new DTRel(null, 0));
					ctStack.set(mark);
					this.curTable = expr.parent;
					ctStack.replace(new StackDescr(expr.attr[0].type));
					mode = 2;
					break;

				  // Table alias: alias applies the name in edge 1 with option 32.
				  case 12:
					expr = alias((DTTable) getTable(node.edge[0]).obj,
								 (String) node.edge[1].obj,
								 null, null, 32);
					ctStack.set(mark);
					firmTable(edge[i], expr);
					break;

				  // Qualified column name with at most four parts: catalog, owner, table and
				  // column. With four parts, the catalog must be the session's (error 52). A given
				  // owner counts as direct only when it is the session's database; no owner counts
				  // as direct.
				  case 13: {
					int offs = 0;
					String owner;
					String attr;
					boolean direct;
					if (node.edge.length > 2) { 
						if (node.edge.length > 3
							&& !session.catalogName.equals(node.edge[offs++].obj))
							throw new DTException(52, edge[i]);
						owner = (String)node.edge[offs++].obj;
						direct = owner.equals(session.database);
					} else {
						owner = null;
						direct = true;
					}
					attr = (String)node.edge[offs++].obj;
					// The edge becomes its last part, the column reference itself.
					edge[i].op = node.edge[offs].op;
					edge[i].obj = node.edge[offs].obj;
					expr = curTable;
					// For an order-by table, the search starts at its first child.
					if (expr.op == 6)
						expr = expr.tab[0];
					mode = 3;
					// A quote in place of a column name means all columns of the named table.
					boolean pseudoRelAttr = "'".equals((String) edge[i].obj);
					attrSearch:
					while (expr != null) {
						// Tables without saved columns are searched relation by relation. Unnamed
						// relations match by column name alone; named ones match only when the
						// table name and owner also match. A table with saved columns is searched
						// in those instead.
						if (expr.save == null) {
							for (int i1 = 0; i1 < expr.relTab.length; i1++) {
								DTRel rel = expr.relTab[i1].rel;
								if (rel.name == null) {
									if (!pseudoRelAttr &&
										findDTAttr(expr, rel, edge[i], owner, attr, direct, mark))
										break attrSearch;
								} else {
									if (attr.equals(rel.name) &&
										((owner != null && rel.owner != null) ?
										 owner.equals(rel.owner) : direct))
									{
										if (pseudoRelAttr) {
											edge[i].op = 4;
											edge[i].obj = listDTAttr(expr, i1);
											break attrSearch;
										} else if (findDTAttr(expr, i1, edge[i]))
										{
											ctStack.set(mark);
											ctStack.replace(new StackDescr(((DTAttr) edge[i].obj).type));
											break attrSearch;
										}
									}
								}
							}
						} else {
							if (!pseudoRelAttr &&
								findDTAttr(expr, expr.save, edge[i], owner, attr, direct, mark))
								break attrSearch;
						}
						mode = 5;
						expr = expr.parent;
					}
					if (expr == null)
						throw new DTException(52, edge[i]);
					break;
				  }
																				   
				  // Column rename list: one name per column (error 101 otherwise). The names are
				  // applied to copies, so the source table's attributes keep their own names.
				  case 14:
					expr = nextTable(node.edge[0]);
					if (node.edge.length - 1 != expr.attr.length)
						throw new DTException(101, edge[i]);
					for (int j = 0; j < expr.attr.length; j++) {
						(expr.attr[j] = (DTAttr) expr.attr[j].copy()).name = (String) node.edge[j + 1].obj;
					}
					expr.flag |= 0x100;
					ctStack.set(mark);
					firmTable(edge[i], expr);
					break;
					
				  case 15: {
					// Group by (op 10). Edge 1 holds the keys, which first become the table's
					// columns; edge 2, when present, is analysed in the same scope; edges from 3
					// on are the output items. Flag bit 2 is clear while the items are analysed,
					// so an aggregate analysed with this table as curTable returns mode 2.
					expr = nextTable(node.edge[0]);
					expr.op = 10;
					expr.flag &= ~2;
					analyse(node.edge, 1);
					expr.attr = getAttrs(((Node) node.edge[1].obj).edge);
					save(expr.attr, expr.save = new DTRel(null, 0));
					if (node.edge[2] != null)
						analyse(node.edge, 2);
					// The seq holds the keys, edge 2 and the output items, plus the first key
					// column only when there are keys.
					Edge[] columns = new Edge[expr.attr != null && expr.attr.length > 0 ? 4 : 3];
					System.arraycopy(node.edge, 1, columns, 0, 2);
					expr.exp = new Edge(new Node("seq", columns));
					DTAttr[] attr = new DTAttr[node.edge.length-3];
					Edge[] initial = new Edge[attr.length];
					for (int i1 = 0; i1 < attr.length; i1++) {
						analyse(node.edge, i1 + 3);
						// Each item becomes a column. A plain attribute is used as it is. An
						// aliased expression becomes a named copy or a new column, and the alias
						// is stripped from the edge. Anything else becomes an unnamed column typed
						// from the top stack slot.
						if (node.edge[i1+3].op == 5) {
							attr[i1] = (DTAttr) node.edge[i1+3].obj;
						} else {
							evaluate(node.edge[i1+3]);
							Node top;
							if (node.edge[i1+3].op == 4
							    && (top = (Node)node.edge[i1+3].obj).name.equals("name")) {
								attr[i1] = top.edge[0].op == 5 
									? (DTAttr) ((DTAttr) top.edge[0].obj).copy()
									: new DTAttr(null, ctStack.at(0), 0, 0, null);
								attr[i1].name = (String)top.edge[1].obj;
								node.edge[i1+3] = top.edge[0];
							} else {
								attr[i1] = new DTAttr(null, ctStack.at(0), 0, 0, null);
							}
						}
					}
					System.arraycopy(node.edge, 3, initial, 0, initial.length);
					columns[2] = new Edge(new Node("seq", initial));
					if (columns.length > 3) {
						columns[3] = new Edge(expr.attr[0]);
					}
					// The output items replace the keys as the table's columns and are saved
					// again, so later references see the grouped result.
					expr.attr = attr;
					expr.flag |= 2;
					save(expr.attr, expr.save = new DTRel(null, 0));
					firmTable(edge[i], expr);
					break;
				  }

				  // Distinct. A bare op-2 table with one child, no condition and no saved columns
				  // is rewritten in place; any other table is wrapped first.
				  case 16:
					expr = (DTTable) getTable(node.edge[0]).obj;
					if (expr.op == 2 && expr.exp == null && expr.tab.length == 1 && expr.save == null) {
						expr.parent = curTable;
						curTable = expr;
					} else {
						expr = nextTable(expr);
					}
					distinct(expr);
					firmTable(edge[i], expr);
					break;

				  case 17: {
					// outer join
					DTTable left = nextTable(node.edge[0]);
					curTable = left.parent;
					DTTable right = nextTable(node.edge[1]);
					curTable = right.parent;
					boolean rightJoin = node.name.equals("outerjoinright");
					DTTable outer;
					DTTable inner;
					// A right join is handled as a left join with the sides swapped. outer is the
					// side whose rows are all kept.
					if (rightJoin) {
						outer = right;
						inner = left;
					} else {
						outer = left;
						inner = right;
					}
					DTTable outerNext = nextTable(outer);
					DTTable innerNext = nextTable(inner);
					// The join condition is analysed while curTable is the join's enclosing table
					// and is stored on the inner side. After that, the inner side's parent is set
					// to the outer table, and the outer table becomes curTable.
					analyse(node.edge, 2);
					innerNext.exp = node.edge[2];
					DTTable join;
					(join = new DTTable(11)).parent = outerNext.parent;
					join.flag |= 2;
					innerNext.parent = outer;
					curTable = outer;
					// The padded table (op 13) lists and saves the inner columns, named after the
					// inner relation when it has exactly one. compile's case 11 marks these
					// columns through markAttr for ExecOuter.
					DTTable padded = nextTable(innerNext);
					Node columns = listDTAttr(padded);
					padded.exp = new Edge(columns);
					padded.attr = getAttrs(columns.edge);
					padded.flag |= 2;
					save(padded.attr,
						 padded.save = new DTRel(padded.relTab.length == 1
												 ? padded.relTab[0].rel.name : null, 0));
					padded.op = 13;
					join.attach(rightJoin ? padded : outer);
					join.attach(rightJoin ? outer : padded);
					// For a right join the attach calls ran with padded first, so the children are
					// set back to outer in tab[0] and padded in tab[1], the order compile's case
					// 11 reads.
					if (rightJoin) {
						join.tab[1] = padded;
						join.tab[0] = outer;
					}
					firmTable(edge[i], join);
					break;
				  }

				  case 18: {
					// update
					if (session.checkMode(15)) {
						throw new DTException(127, edge[i]);
					}
					expr = nextTable(node.edge[0]);
					// Edge 1 is an optional list of evaluated items; op 8 means it is absent.
					// These items plus the plain values from edge 2 on must cover every target
					// column, else error 3. Two evaluated items and three values need five
					// columns.
					int nValues = node.edge.length - 2;
					Node evalList = node.edge[1].op != 8 ? (Node) node.edge[1].obj : null;
					int nEval;
					int nTotal = nValues + (nEval = evalList != null ? evalList.edge.length : 0);
					if (node.edge.length - 2 + nEval != expr.attr.length) {
						throw new DTException(3, edge[i]);
					}
					expr.op = 14;
					expr.flag |= 0x20;
					(curTable = expr.tab[0].tab[0]).parent = expr.parent;
					for (int j = 0; j < nEval; j++) {
						analyse(((Node) evalList.edge[j].obj).edge, 0);
					}
					for (int j = 2; j < node.edge.length; j++) {
						analyse(node.edge, j);
						// The value at edge j goes to column j-2+nEval, after the evaluated items.
						attrResult(expr.attr[j - 2 + nEval], node.edge[j]);
					}
					node.edge[0] = new Edge(new ValueDescr((byte) 1, Boolean.valueOf(true)));
					node.name = "seq";
					expr.exp = new Edge(node);
					firmTable(edge[i], expr);
					testPrivilege(expr, expr, node.edge[0]);
					ctStack.set(mark);
					break;
				  }
					
				  case 19:
					// delete
					if (session.checkMode(15)) {
						throw new DTException(127, edge[i]);
					}
					expr = nextTable(node.edge[0]);
					// Delete gets op 15 and flag 0x41. The rows to remove come from its child
					// table.
					expr.op = 15;
					expr.flag |= 0x41;
					firmTable(edge[i], expr);
					testPrivilege(expr, expr, node.edge[0]);
					ctStack.set(mark);
					break;

				  case 20: {
					// DDL statement, keeps its own SQL text
					if (session.checkMode(15)) {
						throw new DTException(128, edge[i]);
					}
					// DDL runs only when the user's catalog is the session's current catalog
					// (error 129).
					if (!session.userCatalog.equals(session.catalogName)) {
						throw new DTException(129, edge[i]);
					}
					expr = new DTTable(16);
					// Edge 1 holds the offset where this statement's text ends, and a negative
					// offset means the end of the source. Two DDL statements ending at 40 and at
					// -1 take sql from 0 to 40 and from 40 to the end.
					int end = ((Value) node.edge[1].obj).toLong().intValue();
					if (end < 0) {
						end = sql.length();
					}
					node.name = sql.substring(sqlEnd, end);
					sqlEnd = end;
					expr.exp = new Edge(node);
					// The edge holds the op-16 table directly instead of going through firmTable.
					edge[i].op = 3;
					edge[i].obj = expr;
					break;
				  }
					
				  // Statement block: an op-17 table becomes curTable, and every child statement is
				  // analysed under it. compile turns it into an ExecBatch.
				  case 21:
					expr = new DTTable(17);
					expr.parent = curTable;
					curTable = expr;
					analyse(node, 0);
					node.name = "seq";
					expr.exp = new Edge(node);
					firmTable(edge[i], expr);
					break;

				  // Table name. With three parts the first is the catalog; otherwise the session's
				  // catalog is used. The next two parts are the owner and the table.
				  case 22: {
					Edge[] names = node.edge;
					int offs;
					String catalog;
					if (names.length > 2) {
						offs = 1;
						catalog = (String) names[0].obj;
					} else {
						offs = 0;
						catalog = session.catalogName;
					}
					getTable(edge[i], (String) names[offs + 1].obj, (String) names[offs].obj, catalog);
					break;
				  }

				  // Sets flag 1024 on the table when edge 1 is zero and 512 otherwise, then clears
				  // its own stack slot.
				  case 23:
					((DTTable) (edge[i] = getTable(node.edge[0])).obj).flag |=
						((Value) node.edge[1].obj).toLong().intValue() == 0 ? 1024 : 512;
					ctStack.set(mark);
					ctStack.replace();
					break;

				  // Alias with two more names from edges 2 and 3 and option 8. It sets flag 0x800,
				  // plus 0x1000 when edge 4 is positive.
				  case 24:
					expr = alias((DTTable) getTable(node.edge[0]).obj,
								 (String) node.edge[1].obj,
								 (String) node.edge[2].obj,
								 (String) node.edge[3].obj, 8);
					expr.flag |= 0x800;
					if (((Value) node.edge[4].obj).toLong().intValue() > 0) {
						expr.flag |= 0x1000;
					}
					ctStack.set(mark);
					firmTable(edge[i], expr);
					break;

				  case 25:
				    mode = classCtl.analyseCall(edge[i], mark, mode);
					break;
					
				  case 26:
				  case 27:
					// transaction control
				    expr = new DTTable(tableOp.intValue() == 26 ? 19 : 20);
					expr.parent = curTable;
					curTable = expr;
					firmTable(edge[i], expr);
					break;
									
				  // Any other table operator resolves to the table in its first edge, which
				  // replaces the node.
				  default:
					edge[i] = getTable(node.edge[0]);
					ctStack.set(mark);
					ctStack.replace();
					break;
				}
				// Table operators end here, and nodeTable is not consulted for them.
				break;
			}
			// Expression nodes: descr.mode chooses how the arguments are analysed and which type
			// the node leaves on the stack.
			NodeDescr descr = (NodeDescr) nodeTable.get(node.name);
			if (descr != null) {
				Edge[] args = node.edge;
				switch (descr.mode) {
				  // Binding. The first argument's slot is tagged with the number in args[2], so
				  // op-6 edges inside the second argument can find it. The node takes the second
				  // argument's type.
				  case 2:
					analyse(args, 0);
					ctStack.at(0).ref = (Long) args[2].obj;
					ctStack.up();
					mode = analyse(args, 1, mode);
					ctStack.set(mark);
					ctStack.replace(ctStack.at(1));
					break;

				  case 5:
					mode = analyse(args, 0);
					break;

				  case 6: {
					// aggregate function
					DTTable expr = curTable;
					curTable = expr.tab[0];
					if (!node.name.equals("countall")) {
						coalesce(2, analyse(args, 0), args[0]);
					}
					mode = (expr.op == 10 && (expr.flag & 2) == 0)
					   ? 2 : 8;
					nodeResult(descr, edge[i]);
					curTable = expr;
					break;
				  }

				  // Cast. The target type is built from args 1 on, and using.resolve can pass it
				  // to a parameter in the argument. A target of type 2 accepts sources of type 2
				  // (checked by castSuper), 8 or 9; anything else is error 124.
				  case 7: {
				  	mode = analyse(args, 0, mode);
				  	StackDescr current = ctStack.at(0);
				  	StackDescr bind = typeBuild(args, 1);
					using.resolve(bind, current);
				  	if (bind.type == 2)
					{
						switch (ctStack.at(0).type)
						{
						  case 2:
							classCtl.castSuper(bind, ctStack.at(0), edge[i], 3);
							break;
							
						  case 8:
						  case 9:
							break;

						  default:
							throw new DTException(124, edge[i]);
						}
					}
					ctStack.replace(bind);
					break;
				  }
					
				  // Node with a common result type: after the arguments are analysed, setResult
				  // picks one type over all of them, and the arguments are wrapped in a seq tagged
				  // with that type.
				  case 8: {
					mode = analyse(node, mode);
					ctStack.set(mark);
					StackDescr result = setResult(args.length, edge[i]);
					ctStack.replace(result);
					Edge[] seqExpr = new Edge[1];
					seqExpr[0] = new Edge(new Node("seq", node.edge));
					node.edge = DTCatalog.typeAttach(seqExpr, result);
					break;
				  }

				  case 13:
					args[0] = getTable(args[0]);
					break;

				  case 15: {
					// The type code comes from args[2]. Only types 98 and 114 take a width, read
					// from args[3].
					byte type = (byte) ((Value) args[2].obj).toLong().intValue();
					StackDescr result = new StackDescr(type, 0, 0,
						type != 98 && type != 114 ? 0 : ((Value) args[3].obj).toLong().intValue(),
						0L, 0L);
					ctStack.replace(result);
					break;
				  }

				  case 16:
					// Parameter marker: type 8 carries its number, which generate uses as a
					// one-based slot in the bind buffer.
					ctStack.replace(new StackDescr((byte) 8, 0, 0, 0,
								   ((Value) args[0].obj).toLong().longValue(), 0L));
					break;

				  case 17: {
					// args[0] holds pairs. Every first part is analysed into the same slot, then
					// each second part into its own slot, then args[1]. setResult picks one type
					// over those, so three pairs give four slots.
					Node ref = (Node) args[0].obj;
					for (int j = 0; j < ref.edge.length; j++) {
						mode = analyse(((Node) ref.edge[j].obj).edge, 0, mode);
					}
					for (int j = 0; j < ref.edge.length; j++) {
						mode = analyse(((Node) ref.edge[j].obj).edge, 1, mode);
						ctStack.up();
					}
					mode = analyse(node.edge, 1, mode);
					ctStack.set(mark);
					StackDescr result = setResult(ref.edge.length + 1, node.edge[0]);
					ctStack.replace(result);
					node.edge = DTCatalog.typeAttach(node.edge, result);
					break;
				  }

				  case 18:
					mode = analyse(args, 0, mode);
					ctStack.set(mark);
					ctStack.replace(extractResult(args[1]));
					break;

				  case 19:
					// Two arguments are analysed in turn, and the result type is built from args 2
					// on.
					mode = analyse(args, 1, analyse(args, 0, mode));
					ctStack.set(mark);
					ctStack.replace(typeBuild(args, 2));
					break;

				  case 22:
				  case 25:
					mode = classCtl.analyseMethod(edge[i], mark, descr, mode);
					break;

				  case 23:
				  	mode = classCtl.analyseNew(edge[i], mark, mode);
				  	break;

				  case 24:
					mode = classCtl.analyseInherits(edge[i], mark, mode);
					break;
					
				  default:
					// A node with a component is analysed there. Otherwise the children are
					// analysed and nodeResult picks the operator.
					if (descr.comp > 0) {
						mode = getComponent(descr.comp).analyse(edge, i, descr);
						break;
					}
					mode = analyse(node, mode);
					// Return flag 0x4000 means the operator takes its arguments in reverse. The
					// loop swaps from both ends: with four arguments it swaps 0 with 3, then 1
					// with 2, and stops once ubound drops below 1.
					if (descr.ret != 0
						&& (nodeResult(descr, edge[i]).ret & 0x4000) != 0)
					{
						// reverse the argument order
						Edge temp;
						int ubound = args.length-1;
						for (int u = 0; ubound > 0; u++) {
							temp = args[u];
							args[u] = args[u+ubound];
							args[u+ubound] = temp;
							ubound -= 2;
						}
					}
					break;
				}
			}
			break;
		  }

		  // Reference to a bound value: takes the type of the slot tagged with that number when
		  // ctStack.find locates it.
		  case 6: {
			int found;
			if ((found = ctStack.find((Long) data)) > 0) {
				ctStack.replace(ctStack.ref(found));
			}
			break;
		  }
			
		  // An unqualified column name resolves against curTable and its parents.
		  case 7:
		  case 11:
			mode = findDTAttr(curTable, edge[i]);			
			ctStack.replace(new StackDescr(((DTAttr) edge[i].obj).type));
			break;

		  // Op 8 marks an absent optional part. It becomes null, which generate(Edge) and compile
		  // treat as missing.
		  case 8:
			edge[i] = null;
			break;

	 	  default:
			tracel(0, "***analyse: unsupported Edge.op=" + edge[i].op + "  " + data);
			break;
		}
	 	return mode;
	}

	/**
	 * Compiles a table after everything it depends on: first its saved relation, then each child,
	 * so the children's compile fields are set when the switch reads them. The type stack is put
	 * back to its mark at the end.
	 */
	public void compile(DTTable tab) throws DTException, DBException {
		int mark = ctStack.get();
		if (tab.save != null) {
			compile(tab.save, tab.attr.length);
		}
		if (tab.tab != null)
			for (int i = 0; i < tab.tab.length; i++) {
				compile(tab.tab[i]); 
			}
		switch (tab.op) {
		  // Base relation: a block read of its table.
		  case 1:
			compile(tab.relTab[0].rel);
			tab.compile = new ExecBlock((DBTable) tab.relTab[0].rel.getCompile());
			break;
			
		  case 2:
			// With saved columns, the expression is generated first, then the columns are stored
			// from last to first, matching the order the values come off the stack.
			if (tab.save != null) {
				Vector exp = new Vector();
				generate(exp, tab.exp);
				for (int i = tab.attr.length; i-- > 0;) {
					generate(exp, tab.attr[i], false);
				}
				tab.compile = new ExecSave(tab.tab[0].compile, generate(exp));
			} else {
				// Without saved columns, the children are combined in an ExecProd filtered by exp.
				// The last argument is 0 when flag bit 4 is set and -1 otherwise.
				Executable[] subtab = new Executable[tab.tab.length];
				for (int i = 0; i < subtab.length; i++)
					subtab[i] = tab.tab[i].compile;
				tab.compile = new ExecProd(subtab, generate(tab.exp),
												(tab.flag & 4) != 0 ? 0 : -1);
			}
			break;

		  case 3:
			// Each column is loaded, and the list is run by ExecExec over the child's plan.
			Vector altace = new Vector();
			for (int i = 0; i < tab.attr.length; i++) {
				generate(altace, tab.attr[i]);
			}
			tab.compile = new ExecExec(tab.tab[0].compile, generate(altace));
			break;

		  case 4:
			// Union: for each branch the code loads that branch's columns in order, and the
			// union's own columns are stored from last to first.
			Executable[] u = new Executable[tab.tab.length];
			Interpretable[][] uexp = new Interpretable[u.length][];
			for (int i = 0; i < u.length; i++) {
				Vector q = new Vector();
				for (int a = 0; a < tab.attr.length; a++) {
					generate(q, tab.tab[i].attr[a]);
				}
				uexp[i] = generate(q);
				u[i] = tab.tab[i].compile;
			}
			Vector e = new Vector();
			for (int i = tab.attr.length; i-- > 0;) {
				generate(e, tab.attr[i], false);
			}
			tab.compile = new ExecUnion(u, uexp, generate(e));
			break;

		  case 5:
			// Insert: the index constraints are collected before check runs. newRow first holds
			// the values converted to their column types, then the stores from the last column
			// back.
			DBConstraint[] effect = allIndex(tab, 4, null);
			tab.check();
			Edge[] values = ((Node)tab.exp.obj).edge;
			Vector newRow = new Vector();
			listSet(newRow, values, tab.attr, 1);
			// findDTAttr is called with true first and with false after that, until it returns
			// null. Each returned column that the insert does not list is marked, unless its type
			// has flag bit 2, which is error 81.
			boolean hasAutoincrementField = true;
			while (true) {
				DTAttr autoincrementAttr = findDTAttr(tab.relTab[0].rel, hasAutoincrementField);
				if (autoincrementAttr != null) {
					int i = 0;
					for (; i < tab.attr.length; i++) {
						if (tab.attr[i].seq == autoincrementAttr.seq)
							break;
					}
					if (i >= tab.attr.length) {
						if ((autoincrementAttr.type.flag & 2) != 0) {
							throw new DTException(81, tab.exp);
						}
						markAttr(newRow, autoincrementAttr);
					}
					hasAutoincrementField = false;
				} else {
					break;
				}
			}
			// The second child, when present, is the query that supplies the rows. values[0] is
			// the constant true set during analysis.
			tab.compile = new ExecInsert((DBTable) tab.relTab[0].rel.getCompile(),
										 generate(newRow), generate(values[0]),
										 tab.tab.length > 1 ? tab.tab[1].compile : null,
										 effect);
			DBSystem.statistics.insertSql(stnt);
			break;

		  case 6:
			// Order by: each key is loaded and converted to its own type. str is true when objKey
			// holds for any key, and newSortable receives it.
			Vector orderBy = new Vector();
			Edge[] orderSeq = ((Node) tab.exp.obj).edge;
			KeyDescr[] orderList = new KeyDescr[orderSeq.length];
			boolean str = false;
			for (int j = 0; j < orderSeq.length; j++) {
				generate(orderBy, orderSeq[j]);
				DTAttr ax = (DTAttr) orderSeq[j].obj;
				ctStack.set(mark);
				generate(orderBy, ax.type);
				str = str || objKey(ax);
				orderList[j] = newKey(ax);
			}
			tab.compile = new ExecOrder(newSortable(orderList,
													orderList.length, str), 
										tab.tab[0].compile,
										(ValueBuffer) tab.save.compile,
										generate(orderBy));
			break;

		  case 7:
			// Op 7: keyed access. Each select expression except the last is generated with a
			// conversion to its column type. The last slot is the having part, or a constant true
			// when it is absent.
			compile(tab.relTab[0].rel);
			Vector selectList = new Vector();
			Edge[] selectExpr = ((Node) tab.exp.obj).edge;
			int selectLength = selectExpr.length - 1;
			for (int i = 0; i < selectLength; i++) {
				generate(selectList, selectExpr[i]);
				ctStack.set(mark);
				generate(selectList, tab.attr[i].type);
			}
			Interpretable[] having = null;
			if (selectExpr[selectLength] != null) {
				having = generate(selectExpr[selectLength]);
			} else {
				having = new Interpretable[1];
				having[0] = new StackLiteral(new ValueDescr((byte) 1, Boolean.valueOf(true)));
			}
			// The second relation's name, owner and catalog are pushed as type-65 values before
			// newKeyedIndexEx is called.
			stack.pushValue((byte) 65, tab.relTab[1].rel.name);
			stack.pushValue((byte) 65, tab.relTab[1].rel.owner);
			stack.pushValue((byte) 65, tab.relTab[1].rel.catalog);
			KeyedAccess keybase = newKeyedIndexEx(tab.relTab[0].rel, newKey(tab.attr), selectLength);
			if (keybase != null) {
				tab.compile = new ExecIndex((DBTable) tab.relTab[0].rel.getCompile(),
											keybase,
											selectList.size() > 0 ? generate(selectList) : null,
											having);
			}
			break;	

		  case 10:
		  // Grouping and aggregate tables are compiled by a new DTAgg.
		  case 12:
			(new DTAgg(this)).compile(tab);
			break;

		  case 11:
		  	// Outer join: the padded side's columns are marked, and ExecOuter receives that code
		  	// together with both plans.
		  	DTTable outerJoinRight = tab.tab[1];
			Vector outerJoinPad = new Vector();
			for (int i = 0; i < outerJoinRight.attr.length; i++)
				markAttr(outerJoinPad, outerJoinRight.attr[i]);
			tab.compile = new ExecOuter(tab.tab[0].compile, outerJoinRight.compile,
										 generate(outerJoinPad));
			break;

		  case 13:
			// Padded side of an outer join: like a saved op-2 table, its column list is generated
			// and the columns are stored from last to first.
			Vector recursive = new Vector();
			generate(recursive, tab.exp);
			for (int i = tab.attr.length; i-- > 0;) {
				generate(recursive, tab.attr[i], false);
			}
			tab.compile = new ExecSave(tab.tab[0].compile, generate(recursive));
			break;

		  case 14:
			// Update: allIndex gets the table itself as its third argument. With evaluated items,
			// generateEval emits them and returns start; listSet then maps value i to column
			// i-2+start, so with start 2, edge 2 fills column 2.
			effect = allIndex(tab, 1, tab);
			tab.check();
			Vector updateRow = new Vector();
			Edge[] updateValues = ((Node) tab.exp.obj).edge;
			int start;
			if (updateValues[1].op == 8) {
				start = 0;
			} else {
				start = classCtl.generateEval(updateRow, updateValues[1], tab, mark);
			}
			listSet(updateRow, updateValues, tab.attr, 2, start - 2);
			tab.compile = new ExecUpdate((DBTable) tab.relTab[0].rel.getCompile(),
										 generate(updateRow), generate(updateValues[0]),
										 tab.tab[0].compile, effect);
			DBSystem.statistics.updateSql(stnt);
			break;

		  case 15:
			// Delete runs over the rows of its child plan.
			effect = allIndex(tab, 2, null); 
			tab.compile = new ExecDelete((DBTable) tab.relTab[0].rel.getCompile(),
										 tab.tab[0].compile, effect);
			DBSystem.statistics.deleteSql(stnt);
			break;

		  case 16:
			// DDL is built by the catalog's factory from the node and its saved text. A null
			// result is error 10.
			Node ddl = (Node) tab.exp.obj;
			tab.compile = (Executable) DTCatalog.execDDL.makeInstance(session, new Object[] {
				this, ddl.edge[0], new LogDDL(session, ddl.name)});
			if (tab.compile == null) {
				throw new DTException(10, ddl.edge[0]);
			}
			break;
			
		  case 17:
			// Statement block: exp already holds every child statement, and generate compiles each
			// of them.
			tracel(0, "DTCompile multiple");
			tab.compile = new ExecBatch(generate(tab.exp), stnt, DTCatalog.emptyResult);
			break;

		  case 18:
		  	classCtl.compileCall(tab);
			break;
			
		  case 19:
		  case 20:
			tab.compile = new ExecTransaction(tab.op == 19);
			break;

		  default:
			// A table with a component is compiled there. Anything else becomes ExecNil and a
			// trace line.
			if (tab.comp > 0) {
				getComponent(tab.comp).compile(tab);
				break;
			}
			tab.compile = new ExecNil();
			tracel(0, "***generate: unsupported Table.op=" + tab.op + "  " + tab);
		}
		ctStack.set(mark);
	}

	/**
	 * Turns a select into a grouped table (op 12) whose first and third seq slots both list its
	 * own columns, so rows with equal columns fall into one group. compile then hands it to DTAgg.
	 */
	public void distinct(DTTable select) {
		Edge[] node = new Edge[select.attr.length];
		for (int i = 0; i < node.length; i++)
			node[i] = new Edge(select.attr[i]);
		save(select.attr, new DTRel(null, 0));
		Edge[] group = new Edge[node.length];
		for (int i = 0; i < group.length; i++)
			group[i] = new Edge(select.attr[i]);
		Edge[] from = new Edge[] { new Edge(new Node("seq", node)),
                                               null,
                                               new Edge(new Node("seq", group)),
                                               new Edge(select.attr[0]) };
		select.exp = new Edge(new Node("seq", from));
		save(select.attr, select.save = new DTRel(null, 0));
		select.op = 12;
		select.flag |= 2;
	}
	
	/**
	 * Generates one expression into its own code array. A null edge, such as an absent optional
	 * part, yields null.
	 */
	public Interpretable[] generate(Edge op) throws DTException, DBException {
		if (op != null) {
			Vector vec = new Vector();
			generate(vec, op);
			return generate(vec);
		}
		return null;
	}
		
	public Interpretable[] generate(Node node) throws DTException, DBException {
		Vector vec = new Vector();
		generate(vec, node);
		return generate(vec);
	}
		
	/**
	 * Loads a column. A column whose type has flag 0x80 yields a literal of its type; any other
	 * column is read from its relation at its offset. The top stack slot takes the column's type.
	 */
	public void generate(Vector vec, DTAttr col) {
		if ((col.type.flag & 0x80) != 0) {
			vec.addElement(new StackLiteral(new ValueDescr(col.type.type, (byte) 2)));
		} else {
			vec.addElement(new StackBuffer(col.rel.getCompile(), col.disp, 
										   col.type.type, col.type.width, 1));
		}
		ctStack.replace(new StackDescr(col.type));
	}
	
	/**
	 * Emits the code for one edge and then moves up one slot, so consecutive edges occupy
	 * consecutive ctStack slots.
	 */
	void generate(Vector vec, Edge op) throws DTException, DBException {
		Object data = op.obj;
		switch (op.op) {
		  case 1:
			vec.addElement(new StackLiteral((Value) data));
			ctStack.replace(typeLiteral((Value) data));
			break;

		  // Op 2 carries a number, which becomes a ValueDescr of type 2.
		  case 2:
			vec.addElement(new StackLiteral(
				new ValueDescr((byte) 2, ((Number) data).byteValue())));
			ctStack.replace(new StackDescr((byte) 9, 0, 0, 0, 0L, 0L));
			break;

		  case 4:
			generate(vec, (Node) data);
			break;
			
		  case 5:
			generate(vec, (DTAttr) data);
			break;

		  // Bound value: copied from the tagged slot, addressed one below the position that
		  // ctStack.find returns. Nothing is emitted when the tag is not found.
		  case 6:
			int found;
			if ((found = ctStack.find((Long) data)) > 0) {
				vec.addElement(new StackCtl(found - 1, 1));
				ctStack.replace(ctStack.ref(found));
			}
			break;

		  case 7:
			break;

		  case 12:
			generate(vec, (TypeDescr) data);
			break;
			
		  default:
			tracel(0, "***generate: unsupported Edge.op=" + op.op + "  " + data);
		}
	 	ctStack.up();
	}

	/**
	 * Emits the code for a node according to descr.mode. The modes mirror those of analyse, and
	 * each restores the stack to its mark before placing the node's type.
	 */
	public void generate(Vector vec, Node node) throws DTException, DBException {
		NodeDescr desc = (NodeDescr) nodeTable.get(node.name);
		if (desc != null) {
			int mark = ctStack.get();
			switch (desc.mode) {
			  case 13:
				// Nested statement in a block. Queries, calls and transaction statements are
				// compiled and wrapped in a result. Calls and selects also update the statistics,
				// and all but transaction statements report their columns.
				DTTable tab = (DTTable) node.edge[0].obj;
				if ((tab.flag & 0x70) == 0
					 && tab.op != 16)
				{
					compile(tab);
					byte type;
					switch (tab.op) {
					  case 18:
						DBSystem.statistics.callSql(stnt);
						type = 4;
						break;
					  case 19:
					  case 20:
						type = 2;
						break;
					  default:
						DBSystem.statistics.selectSql(stnt);
						type = 0;
					}
					DBResult result = new DBResult(type, tab.compile);
					if (type != 2) {
						result.into = new TypeDescr[tab.attr.length];
						result.names = new String[tab.attr.length];
						for (int i = 0; i < tab.attr.length; i++) {
							result.names[i] = tab.attr[i].name;
							result.into[i] = tab.attr[i].type;
						}
					}
					vec.addElement(new StackResult(result, stnt));
				} else {
					// Data changes and DDL are wrapped with result type 2 or 3. Bit 0 of the mode
					// field chooses between delivering a result and only executing.
					compile(tab);
					DBSystem.statistics.sql(stnt);
					if (tab.op == 16)
						DBSystem.statistics.ddlSql(stnt);
					byte type = (byte) ((((tab.flag & 0x10) != 0 && tab.tab.length < 2) ||
								 tab.op == 16) ? 2 : 3);
					if ((mode & 1) == 0) {
						vec.addElement(new StackResult(new DBResult(type, tab.compile), stnt));
					} else {  
						vec.addElement(new StackExecute(tab.compile, stnt, type));
					}
				}
				break;
				
			  // Parameter n reads slot n-1 of the bind buffer, so the first marker reads slot 0.
			  case 16:
				long ref = ((Value)node.edge[0].obj).toLong();
				ctStack.replace(new StackDescr((byte) 8, 0, 0, 0, ref, 0L));
				vec.addElement(new StackBuffer(stnt.bind, (int)ref-1, 1));
				break;

			  case 3:
				// Subquery used as a truth value: the compiled table is wrapped without a loader,
				// and the type is 1.
				DTTable subTab = (DTTable) node.edge[0].obj;
				compile(subTab);
				vec.addElement(new StackTable(subTab.compile, null, (byte) 0));
				ctStack.set(mark);
				ctStack.replace(new StackDescr((byte) 1, 0, 0, 0, 0L, 0L));
				break;

			  case 4:
				// Single-column subquery: the table is wrapped with code that loads its one
				// column, using that column's type code.
				DTTable nodeTab = (DTTable) node.edge[0].obj;
				compile(nodeTab);
				Vector fromVec = new Vector();
				generate(fromVec, nodeTab.attr[0]);
				vec.addElement(new StackTable(nodeTab.compile, generate(fromVec),
										nodeTab.attr[0].type.type));
				ctStack.set(mark);
				break;

			  case 2:
				// Binding: the first argument's slot is tagged with the number, then the second
				// argument is generated. StackCtl mode 2 refers to the tagged slot.
				long fref = (Long) node.edge[2].obj;
				generate(vec, node.edge[0]);
				ctStack.at(-1).ref = fref;
				generate(vec, node.edge[1]);
				vec.addElement(new StackCtl(ctStack.find(fref) - 1, 2));
				ctStack.set(mark);
				ctStack.replace(ctStack.at(1));
				break;

			  case 1:
				// Logical operator: the right argument is generated as a separate array held by
				// the operator instead of being emitted inline.
				generate(vec, node.edge[0]);
				StackLogf op = (StackLogf) generate(desc.instance, desc.op);
				op.set(generate(node.edge[1]));
				vec.addElement(op);
				ctStack.set(mark);
				ctStack.replace();
				break;

			  case 7:
				generate(vec, node.edge[0]);
				ctStack.set(mark);
				generate(vec, node.edge[1]);
				ctStack.set(mark);
				ctStack.replace(descrExtract(node.edge, 1));
				break;

			  case 8:
			  	// Each alternative gets its own code array. StackCoalesce receives them with a
			  	// conversion to the common type from edge 1.
			  	Edge[] over = ((Node) node.edge[0].obj).edge;
				Interpretable[][] args = new Interpretable[over.length][];
				StackDescr uparg = descrExtract(node.edge, 1);
				for (int i = 0; i < over.length; i++) {
					args[i] = generate(over[i]);
				}
				ctStack.set(mark);
				ctStack.replace(uparg);
				vec.addElement(new StackCoalesce(makeConvert(uparg), args));
				break;
				
			  case 6:
				// Aggregate: a desc.op of 6 takes type 8 without evaluating an argument, and any
				// other aggregate evaluates its argument. DTAgg then writes the code into vec
				// through its vector field.
				if (desc.op == 6) {
					ctStack.replace(new StackDescr((byte) 8, 0, 0, 0, 0L, 0L));
				} else {
					evaluate(node.edge[0]);
				}
				agg.vector = vec;
				ctStack.set(mark);
				try {
					desc = nodeResult(desc, null);
					agg.generate(desc, false);
				} catch (DTException x) {
				}
				break;

			  case 17:
			  	// Each pair yields a condition array and a result array converted to the node's
			  	// type from edge 2. The last entry has no condition and holds the default from
			  	// edge 1, so three pairs give four entries.
			  	Edge[] mux = ((Node) node.edge[0].obj).edge;
				Interpretable[][] exp = new Interpretable[mux.length+1][];
				Interpretable[][] match = new Interpretable[exp.length][];
			  	StackDescr arg = descrExtract(node.edge, 2);
				for (int i = 0; i < mux.length; i++) {
					exp[i] = generate(((Node) mux[i].obj).edge[0]);
					match[i] = itemResult(((Node) mux[i].obj).edge[1], arg);
					ctStack.set(mark);
					ctStack.reset();
				}
				exp[exp.length-1] = null;
				match[exp.length-1] = itemResult(node.edge[1], arg);
				ctStack.set(mark);
				ctStack.replace(arg);
				vec.addElement(new StackCase(makeConvert(arg), exp, match));
				break;
				
			  case 23:
			  	classCtl.generateNew(vec, node, mark);
				break;
				
			  case 22:
			  	classCtl.generateMethod(vec, node);
				break;
				
			  case 24:
				classCtl.generateInherits(vec, node, mark);
				break;
				
			  case 18:
				// Date/time operator with one argument: edge 1 gives both the operator's type code
				// and the result type.
				generate(vec, node.edge[0]);
				StackDateTime impl = (StackDateTime) generate(desc.instance, desc.op);
				impl.setType((byte) ((Value) node.edge[1].obj).toLong().intValue());
				vec.addElement(impl);
				ctStack.set(mark);
				ctStack.replace(extractResult(node.edge[1]));
				break;

			  case 19:
				// Date/time operator with two arguments: the type from edge 2 is set on the
				// operator and becomes the result.
				generate(vec, node.edge[0]);
				generate(vec, node.edge[1]);
				StackDescr dt = descrExtract(node.edge, 2);
				impl = (StackDateTime) generate(desc.instance, desc.op);
				impl.setType(dt.type);
				vec.addElement(impl);
				ctStack.set(mark);
				ctStack.replace(dt);
				break;

			  case 15:
				// Typed value: the operator comes from edge 0's number and the type from edge 2,
				// with a width from edge 3 only for types 98 and 114.
				byte valueType = (byte) ((Value) node.edge[2].obj).toLong().intValue();
				arg = new StackDescr(valueType, 0, 0,
						valueType != 98 && valueType != 114
							? 0
							: ((Value) node.edge[3].obj).toLong().intValue(),
						0L, 0L);
			  	vec.addElement(generate(desc.instance,
										(byte) ((Value)node.edge[0].obj).toLong().intValue()));
				ctStack.replace(arg);
			  	break;
									  
			  default:
				// A node with a component generates there. Otherwise the children are emitted in
				// order, followed by the operator that nodeResult picks, when it has an instance.
				if (desc.comp > 0) {
					getComponent(desc.comp).generate(vec, node, desc);
					break;
				}
				generate(vec, node.edge);
				ctStack.set(mark);
				if (desc.ret != 0) {
					try {
						NodeDescr res = nodeResult(desc, null);
						if (res.instance != null)
							vec.addElement(generate(res.instance, res.op));
					} catch (DTException x) {
					}
				}
			}
		}
	}
	
	void generate(Vector vec, Edge[] op) throws DTException, DBException {
		if (op != null) {
			for (int i = 0; i < op.length; i++)
				generate(vec, op[i]);
		}
	}

	/**
	 * Result item of a case node: an op-2 edge becomes a literal of the case's result type, and
	 * anything else is generated normally.
	 */
	public Interpretable[] itemResult(Edge item, StackDescr ret) throws DTException, DBException {
		if (item.op == 2) {
			Vector ref = new Vector();
			ref.addElement(new StackLiteral(new ValueDescr(ret.type,
						(byte) ((Long) item.obj).intValue())));
			return generate(ref);
		} else {
			return generate(item);
		}
	}
	
	/**
	 * The offset -from maps values[from] to column 0, so with from 1, value i fills attr[i-1].
	 */
	public void listSet(Vector vec, Edge[] values, DTAttr[] attr, int from)
		throws DTException, DBException
	{
		listSet(vec, values, attr, from, -from);
	}
	
	/**
	 * Emits each value converted to its column's type, then stores the columns from the last down
	 * to from+offs, matching the stack order. Op-2 values become literals of the column type with
	 * no conversion. A column whose type has flag bit 2 is stored with mode 3, any other with mode
	 * 2.
	 */
	public void listSet(Vector vec, Edge[] values, DTAttr[] attr,
							int from, int offs)
		throws DTException, DBException
	{
		int mark = ctStack.get();
		for (int i = from; i < values.length; i++) {
			if (values[i].op == 2) {
				vec.addElement(new StackLiteral(new ValueDescr(attr[i+offs].type.type,
										((Number) values[i].obj).byteValue())));
			} else {
				generate(vec, values[i]);
				ctStack.set(mark);
				generate(vec, attr[i + offs].type);
			}
		}
		for (int i = attr.length; i-- > from + offs;) {
			DTAttr attribute = attr[i];
			TypeDescr t = attribute.type;
			vec.addElement(new StackBuffer(attribute.rel.getCompile(),
										   attribute.disp, t.type, t.width,
										   (t.flag & 2) == 0
										   		? 2
										   		: 3));
		}
	}

	/**
	 * Order key. A number n picks a copy of select column n, which must be between 1 and the
	 * column count (error 104), so order by 2 gives attr[1]. desc recurses and sets flag bit 0 on
	 * the type of the result. A column name gives a copy. Any other expression gives null, which
	 * case 10 skips.
	 */
	public DTAttr orderDTAttr(DTTable table, Edge[] node, int i)
		throws DTException
	{
		analyse(node, i);
		Object data = node[i].obj;
		DTAttr res;
		switch (node[i].op) {
		  case 1:
			Value val = (Value) data;
			Long ival = val.toLong();
			int n;
			if (ival == null || (n = ival.intValue()) <= 0
				|| n > table.attr.length) {
				throw new DTException(104, node[i]);
			}
			res = (DTAttr) table.attr[n - 1].copy();
			break;

		  case 4:
			Node orderNode = (Node) data;
			if (orderNode.name.equals("desc")) {
				if ((res = orderDTAttr(table, orderNode.edge, 0)) != null)
					res.type.flag |= 1; 
			} else {
				res = null;
			}
			break;					

		  case 5:
			res = (DTAttr) ((DTAttr) data).copy();
			break;
			
		  default:
			res = null;
		}					
		return res;
	}

	/**
	 * Parses the source with the parameter list using. Inside a program, every create view
	 * statement gets one extra edge holding the whole source text.
	 */
	public Edge parse(String sql) throws DTException {
		Edge parsed = parse(using, sql, 3000);
		Node main;
		if (parsed.op == 4 && "program".equals((main = (Node) parsed.obj).name)) {
			Edge[] edge = main.edge;
			for (int i = 0; i < edge.length; i++) {
				Node sqlAst;
				Node ddl;
				Node view;
				if (edge[i].op == 4 && "sql".equals((sqlAst = (Node)edge[i].obj).name)
					&& sqlAst.edge[0].op == 4 && "ddl".equals((ddl = (Node)sqlAst.edge[0].obj).name)
					&& ddl.edge[0].op == 4 && "createview".equals((view = (Node)ddl.edge[0].obj).name))
				{
					// a view keeps the text it was created from
					Edge[] viewEdge = new Edge[view.edge.length + 1];
					Value.move(viewEdge, view.edge, view.edge.length);
					viewEdge[view.edge.length] = new Edge(7, sql);
					view.edge = viewEdge;
				}
			}
		}
		// Stores the text and resets the DDL offset for the analyse call that follows.
		this.sql = sql;
		sqlEnd = 0;
		return parsed;
	}
}
