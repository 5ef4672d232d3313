/*
 * Pairs an operation code with its Executable; the constructor leaves into and names null.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Executable;

public class DBResult {
    public byte op;
    public Executable tab;
    public TypeDescr[] into;
    public String[] names;

    public DBResult(byte op, Executable tab) {
	this.op = op;
	this.tab = tab;
    }
}
