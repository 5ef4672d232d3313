package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * A typed link in the expression tree; op tells what kind of object obj holds.
 */

public class Edge implements Serializable
{
    /**
     * Edge types.
     */

    public    static final int     LITERAL =   1 ;    // A literal value.
    public    static final int     MARK    =   2 ;
    public    static final int     TABLE   =   3 ;    // A table tree.
    public    static final int     NODE    =   4 ;    // A node with sub-edges.
    public    static final int     COLUMN  =   5 ;    // A column of a table.
    public    static final int     STKREF  =   6 ;    // A stack reference.
    public    static final int     NAME    =   7 ;    // An identifier.
    public    static final int     NULL    =   8 ;
    public    static final int     KEYWORD =   9 ;
    public    static final int     METHOD  =  10 ;
    public    static final int     QUOTEDNAME =  11 ;    // A quoted identifier.
    public    static final int     TYPE    =  12 ;    // A type.
    public    static final int     REL     =  13 ;    // Just a bare relation

    /**
     * The operation type defines the type of node, while the obj holds the
     * relation, table, node or literal.
     */

    public           int          op ;
    public           Object       obj ;

    public Edge (int opn, Object opr)
    {
        op = opn ;
        obj = opr ;
    }

    public Edge (Value cst)
    {
        this(LITERAL, cst) ;
    }

    public Edge (DTAttr att)
    {
        this(COLUMN, att) ;
    }

    public Edge (DTTable tab)
    {
        this(TABLE, tab) ;
    }

    public Edge (Node node)
    {
        this(NODE, node) ;
    }

    public Edge copy ()
    {
        // Only NODE objects are deep copied, so copies of other edges share the same object.
        return new Edge(op, copy(this)) ;
    }
    
    /**
     * Copies the object of a NODE edge; other objects are shared.
     */

    public static Object copy (Edge edge)
    {
        Object dat = edge.obj ;
        switch (edge.op)
        {
            case NODE: dat = ((Node)dat).copy() ;
        }
        return dat ;
    }

    public boolean equals (Object obj)
    {
        boolean num = obj instanceof Edge && op == ((Edge)obj).op ;
        
        if (num)
        {
            Object dat = ((Edge)obj).obj ;
            switch (op)
            {
                case LITERAL:
                {
                    Value rem = (Value)this.obj ;
                    Value val = (Value)dat ;
                    // Literals are equal only when they have the same type and compare reports a
                    // match in one of the bits of 0x22.
                    num = rem.getType() == val.getType() && (rem.compare(val) & 0x22) != 0 ;
                    break ;
                }
                // Every other kind defers to the held object's equals, so two edges holding equal
                // objects count as equal.
                default: num = this.obj.equals(dat) ; break ;
            }
        }
        
        return num ;
    }

    /**
     * Prints structural rendering of the
     * query.
     */

    public static void fill (PrintWriter fil, int lvl)
    {
        for (int idx = 0 ; idx < lvl ; idx++) fil.print(' ') ;
    }

    public void publish (PrintWriter fil, int lvl)
    {
        // An edge with no object prints its op so it still shows in the tree.
        if (obj == null) { fill(fil, lvl) ; fil.println(">>(" + op + ")" + obj) ; } else
        switch (op)
        {
            case NODE: ((Node)obj).publish(fil, lvl) ; break ;
            // A TABLE edge may hold something other than a DTTable, which is printed as plain
            // text.
            case TABLE: if (obj instanceof DTTable) ((DTTable)obj).publish(fil, lvl, false) ; else { fill(fil, lvl) ; fil.println("Table>>" + obj) ; } break ;
            // Literals whose type is in group 64 once the low four bits are masked off are printed
            // in quotes.
            case LITERAL: fill(fil, lvl) ; if ((((Value)obj).getType() & ~0xf) == 64) fil.println("\"" + obj + "\""); else fil.println(obj) ; break ;
            case REL: fill(fil, lvl) ; fil.println("@" + obj) ; break ;
            case COLUMN: case TYPE: fill(fil, lvl) ; fil.println(obj) ; break ;
            case NAME: case QUOTEDNAME: fill(fil, lvl) ; fil.println("[" + obj + "]") ; break ;
            case STKREF: fill(fil, lvl) ; fil.println("<" + obj + ">") ; break ;
            case METHOD: fill(fil, lvl) ; fil.println("{" + obj + "}") ; break ;
            case MARK: fill(fil, lvl) ; fil.println("(" + obj + ")") ; break ;
            default: fill(fil, lvl) ; fil.println(">>" + obj) ;
        }
    }
}
