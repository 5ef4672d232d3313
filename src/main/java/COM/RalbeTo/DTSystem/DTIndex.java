/*
 * Chooses and builds index access paths for a tree of DTTable nodes. The index methods walk
 * operators and expressions recursively. At a qualifying node, candidates gathered by ScanIndex,
 * plus any stored index found by matchIndex, go to processDependency. That method filters them in
 * parseIndex, picks one candidate per child table in selectIndex, and orders and rewrites the
 * children in placeIndex and makeIndex. Per-child BitMap arrays record which sibling tables each
 * child depends on; they are shared, rebuilt and copied between these steps, and several DTSystem
 * lookups take arguments pushed on its value stack and leave results to be popped.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.util.Vector;

public class DTIndex {

/**
 * Adds every table in scope, plus everything those tables already depend on, to the map of table
 * x. A positive scanBit result r names bit r-1 and is passed back as the next start. E.g. with
 * bits 1 and 3 set, results 2 and 4 come before a non-positive one, so last ends as 4. Returns -1
 * when x depends on itself, otherwise last, which is 0 only when scope had no bits.
 */
public static int buildDependency(BitMap[] dependency, BitMap scope, int x) {
    BitMap dependx = dependency[x];
    int i = 0;
    int last = 0;
    for (;;) {
        last = i;
        i = scope.scanBit(i);
        if (i <= 0)
            break;
        dependx.putBit(i - 1, true);
        dependx.or(dependency[i - 1]);
    }
    // a table depending on itself is a cycle
    return dependx.testBit(x)? -1: last;
}

/**
 * Rebuilds every map from the first candidate of each table and returns how many tables have a
 * candidate, or 0 as soon as a cycle appears.
 */
public static int buildDependency(BitMap[] dependency, Vector[] index) {
    int index_list_sz = 0;
    resetDependency(dependency);
    for (int i = 0; i < index.length; i++) {
        KeyNode kx = (KeyNode)index[i].firstElement();
        if (kx == null)
            continue;
        // A candidate with flag 8 must come first, so every other table is made to depend on table
        // i.
        if ((kx.flag & 8) != 0) {
            for (int j = 0; j < dependency.length; j++) {
                if (j != i)
                    dependency[j].putBit(i, true);
            }
        }
        else {
            int tsize = buildDependency(dependency, kx.dependency, i);
            if (tsize < 0)
                return 0;
            // New bits for table i are pushed on to every table that already depends on i.
            if (tsize > 0)
                propogateDependency(dependency, i);
        }
        index_list_sz++;
    }
    return index_list_sz;
}

public static void dumpDependency(DTSystem cx, BitMap [] dependency, String header) {
    cx.tracel(4, header);
    for (int i = 0; i < dependency.length; i++)
        cx.tracel(4, "[" + i + "]  " + dependency[i]);
}

/**
 * Traces one candidate and each edge of each key, publishing the edge's predicate node at level 8.
 */
public static void dumpIndex(DTSystem cx, KeyNode index) {
    cx.tracel(4, "  index(" + index.name + "," +
        index.rel.toString() + "{" + index.tab + "}" + "," + 
        index.flag + "," + index.mode + ")" + " keys=" + index.keys +
        (index.keys == null? "": "[" + index.keys.size() + "]"));
    if (index.keys == null)
        return;
    for (int k = 0; k < index.keys.size(); k++) {
        cx.tracel(4, "    key[" + k + "]");
        Vector keyx = (Vector)index.keys.elementAt(k);
        for (int l = 0; l < keyx.size(); l++) {
            KeyEdge kedge = (KeyEdge)keyx.elementAt(l);
            cx.tracel(4, "      (" + kedge.type +
                "," + kedge.mask + "," + kedge.arg + ")");
            kedge.node.publish(cx.debug, 8);
        }
    }
}

public static void dumpIndexes(DTSystem cx, Vector list) {
    for (int i = 0; i < list.size(); i++) {
        KeyNode index = (KeyNode)list.elementAt(i);
        dumpIndex(cx, index);
    }
}

/**
 * Walks an operator tree and starts index analysis where a node qualifies: op 2 with a filter, no
 * save and flag bit 4, or op 6 whose columns match a stored index. Nodes with op 1 or 16 are not
 * entered.
 */
