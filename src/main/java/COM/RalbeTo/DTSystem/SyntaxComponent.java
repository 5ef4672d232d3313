package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;

/**
 * <I>SyntaxComponent</I> is the basic class to implement a
 * syntax component. It provides a default parser and semantic
 * analysers stubs.
 */
public abstract class SyntaxComponent extends DTComponent
{
  /**
   * Shared counter behind under and uniqueName. It only ever goes up, so each generated name in a
   * run is distinct.
   */
  public static long uniqueNumber = 0;
  public static final String SELECTLIST = "'";
  protected static final int[] privTab =  {
      32768, 12288, 4096, 32768, 12288, 3072, 16384, 768, 65536, 262144,
      524288, 131072 };

  /**
   * <I>binaryop</I> generates the node for a binary operation
   * between <I>node1</I> and <I>node2</I>.
   * The edge at <I>opr</I> gets the node (op 4) and its name is
   * <I>path.at(opr).obj</I> (it is assumed here that a String is
   * stored in this edge).
   * @param path the parse stack
   * @param opr the index of the token for the node name
   * @param node1 the index of the first operand.
   * @param node2 the index of the second operand.
   */
  protected void binaryop(ParseStack path, int opr, int node1, int node2)
  {
    binaryop(path, (String) path.at(opr).obj, opr, node1, node2);
  }
  
  /**
   * <I>binaryop</I> generates the node for a binary operation
   * between the node edges located at <I>node1</I> and <I>node2</I>.
   * The edge at <I>opr</I> gets the node (op 4)
   * and <I>name</I> for the node name.
   * @param path the parse stack
   * @param name the node's name.
   * @param opr the index of the edge which gets the node
   * @param node1 the index of the first operand.
   * @param node2 the index of the second operand.
   */
  protected void binaryop(ParseStack path, String name, int opr, int node1, int node2)
  {
    Edge[] edge = new Edge[] {
      path.at(node1).copy(), path.at(node2).copy() };
    path.at(opr).op = 4;
    path.at(opr).obj = new Node(name, edge);
  }

  /**
   * <I>coalesce</I> transforms a list of node edges (elements
   * in the same scope) into a tree node. The
   * element list elements are separated with <I>arc</I>.
   * @param path the parse stack
   * @param name the node's name
   * @param arc the distance between two elements of the list
   * @param size number of edges in the list
   */
  protected void coalesce(ParseStack path, String name, int arc, int size)
  {
    unaryop(path, name, 0, 0);
    // Elements sit at 0, arc, 2*arc, ... below size. With arc 2 and size 5, positions 2 and 4 are
    // appended after position 0.
    for (int i = arc; i < size; i += arc)
    {
      stuffedge(path, 0, i, 1);
    }
  }

  /**
   * <I>emptyop</I> generates the node for a terminal operation
   * (ie. an operation without any operand).
   * The edge at <I>opr</I> gets the node (op 4)
   * and <I>name</I> for the node name.
   * @param path the parse stack
   * @param name the node's name.
   * @param opr the index of the edge which gets the node
   */
  protected void emptyop(ParseStack path, String name, int opr)
  {
    path.at(opr).op = 4;
    path.at(opr).obj = new Node(name, null);
  }

  /**
   * <I>getProductions</I> returns the syntax table for parsing
   * this component's productions.
   * @return the syntax table for parsing this component.
   */
  protected abstract Production[] getProductions();

  /**
   * <I>intmod</I> generates the nodes for the integer remainder
   * of the operand at <I>opr</I> by <I>size</I>
   * (x - (x / size) * size).
   * @param path the parse stack
   * @param opr the index of the operand
   * @param size the divisor
   */
  protected void intmod(ParseStack path, int opr, int size)
  {
    // A complex operand is replaced by a unique-number reference, so the expression below uses
    // that reference and the original node is bound again in an under node at the end.
    Node uunder = under(path, opr);
    path.shift(opr);
    path.at(opr).obj = Edge.copy(path.at(opr));
    
    // Builds x - (x / size) * size. For x 17 and size 5: 17/5 = 3, 3*5 = 15, 17-15 = 2.
    intop(path, "/", size);
    intop(path, "*", size);
    binaryop(path, "-", 0, opr, 0);

    if (uunder != null)
    {
      uunder.edge[1] = path.at(0).copy();
      path.at(0).obj = uunder;
      path.at(0).op = 4;
    }
  }
  
  /**
   * <I>intop</I> generates the node for a binary operation
   * between the edge at the top of <I>path</I> and a constant
   * of value <I>con</I>. The operation is specified in
   * <I>name</I>.
   * @param path the parse stack
   * @param name the node's name.
   * @param con the constant operand.
   */
  protected void intop(ParseStack path, String name, int con)
  {
    Edge[] edge = new Edge[] {
      path.at(0).copy(), new Edge(new ValueDescr((byte) 18, new Long(con))) };
    path.at(0).obj = new Node(name, edge);
    path.at(0).op = 4;
  }
  
