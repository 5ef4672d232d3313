package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.BufferStack;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.ExecAgg;
import COM.RalbeTo.DBSystem.ExecGroup;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackAgg;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLog;
import COM.RalbeTo.DBSystem.StackOp;

import java.util.Vector;

class DTAgg{

// Global variables

 public boolean  		accAll = false;
 public boolean  		accDistinct = false;
 public boolean			sorted = false;			// if aggregation need be sorted
 public int				accPtr, attrPtr;		// working variables
 public BufferStack		acc;					// aggregate collectors buffer descriptor
 Edge           		distinctExp;			// DISTINCT expression
 DTAttr   				attr[];					// ptr->current ATTRIBUTE array
 DTCompile	system;
 public Vector			vector;					// compilation vector
 boolean		 		distinct;				// aggregating distinct values


//**************************************************************************
//  Constructor:	DTAgg
//  Comments:		Constructs DTAgg part of DT compilation.
//**************************************************************************
public DTAgg(DTCompile system){

this.system = system;

}


//**************************************************************************
//  function:	compile
//  Comments:	Compiles table of type "SELECT_GROUP" or "SELECT_AGGREGATE".
//**************************************************************************
public void compile(DTTable table) throws DTException, DBException{

Edge attributes[] = ((Node)table.exp.obj).edge;
Node operands = (Node)attributes[0].obj;	// ptr->first component is list containing attribute expressions
DTAttr[] array;
Edge arrayExp;
int inList = operands.edge.length;		// number of expressions in the first list
int counter;
int ctBase;								// stack total length before compilation
int arrayPtr;							// 1 if a rank attribute is appended, otherwise 0
int attrPtr;							// number of aggregate operand attributes
int accSize;							// number of aggregate collectors
boolean  isDistinct;					// working variable

// start stack environment
ctBase = system.ctStack.get();
// Set so nested compilation can reach this aggregate context while operands are generated.
this.system.agg = this;

// get external attributes for NodeFrom
system.ctStack.replace(new StackDescr((byte)1,0,0,0,0L,0L));
system.ctStack.up();

// make temporary compilation run to determine number of attributes in result
isDistinct = false;
// A dry run in mode 1 with no vector or array only counts operand attributes into this.attrPtr; as
// a side effect it sets accAll and accDistinct, which every later step depends on.
generate(null, 1, attributes[2], attributes[1], isDistinct, null, 0);
attrPtr = this.attrPtr;
if(accDistinct){
	isDistinct = true;						// user DISTINCT verion
	// The DISTINCT pass counts no attribute for the DISTINCT operand, because only regular
	// versions advance attrPtr, so one slot is added for it below.
	generate(null, 1, attributes[2], attributes[1], isDistinct, null, 0);
	attrPtr++;								// increment to accomodate DISTINCT version attribute
	}
// Sorting is needed whenever there is a grouping list or any DISTINCT aggregate.
sorted = (inList > 0 || isDistinct == true) ? true : false;		// if NodeAgg need be sorted

// create array to place attributes from NodeFrom
array = new DTAttr[inList + (arrayPtr = (sorted && (table.flag & 4) == 0 ? 1 : 0)) + attrPtr];
Vector attrVector = new Vector();	// prepare vector for compiled EVRCodes holding both DISTINCT 
									// and non-DISTINCT agg attributes

// generate operands for sorted version
DTRel relation = inList > 0 ? ((DTAttr)attributes[3].obj).rel : new DTRel(null, 0);
relation.compile = new BufferStack(array.length);
for(counter = 0; counter < inList; counter++){	// insert grouping operands
arrayExp = operands.edge[counter];
system.generate(attrVector, arrayExp);			// generate expression in EVRCode
if(arrayExp.op == 5)
   system.generate(attrVector, ((DTAttr)arrayExp.obj).type);
}

// stacks series for grouping attributes
for(counter = 0; counter < inList; counter++){
	system.evaluate(operands.edge[counter]);		// generate operand expression in SCode
	array[counter] = new DTAttr(null, system.ctStack.at(0), 0, 0, null);
}

// add to array boolean rank attribute sorting NULL values last
if(arrayPtr > 0){
	system.ctStack.up();
	StackDescr d = new StackDescr((byte)1,0,1,0,0L,0L);
	system.ctStack.replace(d);
	array[inList] = new DTAttr(null, d, 0, 0, null);
	attrVector.addElement(new StackCtl(inList, 1));
	// From here inList counts the rank slot too, so the DISTINCT operand attribute lands right
	// after it.
	inList += arrayPtr;			// increment offset for DISTINCT aggergates
}

// generate stack expressions for DISTINCT and non-DISTINCT aggregates
accSize = 0;
if(accDistinct || accAll){
	if(accDistinct){
		generate(attrVector, 2, attributes[2], attributes[1], true, array, inList);
		// accPtr is reset by each generate call, so the two passes are summed to size the
		// collector buffer.
		accSize = accPtr;
	}
	if(accAll){
		// Regular operands start one slot later when a DISTINCT attribute occupies index inList.
		generate(attrVector, 2, attributes[2], attributes[1], false, array, inList + (isDistinct ? 1 : 0));
		accSize += accPtr;
	}
}

// restore stack to nodeFrom environment
system.ctStack.set(ctBase);

// make sorting ByteCoder for aggregates
Sortable aggByter = null;
if(sorted){
	system.save(array, relation);
	aggByter = system.newSortable(system.newKey(array), inList, system.objKey(array));
}

// allocate aggregates collector for all aggeregate expressions
acc = new BufferStack(accSize);

// make aggregation stacks for GroupMan
Vector totalStack = new Vector();
Vector distinctStack = new Vector();
if(accAll)		// choice aggergator with not distinct attr
	generate(totalStack, 3, attributes[2], attributes[1], false, array, inList + (isDistinct ? 1 : 0));
if(accDistinct)			// choice aggergator with distinct attr
	generate(distinctStack, 3, attributes[2], attributes[1], true, array, inList);

// generate attributes
accPtr = 0;
Vector evalStack = new Vector();
system.generate(evalStack, attributes[2]);
// Result attributes are generated in reverse order.
for(counter = table.attr.length; counter-- > 0;)
	system.generate(evalStack, table.attr[counter], false);

// generate code for stack from array to find group
Vector groupStack = null;
if(attributes[1] != null || arrayPtr > 0){	// if can find group
	groupStack = new Vector();
	if(arrayPtr > 0)	// if Comparator controls grouping
		system.generate(groupStack, array[inList - arrayPtr]);
	if(attributes[1] != null){
	system.generate((Vector)groupStack, attributes[1]);
	  if(arrayPtr > 0){	// if found value is true, then compare in opposite way
		StackOp op = new StackLog();
		op.set((byte)1);
		groupStack.addElement(op);
	  }
	}
}

// Cleared so later compilation does not route into this aggregate context.
system.agg = null;				// reset AGG environment

// determine Batch mode
int progType = ExecAgg.REWINDABLE;
if((table.flag & 0x2000) != 0)
	progType |= ExecAgg.RECURSIVE;
if((table.flag & 0x4000) != 0)
	progType |= ExecAgg.REPEATABLE;

// generate
table.compile = sorted ?
	new ExecGroup(table.tab[0].compile,
		system.generate(attrVector),		// sorting operands
		system.generate(evalStack),		// evaluation operands
		groupStack != null ? system.generate(groupStack) : null,
		totalStack.size() > 0 ? system.generate(totalStack) : null,
		distinctStack.size() > 0 ? system.generate(distinctStack) : null,
		aggByter, acc, (BufferStack) relation.compile,
		table.op == 12 ? -35 : -3,
		progType)
	:	new ExecAgg(table.tab[0].compile,
		system.generate(evalStack),
		groupStack != null ? system.generate(groupStack) : null,
		totalStack.size() > 0 ? system.generate(totalStack) : null,
		acc, (BufferStack) relation.compile, progType
	);

}	// END: 	compile


//**************************************************************************
//  Function:	generate													   *
//  Arguments:	mode - one out of four 										   *
//						0 - only count aggregate collectors				   *
//						1 - count operand attributes						   *
//						2 - generate operand stacks               			   *
//						3 - prepare accumulator evaluators			 		   *
//**************************************************************************
protected void generate(int mode, Edge exp) throws DTException, DBException{

NodeDescr nodeD;
int ctBase;
Node aggr;
Edge operand;
int i;										// subfield counter

if(exp.op == 4){	// if subfield is alternative group
	aggr = (Node)exp.obj;
	nodeD = (NodeDescr)system.nodeTable.get(aggr.name);
	if(nodeD.mode != 6){		// not an aggregate function: descend into operands
		for(i = 0; i < aggr.edge.length; i++)
			generate(mode, aggr.edge[i]);
		return;
		}
	i = 0;
	// countall has no operand, so it adds a collector but no operand attribute.
	operand = aggr.name.equals("countall") ? null : aggr.edge[0];
	// DISTINCT is unwrapped so the inner expression is the operand.
	if(operand != null && operand.op == 4 && ((Node)operand.obj).name.equals("distinct")){	// if DISTINCT implementation
		operand = ((Node)operand.obj).edge[0];
		accDistinct = true;
		if(this.distinct){
			// All DISTINCT aggregates must share one operand expression; a second, different one
			// raises error 77.
			if(distinctExp != null){	// if distinct expression is known
				if(operand.equals(distinctExp))
					i = 2;			// generate DISTINCT operand stack only
				else throw new DTException(77, operand);
				}
			else{						// expression is not stacked
				i = 1;
				distinctExp = operand;
				}
			}
		else mode = 0;
		}	// END: DISTINCT implementation
	else{					// not DISTINCT implementation
		accAll = true;
		if(this.distinct)
			mode = 0;			// not generate stacks
		}

	// generate stacks
	ctBase = system.ctStack.get();
	switch(mode){
		case 0:		// prepare automatic attributes
			accPtr++;							// increment collectors counter
			if(aggr.name.equals("avg"))
				accPtr++;						// prepare one more buffer collector for sum value
			break;
			
		case 2:				// generate stack
			if(i > 1){		// if user DISTINCT version
				// Repeated DISTINCT uses reuse the type of the shared DISTINCT attribute at
				// attrPtr.
				system.ctStack.replace(new StackDescr(attr[attrPtr].type));
				}
			else if(operand != null){
				if(sorted){
					system.generate((Vector) vector, operand);		// generate user expression in EVR
					// The stack is reset to the local level so the attribute descriptor is taken
					// from the operand's own result.
					system.ctStack.set(ctBase);						// get local stack level
					this.attr[attrPtr] = new DTAttr(null, system.ctStack.at(0), 0, 0, null);
					}
				else
					system.evaluate(operand);		// generate expression in SCode
				}
			// Collector counting here must agree with mode 0 and with the evaluator generate, or
			// indexes into acc drift.
			accPtr++;							// increment collectors counter
			if(aggr.name.equals("avg"))
				accPtr++;						// prepare one more buffer collector for sum value
			break;
			
		case 3:		// insert accumulator aggegator
			if(operand != null){
				if(sorted)
					system.generate((Vector) vector, this.attr[attrPtr]);
				else{
					system.generate((Vector) vector, operand);
					system.ctStack.set(ctBase);			// get local stack level
					}
				}
			// Appends the collector update for this aggregate at the current accPtr.
			generate(nodeD, true);
		}	// END: stacks generation

	system.ctStack.set(ctBase);					// restore stack state to initial
	// Only regular aggregates with an operand get their own attribute; DISTINCT ones share the
	// single slot at numbuc.
	if(mode > 0 && operand != null && i == 0)
		attrPtr++;								// increment for regular versions only
	}

}


//**************************************************************************
//  Function:	generate													   *
//  Arguments:	aggrD     - aggregate function descriptor				   *
//				forInsert - passed on to the aggregate stack operation	   *
//**************************************************************************
public void generate(NodeDescr aggrD, boolean forInsert){

// accPtr is the collector index in acc; it must stay below the accSize counted in mode 2.
vector.addElement(new StackAgg(acc, accPtr, system.ctStack.at(0).type, aggrD.op, forInsert));
accPtr++;		// increment collectors counter
// Op 2 takes a second collector, mirroring the avg rule in the counting modes.
if(aggrD.op == 2)
	accPtr++;	// prepare one more buffer collector for sum value

}	// END: generate


//**************************************************************************
//  Function:	generate													   *
//  Comments:	Generates aggregation expression.							   *
//  Arguments:	vector   - ptr->vector for aggr compile/eval expressions	   *
//				mode     - mode of building (see generate(int, Edge))		   *
//				exp1     - list with aggregate expressions					   *
//				exp2     - optional group condition						   *
//				distinct - whether DISTINCT aggregates are processed		   *
//				attrs    - attributes array									   *
//				numbuc   - index of the first aggregate operand attribute	   *
//**************************************************************************
public void generate(Vector vector, int mode, Edge exp1, Edge exp2, boolean distinct, DTAttr[] attrs, int numbuc) throws DTException, DBException{

// variable distinctExp holds DISTINCT operand edge, wile attrPtr - index to distinct attribute

accPtr = 0;
// Reset per call so every pass numbers collectors and attributes from the same base.
attrPtr = numbuc;								// index distinct attributes after unique ones
this.vector = vector;
this.distinct = distinct;
this.attr = attrs;
// Cleared per pass so a DISTINCT operand from an earlier pass is not compared against.
distinctExp = null;							// ptr->cashed DISTINCT expression

// generate list components stacks
generate(mode, exp1);

// generate group components stacks
if(exp2 != null)
	generate(mode, exp2);

}	// END: generate


}
