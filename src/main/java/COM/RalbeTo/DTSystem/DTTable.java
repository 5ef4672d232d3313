/*
 * Holds one node of the compiled table tree: an operation code, a flag set, output attributes,
 * relation links, child tables, an optional saved relation and its expression. Children are added
 * with attach, which appends the child's attributes and relation links and points each copied link
 * at the child, so every link stays tied to the table that supplies the relation. check folds the
 * check conditions of nested products into the first operand of the expression, and publish prints
 * the tree.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;

public class DTTable
{
    /**
     * Counter that gives each new table its ref number.
     */

    public    static int           assign = 0 ;
    /**
     * Taken from assign in the constructor, so tables are numbered 1, 2, 3 in order of creation;
     * toString shows it.
     */
    public    int                  ref ;
    
    /**
     * Table operation types.
     */

    public    static final int     BASE        =   1 ;
    public    static final int     PRODUCT     =   2 ;
    public    static final int     EXEC        =   3 ;
    public    static final int     UNION       =   4 ;
    public    static final int     INSERT      =   5 ;
    public    static final int     ORDER       =   6 ;
    public    static final int     INDEX       =   7 ;
    public    static final int     GRANT       =   8 ;
    public    static final int     MAINTAIN    =   9 ;
    public    static final int     GROUP       =  10 ;
    public    static final int     OUTERJOIN   =  11 ;
    public    static final int     DISTINCT    =  12 ;
    public    static final int     SAVE        =  13 ;
    public    static final int     UPDATETAB   =  14 ;
    public    static final int     DELETETAB   =  15 ;
    public    static final int     DDL         =  16 ;
    public    static final int     BATCH       =  17 ;
    public    static final int     CALL        =  18 ;
    public    static final int     COMMIT      =  19 ;
    public    static final int     ROLLBACK    =  20 ;

    public    static final int     EXTENSION   = 1000 ;

    /**
     * Table descriptor flags.
     */

    public    static final int     EMPTY       =   1 ;
    public    static final int     ASSIGN      =   2 ;
    public    static final int     MAYBE       =   4 ;
    public    static final int     SELECT      =   8 ;
    public    static final int     APPEND      =  16 ;
    public    static final int     UPDATE      =  32 ;
    public    static final int     DELETE      =  64 ;
    public    static final int     REFERENCE   = 128 ;
    public    static final int     NAME        = 256 ;
    /**
     * CHECK is CHECK_CASCADED plus CHECK_LOCAL (512 + 1024), so testing against it finds either
     * kind.
     */
    public    static final int     CHECK       = 1536 ;
    public    static final int     CHECK_CASCADED = 512 ;
    public    static final int     CHECK_LOCAL = 1024 ;
    public    static final int     VIEW        = 2048 ;
    public    static final int     UPDATEABLE  = 4096 ;
    public    static final int     RECURSIVE   = 8192 ;
    public    static final int     REPEATABLE   = 16384 ;

    /**
     * The attributes the table provides, its relations, its child tables,
     * the saved relation and the expression of the table.
     */

    public           int          op ;
    public           DTAttr[]     attr = null ;
    public           DTRelTab[]   relTab = null ;
    public           DTTable[]    tab = null ;
    public           int          flag = 0 ;
    /**
     * A comp of 1 makes the optimizer treat the table as possibly empty and collect references per
     * child.
     */
    public           int          comp ;
    public           DTRel        save ;
    public           Edge         exp ;

    /**
     * The compile holds the compiled form of the table.
     */

    public           DTTable      parent ;
    public           Executable   compile ;

    public DTTable (int opn)
    {
        // Tables built this way get comp 0.
        this(opn, 0) ;
    }

    public DTTable (int opn, int cmp)
    {
        ref = ++assign ;
        exp = null ;
        save = null ;
        compile = null ;
        parent = null ;
        op = opn ;
        comp = cmp ;
    }

    public void attach (int idx, DTRelTab[] lst, DTTable obj)
    {
        // relTab is rebuilt with room for idx entries plus lst. Each entry from idx on is then
        // replaced by its copy() with table set to obj.
        relTab = (DTRelTab[])DTCatalog.ArrCombine(new DTRelTab[idx + lst.length], relTab, idx, lst) ;
        for ( ; idx < relTab.length ; idx++)
        { relTab[idx] = (DTRelTab)relTab[idx].copy() ;
        relTab[idx].table = obj ; }
    }

    public void attach (DTTable tab)
    {
        // An EMPTY child contributes no attributes, only its relation links and itself as a child.
        if ((tab.flag & EMPTY) == 0)
        if (tab.attr != null)
        attach(tab.attr) ;

        DTRelTab  lst[] ;

        // A saved child is represented by a single link to its saved relation; the call below
        // points the copy of that link at the child.
        if (tab.save != null)
        {
            lst = new DTRelTab[1] ;
            lst[0] = new DTRelTab(tab.save, null) ;
        }
        else
        lst = tab.relTab ;

        // New links go after the existing ones.
        attach((relTab != null)?(relTab.length):0, lst, tab) ;
        attachTab(tab) ;

        // ASSIGN on this table survives only while every attached child has it too.
        if ((tab.flag & ASSIGN) == 0)
        flag &= ~ASSIGN ;
    }

    public void attach (DTAttr[] lst)
    {
        int size = (attr != null)?(attr.length):0 ;
        attr = (DTAttr[])DTCatalog.ArrCombine(new DTAttr[size + lst.length], attr, size, lst) ;
    }

    public void attachTab (DTTable sub)
    {
        DTTable[] lst = new DTTable[] {sub} ;
        // The first child creates a one-entry array; later ones are appended.
        tab = (tab != null)?(DTTable[])DTCatalog.ArrCombine(new DTTable[tab.length + 1], tab, tab.length, lst):lst ;
    }
    
    /**
     * Adds the check conditions of the nested products to the first edge of exp.
     */

    public void check ()
    {
        // The walk follows only the first child at each level, down through products without a
        // saved relation; exp must be a NODE edge.
        int    idx = 0 ;
        DTTable tab = this ;
        Edge[] lst = ((Node)exp.obj).edge ;

        while ((tab = tab.tab[idx]).op == PRODUCT && tab.save == null)
        if ((tab.flag & CHECK) != 0)
        {
                // A copy of the product's condition and the current first operand are joined under
                // andf, which becomes the new first operand.
                if (tab.exp != null)
                lst[0] = new Edge(new Node("andf", new Edge[] {tab.exp.copy(), lst[0]})) ;
                // A product marked only CHECK_LOCAL ends the walk after its own condition.
                // CHECK_CASCADED, alone or together with CHECK_LOCAL, lets the walk continue.
                // Products without either flag are passed without adding anything.
                if ((tab.flag & CHECK) == CHECK_LOCAL)
                break ;
        }
    }

    /**
     * Outputs an immediately printable representation of this table.
     */

    public void publish (java.io.PrintWriter fil, int lvl)
    {
        publish(fil, lvl, false) ;
    }
    
    public void publish (java.io.PrintWriter fil, int lvl, boolean rst)
    {
        // Indentation is one space per level. Children are listed by toString and printed in full
        // only when rst is set.
        Edge.fill(fil, lvl) ; fil.println("DTTable op=" + op + " flag=" + Value.toHex(flag, 4) + " ... " + toString() + " (" + parent + ")") ;
        Edge.fill(fil, lvl + 1) ; fil.println("attr:") ;
        if (attr != null)
        for (int idx = 0 ; idx < attr.length ; idx++)
        { Edge.fill(fil, lvl + 2) ; fil.println(attr[idx]) ; }
        Edge.fill(fil, lvl + 1) ; fil.println("relTab:") ;
        if (relTab != null)
        for (int idx = 0 ; idx < relTab.length ; idx++)
        { Edge.fill(fil, lvl + 2) ; if (relTab[idx] != null) fil.println(relTab[idx].rel + " " + relTab[idx].table) ; }
        Edge.fill(fil, lvl + 1) ; fil.println("tab:") ;
        if (tab != null)
        for (int idx = 0 ; idx < tab.length ; idx++)
        { Edge.fill(fil, lvl + 2) ; fil.println(tab[idx].toString()) ; }
        Edge.fill(fil, lvl + 1) ; fil.println("save:" + save) ;
        Edge.fill(fil, lvl + 1) ; fil.println("exp:") ;
        if (exp != null) exp.publish(fil, lvl + 2) ;

        if (rst)
        if (tab != null)
        for (int idx = 0 ; idx < tab.length ; idx++)
        tab[idx].publish(fil, lvl + 1, true) ;
    }
    
    public String toString ()
    {
        // A table is named by its first relation link, or by its saved relation when it has no
        // links, followed by its ref number.
        return (relTab != null && relTab.length > 0)?(relTab[0].rel + "<Tab@" + ref + ">"):(save + "<Tab@" + ref + ">") ;
    }
}
