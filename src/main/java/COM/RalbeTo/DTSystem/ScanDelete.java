/*
 * Keeps a node only while no index entry refers to it. scan returns null when the node is found
 * among the ExpEdge entries of any index vector or among the key edges of its leading KeyNode, and
 * returns the node otherwise.
 */
package COM.RalbeTo.DTSystem;

import java.util.Vector;

class ScanDelete extends ScanPredicate
{ 
    /**
     * Each non-null vector holds a KeyNode, which may be null, at position 0, followed by ExpEdge
     * entries.
     */
    Vector[] arrIndex;
    
    public ScanDelete(Vector[] t){arrIndex = t;}

    public Node scan(DTSystem ui, 
                     Node node,
                     int mode,
                     int flag)
    {   
        for (int i = 0; i < arrIndex.length; i++) {
            if (arrIndex[i] != null) {  
                Vector us = arrIndex[i];            
                for (int k = 1; k < us.size(); k++) {
                    if (((ExpEdge)us.elementAt(k)).node == node) {
                        return null;
                    }
                }                    
                KeyNode t = (KeyNode)us.firstElement();
                if(t != null && t.keys != null){    
                    for(int  j=0; j < t.keys.size(); j++) {
                        Vector v3 = (Vector)t.keys.elementAt(j);
                        for(int k=0; k < v3.size(); k++) {
                            KeyEdge ex = (KeyEdge)v3.elementAt(k);                 
                            // Key edges of type 4 do not count as references.
                            if(ex.node == node && ex.type != 4) {
                                return null;
                            }
                        }
                    }
                }
            }
        }
        return node;
    }
}