public static void index(DTSystem cx, DTTable node) throws DBException {
        KeyNode index = null;
        int count = 0;
        boolean doIndex = false;
        switch (node.op) {
            case 2:
                doIndex = (node.exp != null && node.save == null &&
                    (node.flag & 4) != 0);
                break;

            // The first child of an op-5 node is not visited.
            case 5:
                count = 1;
                break;

            case 6:
                // On a match the op-6 node becomes op 13, and the analysis moves to its first
                // child, carrying the matched index.
                if ((index = matchIndex(cx, node)) != null) {
                    node.op = 13;
                    node = node.tab[0];
                    doIndex = true;
                }
                break;

            case 1:
            case 16:
                return;
        }
        // Children and the filter are indexed before the node itself, so nested queries are
        // finished first.
        if (node.tab != null) {
            for (int i = count; i < node.tab.length; i++)
                index(cx, node.tab[i]);
        }
        if (node.exp != null)
            index(cx, node.exp);
        if (doIndex)
            index(cx, node, index);
    }

/**
 * Collects candidates from the filter into list with ScanIndex and hands them to
 * processDependency.
 */
public static void index(DTSystem cx, DTTable node, KeyNode index) throws DBException {
    Vector list = new Vector();
    if (node.exp != null) {
        ScanIndex sx = new ScanIndex(node, list);
        cx.scanNode(new Edge[] { node.exp }, 0, sx, 0);
    }
    processDependency(cx, node, index, list);
}

/**
 * Follows expression edges into nested tables (op 3) and through operator nodes (op 4); any other
 * edge ends the walk.
 */
public static void index(DTSystem cx, Edge node) throws DBException {
    if (node == null)
        return;
    switch (node.op) {
        case 3:
            DTTable nx = (DTTable)node.obj;
            index(cx, nx);
            break;

        case 4:
            Node opx = (Node)node.obj;
            if (opx.edge != null) {
                for (int i = 0; i < opx.edge.length; i++) {
                    Edge opedge = opx.edge[i];
                    index(cx, opedge);
                }
            }
            break;
    }
}

/**
 * Turns parent into an op-7 access. A second relation named index_name is added, along with one
 * attribute and one bound expression per key, and all key predicates are and-ed into the final
 * element of a seq expression.
 */
public static void makeIndex(DTSystem cx, DTTable parent, String index_name, Vector keys) throws DBException {
    parent.op = 7;
    DTRelTab relTab[] = new DTRelTab[2];
    relTab[0] = parent.relTab[0];
    relTab[1] = new DTRelTab(
        new DTRel(index_name, relTab[0].rel.owner, relTab[0].rel.catalog, 16),
        null);
    parent.relTab = relTab;
    int edge_sz = (keys != null? keys.size(): 0);
    // When the last key's first edge has type bit 1, that key gives no attribute. E.g. three keys
    // with such a last key give two attributes and a seq of three edges.
    if (edge_sz > 0 && (((KeyEdge)((Vector)(keys.elementAt(edge_sz - 1))).firstElement()).type & 1) != 0)
        edge_sz--;
    Edge expx[] = new Edge[edge_sz + 1];
    // predicates of all keys are and-ed into the last sequence element
    Edge predx = null;
    parent.attr = new DTAttr[edge_sz];
    if (keys != null) {
        for (int i = 0; i < keys.size(); i++) {
            Vector keyx = (Vector)keys.elementAt(i);
            KeyEdge key_attr = (KeyEdge)keyx.firstElement();
            if ((key_attr.type & 1) == 0) {
                parent.attr[i] = (DTAttr)key_attr.node.edge[key_attr.arg].obj;
                if (!key_attr.asc)
                    parent.attr[i].type.flag |= 1;
                // A one-operand predicate gets a fresh ValueDescr with source type 4 when the node
                // name starts with 'i' and 2 otherwise. A two-operand one uses the operand
                // opposite the key column.
                if (key_attr.node.edge != null && key_attr.node.edge.length == 1) {
                    byte src_type = (key_attr.node.name.charAt(0) == 'i')? (byte) 4: (byte) 2;
                    expx[i] = new Edge(new ValueDescr(parent.attr[i].type.type, src_type));
                }
                else
                    expx[i] = key_attr.node.edge[key_attr.arg == 0? 1: 0];
            }
            for (int k = 0; k < keyx.size(); k++) {
                KeyEdge kedge = (KeyEdge)keyx.elementAt(k);
                // Edges with type bit 4 stay out of the predicate; a nonzero mask wraps the node
                // in not.
                if ((kedge.type & 4) == 0) {
                    Node pnx = kedge.node;
                    if (kedge.mask != 0) {
                        Edge[] notx_edge = { new Edge(pnx) };
                        pnx = new Node("not", notx_edge);
                    }
                    if (predx != null) {
                        Edge[] andx_edge = { predx, new Edge(pnx) };
                        pnx = new Node("andf", andx_edge);
                    }
                    predx = new Edge(pnx);
                }
            }
        }
    }
    expx[edge_sz] = predx;
    parent.exp = new Edge(new Node("seq", expx));
    // The four pushed values are arguments for buildKeysEx and are dropped after it returns,
    // keeping the stack balanced.
    cx.stack.pushValue((byte) 69, index_name);
    cx.stack.pushValue((byte) 69, relTab[0].rel.owner);
    cx.stack.pushValue((byte) 69, relTab[0].rel.catalog);
    cx.stack.pushValue((byte) 69, index_name);
    cx.buildKeysEx(null, parent, null, parent.attr.length);
    cx.stackDrop(4);
}

