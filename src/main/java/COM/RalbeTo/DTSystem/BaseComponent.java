/*
 * Turns a scanned statement into a tree of Edge and Node objects whose node names cover queries
 * (select, where, union, group), data changes (update, delete, insert), DDL, user and privilege
 * commands, and program, call and method constructs. The parser overloads pick a start production,
 * either from the externals map or by matching its id, run the table-driven parse over a new
 * ParseStack, and return the entry left at the bottom of that stack. semantics takes a rule
 * number, the alternative matched (goal) and the number of entries the production spans
 * (stacktop), and rewrites those entries through helpers such as unaryop, binaryop, stuffedge,
 * move and shift so that entry 0 holds the result. Variable numbering is shared state: semantics
 * increments res.varseq, and parser passes the final count to the DTUsing or rejects the statement
 * when none is given.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDateTime;
import COM.RalbeTo.DBSystem.ValueDescr;

/**
*
* A syntax analyzer.<P>
* 
*
*/


public class BaseComponent extends BaseComponentTable {

	/**
	* Parses a statement
	*
	*/

	public Edge parser(DBSession session, DTUsing u, Scan sc, int rule)
		throws DTException
	{
		// A new stack for each call, so the varseq counter read after the parse covers only the
		// variables numbered while parsing this statement.
		ParseStack res = new ParseStack(session);

		Production[] t = getProductions();

		// An entry in externals gives the start index directly. Otherwise the loop below stops at
		// the first production whose id equals rule, and leaves i equal to t.length when none
		// does.
		Integer ex = (Integer)externals.get(new Integer(rule));

		int i;
		if (ex != null) i = ex.intValue();
		else
			for (i = 0; i < t.length && rule != t[i].id; i++);

		int ix;
		// ix always comes from the id scan, even when externals supplied i. It is used only in the
		// trace line, so the trace shows both the mapped index and the table position.
		for (ix = 0; ix < t.length && rule != t[ix].id; ix++);

		session.tracel(0, 0, "parser(" + rule + ") ex=" + ex + " scan=" + ix);

		// An index at or past the end of the table, whether from a failed search or from an
		// external entry that is too large, yields null instead of an exception.
		if (i < t.length) {
			// On a failed parse the topmost stack entry is attached to the exception with code 1.
			if (!parser(res, sc, t, i)) 
				throw new DTException(1, res.at(res.count() - 1));
			// The finished tree is the bottom entry of the stack.
			Edge r = res.at(0);
			// Rules 1020 and 3290 raise varseq once for each var node they build. With a DTUsing
			// the count is handed over. Without one, any variable at all makes the statement fail
			// with code 1, reported at the root entry.
			if (u != null)
				u.set(res.varseq);
			else
				if (res.varseq > 0)
					throw new DTException(1, r);
			return r;
		} else
			return null;
    }
	
	/**
	* Parses a statement from a JDBC string
	*/

	public Edge
		parser(
			DBSession session,
			DTUsing u,
			String s,
			int rule)
		throws DTException
	{
		// Wraps the string in a ScanODBC built over lexicalTable and delegates, so null return and
		// exceptions behave as in the scanner-based overload.
		return parser(session, u, new ScanODBC(s, lexicalTable), rule);
		} 
	
	/**
	 * Positions are relative: entry 0 is the first symbol of the production, stacktop - 1 is the
	 * last, and negative offsets such as -2 or -3 reach entries before entry 0. The result is
	 * always left in entry 0. An EdgeParse with op 4 carries a Node, op 1 a Value, op 7 the marker
	 * string "'", and op 8 a null object used as an empty slot.
	 */
	protected void semantics(ParseStack res, int rule, int goal, int stacktop)
		throws DTException {

		// Shared by cases 350 and 885, where an operator or interval name is assembled before use.
		// It stays null for alternatives neither case lists.
		String op = null;

		switch (rule) {

		case 202: {
			// Goal 1 folds entry 2 into entry 1, shifts that node down to entry 0 and renames it
			// declare. Other goals wrap entry 0 in a fresh declare node.
			String op1 = "declare";
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.shift(1);
				((Node)res.at(0).obj).name = op1;
				}
			else
				unaryop(res, op1, 0, 0);
			}
			break;

		case 203:
			if (goal == 1)
				res.shift(3);
			else {
				// An empty op 8 entry is put at position 0 before stuffedge, so the list node
				// built here starts with no element.
				res.set(new EdgeParse(8, null, 0), 0);
				stuffedge(res, 0, 0, 0);
				}
			break;

		case 204:
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.move(1);
				}
			// Both alternatives end in a using node. Goal 1 first folds entry 2 into entry 1 and
			// moves it down.
			unaryop(res, "using", 0, 0);
			break;

		case 205:
			res.move(2);
			((Node)res.at(0).obj).name = "order";
			break;

		case 207:
		case 230:
		case 280:
		case 420:
		case 720:
		case 740:
		case 960:
		case 1380:
		case 1482:
		case 1486:
		case 1760:
		case 2050:
		case 2075:
		case 2360:
			// Shared list rule: the last entry of the production is added to the node in entry 0.
			// The mode argument is 1 only for the first alternative.
			stuffedge(res, 0, stacktop - 1, goal == 1 ? 1 : 0);
			break;

		case 208:
			if (goal == 1) {
				unaryop(res, "desc", 1, 0);
				res.move(1);
				}
			break;

		case 209:
		case 210:
		case 355:
		case 750:
		case 845:
		case 865:
		case 910:
		case 1180:
		case 1617:
		case 1628:
		case 1629:
		case 1725:
		case 1940:
		case 1942:
		case 2015:
		case 2330:
		case 3120:
			// These rules need no rewriting; entry 0 already holds what the production should
			// yield.
			break;

		case 211:
			if (goal == 1) {
				Node ob = (Node)res.at(0).obj;
				Node txs = (Node)res.at(2).obj;
				String op2 = (String)res.at(1).obj;
				// Both operands must already be Nodes, and entry 1 holds the operator string set
				// by rule 212. Operands that already carry the same operator are flattened instead
				// of nested. Example: for (A union B) union C the left node is named union and C
				// is not, so C is appended, giving union(A, B, C). When both sides match, the two
				// operand lists are joined, left operands first.
				boolean a = ob.name.equals(op2);
				boolean b = txs.name.equals(op2);
				if (b) {
					if (a) {
						// merge both operand lists into the left node
						Edge[] all = new Edge[txs.edge.length + ob.edge.length];
						for (int i = 0; i < ob.edge.length; i++)
							all[i] = ob.edge[i];
						for (int i = 0; i < txs.edge.length; i++) 
							all[ob.edge.length + i] = txs.edge[i];
						ob.edge = all;
						}
					else {
						// Only the right side carries the operator, so the left operand is folded
						// into the right node, which then moves down to entry 0.
						stuffedge(res, 2, 0, 2);
						res.shift(2);
						}
					}
				else
					if (a)
						stuffedge(res, 0, 2, 1);
					else
						binaryop(res, null, 0, 0, 2);
				((Node)res.at(0).obj).name = op2;
				}
			break;

