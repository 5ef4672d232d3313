/*
 * Callback reporting a failure of one of the listed categories together with its cause.
 */
package COM.RalbeTo.Dbcp.Server;

public interface DbcFail {
  static final int TYPE_NET = 1;
  static final int TYPE_FILE = 2;
  static final int TYPE_MEMORY = 3;
  static final int TYPE_GENERAL = 4;

  void fail(int type, Throwable t);
}
