/*
 * Rewrites a compiled table tree in two passes, both started by optimize. First, mesh resolves
 * GRANT chains, replaces saved tables by the columns their expressions define, and splices unsaved
 * child products into their parent product. Then maybe walks the result and sets MAYBE on tables
 * that can yield no rows, wrapping grouped, outer-joined or distinct tables in a new product where
 * needed. During a scan, the save* helpers share one Vector of referenced attributes, which
 * saveReference fills and saveScan reads. saveScan and saveReplace run in a loop, and each
 * saveScan call gets the table it returned last time, so that pivot is cleaned up before the next
 * one is sought.
 */
package COM.RalbeTo.DTSystem;

import java.util.Vector;

/**
 * Rewrites compiled table trees: flattens nested products, replaces
 * saved tables by their expressions and marks tables that may be empty.
 */

public class DTOptimize
{
    /**
     * Copies dat into src at idx when sto has the size of src; otherwise
     * fills sto with src where the entry at idx is replaced by dat.
     */

    public static Object[] ArrReplace (Object[] sto, Object[] src
                                        ,int idx, Object[] dat)
    {
        // With the callers' sizing of src.length - 1 + dat.length, this branch is taken only when
        // dat holds one entry: dat overwrites src in place, src is returned and the new array is
        // dropped.
        if (sto.length == src.length) System.arraycopy(dat, 0, src, idx, dat.length) ;
        else
        {
            // Example: src {a,b,c,d}, idx 1, dat {x,y,z} and sto of length 6. First a is copied,
            // then x,y,z fill 1..3. end is 4 and rem is 2, so c,d fill 4..5, giving {a,x,y,z,c,d}.
            System.arraycopy(src, 0, sto, 0, idx) ;
            System.arraycopy(dat, 0, sto, idx, dat.length) ;
            int end = idx + dat.length ;
            int rem = sto.length - end ;
            System.arraycopy(src, src.length - rem, sto, end, rem) ;
            return sto ;
        }
        return src;
    }

    /**
     * Skips any chain of GRANT tables.
     */

    protected static DTTable grant (DTTable tab)
    {
        while (tab.op == DTTable.GRANT) tab = tab.tab[0] ;
        return tab ;
    }

    /**
     * Skips the GRANT tables of child idx and points the relation links at the result.
     */

    protected static DTTable grant (DTTable tab, int idx)
    {
        DTTable   par = tab.tab[idx] ;
        DTTable   tmp = grant(par) ;
        int    seq ;

        // Relation links that pointed at the GRANT table itself are redirected to the table below
        // it, so later identity matches against tab.tab entries still find them.
        if (tab.relTab != null)
        for (seq = 0 ; seq < tab.relTab.length ; seq++)
        if (tab.relTab[seq].table == par) tab.relTab[seq].table = tmp ;

        return tmp ;
    }

    /**
     * Flags the tables that may be empty.
     */

    protected static DTTable maybe (DTTable tab, DTTable par, boolean tmp)
    {
        // idx is the first child to visit, or -1 for operations whose children are skipped. nxt is
        // passed to the children as their parent, and tmp says whether an empty result is possible
        // here.
        int    idx = 0 ;
        DTTable nxt = tab ;

        switch (tab.op)
        {
            case DTTable.BASE:
            case DTTable.BATCH:
            case DTTable.CALL:
            case DTTable.COMMIT:
            case DTTable.ROLLBACK:
            {
                idx = -1 ;
                break ;
            }
            case DTTable.MAINTAIN:
            {
                // Children of MAINTAIN get no parent, so a grouped, outer-joined or distinct child
                // of it is never wrapped.
                nxt = null ;
                break ;
            }
            case DTTable.GROUP:
            case DTTable.OUTERJOIN:
            case DTTable.DISTINCT:
            {
                // In a possibly empty context these tables are wrapped in a fresh unsaved PRODUCT,
                // unless the parent already is one. The wrapper gets the flag, and its only child,
                // the original table, is then visited with the wrapper as parent, so it is not
                // wrapped again but still gets MAYBE.
                if (tmp)
                if (par != null)
                if (par.op != DTTable.PRODUCT || par.save != null)
                { (nxt = new DTTable(DTTable.PRODUCT)).attach(tab) ;
                tab = nxt ; }
                break ;
            }
            default:
            {
                // A comp of 1 makes this table and its whole subtree possibly empty.
                if (tab.comp == 1)
                tmp = true ;
                break ;
            }
        }

        if (tmp) tab.flag |= DTTable.MAYBE ;
        if (idx >= 0)
        if (tab.tab != null)
        for ( ; idx < tab.tab.length ; idx++)
        tab.tab[idx] = maybe(tab.tab[idx], nxt, tmp) ;
        // Tables inside the expression are visited with no parent.
        if (tab.exp != null) maybe(tab.exp, tmp) ;
        return tab ;
    }