		case 212:
			// Stores the operator string that case 211 compares against node names: unionall for
			// goal 1, union otherwise.
			res.at(0).obj = goal == 1 ? "unionall" : "union";
			break;

		case 213:
			if (goal == 1)
				res.shift(1);
			break;

		case 215:
		case 500:
			// Rules 215 and 500 both hand the span ending at the last entry to selectmake.
			selectmake(res, stacktop - 1);
			break;

		case 216:
			// Goal 1 carries the flag of entry 0 onto entry 1 before the move. Other goals clear
			// the flag. In both cases the node that ends up in entry 0 is renamed select.
			if (goal == 1)
				res.at(1).flag = res.at(0).flag;
			else
				res.at(0).flag = 0;
			res.move(stacktop - 1);
			((Node)res.at(0).obj).name = "select";
			break;

		case 220:
			res.at(0).flag = goal == 1 ? 1 : 0;
			break;

		case 225:
			if (goal == 1) {
				// Marks entry 0 with op 7 and "'", the same pair that case 850 goal 8 tests to
				// turn count into countall.
				res.at(0).op = 7;
				res.at(0).obj = "'";
				stuffedge(res, 0, 0, 0);
				}
			break;

		case 240:
			// Goal 1 marks entry 2 and builds a qual node. Goal 2 builds name from entries 2 and 0
			// in that order. Goals 3 and 4 pair entry 0 with the last entry.
			switch (goal) {
				case 1:
					res.at(2).op = 7;
					res.at(2).obj = "'";
					binaryop(res, "qual", 0, 0, 2);
					break;

				case 2:
					binaryop(res, "name", 0, 2, 0);
					break;

				case 3:
				case 4:
					binaryop(res, "name", 0, 0, stacktop - 1);
					break;

				}
			break;

		case 250:
			// Goals 1 and 2 fold entry 2 into entry 1 and set flag 1, and goal 2 also wraps the
			// result in select. Goal 3 only sets flag 0.
			if (goal != 3) {
				stuffedge(res, 1, 0, 2);
				res.shift(1);
				if (goal == 2)
					unaryop(res, "select", 0, 0);
				res.at(0).flag = 1;
				}
			else
				res.at(0).flag = 0;
			break;