/**
 * Looks for a stored index whose leading columns equal, in order and direction, the columns of
 * node's op-6 expression. Returns null unless every column is a plain attribute (op 5) of one base
 * relation read by an op-2 first child with no save.
 */
public static KeyNode matchIndex(DTSystem cx, DTTable node) throws DBException {
    KeyNode index = null;
    Node mx = (Node)node.exp.obj;
    Edge[] ex = mx.edge;
    DTRel rx;
    if (ex[0].op != 5 || node.tab[0].op != 2 ||
        node.tab[0].save != null || (rx = cx.attrBase(node.tab[0], (DTAttr)ex[0].obj)) == null)
        return index;
    int i = 1;
    for (; i < ex.length; i++) {
        if (ex[i].op != 5 ||
            !rx.equals(((DTAttr)ex[i].obj).rel))
            break;
    }
    if (i < ex.length)
        return index;
    boolean foundIndex = false;
    String indexName = null;
    boolean first_fetch = true;
    // Each pass fetches the next index holding the first column; first_fetch is true only on the
    // first pass. The loop ends when the scan runs out or an index matches.
    while (!foundIndex) {
        cx.stack.pushValue((byte) 66, rx.name);
        cx.stack.pushValue((byte) 66, rx.owner);
        cx.stack.pushValue((byte) 66, rx.catalog);
        cx.stack.pushValue((byte) 66, ((DTAttr)ex[0].obj).name);
        if (!cx.pndxScanEx(first_fetch))
            break;
        cx.stack.popValue();
        indexName = cx.stack.popValue().toString();
        foundIndex = true;
        // Checks key positions 1..n only, so an index with extra trailing columns also matches.
        for (i = 0; i < ex.length && foundIndex; i++) {
            cx.stack.pushValue((byte) 66, indexName);
            cx.stack.pushValue((byte) 66, rx.owner);
            cx.stack.pushValue((byte) 66, rx.catalog);
            cx.stack.pushValue((byte) 19, new Long(i + 1));
            if (foundIndex = cx.kndxSearchEx()) {
                DTAttr px = (DTAttr)ex[i].obj;
                String kndxName = cx.stack.popValue().toString();
                cx.stack.popValue();
                // A mode of 0 means descending, which must agree with the attribute's flag bit 1.
                int modeValue = cx.stack.popValue().toLong().intValue();
                boolean ascending = modeValue == 0? false: true;
                foundIndex = kndxName.equals(px.name) &&
                    ((px.type.flag & 1) != 0? false: true) == ascending;
            }
        }
        first_fetch = false;
    }
    if (foundIndex) {
        int ordinal = cx.idFromDTRel(node.tab[0], ((DTAttr)ex[0].obj).rel);
        index = new KeyNode(indexName, rx, cx.idFromDTTable(node.tab[0], node.tab[0].relTab[ordinal].table), null, 8, 0);
    }
    return index;
}

/**
 * Trims each candidate to the keys it can use, files the usable ones under their table in
 * key_list, and returns whether any survived. Keys are visited from last to first. A key without a
 * uniqueKey edge drops every later key, so only the last kept key may hold nonUniqueKey and
 * uniqueWindKey edges.
 */