    protected static void maybe (Edge edge, boolean tmp)
    {
        if (edge != null)
        switch (edge.op)
        {
            case Edge.TABLE:
            {
                edge.obj = maybe((DTTable)edge.obj, null, tmp) ;
                break ;
            }
            case Edge.NODE:
            {
                Node node = (Node)edge.obj ;
                String name = node.name ;

                // Only a named node keeps the flag: it passes through any name except not and
                // maybe, and value always sets it. Example: with tmp false, not(value(x)) clears
                // the flag at not and sets it again at value for x.
                tmp = name != null && ((tmp && ! name.equals("not") && ! name.equals("maybe")) || name.equals("value")) ;
                if (node.edge != null)
                for (int idx = 0 ; idx < node.edge.length ; idx++)
                maybe(node.edge[idx], tmp) ;
                break ;
            }
        }
    }

    /**
     * Merges the child product at idx into tab when possible and
     * returns the index of the next child to process.
     */

    protected static int mesh (DTTable tab, int idx, boolean erf)
    {
        // The child is replaced by the table below its GRANT chain.
        DTTable sub = tab.tab[idx] = grant(tab, idx) ;
        // The child is meshed first, so its own nested products are already spliced. With erf
        // true, VIEW and CHECK products are kept as well as REFERENCE ones.
        if (mesh(sub, erf, false) && (sub.flag & (erf ? (DTTable.VIEW | DTTable.CHECK | DTTable.REFERENCE) : DTTable.REFERENCE)) == 0)
        {
            // Each parent link that pointed at sub is redirected to the table sub linked for the
            // same relation, taking the first match.
            for (int seq = 0 ; seq < tab.relTab.length ; seq++)
            if (tab.relTab[seq].table == sub)
            for (int ofs = 0 ; ofs < sub.relTab.length ; ofs++)
            if (tab.relTab[seq].rel == sub.relTab[ofs].rel)
            { tab.relTab[seq].table = sub.relTab[ofs].table ; break ; }

            // sub is replaced by its children; for example, tab {A,S,B} with S {C,D} becomes
            // {A,C,D,B}.
            tab.tab = (DTTable[])ArrReplace(new DTTable[tab.tab.length - 1 + sub.tab.length], tab.tab, idx, sub.tab) ;
            // When both restrictions exist they are joined under an andf node, with the parent's
            // condition first.
            if (sub.exp != null)
            if (tab.exp != null)
            {
                Edge[] lst = new Edge[] {tab.exp, sub.exp} ;
                tab.exp = new Edge(new Node("andf", lst)) ;
            }
            else
            tab.exp = sub.exp ;

            // The spliced children were already meshed by the recursive call, so the scan resumes
            // after them.
            idx += sub.tab.length ;
        }
        else
        idx++ ;

        return idx ;
    }

    protected static DTTable mesh (DTTable tab, boolean erf)
    {
        tab = grant(tab) ;

        Vector  vec = new Vector() ;
        DTTable par = null ;

        // With erf set, the table's own output attributes count as references, so the saved
        // columns behind them are kept.
        if (erf) saveReference(vec, tab.attr) ;
        // Inside the loop par is never null, so each pivot's relation links are spliced into tab.
        // The loop ends when no replaceable table is left below tab.
        while ((par = saveScan(vec, tab, par)) != null)
        saveReplace(tab, par, par != null) ;

        mesh(tab, false, erf) ;
        return tab ;
    }

