/*
 * Collects index descriptions for the columns used in a table's expression. For each visited node,
 * the node scan passes the node's edges to the edge scan, which acts only on op 5 column
 * references that have a base relation. It pushes the relation's name, owner and catalog and the
 * column name, lists the indexes on that column through pndxScanEx, and for each index not yet in
 * indexes reads its key columns in order and adds a KeyNode.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

import java.util.Vector;

class ScanIndex extends ScanPredicate
{ 
    DTTable tab;
    Vector keys;
    Vector indexes;
    /**
     * One-element array holding the table's expression, so it can be handed to scanNode with index
     * 0.
     */
    Edge[] exp = new Edge[1];
    int mask;

    public ScanIndex(DTTable t, Vector v) {
        tab = t; 
        indexes = v;
        exp[0] = t.exp;
        mask = 0;
    }

    protected void scan(DTSystem ui, Edge edge, int state, int id)
        throws DBException
    {
        
        if (edge.op == 5) {
            DTAttr a = (DTAttr)edge.obj;
            DTRel r = ui.attrBase(tab, a);
            if (r != null) {
                int i = ui.idFromDTTable(tab, tab.relTab[ui.idFromDTRel(tab, r)].table);
                ui.stack.pushValue((byte) 66,r.name);
                ui.stack.pushValue((byte) 66,r.owner);
                ui.stack.pushValue((byte) 66,r.catalog);      
                ui.stack.pushValue((byte) 66,a.name);      
                boolean first = true;
                while (true) {     
                    ui.stackOver(0, 4);
                    // first is true only on the first call; each later call continues the same
                    // listing.
                    if (!ui.pndxScanEx(first)) {
                        break;
                    }
                    int tp = ui.stack.popValue().toLong().intValue();
                    int c;    
                    String name = ui.stack.peekValue().toString();
                    for (c = 0; c < indexes.size(); c++) {
                        KeyNode n = (KeyNode)indexes.elementAt(c);
                        if (name.equals(n.name)) 
                            break;
                    }
                    // An index already listed by name is skipped, and only its name is popped.
                    if(c >= indexes.size()) {
                        int first_null_seq = 0;
                        keys = new Vector();
                        // Key columns are requested by sequence number 1, 2, … until kndxSearchEx
                        // fails or a column yields an empty vector. The empty vector is removed
                        // and sets the KeyNode's flag to 1. The last element of keys is read after
                        // the ScanKey pass, so that pass must add one.
                        for (int seq = 1; first_null_seq == 0; seq++) {
                            ui.stackOver(0, 1);
                            ui.stackOver(3, 2);
                            ui.stack.pushValue((byte) 19, new Long(seq));   
                            if (!ui.kndxSearchEx()) {
                                break;
                            }
                            ui.scanNode(exp, 0, new ScanKey(this, r), 0);
                            if (((Vector)keys.elementAt(keys.size()-1)).size() == 0) {
                                first_null_seq = 1;
                            }
                            if (first_null_seq != 0) {
                                keys.removeElementAt(keys.size()-1);
                            }           
                            ui.stackDrop(3); // Pop keys
                        }
                        indexes.addElement(new KeyNode(
                            ui.stack.popValue().toString(), 
                            r, 
                            i, 
                            keys, 
                            first_null_seq != 0 ? 1 : 0,
                            tp));
                    } else {
                        ui.stack.popValue();
                    }
                    first = false;
                }
                // Removes the four values pushed before the loop.
                ui.stackDrop(4);
            }
        }        
    }

    public Node scan(DTSystem ui, Node node, int state, int id)
        throws DBException
    {   
        // Modes 0 and 5 in the low three bits skip the node's edges.
        int i = state & 7;            
        if (i != 0 && i != 5 && node.edge != null) {
            for (int j = 0; j < node.edge.length; j++) {
                scan(ui, node.edge[j], state, id);
            }
        }
        return node;
    }
}