public static boolean parseIndex(
    DTSystem cx,
    DTTable node,
    Vector[] key_list,
    Vector index_list) {
    boolean valid_index = false;
    for (int i = 0; i < index_list.size(); i++) {
        KeyNode keys = (KeyNode)index_list.elementAt(i);
        keys.dependency = new BitMap();
        boolean matchPrimaryKey = true;
        int j = keys.keys.size();
        while (j-- > 0) {
            Vector keyx = (Vector)keys.keys.elementAt(j);
            KeyEdge uniqueKey = null;
            KeyEdge nonUniqueKey = null;
            KeyEdge uniqueWindKey = null;
            for (int k = 0; k < keyx.size(); k++) {
                KeyEdge kedge = (KeyEdge)keyx.elementAt(k);
                int key_type = kedge.type;
                if ((key_type & 2) == 0) {
                    // swapped operand or descending order flips the bound direction
                    if (kedge.arg == 1)
                        key_type ^= 5;
                    if (!kedge.asc)
                        key_type ^= 5;
                    // XOR 5 flips bits 1 and 4. E.g. type 1 with arg 1 becomes 4, and if the key
                    // is also descending it returns to 1. A second edge of a kind already filled
                    // ends the scan of this key.
                    if ((key_type & 1) != 0 && uniqueWindKey != null ||
                        (key_type & 4) != 0 && nonUniqueKey != null)
                        break;
                }
                BitMap nodeDependency = new BitMap();
                // An edge whose other operands depend on its own table is removed, and k steps
                // back so the next edge is not skipped.
                if (!scanDependency(cx, node, kedge, nodeDependency, keys.tab)) {
                    keyx.removeElementAt(k--);
                    continue;
                }
                keys.dependency.or(nodeDependency);
                // Among bits 1, 2 and 4, only type 2 alone gives a uniqueKey, and it ends the scan
                // of this key's edges.
                if ((key_type & 7) != 2) {
                    if ((key_type & 1) != 0)
                        uniqueWindKey = kedge;
                    else if ((key_type & 4) != 0)
                        nonUniqueKey = kedge;
                }
                else {
                    uniqueKey = kedge;
                    break;
                }
            }
            // A key left empty cuts the list at j and sets flag bit 1. Dependencies gathered from
            // the later, now dropped keys are cleared.
            if (keyx.size() == 0) {
                keys.keys.setSize(j);
                keys.flag |= 1;
                keys.dependency.reset();
                continue;
            }
            Vector nkeyx = new Vector();
            if (uniqueKey != null)
                nkeyx.addElement(uniqueKey);
            else {
                matchPrimaryKey = false;
                if (nonUniqueKey != null)
                    nkeyx.addElement(nonUniqueKey);
                if (uniqueWindKey != null)
                    nkeyx.addElement(uniqueWindKey);
                // Later keys cannot follow this key, so they are dropped and flag bit 1 marks the
                // cut.
                if (keys.keys.size() > j + 1) {
                    keys.keys.setSize(j + 1);
                    keys.flag |= 1;
                }
            }
            keys.keys.setElementAt(nkeyx, j);
        }
        if (keys.keys.size() == 0)
            continue;
        // Flag bit 2 marks a candidate whose every key kept a uniqueKey with nothing cut. Flag bit
        // 4, counted as wind by selectIndex, also needs mode bit 1.
        if (matchPrimaryKey && (keys.flag & 1) == 0) {
            keys.flag |= 2;
            if ((keys.mode & 1) != 0)
                keys.flag |= 4;
        }
        valid_index = true;
        if (key_list[keys.tab] == null)
            key_list[keys.tab] = new Vector();
        key_list[keys.tab].addElement(keys);
    }
    return valid_index;
}

/**
 * Reorders node's children so each follows the tables it depends on. It repeatedly takes any
 * unplaced child whose map is empty, then clears that child's bit from all maps. key_list must
 * hold a Vector for every child, whose first element is a KeyNode or null.
 */