    /**
     * @param erf - also collect the attributes of an unsaved product.
     * @return whether tab is an unsaved product.
     */

    protected static boolean mesh (DTTable tab, boolean tmp, boolean erf)
    {
        // The result is true only for a product without a saved relation, whose children are then
        // spliced by the index-based mesh.
        boolean par = tab.op == DTTable.PRODUCT && tab.save == null ;
        if (par)
        {
            int idx = 0 ;
            while (idx < tab.tab.length)
            idx = mesh(tab, idx, tmp) ;
        }
        else
        {
            // vec holds the references shared by the children, pop limits tmp to the first child,
            // and equ gives each child its own reference vector.
            int     idx = 0 ;
            Vector  vec = null ;
            boolean pop = false ;
            boolean equ = false ;

            switch (tab.op)
            {
                case DTTable.BASE:
                case DTTable.BATCH:
                case DTTable.CALL:
                case DTTable.COMMIT:
                case DTTable.ROLLBACK:
                {
                    idx = -1 ;
                    break ;
                }
                case DTTable.UNION:
                {
                    equ = true ;
                    break ;
                }
                case DTTable.INSERT:
                case DTTable.MAINTAIN:
                case DTTable.UPDATETAB:
                {
                    // For APPEND or UPDATE tables, only the first child is meshed with tmp set,
                    // which keeps VIEW and CHECK products in it from being spliced.
                    if ((tab.flag & (DTTable.APPEND | DTTable.UPDATE)) != 0)
                    tmp = pop = true ;
                    saveReference(vec = new Vector(), tab, erf) ;
                    break ;
                }
                default:
                {
                    // Tables with comp 1 and UNION tables collect references per child rather than
                    // from the table itself.
                    if (tab.comp == 1)
                    equ = true ;
                    else
                    saveReference(vec = new Vector(), tab, erf) ;
                    break ;
                }
            }
            if (idx >= 0)
            if (tab.tab != null)
            {
                DTTable  sub ;
                for ( ; idx < tab.tab.length ; idx++)
                {
                    tab.tab[idx] = grant(tab, idx) ;
                    sub = null ;

                    if (equ) saveReference(vec = new Vector(), tab.tab[idx], erf) ;
                    // Saved tables under this child are replaced against the collected references,
                    // one pivot per round.
                    while ((sub = saveScan(vec, tab.tab[idx], sub)) != null)
                    saveReplace(tab, sub, sub != null) ;

                    mesh(tab.tab[idx], tmp, false) ;
                    if (pop)
                    tmp = false ;
                }
            }
        }

        // Tables inside the expression are meshed as separate trees.
        if (tab.exp != null) mesh(tab.exp) ;
        return par ;
    }

    protected static void mesh (Edge edge)
    {
        if (edge != null)
        switch (edge.op)
        {
            case Edge.TABLE:
            {
                edge.obj = mesh((DTTable)edge.obj, false) ;
                break ;
            }
            case Edge.NODE:
            {
                Node node = (Node)edge.obj ;
                if (node.edge != null)
                if (node.name != null && node.name.equals("value") && node.edge[0].op == Edge.TABLE)
                node.edge[0].obj = mesh((DTTable)node.edge[0].obj, true) ;
                else
                for (int idx = 0 ; idx < node.edge.length ; idx++)
                mesh(node.edge[idx]) ;
                break ;
            }
        }
    }

    public static DTTable optimize (DTTable query)
    {
        switch (query.op)
        {
            case DTTable.DDL: break ;
            // DDL is left as it is. Any other query is meshed with its attributes counted as
            // references, then flagged from the top with tmp true, so the root itself gets MAYBE.
            default: query = maybe(mesh(query, true), null, true) ; break ;
        }
        return query ;
    }

    public static void optimize (Edge edge)
    {
        mesh(edge) ;
        // Flags are set after meshing, since meshing replaces and splices the tables that carry
        // them.
        maybe(edge, true) ;
    }

    /*** THE SUBSYSTEM ***/

    /**
     * Returns the index of the attribute with the same relation and sequence, or -1.
     */

