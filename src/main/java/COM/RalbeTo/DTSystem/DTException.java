/*
 * Carries an error code with a source position and a few name strings for reporting, or wraps a
 * DBException. The Edge constructor takes the line and column from EdgeLexical edges and derives
 * the strings from the edge's op through strings(Edge). flags() returns the code, line and column
 * as one array.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

/**
 *  class DTException defines assisting information whenever a syntax error
 *  occurs.
 */

public class DTException
    extends Exception
{
int line;
int col;

int err;

String[] arr = null;

protected DBException exception = null;
public DTException (
int err,
int line,
int col)
    {
    this.err = err;
    this.line = line;
    this.col = col;
    }

public DTException (
int err,
Edge edge)
    {
    this.err = err;
    // Null or non-lexical edges get position 0,0; the strings are still derived, and a null edge
    // yields none.
    if (edge != null && edge instanceof EdgeLexical)
        {
        line = ((EdgeLexical) edge).line;
        col  = ((EdgeLexical) edge).col;
        }
    else
        {
        line = 0;
        col = 0;
        }
    arr = strings (edge);
    }

public DTException (DBException e)
    {
    // Code -1 at position 0,0 marks a wrapped database error, which getException hands back.
    this (-1, 0, 0);
    this.exception = e;
    }

public int[] flags()
    {
    int[] flag = new int [3];

    flag [0] = err;
    flag [1] = line;
    flag [2] = col;
    return (flag);
    }

public DBException getException()
    {
    return exception;
    }

protected static String[] relNames (
DTRel rel,
int level)
    {
    String[] s;

    // The first level slots are left null for the caller to fill: level 1 with name t and owner o
    // gives {null, t, o}, and a nameless rel at level 1 gives {null}.
    if (rel == null || rel.name == null)
        if (level > 0)
            s = new String [level];
        else
            s = null;
    else
        {
        if (rel.owner != null)
            {
            s = new String [level + 2];
            s [level + 1] = rel.owner;
            }
        else
            s = new String [level + 1];
        s [level] = rel.name;
        }
    return s;
    }

public String[] strings()
    {
    return (arr);
    }

static String[] strings (Edge edge)
    {
    String[] s = null;
    if (edge != null)
        {
        Object obj = edge.obj;
        switch (edge.op)
            {
        default:
            break;
        case 1:
        case 10:
            s = new String [1];
            s [0] = obj.toString ();
            break;
        case 7:
        case 9:
        case 11:
            if (obj != null)
                {
                s = new String [1];
                s [0] = (String) obj;
                }
            break;
        case 3:
            DTTable table = (DTTable) obj;
                            /*  table columns  */
            if (table.relTab != null && table.relTab.length == 1)
                s = relNames (table.relTab [0].rel, 0);
        break;
        case 4:
            Node node = (Node) obj;
            // Qualified names are reversed from their edge order: three edges a, b, c give {c, b,
            // a}, and two edges a, b give {b, a}.
            if ("auth".equals (node.name)      ||
                "qual".equals (node.name))
                if (node.edge.length > 2)
                    {
                    s = new String [3];
                    s [0] = String.valueOf (node.edge [2].obj);
                    s [1] = String.valueOf (node.edge [1].obj);
                    s [2] = String.valueOf (node.edge [0].obj);
                    }
                else
                    {
                    s = new String [2];
                    s [0] = String.valueOf (node.edge [1].obj);
                    s [1] = String.valueOf (node.edge [0].obj);
                    }
            break;
        case 5:
            DTAttr attr = (DTAttr) obj;
            if (attr.rel != null)
                s = relNames (attr.rel, 1);
            else
                s = new String [1];
            // Slot 0 was reserved by relNames, so the column name comes before its relation name
            // and owner; a null name becomes the empty string.
            s [0] = attr.name != null ? (attr.name) : "";
            break;
            }
        }
    return s;
    }
}