  /**
   * <I>missing</I> returns the integer value of an edge being an integer
   * constant or, if that value is negative, its second parameter.
   * @param edge an edge being an integer constant
   * @param value the value by default
   * @return the edge's value if it is >= 0, else value.
   */
  protected int missing(Edge edge, int value)
  {
    int vod = ((Value) edge.obj).toLong().intValue();
    // A negative constant means "not given" and yields the default.
    return vod >= 0 ? vod : value;
  }

  /**
   * <I>parser</I> parses the nonterminal referenced by the production
   * <I>p</I>, using the syntax table of this component.
   * A reentrant production is parsed repeatedly as long as it succeeds.
   * @exception DTException syntax error
   */
  protected int parser(ParseStack path, Scan scan, Production p, int pos) throws DTException
  {
    Production[] sp = getProductions();
    boolean reent = p.type == 2, iter=false;
    int nont = p.id, ind = p.tid;
    int pid = sp[ind].id;
    // Parsing is skipped when the stack top already carries the nonterminal's id, or when the
    // first row already names it at position 0 or below. The stack is saved with jump and put back
    // with set afterwards.
    if (!(pid == nont && pos <= 0) && pid != path.at(pos).id)
    {
      int spb = path.jump(pos);
      // Type 2 productions repeat while each parse succeeds, which allows lists of any length.
      do
      {
        iter = parser(path, scan, sp, ind);
      }
      while (iter && reent);
      path.set(spb);

    }
    return pid;
  }

  /**
   * <I>parser</I> performs parsing. Performed in a recursive manner, this
   * method scans tokens and matches them to the grammar given in its
   * third parameter.
   * @param scan the lexical scanner
   * @param sp the syntax table for the parse
   * @param pos the index of the production to use in <I>sp</I>
   * @return <I>true</I> for a successful parse, else <I>false</I>
   */
  protected boolean parser(ParseStack path, Scan scan, Production[] sp, int pos)
      throws DTException
  {
    int rule = 0, id = 0, arc, nont = sp[pos].id;
    boolean marker;

    do
    {
      arc = 0;
      // Rules are tried in order 1, 2, ... The loop ends when no row of this nonterminal has the
      // current rule number.
      rule++;

      // find the right rule
      while (nont == sp[pos].id && rule != sp[pos].select)
      {
        pos++;
      }

      // now combine token and non-terminals
      while (marker = (nont == sp[pos].id && rule == sp[pos].select))
      {
        // Tokens are read lazily, only when the stack has nothing at position arc yet.
        if (!path.more(arc))
        {
          scanner(path, scan);
        }
        int type = sp[pos].type;
        switch (type)
        {
        case 0:
          id = sp[pos].tid;
          break;
        case 1:
        case 2:
          id = system.getComponent(sp[pos].comp).parser(path, scan, sp[pos], arc);
          break;
        }
        // type 3 accepts any element; a mismatch tries the next rule
        if (type != 3 && id != path.at(arc).id)
        {
          break;
        }
        pos++;
        arc++;
      }
    }
    while (marker);

    // check for successful parse
    if (arc > 0)
    {
      // A leftover element beyond the matched ones is a syntax error (1).
      if (path.more(arc+1))
      {
        throw new DTException(1, path.at(arc+1));
      }
      semantics(path, nont, rule, arc);
      path.reduce(arc);
      
      // keep correct id for further nesting
      path.at(0).id = nont;
    }

    return arc > 0;
  }

  /**
   * <I>scanner</I> picks the next token from the scanner scan and pushes
   * it on the parser's working stack.
   * @param path the path which stores the working stack
   * @param scan the lexical scanner
   * @exception DTException for an invalid or unknown token
   * @see Scan#token
   * @see ParseStack#pushEdge
   */
  protected void scanner(ParseStack path, Scan scan) throws DTException
  {
    EdgeParse e = scan.token();
    if (e == null)
    {
      // End of input becomes an id 9 edge carrying the current line and column, so rules can match
      // the end.
      e = new EdgeParse(9, null, scan.line(), scan.col(), 5);
    }
    else if (e.id == 4)
    {
      // Id 4 and id 8 tokens are invalid. They raise error 6 or 2 (chosen by op 11) and error 7.
      throw new DTException(
        e.op == 11 ?
        6 : 2, e);
    }
    else if (e.id == 8)
    {
      throw new DTException(7, e);
    }
    path.pushEdge(e);
  }

