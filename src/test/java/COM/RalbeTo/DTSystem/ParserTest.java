package COM.RalbeTo.DTSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.DBSession;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL text through BaseComponent.parser (the entry DTSystem.parse uses) into parse trees. The
 * DTSystem that owns the parser components is made without its constructor, which opens the
 * catalog; the parser only asks it for its components.
 */
public class ParserTest {

    static BaseComponent parser;
    static DBSession session;

    @BeforeClass
    public static void owner() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        DTSystem sys = (DTSystem) ((sun.misc.Unsafe) f.get(null)).allocateInstance(DTSystem.class);
        sys.session = session = new DBSession();
        sys.nodeTable = new Hashtable();
        sys.initArgs = new Object[] {sys};
        sys.componentInstances = new DTComponent[] {parser = sys.baseComponent = new BaseComponent(), new SetComponent()};
        for (int i = 0; i < sys.componentInstances.length; i++)
            sys.componentInstances[i].init(sys.initArgs);
    }

    /** The tree in one line: node(edges...), names bare, quoted names in quotes, literals as text. */
    static String tree(Edge e) {
        if (e == null) return "-";
        switch (e.op) {
            case Edge.NODE: {
                Node n = (Node) e.obj;
                StringBuffer b = new StringBuffer(n.name.trim()).append('(');
                for (int i = 0; n.edge != null && i < n.edge.length; i++)
                    b.append(i > 0 ? "," : "").append(tree(n.edge[i]));
                return b.append(')').toString();
            }
            case Edge.NAME: return (String) e.obj;
            case Edge.QUOTEDNAME: return "\"" + e.obj + "\"";
            case Edge.NULL: return "null";
            default: return String.valueOf(e.obj);
        }
    }

    static String parse(String sql) throws DTException {
        DTUsing using = new DTUsing();
        String t = tree(parser.parser(session, using, sql, 3000));
        return using.size() > 0 ? t + " ?" + using.size() : t;
    }

    static final String Q = "program(sql(declare(using(";

    static void check(String[] cases) throws DTException {
        for (int i = 0; i < cases.length; i += 2) {
            String t = parse(cases[i]);
            assertTrue(cases[i] + "\n" + t, t.startsWith("program(sql("));
            assertEquals(cases[i], cases[i + 1], t.substring(t.indexOf('(', 8) + 1));
        }
    }

    @Test
    public void statementKinds() throws DTException {
        check(new String[] {
