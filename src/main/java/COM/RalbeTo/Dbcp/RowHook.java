package COM.RalbeTo.Dbcp;

/**
 * Interface implemented by Java Classes which are called back
 * for a row of a result set.
 *
 * @summary
 *    Java Row Hook Interface.
 */
public
interface RowHook {

/**
 * Hook Method invoked for a Row.
 *
 * @param row
 *    Result Set positioned on the Row.
 *
 * @summary
 *    Invoke Row Hook.
 */
public
void hookRow(DbcpResultSet row);
}