  /**
   * <I>selectmake</I> stuffs the <I>a<SUB>1</SUB></I> node held at
   * <I>path.at(pos)</I> with a <I>distinct</I> unary expression node
   * if the corresponding query specification's <B>DISTINCT</B>
   * quantifier is set. Else, it keeps the edge at its place.
   * @param path the working stack
   * @param pos the position of the <I>a<SUB>1</SUB></I> node
   */
  protected void selectmake(ParseStack path, int pos)
  {
    // When the edge at pos has a positive flag, the edges of path.at(1) are appended to its own
    // list. Otherwise path.at(1) gets a copy of the edge and becomes the operand.
    if (path.at(pos).flag > 0)
    {
      Node n = (Node) path.at(1).obj;
      Node b = (Node) path.at(pos).obj;
      Edge[] tr = new Edge[n.edge.length + b.edge.length];
      for (int i=0; i<b.edge.length; i++)
      {
        tr[i] = b.edge[i];
      }
      for (int i = 0; i < n.edge.length; i++)
      {
        tr[i + b.edge.length] = n.edge[i];
      }
      b.edge = tr;
    }
    else
    {
      stuffedge(path, 1, pos, 2);
      pos = 1;
    }

    if (path.at(1).flag > 0)
    {
      unaryop(path, " distinct", pos, pos);
    }
    path.shift(pos);
  }

  /**
   * <I>semantics</I> makes the semantic analysis of a reduced
   * production and builds the syntax tree nodes.
   * @param path the parse stack
   * @param pos the nonterminal of the reduced production
   * @param prod the number of the matched rule
   * @param nsom the number of parsed elements
   * @exception DTException for invalid syntax
   */
  protected abstract void semantics(ParseStack path, int pos, int prod, int nsom)
    throws DTException;

  /**
   * <I>stuffedge</I> adds an edge <I>edge</I> to the argument list of a node
   * <I>node</I>: first if <I>pos</I> is greater than 1, else last.
   * If <I>node.edge</I> does not exist, it creates the edge list.
   * @param node the node to stuff
   * @param edge the edge to insert in the node's edge list
   * @param pos insert position in the edge list
   */
  protected void stuffedge(Node node, Edge edge, int pos)
  {
    if (node.edge != null)
    {
      Edge[] tr = new Edge[node.edge.length + 1];
      // When pos > 1 the edge is put first, otherwise last. With [a, b]: pos 2 gives [e, a, b] and
      // pos 1 gives [a, b, e].
      int j = pos > 1 ? 1 : 0;
      for (int i = 0; i < node.edge.length; i++)
      {
        tr[j++] = node.edge[i];
      }
      node.edge = tr;
      tr[pos > 1 ? 0 : j] = edge;
    }
    else
    {
      node.edge = new Edge[1];
      node.edge[0] = edge;
    }
  }  

  /**
   * <I>stuffedge</I> stuffs a node <I>path.at(opr)</I> with the edge <I>arg</I>
   * (a new node if <I>pos</I> is not positive).
   * @param path the working stack
   * @param opr the position of the node to stuff
   * @param arg the position of the node to insert in the node's edge list
   * @param pos insert position in the edge list
   * @see SyntaxComponent#stuffedge(Node, Edge, int)
   */
  protected void stuffedge(ParseStack path, int opr, int arg, int pos)
  {
    // When pos is not positive a fresh unnamed node is used, so the edge starts a new list instead
    // of joining path.at(opr).
    stuffedge(path,
        pos > 0 ? (Node) path.at(opr).obj : new Node(null, null), opr, arg,
        pos);
  }

  /**
   * <I>stuffedge</I> stuffs a node <I>node</I> with a copy of the edge
   * <I>path.at(arg)</I>.
   * @param path the working stack
   * @param node the node to stuff
   * @param arg the position of the edge to insert in the node's edge list
   * @param pos insert position in the edge list
   * @see SyntaxComponent#stuffedge(Node, Edge, int)
   */
  protected void stuffedge(ParseStack path, Node node, int arg, int pos)
  {
    stuffedge(node, path.at(arg).copy(), pos);
  }

  /**
   * <I>stuffedge</I> is a variant of
   * <I>stuffedge(path, opr, arg, pos)</I>. It can be used to nest lists.
   * Indeed, it stuffs a node <I>node</I> with the edge <I>path.at(arg)</I>
   * at a position <I>pos</I> and then
   * inserts the result in the stack at position <I>path.at(opr)</I>.
   * @param path the working stack
   * @param node the node to stuff
   * @param opr the position in the working stack to insert the node
   * @param arg the position of the node to insert in the node's edge list
   * @param pos insert position in the edge list
   * @see SyntaxComponent#stuffedge(Node, Edge, int)
   */
  protected void stuffedge(ParseStack path, Node node, int opr, int arg, int pos)
  {
    stuffedge(path, node, arg, pos);
    path.at(opr).op = 4;
    path.at(opr).obj = node;
  }