    protected static int saveFind (Vector vec, DTAttr att)
    {
        DTAttr  sub ;

        for (int idx = 0 ; idx < vec.size() ; idx++)
        {
            sub = (DTAttr)vec.elementAt(idx) ;
            // Matching is by relation identity and sequence number, so one entry stands for one
            // column of one relation.
            if (sub.rel == att.rel) if (sub.seq == att.seq) return idx ;
        }

        return -1 ;
    }

    protected static void saveReference (Vector vec, DTAttr attr)
    {
        // Only attributes whose relation has neither owner nor parent are recorded, each once.
        if (attr.rel != null)
        if (attr.rel.owner == null)
        if (attr.rel.parent == null)
        if (saveFind(vec, attr) < 0) vec.addElement(attr) ;
    }

    protected static void saveReference (Vector vec, DTTable tab, boolean erf)
    {
        // An unsaved product's attributes are counted only when erf asks for them; expression
        // columns are always counted.
        if (tab.op != DTTable.PRODUCT || tab.save != null || erf) saveReference(vec, tab.attr) ;
        if (tab.exp != null) saveReference(vec, tab.exp) ;
    }

    protected static void saveReference (Vector vec, Edge edge)
    {
        if (edge != null)
        switch (edge.op)
        {
            case Edge.COLUMN: { saveReference(vec, (DTAttr)edge.obj) ; break ; }
            case Edge.NODE:
            {
                Node node = (Node)edge.obj ;
                if (node.edge != null)
                for (int idx = 0 ; idx < node.edge.length ; idx++)
                saveReference(vec, node.edge[idx]) ;
                break ;
            }
        }
    }

    protected static void saveReference (Vector vec, DTAttr[] lst)
    {
        if (lst != null)
        for (int idx = 0 ; idx < lst.length ; idx++)
        saveReference(vec, lst[idx]) ;
    }

    /**
     * Replaces an attribute of the saved table by the column it is defined as.
     */

    protected static DTAttr saveReplace (DTAttr src, DTTable pivot, boolean dup)
    {
        if (src != null)
        {
            Edge ent ;

            if (src.rel == pivot.save)
            {
                // seq is one-based: attribute seq 2 is defined by edge 1 of the saved table's
                // expression node. A non-column definition leaves src unchanged.
                ent = ((Node)pivot.exp.obj).edge[src.seq - 1] ;
                if (ent.op == Edge.COLUMN)
                {
                    DTAttr dat = (DTAttr)ent.obj ;
                    // With dup the caller gets a copy that keeps the old name; without it, the
                    // defining attribute itself is shared.
                    if (dup)
                    { String nam = src.name ;
                    src = (DTAttr)dat.copy() ;
                    src.name = nam ; }
                    else
                    src = dat ;
                }
            }
        }

        return src ;
    }

    protected static void saveReplace (DTTable tab, DTTable pivot, boolean erf)
    {
        // With erf, the relation link for the pivot's saved relation is replaced by the pivot's
        // own links, at the first match only. Without it, the child tables are rewritten instead.
        if (erf)
        {
            if (tab.relTab != null)
            for (int idx = 0 ; idx < tab.relTab.length ; idx++)
            if (tab.relTab[idx].rel == pivot.save)
            { tab.relTab = (DTRelTab[])ArrReplace(new DTRelTab[tab.relTab.length - 1 + pivot.relTab.length], tab.relTab, idx, pivot.relTab) ; break ; }
        }
        else
        if (tab.tab != null)
        for (int idx = 0 ; idx < tab.tab.length ; idx++)
        saveReplace(tab.tab[idx], pivot, erf) ;

        // Only a saved pivot defines columns, so only then are this table's attributes rewritten,
        // as renamed copies.
        if (pivot.save != null)
        if (tab.attr != null)
        for (int idx = 0 ; idx < tab.attr.length ; idx++)
        tab.attr[idx] = saveReplace(tab.attr[idx], pivot, true) ;
        if (tab.exp != null) saveReplace(tab.exp, pivot) ;
    }

