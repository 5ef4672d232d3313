/*
 * Holds EdgeParse entries in a Vector seen through a movable base offset: at, set(edge, run),
 * count and more all index from offset, and set(int) and jump move the base and return the
 * previous one so it can be restored.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBSession;

import java.util.Vector;

public class ParseStack extends Vector {
  int offset = 0;
  public int varseq = 0;

  DBSession session;
  public ParseStack(DBSession session) {
    this.session = session;
  }

  public EdgeParse at(int ref) {
    return (EdgeParse)elementAt(offset + ref);
  }

  public int count() {
    return size() - offset;
  }

  DBSession getSession() {
    return session;
  }

  public int jump(int run) {
    return set(offset + run);
  }

  public boolean more(int min) {
    return offset + min < size();
  }

  void move(int to)  {
    setElementAt(at(to), offset);
  }

  public void pushEdge(EdgeParse edge) {
    addElement(edge);
  }

  /**
   * Keeps the entry at offset, drops the delta - 1 entries above it and shifts the rest down; for
   * example, size 10, offset 2 and delta 3 moves slots 5 to 9 into slots 3 to 7 and leaves size 8.
   */
  public void reduce(int delta) {
    if ( delta > 1 ) {
      int keep = size() - delta;
      for ( int i = offset; i < keep; i++ )
        setElementAt(elementAt(i + delta), i + 1);
      setSize(keep + 1);
    }
  }

  public int set(int size) {
    int ret = this.offset;
    this.offset = size;
    return ret;
  }

  public void set(EdgeParse edge, int run) {
    setElementAt(edge, offset + run);
  }

  void shift(int to)  {
    EdgeParse from, target;

    target = at(0);
    from = at(to);
    target.obj = from.obj;
    target.op = from.op;
    target.flag = from.flag;
  }
}
// local variables:
// mode: java
// c-basic-offset: 2
// tab-width: 4
// fill-column: 120
// end:
