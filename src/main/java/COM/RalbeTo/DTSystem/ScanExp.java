/*
 * Attaches a table's expression nodes to the index whose dependencies best cover them. The static
 * scan walks the expression tree repeatedly, one dependency count per pass, starting from 1. Each
 * pass handles only nodes whose dependency set has exactly current members, and records in next
 * the smallest larger count for the following pass. Each accepted node is appended to an index
 * vector as an ExpEdge and counted, and scan returns that count.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

import java.util.Vector;

class ScanExp extends ScanPredicate
{ 
    DTTable tab;
    BitMap[] arrDependency;
    BitMap dependency = new BitMap();       // temporary BitMap object  
    Vector[] arrIndex;
    /**
     * current is the dependency count handled in this pass; next collects the smallest count above
     * it, and if next stays at arrIndex.length + 1 the loop ends.
     */
    int current = 1;
    int next;
    public int count = 0;

    public ScanExp(DTTable t, Vector[] a,BitMap[] v) {
        tab = t; 
        arrIndex = a; 
        arrDependency = v;
    }

    public static int scan(DTSystem ui, DTTable table,
                            Vector[] arrIndex,BitMap[] arrDependency)
        throws DBException
    { 
        ScanExp node = new ScanExp(table, arrIndex, arrDependency);
        while (node.current <= arrIndex.length) {
            node.next = arrIndex.length + 1;
            ui.scanNode(table.exp, node, 0);
            node.current = node.next;
        } 
        return node.count; 
    }

    public Node scan(DTSystem ui, Node node, int state, int id)
    {   
        dependency.reset();
        KeyNode t = null;
        if (ui.scanDependency(tab, node, dependency)) {
            int tc;
            if ((tc = dependency.count()) == current) {
                int min = arrIndex.length + 1;
                int k = -1;
                int i = 0;
                while ((i = dependency.scanBit(i)) > 0) {
                    KeyNode tn = (KeyNode)arrIndex[i-1].firstElement();
                    // A node that already serves as a key (other than type 4) of an index it
                    // depends on is left alone.
                    if (tn != null && tn.keys != null) {
                        for (int m = 0; m < tn.keys.size(); m++) {
                            Vector v2 = (Vector)tn.keys.elementAt(m);
                            for (int n = 0; n < v2.size(); n++) { 
                                KeyEdge ex = (KeyEdge)v2.elementAt(n);
                                if (ex.node == node && ex.type != 4) {
                                    return node;
                                }
                            }
                        }
                    }            
                    // tv ends up as the node's dependencies that are not in index i-1's set: D =
                    // {1,2,3} with A = {1,2} leaves {3}, so tt = 1. Zero means full cover and ends
                    // the search.
                    BitMap tv = arrDependency[i-1].copy();
                    tv.count();
                    tv.and(dependency);            
                    tv.xor(dependency);                         
                    int tt = tv.count();    
                    if (tt == 0) {
                        k = i - 1;
                        break;
                    } else if (min >= tt && (min != tt
                        || (t == null
                            ? tn == null
                            : tn == null || (tn.flag & 4) == 0 || (t.flag & 4) != 0)
                        && arrIndex[i-1].size() <= arrIndex[k].size())
                    ) {
                        k = i - 1;
                        min = tt;
                        t = null;
                    }
                }
                // The chosen index's dependency set is rebuilt on trial, with its old value saved
                // in v. A negative result, or a set that leaves no position other than k clear,
                // restores v, and the node is not attached.
                if (k >= 0) {
                    dependency.putBit(k, false);
                    BitMap v = arrDependency[k].copy();
                    int c = DTIndex.buildDependency(arrDependency, dependency, k);
                    if (c > 0) {
                        int j;
                        for (j = 0; j < dependency.size() 
                                && (k == j || dependency.testBit(j));j++);
                        if (j < dependency.size()) {
                            DTIndex.propogateDependency(arrDependency, k);
                        } else {
                            c = -1;
                        }
                    }
                    if (c >= 0) {
                        arrIndex[k].addElement(new ExpEdge(node, id));
                        count++;                        
                        return node;
                    } else {
                        arrDependency[k] = v;
                    }

                    
                }                    
                return node;
            } else if (tc > current) {
                // Larger counts are deferred to a later pass.
                if (tc < next) next = tc;
            }
        }
        return node;
    }
}