    protected static void saveReplace (Edge edge, DTTable pivot)
    {
        if (edge != null)
        switch (edge.op)
        {
            case Edge.COLUMN:
            {
                DTAttr att = (DTAttr)edge.obj ;
                // A saved pivot maps the column by relation and sequence. Otherwise the column is
                // matched by equals and name against the pivot's attributes and replaced by the
                // attribute at the same position in the pivot's first child.
                if (pivot.save != null)
                edge.obj = saveReplace((DTAttr)edge.obj, pivot, false) ;
                else
                for (int idx = 0 ; idx < pivot.attr.length ; idx++)
                if (pivot.attr[idx].equals(att))
                if (pivot.attr[idx].name.equals(att.name))
                { edge.obj = pivot.tab[0].attr[idx] ; break ; }
                // A descending sort key stays descending on the column that replaces it.
                if ((att.type.flag & 1) != 0 && edge.obj != att)
                { edge.obj = ((DTAttr)edge.obj).copy() ; ((DTAttr)edge.obj).type.flag |= 1 ; }
                break ;
            }
            case Edge.TABLE: { saveReplace((DTTable)edge.obj, pivot, false) ; break ; }
            case Edge.NODE:
            {
                Node node = (Node)edge.obj ;
                if (node.edge != null)
                for (int idx = 0 ; idx < node.edge.length ; idx++)
                saveReplace(node.edge[idx], pivot) ;
                break ;
            }
        }
    }

    /**
     * Finds the next table below tab that can be replaced; pivot is the
     * table found by the previous call.
     */

    protected static DTTable saveScan (Vector vec, DTTable tab, DTTable pivot)
    {
        /**
         * Cleanup any undefined attributes.
         */

        DTTable dat = null ;

        // When the table returned last time is reached again, its nulled attributes are dropped
        // and it stops being a saved table. pivot becomes null, so the scan records references and
        // goes on below it.
        if (pivot == tab)
        if (tab.save != null)
        {
            pivot = null ;

            Vector  lst = new Vector() ;
            for (int idx = 0 ; idx < tab.attr.length ; idx++) if (tab.attr[idx] != null) lst.addElement(tab.attr[idx]) ;
            DTCatalog.VectorToArray(tab.attr = new DTAttr[lst.size()], lst) ;
            tab.save = null ;
            tab.exp = null ;
        }

        // Only products are examined, and other tables return null. An unsaved product with NAME
        // set is returned once, with the flag cleared.
        if (tab.op == DTTable.PRODUCT)
        {
            if (tab.save != null)
            {
                // A saved product is chosen only on a fresh scan, and only if each recorded
                // reference to its relation is defined by a plain column; a single computed
                // definition rejects it.
                if (pivot == null)
                {
                    DTAttr  att ;
                    Node    exp = (Node)tab.exp.obj ;
        
                    for (int idx = 0 ; idx < vec.size() ; idx++)
                    {
                        att = (DTAttr)vec.elementAt(idx) ;
                        if (att.rel == tab.save)
                        if (exp.edge[att.seq - 1].op != Edge.COLUMN)
                        return null ;
                    }

                    // Unreferenced attributes are set to null. Referenced ones become their
                    // defining column, and the vector entry is updated with them, so later
                    // references resolve to that column.
                    for (int idx = 0 ; idx < tab.attr.length ; idx++)
                    {
                        int tmp = saveFind(vec, tab.attr[idx]) ;
                        if (tmp < 0) tab.attr[idx] = null ;
                        else vec.setElementAt((tab.attr[idx] = (DTAttr)exp.edge[tab.attr[idx].seq - 1].obj), tmp) ;
                    }

                    dat = tab ;
                }
            }
            else
            if ((tab.flag & DTTable.NAME) != 0)
            { tab.flag &= ~DTTable.NAME ; dat = tab ; }
            else
            {
                // On a fresh scan this product's references are recorded. Its children are then
                // searched in order until one yields a pivot, whose relation links are spliced
                // into this table.
                if (pivot == null)
                saveReference(vec, tab, false) ;
                if (tab.tab != null)
                for (int idx = 0 ; dat == null && idx < tab.tab.length ; idx++)
                if ((dat = saveScan(vec, tab.tab[idx], pivot)) != null)
                saveReplace(tab, dat, dat != null) ;
            }
        }

        return dat ;
    }
}
