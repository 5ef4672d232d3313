/*
 * Base component whose analyse, compile and generate hooks fail with a DTException of code 130
 * unless a subclass overrides them; evaluate does nothing and parser returns 0. init keeps the
 * first service as the DTSystem that subclasses reach through the system field.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.Loadable;

import java.util.Vector;

public class DTComponent
    implements Loadable
{
    protected DTSystem system;

public int analyse (
Edge[] edge,
int z,
NodeDescr nd)
        throws DTException
    {
    throw new DTException (130, edge [z]);
    }

public void compile (DTTable context)
        throws DTException, DBException
    {
    throw new DTException (130, null);
    }

public void evaluate
(
Edge edge,
NodeDescr nd
)
    {
    }

public void generate (
Vector v,
Node node,
NodeDescr nd)
        throws DTException, DBException
    {
    throw new DTException (130,
        node.edge != null && node.edge.length > 0 ? node.edge [0] : null);
    }

    /*  The first service is the owning DTSystem.  */
public void init (Object[] services)
    {
    system = (DTSystem) services [0];
    }

protected int parser (
ParseStack stack,
Scan scan,
Production prod,
int error)
        throws DTException
    {
    return 0;
    }
}