public static void placeIndex(
    DTSystem cx,
    DTTable node,
    Vector[] key_list,
    BitMap[] dependency) throws DBException {
    BitMap index_scope = new BitMap();
    DTTable[] child = new DTTable[node.tab.length];
    Value.clear(child);
    int i = 0;
    while (i < child.length) {
        for (int k = 0; k < child.length; k++) {
            if (index_scope.testBit(k) || 
                dependency[k].scanBit(0) > 0)
                continue;
            child[i++] = node.tab[k];
            index_scope.putBit(k, true);
            Vector keyx = key_list[k];
            // Entries past the first are extra filters. A child not placed last is replaced by
            // cx.nextTable, with those entries and-ed as its filter, and relTab entries are
            // repointed to it. The last child keeps only its first entry.
            if (keyx.size() > 1) {
                if (i < child.length) {
                    child[i - 1] = cx.nextTable(child[i - 1]);
                    Edge predx = null;
                    for (int l = 1; l < keyx.size(); l++) {
                        ExpEdge kedge = (ExpEdge)keyx.elementAt(l);
                        Edge expx = new Edge(kedge.node);
                        if (kedge.mask != 0) {
                            Edge[] notx_edge = { expx };
                            expx = new Edge(new Node("not", notx_edge));
                        }
                        if (predx != null) {
                            Edge[] andx_edge = { predx, expx };
                            expx = new Edge(new Node("andf", andx_edge));
                        }
                        predx = expx;
                    }
                    child[i - 1].exp = predx;
                    cx.curTable = child[i - 1].parent;
                    for (int l = 0; l < node.relTab.length; l++) {
                        DTRelTab rtx = node.relTab[l];
                        if (rtx.table == node.tab[k])
                            rtx.table = child[i - 1];
                    }
                }
                else {
                    key_list[k] = new Vector();
                    key_list[k].addElement(keyx.firstElement());
                }
            }
            KeyNode keys = (KeyNode)keyx.firstElement();
            // makeIndex is applied to node.tab[k], the child as it was before any nextTable
            // replacement.
            if (keys != null)
                makeIndex(cx, node.tab[k], keys.name, keys.keys);
            for (int k2 = 0; k2 < child.length; k2++)
                dependency[k2].putBit(k, false);
        }
    }
    node.tab = child;
}

/**
 * Runs the full analysis for one node. Candidates from index, placed first for its table, and from
 * parseIndex go to selectIndex. When there are none, or no combination is accepted, every child
 * gets a null candidate and ScanExp.scan alone decides. After placeIndex, unless node flag bits
 * 0x600 are set, the filter is rewritten by scanNode with a ScanDelete over the chosen keys.
 */
public static void processDependency(DTSystem cx, DTTable node, KeyNode index, Vector index_list) throws DBException {
    boolean continue_analysis = true;
    Vector[] candidate_key = new Vector[node.tab.length];
    Value.clear(candidate_key);
    if (index != null) {
        candidate_key[index.tab] = new Vector();
        candidate_key[index.tab].addElement(index);
    }
    // A matched index alone is enough to continue even when parseIndex finds nothing.
    if (!parseIndex(cx, node, candidate_key, index_list) && index == null)
        continue_analysis = false;
    BitMap[] dependency = new BitMap[candidate_key.length];
    for (int i = 0; i < candidate_key.length; i++)
        dependency[i] = new BitMap();
    if (continue_analysis &&
            (candidate_key = selectIndex(cx, node, candidate_key, dependency)) != null)
        continue_analysis = true;
    else
        continue_analysis = false;
    if (!continue_analysis) {
        resetDependency(dependency);
        candidate_key = new Vector[node.tab.length];
        for (int i = 0; i < candidate_key.length; i++) {
            candidate_key[i] = new Vector();
            candidate_key[i].addElement(null);
        }
        continue_analysis = ((ScanExp.scan(cx, node, candidate_key, dependency)) > 0?
            true: false);
    }
    if (continue_analysis) {
        placeIndex(cx, node, candidate_key, dependency);
        if (node.exp != null && (node.flag & 0x600) == 0)
            node.exp = cx.scanNode(node.exp, new ScanDelete(candidate_key), 0);
    }
}

/**
 * Ors table i's map into every other table whose map has bit i, then recurses from each of them so
 * indirect dependents are updated too.
 */
public static void propogateDependency(BitMap[] dependency, int i) {
        BitMap depend = dependency[i];
        for (int k = 0; k < dependency.length; k++) {
            // Advances k past tables that do not depend on i and past i itself.
            while (dependency[k].testBit(i) == false || k == i) {
                if (++k >= dependency.length)
                    break;
            }
            if (k < dependency.length) {
                dependency[k].or(depend);
                propogateDependency(dependency, k);
            }
        }
    }