		case 260:
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.move(1);
				}
			unaryop(res, "from", 0, 0);
			break;

		case 270:
			res.move(1);
			((Node)res.at(0).obj).name = "from";
			break;

		case 285:
			res.at(0).flag = goal == 1 ? 1 : 0;
			break;

		case 290:
			switch (goal) {
				case 1:
					// A positive flag on entry stacktop - 4 selects outerjoinleft, otherwise
					// outerjoinright. Entries stacktop - 5 and stacktop - 3 are the operands and
					// the last entry is appended. Example: with stacktop 6, the operands are
					// entries 1 and 3, the flag is read from entry 2, and entry 5 is appended.
					binaryop(res, res.at(stacktop - 4).flag > 0 ? "outerjoinleft" : "outerjoinright", 0, stacktop - 5, stacktop - 3);
					stuffedge(res, 0, stacktop - 1, 1);
					break;
				case 2:
					binaryop(res, "alias", 0, 0, 1);
					break;
				}
			break;

		case 295:
			if (goal == 2)
				res.move(1);
			break;

		case 300:
			unaryop(res, "where", 0, 1);
			break;

		case 310:
			if (goal == 1) {
				// The orf node is built over entries 0 and 2 in slot 1, then moved down. Case 320
				// does the same with andf.
				binaryop(res, "orf", 1, 0, 2);
				res.move(1);
				}
			break;

		case 320:
			if (goal == 1) {
				binaryop(res, "andf", 1, 0, 2);
				res.move(1);
				}
			break;

		case 330:
			// A production with a single symbol passes through unchanged.
			if (stacktop > 1)
				unaryop(res, 0, 1);
			break;

		case 340:
			switch (goal) {
				case 1:
					res.move(1);
					break;

				case 3:
					unaryop(res, "exists", 0, 2);
					break;

				case 4:
					// A null object in entry 1 means there is no prefix operator. Otherwise entry
					// 1 wraps the result before it moves down.
					if (res.at(1).obj != null) {
						unaryop(res, 1, 3);
						res.move(1);
						}
					else
						res.move(3);
					break;
	
				case 5: {

					// Builds andf over a >= test on entries 0 and 2 and a <= test on entries 0 and
					// 4. Entry 0 is replaced by its copy between the two tests so that the
					// comparisons do not share one edge object. When entry 0 was wrapped in an
					// under node, the andf result goes into that node's second edge and the under
					// node becomes the result.
					Node scarp = under(res, 0);
					
					binaryop(res, ">=", 2, 0, 2);
					res.set((EdgeParse)res.at(0).copy(), 0);
					binaryop(res, "<=", 4, 0, 4);
					binaryop(res, "andf", 0, 2, 4);

					if (scarp != null) {
						scarp.edge[1] = res.at(0).copy();
						res.at(0).obj = scarp;
						}

					if (res.at(1).obj != null) {
						unaryop(res, 1, 0);
						res.move(1);
						}
					}
				break;

				case 6:
					// elike compares entries 0 and 2 and takes entry 4 as an extra operand. As in
					// goals 5, 7 and 8, a non-null entry 1 then wraps it.
					binaryop(res, "elike", 0, 0, 2);
					stuffedge(res, 0, 4, 1);
					if (res.at(1).obj != null) {
						unaryop(res, 1, 0);
						res.move(1);
						}
					break;

				case 7:
					binaryop(res, "like", 0, 0, 2);
					if (res.at(1).obj != null) {
						unaryop(res, 1, 0);
						res.move(1);
						}
					break;
					
				case 8:
					binaryop(res, "inherits", 0, 0, 2);
					if (res.at(1).obj != null) {
						unaryop(res, 1, 0);
						res.move(1);
						}
					break;

				}
			break;

		case 350:
			switch (goal) {
				case 1:
					// The comparison operator is taken from entry 1, and the node is built there
					// over entries 0 and 2.
					binaryop(res, 1, 0, 2);
					res.move(1);
					break;

				case 2:
					unaryop(res, 2, 0);
					res.move(2);
					// A nonzero flag on the moved-down entry adds a not node around the result.
					if (res.at(0).flag != 0)
						unaryop(res, "not", 0, 0);
					break;

				case 3:
					// negated comparison: the complement operator goes into the subselect
					switch (res.at(1).flag) {
						case 1:
							// Example: flag 3 selects >=. A flag outside 1 to 6 leaves op null
							// when it is passed to whereSelect.
							op = "<>";
							break;
						case 2:
							op = "<=";
							break;
						case 3:
							op = ">=";
							break;
						case 4: 
							op = "=";
							break;
						case 5:
							op = "<";
							break;
						case 6:
							op = ">";
							break;

						}
					whereSelect(res, 0, op, 4, "exists");
					unaryop(res, "not", 0, 0);
					break;

				case 4:
					// Unlike goal 3, the operator string in entry 1 is used as it stands and no
					// not is added.
					whereSelect(res, 0, (String)res.at(1).obj, 4, "exists");
					break;

				}
			break;

		case 360:
		case 370:
		case 390:
		case 810:
		case 830:
		case 870:
		case 1515:
		case 1525:
			// These rules record the number of the matched alternative in the flag for later rules
			// to read.
			res.at(0).flag = goal;
			break;

		case 380:
			// Moves the last entry down, then flags it 1 only for goal 1.
			res.move(stacktop - 1);
			res.at(0).flag = goal == 1 ? 1 : 0;
			break;

		case 400: {
			// Goal 1 appends entry 1 to the group node. Goal 2 keeps the first edge and adds an
			// empty second one. Goal 3 puts an empty by node first and the original edge second.
			// So goals 2 and 3 always leave exactly two edges.
			unaryop(res, "group", 0, 0);
			Node n = (Node)res.at(0).obj;
			switch (goal) {
				case 1:
					stuffedge(res, 0, 1, 1);
					break;

				case 2:
					{
					EdgeParse c = (EdgeParse)n.edge[0];
					n.edge = new Edge[2];
					n.edge[0] = c;
					n.edge[1] = new EdgeParse(8, null, 0);
					}
					break;
				case 3:
					{
					EdgeParse c = (EdgeParse)n.edge[0];
					n.edge = new Edge[2];
					n.edge[1] = c;
					n.edge[0] = new EdgeParse(4, new Node("by", new Edge[0]), 0);
					}
					break;
				}
			}
			break;

		case 410:
			res.move(2);
			((Node)res.at(0).obj).name = "seq";
			break;

		case 430:
			res.move(1);
			break;

		case 510:
			unaryop(res, "select", 0, stacktop - 1);
			break;

		case 515:
			switch (goal) {
				case 1:
					res.at(0).op = 7;
					res.at(0).obj = "'";
					stuffedge(res, 0, 0, 0);
					break;

				case 2:
					res.at(2).op = 7;
					res.at(2).obj = "'";
					binaryop(res, "qual", 0, 0, 2);
					break;

				case 3:
					binaryop(res, "name", 0, 2, 0);
					break;

				case 4:
				case 5:
					binaryop(res, "name", 0, 0, stacktop - 1);
					break;

				}
			// Every alternative ends with the flag cleared, including any goal the switch does not
			// list.
			res.at(0).flag = 0;
			break;

		case 520:
			if (goal == 2)
				whereSelect(res, - 3, "=", 0, "exists");
			break;

		case 530: {
			Node under = null;
			// In goal 1 a positive flag on entry 0 means its object is an under node. The node is
			// unwrapped here and rewrapped after the comparison. Entry -3 is replaced by a copy
			// before it is compared again. Other goals look for the under node at entry -3 and
			// record whether one was found in the flag.
			if (goal == 1) {
				if (res.at(0).flag > 0) {
					under = (Node)res.at(0).obj;
					res.at(0).obj = under.edge[1].obj;
					}
				res.at(-3).obj = Edge.copy(res.at(-3));
				}
			else {
				under = under(res, -3);
				res.at(0).flag = under != null ? 1 : 0;
				}

			// Compares entry -3 with the last entry. For goal 1 the result is then joined by orf
			// with entry 2, so each extra list value adds one alternative.
			binaryop(res, "=", stacktop - 1, -3, stacktop - 1);

			if (goal == 1) {
				Edge[] yp = new Edge[2];
				yp[0] = res.at(0).copy();
				yp[1] = res.at(2);

				res.at(0).obj = new Node("orf", yp);
				res.at(0).op = 4;
				}
			if (res.at(0).flag > 0) {
				under.edge[1] = res.at(0).copy();
				res.at(0).obj = under;
				}
			}
			break;

		case 540:
		case 550:
		case 560:
		case 580:
			if (goal != 1)
				res.at(0).obj = null;
			break;

		case 570:
			if (goal == 1) {

				// a leading minus sign is folded into the literal
				if (res.at(0).flag == 2) {
					Value v = (Value)res.at(1).obj;
					// Masking off the low four bits groups the type codes. -128 and -112 are
					// negated in place when getDateTime returns a value. 16 is rebuilt with the
					// long negated, 32 with the double negated, and 48 becomes type 34 holding the
					// negated double. Any other group is left unchanged. Example: group 16 with
					// value 5 becomes -5. Negating Long.MIN_VALUE returns the same value.
					switch (v.getType() & ~0xf) {
						case -128:
						case -112: {
							ValueDateTime p = ValueDateTime.getDateTime(v);
							if (p != null)
								p.negate();
							}
							break;
						case 16:
							v = new ValueDescr(v.getType(), new Long(- v.toLong().longValue()));
							break;
						case 32:
							v = new ValueDescr(v.getType(), new Double(- v.toDouble().doubleValue()));
							break;
						case 48:
							v = new ValueDescr((byte)34, new Double(- v.toDouble().doubleValue()));
							break;
						}
					res.at(1).obj = v;
					}
				// The sign entry is dropped whether or not the literal was negated.
				res.shift(1);
				}
			break;

		case 600:
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				
				// Assumes entry 0 holds a node whose first edge holds a node with at least one
				// node edge. Entry 1's node takes that inner node's first edge and then takes its
				// place. Any other shape fails on a cast or null access. using and output wrappers
				// are then added for every goal.
				Edge[] tmp = ((Node)((Node)res.at(0).obj).edge[0].obj).edge;
				Node wr = (Node)res.at(1).obj;
				Node rd = (Node)tmp[0].obj;
				wr.edge[0] = rd.edge[0];	
				tmp[0] = res.at(1);
				}
			unaryop(res, "using", 0, 0);
			unaryop(res, "output", 0, 0);
			break;

		case 610:
			if (goal == 1)
				stuffedge(res, 5, 3, 2);
			else if (goal == 2)
				stuffedge(res, 3, 3, 0);
			else if (goal == 3) {
				// For goal 3 an empty entry stands in slot 2 before folding. After the
				// goal-specific step, the last entry is added to entry 1 in all cases, and the
				// node is shifted down and named update.
				res.set(new EdgeParse(8, null, 0), 2);
				stuffedge(res, 3, 2, 2);
				}
			stuffedge(res, stacktop - 1, 1, 2);	
			res.shift(stacktop - 1);
			((Node)res.at(0).obj).name = "update";
			break;

		case 620:
			if (goal == 1)
				binaryop(res, "alias", 0, 0, 1);

			unaryop(res, "from", 0, 0);
			unaryop(res, "select", 0, 0);
			res.at(0).flag = 0;
			break;

		case 630:
		case 3360:
			stuffedge(res, 0, stacktop - 1, goal == 1 ? 1 : 0);
			res.at(0).flag = 1;
			break;

		case 640: {
			// Walks down the stack two entries at a time while the flag is positive, and appends
			// entry 0 to the first entry whose flag is not positive. Example: with flag 1 at -2
			// and flag 0 at -4, iu ends at -4. The walk relies on such an entry existing.
			int iu = -2;
			while (res.at(iu).flag > 0)
				iu -= 2;
			stuffedge(res, iu, 0, 1);
			res.move(2);
			}
			break;

		case 650:
			if (goal == 2)
				unaryop(res, "from", 0, 0);
			else {
				stuffedge(res, 1, 0, 2);
				res.move(1);
				Node n = (Node)res.at(0).obj;
			}
			// Every alternative ends as delete, wrapped in using, wrapped in output, innermost
			// first.
			unaryop(res, "delete", 0, 0);
			unaryop(res, "using", 0, 0);
			unaryop(res, "output", 0, 0);
			break;

		case 660:
			res.move(2);
			break;

		case 700:
			if (goal == 1) {
				stuffedge(res, 2, 0, 2);
				res.shift(2);
				((Node)res.at(0).obj).name = "select";
				}
			stuffedge(res, stacktop - 1, 0, 2);
			res.move(stacktop - 1);
			unaryop(res, "using", 0, 0);
			unaryop(res, "output", 0, 0);
			break;

		case 710:
			unaryop(res, "from", 0, 2);
			break;

		case 730:
			if (goal == 1) {
				res.move(2);
				((Node)res.at(0).obj).name = "insert1";
				}
			else
				unaryop(res, "insert2", 0, 0);
			break;

		case 760: {
			int f = 0;
			switch (goal) {
				case 1:
				case 3:
					f = 2;
					break;
				case 2:
					f = 4;
					break;
					}
			// Goals 1 and 3 give 2, goal 2 gives 4, and any other goal gives 0. The value is kept
			// both as the Long object of an op 2 entry and as its flag.
			res.set(new EdgeParse(2, new Long(f), rule), 0);
			res.at(0).flag = f;
			}
			break;

		case 800:
		case 1490:
			if (goal == 1) {
				binaryop(res, "concat", 1, 0, 2);
				res.move(1);
				}
			break;

		case 805:
		case 820:
			if (stacktop > 1) {
				binaryop(res, 1, 0, 2);
				res.move(1);
				}
			break;

		case 840:
			if (stacktop > 1) {
				unaryop(res, 0, 1);
				// Puts a zero constant into entry 1 and appends it to the new node, so the
				// operator gets a second operand.
				Value v = new ValueDescr((byte)20, new Long(0L));
				res.set(new EdgeParse(1, v, 0), 1);
				stuffedge(res, 0, 1, 2);
				}
			break;

		case 850:
			switch (goal) {

				case 4: {
					Edge e = res.at(1);
					Node m;
					// Entry 1 must be a node named -. Otherwise the statement fails with code 1.
					// Its operands are appended to entry 3's node, renamed diff, second operand
					// first.
					if (e.op == 4 && (m = (Node)e.obj).name.equals("-")) {
						Node d;
						res.at(0).obj = d = (Node)res.at(3).obj;
						d.name = "diff";
						stuffedge(d, m.edge[1], 2);
						stuffedge(d, m.edge[0], 2);
						res.at(0).op = 4;
						}
					else
						throw new DTException(1, e);
					}
					break;

				case 5: {
					unaryop(res, "seq", 0, 1);
					binaryop(res, "method", 0, 0, 4);
					stuffedge(res, 0, 6, 1);
					// Walks down through first edges while a node has more than two edges, and
					// attaches the new method node to the first node with two or fewer. The tree
					// built from the last entry then moves down as the result.
					Node y;
					for (y = (Node)res.at(stacktop - 1).obj;
							y.edge.length > 2;
							y = (Node)y.edge[0].obj);
					stuffedge(y, res.at(0), 2);
					res.move(stacktop - 1);
					}
					break;
				case 6:
					unaryop(res, "seq", 0, 1);
					binaryop(res, "method", 0, 0, 4);
					stuffedge(res, 0, 6, 1);
					break;

				case 7:
					res.move(1);
					break;

				case 8: {
					String aggr = (String)res.at(0).obj;
					// count applied to the "'" marker becomes a countall node with no edges, and
					// the break leaves the inner switch.
					if (aggr.equals("count") && (res.at(2).op == 7 && ((String)res.at(2).obj).equals("'"))) {
						res.at(0).op = 4;
						res.at(0).obj = new Node("countall", new Edge[0]);
						break;
						}
					// For max and min, a distinct wrapper on the argument is dropped and its first
					// edge is used instead.
					if ((((String)res.at(0).obj).equals("max") || ((String)res.at(0).obj).equals("min")) && res.at(2).op == 4 && ((Node)res.at(2).obj).name.equals("distinct"))
						res.set((EdgeParse)(((Node)res.at(2).obj).edge[0]), 2);
					unaryop(res, 0, 2);
					}
					break;
				
				case 9:
					unaryop(res, "value", 0, 1);
					break;

				}
			break;

		case 855: {
			// The goal picks the code and width constants. Goals 1 and 2 give 11 with 66, and goal
			// 8 gives 23 with 114. Any unlisted goal keeps 0 and 66. Codes 22 and 23 get a fourth
			// edge holding 0.
			int i = 0;
			int n = 66;
			switch (goal) {
				
				case 1:
				case 2:
					i = 11;
					break;
				case 3:
					i = 12;
					break;
				case 4:
					i = 13;
					break;
				case 5:
					i = 14;
					break;
				case 6:
					i = 21;
					n = 81;
					break;
				case 7:
					i = 22;
					n = 98;
					break;
				case 8:
					i = 23;
					n = 114;
					break;
				}

			Edge[] ed;
			if (i == 22 || i == 23)
				ed = new Edge[4];
			else 
				ed = new Edge[3];
			ed[0] = new Edge(new ValueDescr((byte)18, new Long(i)));
			ed[1] = res.at(0).copy();
			ed[2] = new Edge(new ValueDescr((byte)17, new Long(n)));

			if (ed.length == 4)
				ed[3] = new Edge(new ValueDescr((byte)18, new Long(0L)));
			res.at(0).op = 4;
			res.at(0).obj = new Node("sys_value", ed);
			}
			break;

		case 860:
			if (goal == 4 || goal == 5) {
				Node dt = (Node)res.at(stacktop - 1).obj;
				// The type node in the last entry has its edges converted, and its third edge is
				// read as an int for newDateTime. A null from newDateTime fails with code 31 at
				// the literal's entry. For goal 4, flag 2 on entry 1 negates the value, as in case
				// 570.
				DTSystem.typeConvert(DTCatalog.typeLookup(dt.edge[0].obj), dt.edge, 0);
				Value v = (Value)dt.edge[2].obj;

				ValueDateTime p = ValueDateTime.newDateTime(res.getSession(), ((Value)res.at(stacktop - 2).obj).toString(), DTCatalog.typeLookup((String)dt.edge[0].obj), missing(dt.edge[1], 2), v.toLong().intValue());
				if (p == null) throw new DTException(31, res.at(stacktop - 2));
				res.at(0).obj = p;
				res.at(0).op = 1;
				if (goal == 4)
					if (res.at(1).flag == 2) {
						ValueDateTime q = ValueDateTime.getDateTime((Value)res.at(0).obj);
						if (q != null)
							q.negate();
						}
				}
			break;

		case 880:
			switch (goal) {
				case 1:
					res.set(new EdgeParse(7, "'", rule), 0);	
					break;

				case 3:
					if (res.at(0).flag > 0)
						unaryop(res, "distinct", 0, 1);
					else
						res.move(1);
					break;
				}
			break;

		case 885:
			switch (goal) {
				
				case 1: {
					Node m = (Node)res.at(0).obj;
					// Each goal sets op, which becomes the first edge of the result as "interval "
					// + op. Example: goal 1 with X in edge 0 gives "interval X to month". Goals 5,
					// 7 and 9 also copy the end field's third edge onto the start node.
					op = ((String)m.edge[0].obj) + " to " + "month";
					}
				break;
				case 2:
				case 6:
				case 8:
				case 10:
					op = (String)(((Node)res.at(0).obj).edge[0].obj);
					break;
				case 5:
				case 7:
				case 9: {
					Node y = (Node)res.at(0).obj;
					Node z = (Node)res.at(2).obj;
					y.edge[2] = z.edge[2];
					op = ((String)y.edge[0].obj) + " to " + ((String)z.edge[0].obj);
					break;
					}
				case 3:
				case 4:
				case 11:
				case 12:
				case 13: {
					EdgeParse v1;
					EdgeParse v2;
					// v1 comes from entry 1 for goal 3, otherwise from entry 2 when there are more
					// than two entries, otherwise from a default of 2. v2 comes from entry 4 when
					// there are more than four entries, else it is null for goals up to 4 and a
					// default of 6 above.
					if (goal == 3)
						v1 = res.at(1);
					else
						if (stacktop > 2)
							v1 = res.at(2);
						else
							v1 = new EdgeParse(1, new ValueDescr((byte)20, new Long(2L)), 0);

					if (stacktop > 4)
						v2 = res.at(4);
					else
						if (goal <= 4)
							v2 = null;
						else
							v2 = new EdgeParse(1, new ValueDescr((byte)20, new Long(6L)), 0);
					
					typeop(res, v1, v2);
					op = (String)(((Node)res.at(0).obj).edge[0].obj);
					break;
					}

				}
			((Node)res.at(0).obj).edge[0].obj = "interval " + op;
			break;

		case 890:
			res.shift(1);
			break;

		case 891:
		case 892:
		case 893:
		case 894: {
			// The first alternative takes the length from entry 1. The others fall back to a
			// constant 2 for typeop's first argument.
			EdgeParse f1 = goal == 1 ? res.at(1) : new EdgeParse(1, new ValueDescr((byte)20, new Long(2L)), 0);
			typeop(res, f1, null);
			}
			break;

		case 895:
			// Same pattern for the second argument of typeop, with a default of 6.
			typeop(res, null, goal == 1 ? res.at(1) : new EdgeParse(1, new ValueDescr((byte)20, new Long(6L)), 0));
			break;

		case 896:
		case 897:
			if (goal == 1)
				typeop(res, null, null);
			break;

		case 900:
			if (goal == 1)
				binaryop(res, "qual", 0, 0, 2);
			break;

		case 920:
			if (goal == 1)
				binaryop(res, "auth", 0, 0, 2);
			break;

		case 950:
			if (goal == 1) {
				res.move(3);
				stuffedge(res, 1, 0, 2);
				res.shift(1);
				((Node)res.at(0).obj).name = "assign";
				}
			unaryop(res, "view", 0, 0);
			break;

		case 970:
			if (goal == 1)
				stuffedge(res, 2, 1, 2);
			res.move(stacktop - 1);
			break;

		case 975: {
			// Builds a check node holding 0 for goal 3 and 1 for every other goal.
			Value v = new ValueDescr((byte)20, new Long(goal == 3 ? 0 : 1));
			res.set(new EdgeParse(1, v, 0), 0);
			unaryop(res, "check", stacktop - 1, 0);
			res.move(stacktop - 1);
			}
			break;

		case 980: {
			int type;
			// The type byte comes from the goal or from the keyword text in entry 0. A null from
			// newDateTime fails with code 31.
			if (goal == 1)
				type = 81;
			else if ("time".equals(res.at(0).obj))
				type = 97;
			else
				type = 113;
			ValueDateTime p = ValueDateTime.newDateTime(res.getSession(), ((Value)res.at(1).obj).toString(), (byte)type, 0, -1);
			if (p == null) throw new DTException(31, res.at(0));
			res.at(0).obj = p;
			res.at(0).op = 1;
			}
			break;

		case 1020: {
			// Pre-increment numbers the first variable 1. parser later reads the final count. Goal
			// 1 also builds a cast node from the var and entry 2.
			Value v = new ValueDescr((byte)19, new Long(++res.varseq));
			res.set(new EdgeParse(1, v, 0), 0);
			unaryop(res, "var", 0, 0);
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.move(1);
				((Node)res.at(0).obj).name = "cast";
			}
			}
			break;

		case 1370:
			// Entry 2 is added to the node in entry 4, which moves down and is renamed. Case 1430
			// does the same for cast.
			stuffedge(res, 4, 2, 2);
			res.move(4);
			((Node)res.at(0).obj).name = "coalesce";
			break;

		case 1430:
			stuffedge(res, 4, 2, 2);
			res.move(4);
			((Node)res.at(0).obj).name = "cast";
			break;

		case 1440:
			// The flag of entry 2 is turned into a constant operand before binaryop builds the
			// node.
			res.set(new EdgeParse(1, new ValueDescr((byte)20, new Long(res.at(2).flag)), 0), 2);
			binaryop(res, 0, 4, 2);
			break;

		case 1450:
			switch (goal) {
				case 1:
					// Goals map to flags 1, 2, 3, 5, 6, 7, 9 and 10, skipping 4 and 8. An unlisted
					// goal leaves the flag unchanged.
					res.at(0).flag = 1;
					break;
				case 2:
					res.at(0).flag = 2;
					break;
				case 3:
					res.at(0).flag = 3;
					break;

				case 4:
					res.at(0).flag = 5;
					break;

				case 5:
					res.at(0).flag = 6;
					break;

				case 6:
					res.at(0).flag = 7;
					break;

				case 7:
					res.at(0).flag = 9;
					break;

				case 8:
					res.at(0).flag = 10;
					break;
				}
			break;

		case 1470: {
			// Entry 1 must hold a Node. If it is an under node, its second edge is used as the
			// operand, and the under node rewraps the finished case node.
			Node u = (Node)res.at(1).obj;
			if (u.name.equals("under"))
				res.set((EdgeParse)u.edge[1], 1);
			else
				u = null;

			unaryop(res, "case", 0, 1);	

			if (goal == 1)
				stuffedge(res, 0, 3, 1);
			else {
				res.set(new EdgeParse(2, new Long(2L), rule), 1);
				stuffedge(res, 0, 1, 1);
				}

			if (u != null) {
				u.edge[1] = res.at(0);
				res.set(new EdgeParse(4, u, 0), 0);
				}
			}
			break;

		case 1480:
			((Node)res.at(stacktop - 1).obj).name = "seq";
			if (goal == 1) {
				Node u;
				// In goal 1 an under node in entry 0 takes entry 1 as its second edge. The break
				// skips the move, so the under node stays in entry 0.
				if (res.at(0).op == 4 && (u = (Node)res.at(0).obj).name.equals("under")) {
					u.edge[1] = res.at(1);
					break;
					}				
				res.move(1);
				}
			break;

		case 1481: {
			Node u = under(res, 0);
			if (u != null)
				res.set(new EdgeParse(4, u, 0), 0);

			// Flag 1 on this entry is what case 1484 checks at offset -1.
			res.at(0).flag = 1;
			}
			break;

		case 1484: {
			EdgeParse p;
			// Chooses the entry at -2 when the flag at -1 is zero. An under node contributes its
			// third edge. A copy of that value is compared with entry 1 in an = node, which is
			// then joined with entry 3 in a seq node.
			if (res.at(-1).flag == 0)
				p = res.at(-2);
			else
				p = res.at(-1);
			Node u;
			if (p.op == 4 && (u = (Node)p.obj).name.equals("under"))
				p = (EdgeParse)u.edge[2];
			Edge[] ed = new Edge[2];
			ed[0] = p.copy();
			ed[1] = res.at(1);
			res.set(new EdgeParse(4, new Node("=", ed), 0), 1);
			binaryop(res, "seq", 0, 1, 3);
			res.at(0).flag = 0;
			}
			break;

		case 1488:
			binaryop(res, "seq", 0, 1, 3);
			break;

		case 1500:
			if (goal == 2)
				unaryop(res, 0, 2);
			else
				res.shift(2);
			break;

		case 1510:
			if (goal == 1) {
				// Goal 1 adds entry 4 as a third operand and names the node substrlen. Otherwise
				// the node is substr with two operands.
				binaryop(res, "substrlen", 0, 0, 2);
				stuffedge(res, 0, 4, 1);
				}
			else
				binaryop(res, "substr", 0, 0, 2);
			break;

		case 1520:
			switch (goal) {
				case 1:
					binaryop(res, 0, 1, 3);
					break;

				case 2:
					unaryop(res, 0, 2);
					// When no character is given, a one-space constant of type 66 is appended as
					// the second operand. Goal 4 does the same.
					stuffedge((Node)res.at(0).obj, new Edge(new ValueDescr((byte)66, " ")), 2);
					break;

				case 3:
					binaryop(res, "both", 0, 0, 2);
					break;

				case 4:
					unaryop(res, "both", 0, 0);
					stuffedge((Node)res.at(0).obj, new Edge(new ValueDescr((byte)66, " ")), 2);
					break;

				}
			break;

		case 1550:
			if (goal == 1)
				binaryop(res, 0, 2, 4);
			else
				unaryop(res, 0, 2);
			break;

		case 1560:
			res.at(0).obj = goal == 3 ? "octlen" : "charlen";
			break;

		case 1600: {
			Edge[] ed = new Edge[2];
			ed[0] = res.at(0).copy();
			// The column recorded is that of entry 1, or -1 when the stack holds one entry.
			// res.count() counts the whole stack, not only this production.
			ed[1] = new EdgeParse(1,
						new ValueDescr((byte)20,
						new Long(res.count() > 1 ? res.at(1).col : -1)), 0);
			res.at(0).obj = new Node("ddl", ed);
			res.at(0).op = 4;
			}
			break;

		case 1601:
			stuffedge(res, 3, 2, 2);
			res.shift(3);
			((Node)res.at(0).obj).name = "createtable";
			break;

		case 1603:
			binaryop(res,
					res.at(0).flag > 0 ? "createunique" : "createindex",
					0, 3, 4);
			stuffedge(res, 0, 1, 2);
			break;

		case 1604:
			unaryop(res, "reindex", 0, 1);
			break;

		case 1605:
			unaryop(res, "dropindex", 0, 2);
			break;

		case 1606:
			binaryop(res, "dropfk", 0, 3, 4);
			break;

		case 1607:
			unaryop(res, "droptable", 0, 2);
			if (goal == 1)
				stuffedge(res, 0, 3, 1);
			break;

		case 1608:
		case 1610:
			stuffedge(res, 3, 2, 2);
			res.shift(3);
			break;

		case 1609: {
			// With fewer than five entries, the end column is entry 3's column plus 6. Example:
			// column 20 gives 26. The end and start columns, taken from entries 4 and 2, are added
			// to entry 3's node in that order, then entry 2 is added.
			int col2 = 0;
			if (res.count() > 4)
				col2 = res.at(4).col;
			else
				col2 = res.at(3).col + 6;
			Value v2 = new ValueDescr((byte)19, new Long(col2));
			res.set(new EdgeParse(1, v2, 0), 0);
			stuffedge(res, 3, 0, 2);
			Value v3 = new ValueDescr((byte)19, new Long(res.at(2).col));
			res.set(new EdgeParse(1, v3, 0), 0);
			stuffedge(res, 3, 0, 2);
			stuffedge(res, 3, 2, 2);
			res.shift(3);
			((Node)res.at(0).obj).name = "createview";
			}
			break;

		case 1611:
			unaryop(res, "dropview", 0, 2);
			if (goal == 1)
				stuffedge(res, 0, 3, 1);
			break;

		case 1612:
		case 1613:
			res.shift(1);
			break;

		case 1614:
			if (stacktop > 2)
				stuffedge(res, 0, stacktop - 1, 1);
			if (goal == 1 || goal == 3)
				stuffedge(res, 0, 2, 1);
			break;

		case 1615:
			unaryop(res, "dropclass", 0, 2);
			if (goal == 1)
				stuffedge(res, 0, 3, 1);
			break;

		case 1618:
			// Goal 1 stores 0, goal 2 stores 1, and so on.
			res.set(new EdgeParse(1, new ValueDescr((byte)20, new Long(goal - 1)), 0), 0);
			break;

		case 1619:
			unaryop(res, "alterpassword", 0, 3);
			break;

		case 1621:
			unaryop(res, "dropuser", 0, 2);
			break;

		case 1624:
			binaryop(res, "createclass", 0, 2, 4);
			break;

		case 1630:
			switch (goal) {
				case 1:
					stuffedge(res, 1, 0, 2);
					res.shift(1);
					break;

				case 2:
					unaryop(res, null, 0, 0);
					break;

				case 3:
					stuffedge((Node)res.at(0).obj, new Edge(new ValueDescr((byte)19, new Long(16384L))), 2);
					break;

				}
			break;

		case 1635:
			// Each entry in the production has its flag replaced by a constant, and the constant
			// is folded into entry 0. Entry 0 is converted first with mode 0, and later ones are
			// appended with mode 1.
			for (int i = 0; i < stacktop; i++) {
				res.set(new EdgeParse(1, new ValueDescr((byte)19, new Long(res.at(i).flag)), 0), i);
				stuffedge(res, 0, i, (i > 0) ? 1 : 0);
				}
			break;

		case 1640: {
			int i = 0;
			switch (goal) {
				case 1:
					i = 49152;
					break;
				case 2:
					i = 65536;
					break;
				case 3:
					i = 32768;
					break;

				}
			res.set(new EdgeParse(1, new ValueDescr((byte)19, new Long(i)), 0), 0);
			}
			break;

		case 1660:
			// Flags 3 and 4 both map to 48. An unlisted flag leaves entry 0's flag unchanged. Case
			// 1670 applies the same pattern with 2, 4, 6 and 6.
			switch (res.at(2).flag) {
				case 1:
					res.at(0).flag = 16;
					break;
				case 2:
					res.at(0).flag = 32;
					break;
				case 3:
					res.at(0).flag = 48;
					break;
				case 4:
					res.at(0).flag = 48;
					break;

				}
			break;

		case 1670:
			switch (res.at(2).flag) {
				case 1:
					res.at(0).flag = 2;
					break;
				case 2:
					res.at(0).flag = 4;
					break;
				case 3:
					res.at(0).flag = 6;
					break;
				case 4:
					res.at(0).flag = 6;
					break;
				
				}
			break;

		case 1680:
			res.at(0).flag = goal;
			break;

		case 1730: {
			// Goal 2 with flag 0 and a type other than date keeps entry 0 as it is.
			if (goal == 2 &&
				res.at(0).flag == 0 &&
				!"date".equals(res.at(0).obj))
				break;

			EdgeParse fx = null;
			EdgeParse f1 = null;
			// Goals 8 and above, except 12, take their second argument from entry 1 or from the
			// flag. Goals 8 and 10 also add " with time zone" to the type name. Otherwise the
			// first argument comes from entry 2, from entry 1, or from the flag already on entry
			// 0, and entry 4 gives the second argument only when there are more than four entries.
			if (goal >= 8 && goal != 12) {

				if (goal == 8 || goal == 10)
					res.at(0).obj = ((String)res.at(0).obj) + " with time zone";

				if (goal < 10)
					fx = res.at(1);
				else
					fx = new EdgeParse(1, new ValueDescr((byte)20, new Long(res.at(0).flag)), 0);
				} else if (stacktop >= 4) {
					f1 = res.at(2);
					if (stacktop > 4)
						fx = res.at(4);
				} else {
					if (stacktop == 2 && !"double".equals(res.at(0).obj))
						f1 = res.at(1);
					else
						f1 = new EdgeParse(1, new ValueDescr((byte)20, new Long(res.at(0).flag)), 0);
				}

			typeop(res, f1, fx);
			}
			break;

		case 1740:
			res.at(0).flag = goal == 1 ? 1 : 0;
			break;

		case 1750:
		case 2300:
			res.shift(1);
			break;

		case 1770:
			if (goal == 1) {
				unaryop(res, "desc", 1, 0);
				res.shift(1);
				}
			break;

		case 1800: {
			// Starts a createuser node over entry 0 and sets its second edge to the privilege flag
			// from entry 1, or 0 for goals above 4. Odd goals append the last entry, and even
			// goals leave an empty third edge. Goals 1 and 2 add entry 2, and goals 5 and 6 add
			// entry 1.
			binaryop(res, "createuser", 0, 0, 0);

			int priv = goal > 4 ? 0 : res.at(1).flag;
			((Node)res.at(0).obj).edge[1] = new EdgeParse(1, new ValueDescr((byte)19, new Long(priv)), 0);
			
			if (goal == 1 || goal == 3 || goal == 5 || goal == 7)
				stuffedge(res, 0, stacktop - 1, 1);
			else {
				stuffedge(res, 0, 0, 1);
				((Node)res.at(0).obj).edge[2] = new EdgeParse(8, null, 0);
				}

			if (goal == 1 || goal == 2)
				stuffedge(res, 0, 2, 1);

			if (goal == 5 || goal == 6) 
				stuffedge(res, 0, 1, 1);
			}
			break;

		case 1805:
		case 1810:
		case 1815:
		case 1855:
		case 1860:
			res.shift(stacktop - 1);
			break;

		case 1820:
			res.shift(1);
			if (goal == 1)
				res.at(0).flag |= 0x100000;
			break;

		case 1825:
			if (goal == 1)
				res.at(0).flag |= res.at(2).flag;
			break;

		case 1830:
			res.at(0).flag = SyntaxComponent.privTab[goal - 1];
			break;

		case 1840:
			unaryop(res, "dropuser", 0, 2);
			if (goal == 1)
				stuffedge(res, 0, 3, 1);
			break;

		case 1850:
			if (goal > 1) {
				int flag = res.at(2).flag;
				if (goal == 2)
					flag |= 0x100000;
				res.set(new EdgeParse(1, new ValueDescr((byte)20, new Long(flag)), 0), 2);
				}
			binaryop(res, "alteruser", 0, 0, 2);
			if (goal == 4)
				stuffedge(res, 0, 2, 1);
			break;

		case 1945:
			// The column is advanced by the token's length, so it refers to the end of that text.
			res.at(stacktop - 1).col += ((String)res.at(stacktop - 1).obj).length();
			if (goal == 1) {
				binaryop(res, "qual", 1, 0, 1);
				res.move(1);
				}
			break;

		case 2000:
			switch (goal) {
				case 1:
					// These flag values and normalised names are left on entry 0 for case 1730,
					// which reads the flag and compares the name.
					res.at(0).flag = 5;
					break;
				case 2:
				case 3:
					res.at(0).flag = 10;
					res.at(0).obj = "int";
					break;

				case 4:
					res.at(0).flag = 24;
					res.at(0).obj = "float";
					break;
				case 5:
					res.at(0).flag = 0;
					break;
				case 6:
					res.at(0).flag = 19;
					break;
				case 7:
					res.at(0).flag = 3;
					break;
				case 8:
					res.shift(1);
					res.at(0).flag = 0;
					break;

				}
			break;

		case 2005:
			switch (goal) {
				case 1:
					res.at(0).flag = 0;
					break;
				case 2:
					res.at(0).flag = 6;
					break;
				}
			break;

		case 2010:
			switch (goal) {
				case 1:
				case 2:
					res.at(0).flag = 1;
					res.at(0).obj = "char";
					break;
				case 3:
					res.at(0).flag = 24;
					break;
				case 4:
				case 5:
					res.at(0).flag = 56;
					res.at(0).obj = "double";
					break;
				}
			break;

		case 2020:
			res.at(0).flag = 18;
			res.at(0).obj = "dec";
			break;

		case 2025:
			res.at(0).obj = "character varying";
			break;

		case 2030:
			binaryop(res, "grantprivilege", 0, 2, 0);
			stuffedge(res, 0, 4, 1);
			break;

		case 2035:
			binaryop(res, "revokeprivilege", 0, 2, 0);
			stuffedge(res, 0, 4, 1);
			break;

		case 2040:
			if (goal == 1) {
				Value v = new ValueDescr((byte)66, "all");
				res.set(new EdgeParse(1, v, 0), 0);
				stuffedge(res, 0, 0, 0);
				}
			break;

		case 2060:
			if (goal == 1) {
				res.shift(2);
				((Node)res.at(0).obj).name = "update";
				}
			else
				res.set(new EdgeParse(1, new ValueDescr((byte)66, res.at(0).obj), 0), 0);
			break;

		case 2070:
		case 2100:
		case 2110:
			res.move(stacktop - 1);
			break;

		case 2120:
			if (goal == 3)
				unaryop(res, "dropfk", 0, 3);
			else
				throw new DTException(10, res.at(0));
			break;

		case 2310: {
			Node n;
			// A node named * from the last entry is expanded: each of its node edges is copied
			// into the target node, and its other edges are dropped. Any other node is appended as
			// it is.
			if ((n = (Node)res.at(stacktop - 1).obj).name.equals("*")) {
				Node nnew = goal == 1 ? (Node)res.at(0).obj : new Node(null, null);
				for (int i = 0; i < n.edge.length; i++)
					if (n.edge[i].op == 4)
						stuffedge(nnew, n.edge[i].copy(), 1);
				res.at(0).obj = nnew;
				}
			else
				stuffedge(res, 0, stacktop - 1, goal == 1 ? 1 : 0);
			}
			break;

		case 2320:
			switch (goal) {
				case 1:
				case 2: {
					Node tnode = (Node)res.at(1).obj;
					// In goal 1 the constraint node is renamed * so case 2310 can expand it. The
					// flag b records whether any of its edges was not a node.
					stuffedge(res, tnode, 0, 2);

					tnode.name = "type";
					boolean b = false;
					Node mod = null;
					if (goal == 1) {
						stuffedge(res, 0, 0, 0);
						mod = (Node)res.at(2).obj;
						mod.name = "*";
						for (int i = 0; i < mod.edge.length; i++)
							if (mod.edge[i].op == 4)
								stuffedge(res, (Node)mod.edge[i].obj, 0, 2);
							else
								b = true;

						}

					res.set(new EdgeParse(1, new ValueDescr((byte)19, new Long(b ? 1 : 0)), 0), 0);
					stuffedge(res, tnode, 0, 1);
					if (goal == 1)
						stuffedge(res, mod, 1, 2);
					res.move(stacktop - 1);
					}
					break;

				case 3:
					unaryop(res, "pk", 0, 1);
					break;

				case 4:
					unaryop(res, "sk", 0, 1);
					break;

				case 5:
					stuffedge(res, 2, 1, 2);
					res.move(2);
					break;
				case 6:
					unaryop(res, "check", 0, 0);
					break;
				}
			break;

		case 2370:
			switch (goal) {
				case 2:
					emptyop(res, "pk", 0);
					break;
				case 3:
					emptyop(res, "sk", 0);
					break;
				case 5:
					unaryop(res, "check", 0, 0);
					break;
				}
			break;

		case 2380:
			res.shift(2);
			break;

		case 2400:
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.shift(1);
				((Node)res.at(0).obj).name = "fk";
				}
			else {
				unaryop(res, "fk", 0, 0);
				stuffedge((Node)res.at(0).obj, new Edge(new ValueDescr((byte)19, new Long(16384L))), 1);
				}
			break;

		case 2410:
			if (goal == 1) {
				stuffedge(res, 3, 1, 2);
				res.shift(3);
				((Node)res.at(0).obj).name = "";
				}
			else
				res.shift(1);
			break;

		case 3000:
			((Node)res.at(0).obj).name = "program";
			break;

		case 3100:
			stuffedge(res, 0, stacktop - 1, goal == 1 ? 1 : 0);
			if (goal != 1)
				((Node)res.at(0).obj).name = "seq";
			break;

		case 3140:
			if (goal >= 3) {
				emptyop(res, (String)res.at(0).obj, 0);
				unaryop(res, "sql", 0, 0);
				}
			break;

		case 3160:
			unaryop(res, "sql", 0, 0);
			break;

		case 3260:
			if (goal == 1)
				stuffedge(res, 3, 1, 1);

			res.shift(stacktop - 1);
			unaryop(res, "sql", 0, 0);
			break;

		case 3270:
			if (goal == 1) {
				((Node)res.at(2).obj).name = "seq";
				stuffedge(res, 0, 2, 1);
				} else if (goal == 2) {

				stuffedge((Node)res.at(0).obj, new Edge(new Node("seq", new Edge[0])), 1);
				}
			break;

		case 3280:
			// With more than three entries, the entries between 2 and stacktop - 2 are first
			// combined into one qual chain before the call node is built.
			if (stacktop > 3)
				coalesce(res, "qual", 2, stacktop - 2);
			binaryop(res, "call", 0, 0, stacktop - 1);
			break;

		case 3290: {
			// Uses the same counter as case 1020, so both kinds of var node share one number
			// sequence.
			Value v1 = new ValueDescr((byte)19, new Long(++res.varseq));
			res.set(new EdgeParse(1, v1, 0), 0);
			unaryop(res, "var", 0, 0);
			}
			break;

		case 3300:
			switch (goal) {
				case 1:
				case 3:
				case 6:
				case 9: {

				// These goals build the method node and attach it below the last entry's tree,
				// walking down the same way as case 850 goal 5.
				if (stacktop > 7)
					coalesce(res, "qual", 2, stacktop - 5);
				binaryop(res, "method", 0, 0, stacktop - 4);

				stuffedge(res, 0, stacktop - 2, 1);
				Node y;
				for (y = (Node)res.at(stacktop - 1).obj;
							y.edge.length > 2;
							y = (Node)y.edge[0].obj);
				stuffedge(y, res.at(0), 2);

				res.move(stacktop - 1);
				}
				break;

				case 2:
				case 4:
				case 7:
				case 10: {

				if (stacktop > 6)
					coalesce(res, "qual", 2, stacktop - 4);
				binaryop(res, "method", 0, 0, stacktop - 3);

				stuffedge(res, 0, stacktop - 1, 1);
				}
				break;

				case 5:
				case 8:
				case 11: {

				coalesce(res, "qual", 2, stacktop);
				}
				break;
				}

			break;

		case 3310:
			if (goal == 1)
				emptyop(res, "seq", 0);
			else
				((Node)res.at(0).obj).name = "seq";
			break;

		case 3320:
			if (goal == 1) {
				stuffedge(res, 1, 0, 2);
				res.move(1);
				}
			break;

		case 3330:
			binaryop(res, "method", 0, 1, 3);
			break;

		case 3340:
			binaryop(res, "new", 0, 1, 3);
			stuffedge(res, 0, 1, 1);
			break;

		case 3370: {
			Node n = (Node)res.at(0).obj;
			Edge[] ed = n.edge;
			// Entry 1 takes over the first edge of entry 0's node. The operand comes from offset
			// -4 instead of -2 when the flag at -2 is positive.
			res.at(1).op = ed[0].op;
			res.at(1).obj = ed[0].obj;

			int i = -2;
			if (res.at(-2).flag > 0) i = -4;

			stuffedge(res, i, 1, 1);
			stuffedge(res, 0, 2, 1);
			unaryop(res, "evaluate", 0, 0);
			}
			break;

		case 3380:
			if (stacktop > 3)
				coalesce(res, "qual", 2, stacktop - 2);
			binaryop(res, "evalmethod", 0, 0, stacktop - 1);
			break;

		case 3390:
			if (stacktop > 1)
				coalesce(res, "qual", 2, stacktop);
			break;

		default:
			// An unhandled rule leaves an op 9 entry with "PROD" in entry 0 and does not throw.
			res.set(new EdgeParse(9, "PROD", 9), 0);
			break;
			}

	}

}