  /**
   * <I>typeop</I> generates a set of nodes to give a data type to
   * the edge at the top of <I>path</I> (using
   * a default of -1 if <I>edge</I> or <I>type</I> is null).
   * @param path the parse stack
   * @param edge the first type parameter.
   * @param type the second type parameter.
   */
  protected void typeop(ParseStack path, Edge edge, Edge type)
  {
    binaryop(path, null, 0, 0, 0);
    stuffedge(path, 0, 0, 1);
    Node n = (Node) path.at(0).obj;
    // A missing parameter becomes constant -1 of type 20. The node is laid out as (operand, edge,
    // type).
    n.edge[1] = edge == null ?
      new EdgeParse(1,
        new ValueDescr((byte) 20, new Long(-1L)),
        0) :
      edge;
    n.edge[2] = type == null ?
      new EdgeParse(1,
        new ValueDescr((byte) 20, new Long(-1L)),
        0) :
      type;
  }

  /**
   * <I>unaryop</I> generates the node for a unary operation
   * on the edge located in <I>path</I> by <I>operand</I>.
   * @param path the parse stack
   * @param opr the index of the token to use for the node's name
   * @param operand the index of the operand.
   */
  protected void unaryop(ParseStack path, int opr, int operand)
  {
    unaryop(path, (String) path.at(opr).obj, opr, operand);
  }
  
  /**
   * <I>unaryop</I> generates the node for a unary operation
   * on the edge located in <I>path</I> by <I>operand</I>.
   * The edge at <I>opr</I> gets the node (op 4)
   * and <I>name</I> for the node name.
   * @param path the parse stack
   * @param opr the index of the edge which gets the node
   * @param operand the index of the operand.
   * @param name the name of the operation
   */
  protected void unaryop(ParseStack path, String name, int opr, int operand)
  {
    Edge[] edge = new Edge[] {
      path.at(operand).copy() };
    path.at(opr).op = 4;
    path.at(opr).obj = new Node(name, edge);
  }

  /**
   * <I>under</I> replaces a node at <I>path.at(pos)</I> by a new
   * unique number and returns an <I>under</I> node holding the
   * original node and that number.
   * @param path the parse stack
   * @param pos the position
   * @return an <I>under</I> node, or null if the edge is not a node
   * or is a <I>qual</I> node
   */
  protected Node under(ParseStack path, int pos)
  {
    Node n = null;
    EdgeParse op = (EdgeParse) path.at(pos);
    // Qual nodes and plain edges stay in place, and null is returned for them.
    if ((op.op == 4) && !((Node) op.obj).name.equals("qual"))
    {
      EdgeParse[] edge = new EdgeParse[3];
      edge[0] = (EdgeParse) op.copy();
      edge[1] = null;
      edge[2] = new EdgeParse(6, new Long(++
          uniqueNumber), 0);
      path.set((EdgeParse) edge[2].copy(), pos);
      n = new Node("under", edge);
    }
    return n;
  }

  public static String uniqueName()
  {
    return String.valueOf(++uniqueNumber);
  }

  /**
   * <I>whereSelect</I> makes a nested subselect as an operand in
   * a <I>where</I> clause.
   * The subselect at <I>arg</I> is assigned to a unique name, the
   * operation <I>name</I> between the operand at <I>ptr</I> and that
   * name becomes the <B>where</B> condition, and the result is
   * wrapped into a <I>where2</I> node.
   * @param ptr the position of the operand.
   * @param name the name of the operation.
   * @param arg the index of the subselect in <I>path</I>.
   * @param where2 the name of the node wrapping the <B>where</B> node.
   */
  protected void whereSelect(ParseStack path, int ptr, String name, int arg,
      String where2)
  {
    // The operand is bound by under first, so a complex operand is evaluated once and then
    // referred to by number.
    Node node1 = under(path, ptr);

    // use a unique name for the subselect
    String un = uniqueName();
    EdgeParse[] edge = new EdgeParse[] {
      path.at(arg),
      new EdgeParse(7, un, 0) };
    // The subselect is replaced by its generated name. The assign node made below binds that name
    // to the subselect.
    path.set(new EdgeParse(7, un, 0), arg);

    // make the where expression
    binaryop(path, name, ptr, ptr, arg);
    path.set(new EdgeParse(4,
        new Node("assign", edge), 0), arg);
    binaryop(path, "where", arg, arg, ptr);
    unaryop(path, where2, arg, arg);

    path.move(arg);

    if (node1 != null)
    {
      node1.edge[1] = path.at(0).copy();
      path.at(0).obj = node1;
    }
  }
}