public static void resetDependency(BitMap[] dependency) {
    for (int i = 0; i < dependency.length; i++)
        dependency[i].reset();
}

/**
 * Gathers into dependency the tables used by every operand of the key predicate except the key
 * column at arg. The edge stays usable only while each cx.scanDependency succeeds and setBit,
 * which clears the bit of the key's own table, returns false. The first failure stops the loop.
 */
public static boolean scanDependency(
    DTSystem cx,
    DTTable node,
    KeyEdge kedge,
    BitMap dependency,
    int child) {
    boolean independent = true;
    if (kedge.node.edge != null) {
        for (int i = 0; independent && i < kedge.node.edge.length;
            i++) {
            if (i != kedge.arg) {
                independent = cx.scanDependency(node, kedge.node.edge[i], dependency)
                    && !dependency.setBit(child, false);
            }
        }
    }
    return independent;
}

/**
 * Tries every combination of one candidate per table. It keeps the best by, in order, tables
 * covered, candidates with flag bit 4, and the count from ScanExp.scan. Returns the best
 * combination, with dependency holding its maps, or null.
 */
public static Vector[] selectIndex(
    DTSystem cx,
    DTTable node,
    Vector[] index_list,
    BitMap[] dependency) throws DBException {
    Vector[] emax = null;
    BitMap[] dmax = new BitMap[dependency.length];
    int sz = 0;
    int wnd = 0;
    int exp_len = 0;
    int[] list_sz = new int[index_list.length];
    for (int i = 0; i < index_list.length; i++) {
        list_sz[i] = 0;
    }
    for (;;) {
        Vector[] candidate_key = new Vector[index_list.length];
        for (int i = 0; i < index_list.length; i++) {
            candidate_key[i] = new Vector();
            candidate_key[i].addElement(
                index_list[i] != null ? index_list[i].elementAt(list_sz[i]) : null);
        }
        int size = buildDependency(dependency, candidate_key);
        // size is 0 on a cycle, and a combination covering fewer tables than the best so far is
        // not examined further.
        if (size > 0 && size >= sz) {
            int wind = 0;
            for (int i = 0; i < candidate_key.length; i++) {
                KeyNode keyx = (KeyNode)candidate_key[i].firstElement();
                if (keyx != null && (keyx.flag & 4) != 0)
                    wind++;
            }
            // ScanExp.scan runs only when it could change the outcome; with equal size and wind, a
            // larger count is needed to win.
            if (size > sz || wind >= wnd) {
                int ex_cnt = ScanExp.scan(cx, node, candidate_key, dependency);
                if (size > sz
                    || wind > wnd
                    || ex_cnt > exp_len) {
                    sz = size;
                    wnd = wind;
                    exp_len = ex_cnt;
                    emax = candidate_key;
                    // Maps are copied because the next combination rebuilds dependency in place.
                    for (int i = 0; i < dmax.length; i++) {
                        dmax[i] = dependency[i].copy();
                    }
                }
            }
        }
        // advance to the next combination of candidate indexes
        int i;
        // Counts like an odometer over the non-null lists, the first changing fastest. E.g. list
        // sizes 2, none and 3 give six combinations.
        for (i = 0; i < index_list.length; i++) {
            if (index_list[i] != null) {
                if (++list_sz[i] < index_list[i].size())
                    break;
                list_sz[i] = 0;
            }
        }
        if (i >= index_list.length) {
            if (emax == null) {
                // drop one candidate list and retry
                for (i = 0; i < index_list.length; i++) {
                    // Lists whose first candidate has flag 8 are never dropped. If none can be
                    // dropped, null is returned.
                    if (index_list[i] != null
                        && (((KeyNode)index_list[i].firstElement()).flag & 8) == 0) {
                        index_list[i] = null;
                        break;
                    }
                }
            }
            if (emax == null && i < index_list.length)
                continue;
            // If the last combination tried was the winner, dependency already holds its maps;
            // otherwise Value.move is applied with the saved copies.
            if (emax != null && candidate_key != emax)
                Value.move(dependency, dmax);
            return emax;
        }
    }
}

}
