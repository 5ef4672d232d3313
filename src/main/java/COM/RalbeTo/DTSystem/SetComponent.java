/*
 * Adds connect by, prior, level and connectByPath to the DTSystem language. A static production
 * table drives the inherited parser, and semantics turns each reduced rule into a syntax node.
 * analyse then resolves those nodes into a table tree, and compile and generate turn that tree
 * into executable objects. A connect-by clause becomes a wrapper table of op TAB_CONNECT_BY that
 * holds a start table and a scanned copy of the source table. The wrapper's save relation also
 * acts as a phase flag: its compile field stays null while the connect condition is analysed,
 * where prior is allowed, and is set afterwards, where connectByPath is allowed.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.BufferStack;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.ExecRecursive;
import COM.RalbeTo.DBSystem.StackSet;

import java.util.Vector;

public class SetComponent extends SyntaxComponent
{
  // node names

  public static final int NODE_CONNECT_BY = 64;
  public static final int NODE_PRIOR = 65;
  public static final int NODE_LEVEL = 66;
  public static final int NODE_CONNECT_BY_PATH = 67;

  // table node op

  public static final int TAB_CONNECT_BY = 1000;

  /**
   * Scratch list, filled by mksp only inside the static initializer and set to null once copied
   * into productions.
   */
  private static Vector sp;
  protected static Production[] productions;

  static
  {
    sp = new Vector();
    bldstab();
    productions = new Production[sp.size()];
    sp.copyInto(productions);
    sp = null;
  }

  /**
   * Resolves the node at path[pos] by its descriptor mode. It returns 4 unless a branch returns
   * the result of analysing an operand, and it resets ctStack to the mark taken on entry where
   * descriptors pushed during the branch must be dropped.
   */
  public int analyse(Edge[] path, int pos, NodeDescr nd) throws DTException
  {
    int ans = 4;
    Node n = (Node) path[pos].obj;
    int mark = system.ctStack.get();
    switch (nd.mode)
    {
    //
    // connect by
    //
    case SetComponent.NODE_CONNECT_BY:
      // get table selectlist
      DTTable ptab = system.nextTable(n.edge[0].copy());
      Node sl1 = system.listDTAttr(ptab);
      system.ctStack.set(mark);
      // inline sublink table
      system.analyse(n.edge, 1);
      ptab.exp = n.edge[1];
      system.curTable = ptab.parent;
      // connect-by table
      DTTable ctab = (DTTable) system.nextTable(n.edge[0]);
      scanConnect(ctab, path[pos]);
      Node sl2 = system.listDTAttr(ctab);
      ctab.attr = system.getAttrs(sl2.edge);
      system.curTable = ctab.parent;
      DTTable ltab = (DTTable) system.nextTable(ctab);
      ltab.op = TAB_CONNECT_BY;
      ltab.comp = 1;
      ltab.save = new DTRel(null, 0);
      system.ctStack.set(mark);
      ltab.exp = new Edge(new Node("seq", new Edge[] {
        new Edge(sl2), new Edge(sl1)}));
      DTAttr[] atab = ltab.attr;
      system.save(atab, ltab.save);
      system.curTable = ctab;
      ctab.parent = ltab;
      // The condition is analysed with ctab current and ltab as its temporary parent, so
      // findConnectBy, called for prior and level inside the condition, reaches ltab; the real
      // parent is restored right after.
      system.analyse(n.edge, 2);
      ctab.parent = ltab.parent;
      system.curTable = ltab;
      ctab.exp = n.edge[2];
      ltab.attach(ptab);
      ltab.attr = atab;
      // Set only after the condition is analysed: prior fails once this is non-null, and
      // connectByPath fails while it is still null.
      ltab.save.compile = new BufferStack(atab.length);
      system.firmTable(path[pos], ltab);
      break;

    //
    // prior
    //
    case SetComponent.NODE_PRIOR:
      ltab = findConnectBy(path[pos]);
      if (ltab.save.compile != null)
      {
        throw new DTException(131, path[pos]);
      }
      DTTable cur = system.curTable, par = ltab.parent;
      // Detaching ltab's parent and making ltab current makes the operand resolve against ltab's
      // attributes only; path[pos] is replaced by the operand, so the prior node disappears from
      // the tree.
      ltab.parent = null;
      system.curTable = ltab;
      path[pos] = n.edge[0];
      ans = system.analyse(path, pos);
      system.curTable = cur;
      ltab.parent = par;
      system.ctStack.set(mark);
      break;

    //
    // level
    //
    case SetComponent.NODE_LEVEL:
      ltab = findConnectBy(path[pos]);
      // Stores a reference to the save relation so that generate can reach its BufferStack.
      n.edge[0] = new Edge(13, ltab.save);
      system.ctStack.replace(new StackDescr((byte) 19, 0,
          10, 0, 0L, 0L));
      break;

    //
    // connectbypath
    //
    case SetComponent.NODE_CONNECT_BY_PATH:
      ltab = findConnectBy(path[pos]);
      if (ltab.save.compile == null)
      {
        throw new DTException(131, path[pos]);
      }
      ans = system.analyse(n.edge, 0);
      system.nodeResult(nd, path[pos]);
      // The argument moves to slot 1 behind the save reference, which is the layout generate
      // reads: edge[0] for the buffer and edge[1] for the expression.
      n.edge = new Edge[] {
        new Edge(13, ltab.save),
        n.edge[0] };
      break;

    default:
      throw new DTException(130, path[pos]);
    }
    return ans;
  }

  /**
   * Rows are grouped by their first argument, which matches the nonterminal values semantics
   * switches on; for 4100 the second argument runs 1 to 3, like the prod cases there.
   */
  private static void bldstab()
  {
    mksp(4000, 1, 0, 182);
    mksp(4000, 1, 0, 97);
    mksp(4000, 1, 2, 106);
    mksp(4000, 1, 0, 183);
    mksp(4000, 1, 0, 16);
    mksp(4000, 1, 2, 106);

    mksp(4100, 1, 0, 184);
    mksp(4100, 2, 0, 185);
    mksp(4100, 2, 1, 14, 1);
    mksp(4100, 3, 0, 62);
    mksp(4100, 3, 0, 27);
    mksp(4100, 3, 1, 449);
    mksp(4100, 3, 0, 22);
    mksp(4100, 3, 1, 1135);

    mksp(4110, 1, 1, 449);
    mksp(4110, 1, 0, 27);
    mksp(4110, 1, 1, 449);
    mksp(4110, 1, 0, 27);
    mksp(4110, 1, 1, 449);
    mksp(4110, 1, 0, 27);
    mksp(4110, 1, 1, 449);
    mksp(4110, 2, 1, 449);
    mksp(4110, 2, 0, 27);
    mksp(4110, 2, 1, 449);
    mksp(4110, 2, 0, 27);
    mksp(4110, 2, 1, 449);
    mksp(4110, 3, 1, 449);
    mksp(4110, 3, 0, 27);
    mksp(4110, 3, 1, 449);
    mksp(4110, 4, 1, 449);

    // End row with a different first argument, so the parser's scans over rows of one nonterminal
    // stop here instead of running past the array.
    mksp(0, 0, 0, 0);
  }

  public void compile(DTTable tab) throws DTException, DBException
  {
    switch (tab.op)
    {
    //
    // connect by
    //
    case TAB_CONNECT_BY:
      system.ctStack.get();
      Node n = (Node) tab.exp.obj;
      Edge[] sync = n.edge;
      Vector rule = new Vector();
      Edge[] s = ((Node) sync[1].obj).edge;
      // seq is 1-based, so an attribute with seq 1 takes s[0]; rule is built from the start list
      // sl1 (sync[1]) and sortrule from the connect-by list sl2 (sync[0]).
      for (int i = 0; i < tab.attr.length; i++)
      {
        system.generate(rule, s[tab.attr[i].seq - 1]);
        system.generate(rule, tab.attr[i], false);
      }
      Vector sortrule = new Vector();
      s = ((Node) sync[0].obj).edge;
      for (int i = 0; i < tab.attr.length; i++)
      {
        system.generate(sortrule, s[tab.attr[i].seq - 1]);
        system.generate(sortrule, tab.attr[i], false);
      }
      tab.compile = new ExecRecursive(tab.tab[1].compile,
          tab.tab[0].compile, system.generate(rule), system
              .generate(sortrule), (BufferStack) tab.save.compile);
      break;
    default:
      throw new DTException(130, null);
    }
  }

  /**
   * <I>evaluate</I> sets the result type of a <I>level</I> or
   * <I>connectbypath</I> node.
   * @param e the node to evaluate
   * @param nd the parameters describing the node
   */
  public void evaluate(Edge e, NodeDescr nd)
  {
    // Other modes leave the stack unchanged.
    switch (nd.mode)
    {
    //
    // level
    //
    case NODE_LEVEL:
      system.ctStack.replace(new StackDescr((byte) 19, 0,
        10, 0, 0L, 0L));
      break;

    //
    // connectbypath
    //
    case NODE_CONNECT_BY_PATH:
      system.ctStack.replace(new StackDescr((byte) 66, 0,
        0, 0, 0L, 0L));
      break;
    }
  }

  protected DTTable findConnectBy(Edge path) throws DTException
  {
    DTTable ptab = system.curTable;
    // The do-while checks curTable itself first, so curTable must not be null; with no connect-by
    // table anywhere up the chain, error 131 is thrown.
    do
    {
      if (ptab.op == SetComponent.TAB_CONNECT_BY)
      {
        return ptab;
      }
    }
    while ((ptab = ptab.parent) != null);
    throw new DTException(131, path);
  }

  /**
   * <I>generate</I> adds a <I>node</I> to a compile tree. The node is
   * indicated by <I>nd</I>.
   * @param vec the compile vector
   * @param n the node
   * @param nd the node's description
   */
  public void generate(Vector vec, Node n, NodeDescr nd)
      throws DTException, DBException
  {
    switch (nd.mode)
    {
    //
    // level
    //
    case NODE_LEVEL:
      // The buffer comes from the save relation that analyse stored in edge[0].
      vec.addElement(new StackSet(1,
          (BufferStack) ((DTRel) n.edge[0].obj).compile));
      system.ctStack.replace(new StackDescr((byte) 19, 0,
          10, 0, 0L, 0L));
      break;

    //
    // connect-by path
    //
    case NODE_CONNECT_BY_PATH:
      vec.addElement(new StackSet(2,
          (BufferStack) ((DTRel) n.edge[0].obj).compile, system.generate(n
              .edge[1])));
      system.ctStack.replace(new StackDescr((byte) 66, 0,
          0, 0, 0L, 0L));
      break;
    }
  }

  protected Production[] getProductions()
  {
    return productions;
  }

  public void init(Object[] sub)
  {
    super.init(sub);
    putDescr("connectby", NODE_CONNECT_BY, 0, null);
    putDescr("level", NODE_LEVEL, NODE_CONNECT_BY, null);
    putDescr("prior", NODE_PRIOR, 8703,
      new int[] {8703 });
    putDescr("connectbypath", NODE_CONNECT_BY_PATH, 1,
      new int[] {1 });
  }

  private static void mksp(int nont, int par, int act, int nsom)
  {
    sp.addElement(new Production(nont, par, act, nsom));
  }

  private static void mksp(int nont, int par, int act, int arg, int nsom)
  {
    sp.addElement(new Production(nont, par, act, arg, nsom));
  }

  protected void putDescr(String name, int mode, int type, int[] pa)
  {
    system.nodeTable.put(name, new NodeDescr(name, mode, type, pa, (byte) 0, null, 1));
  }

  /**
   * <I>scanConnect</I> marks the tables scanned by a connect by
   * clause tree.
   * @param dttab the table to scan
   * @param path the connect by clause
   * @exception DTException if there is a 'connect by' within
   * a 'connect by'
   */
  protected void scanConnect(DTTable dttab, Edge path) throws DTException
  {
    // Tables of op 10 or 12 get flag bit 0x2000, and any nested connect-by table raises error 131;
    // the recursion ends at tables whose tab array is null.
    switch (dttab.op)
    {
    case 10:
    case 12:
      dttab.flag |= 0x2000;
      break;
    case TAB_CONNECT_BY:
      throw new DTException(131, path);
    }
    if (dttab.tab == null)
    {
      return;
    }
    for (int i = 0; i < dttab.tab.length; i++)
    {
      scanConnect(dttab.tab[i], path);
    }
  }

  /**
   * <I>semantics</I> builds the syntax tree nodes for the
   * connect by, prior, level and connectByPath productions.
   * It is called by the syntax analyser of the DTSystem.
   * @param path the parse stack
   * @param pos the nonterminal of the reduced production
   * @param prod the number of the matched rule
   * @param arc the number of parsed elements
   * @exception DTException for an invalid connectByPath call
   */
  protected void semantics(ParseStack path, int pos, int prod, int arc)
       throws DTException
  {
    EdgeParse op = null;
    String name = null;
    int i = 0;
    switch (pos)
    {
    //
    // connect by
    //
    case 4000:
      // Builds a connectby node at position 0 from the parsed elements at positions 2 and 5.
      binaryop(path, "connectby", 0, 2, 5);
      break;
      
    //
    // level, prior, connectbypath
    //
    case 4100:
    
      switch (prod)
      {
      case 1:
        // The result is a name node whose first edge is the level node and whose second edge is
        // the plain name "level".
        unaryop(path, "level", 0, 0);
        binaryop(path, "name", 0, 0, 0);
        ((Node)path.at(0).obj).edge[1] = new Edge(7, "level");
        break;
      case 2:
        path.shift(1);
        unaryop(path, "prior", 0, 0);
        break;
      case 3:
        EdgeParse edge1 = null;
        Identifier identifier = new Identifier(edge1 = path.at(2));
        Node node2 = (Node) path.at(4).obj;
        if (identifier.equals("connectByPath"))
        {
          path.shift(4);
          // One argument keeps the list node, renamed connectbypath; two arguments, as in
          // connectByPath(x, '/'), are swapped into concat('/', x) and wrapped in a connectbypath
          // node; any other count is error 114.
          if (node2.edge.length == 1)
          {
            node2.name = "connectbypath";
          }
          else if (node2.edge.length == 2)
          {
            node2.edge = new Edge[] {node2.edge[1], node2.edge[0] };
            node2.name = "concat";
            unaryop(path, "connectbypath", 0, 0);
          }
          else
          {
            throw new DTException(114, edge1);
          }
        }
        else
        {
          throw new DTException(114, edge1);
        }
      }
      break;

    //
    // qualified name
    //
    case 4110:
      switch (prod)
      {
      case 1:
      case 2:
      case 3:
        // Names sit every second element with separators between. For rule 1, arc is 7, so
        // coalesce adds the elements at 2, 4 and 6 to the one at 0, giving four names; rule 4, a
        // single name, is left as it is.
        coalesce(path, "qual", 2, arc);
        break;
      }
      break;

    default:
      // Any other nonterminal leaves a placeholder PROD edge at position 0.
      path.set(new EdgeParse(9, "PROD",
          9), 0);
      break;
    }
  }
}
