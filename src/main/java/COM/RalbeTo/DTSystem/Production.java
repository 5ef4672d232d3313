/*
 * Holds five integers; publish writes id, select, type and tid as one comma-separated line,
 * without comp.
 */
package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;

class Production
{
  public int id;
  public int select;
  public int type;
  public int tid;
  public int comp;

  public Production(int id, int select, int type, int tid)
  {
    this(id, select, type, tid, 0);
  }

  public Production(int id, int select, int type, int tid, int comp)
  {
    this.id = id;
    this.select = select;
    this.type = type;
    this.tid = tid;
    this.comp = comp;
  }

  public void publish(PrintWriter pw)
  {
    pw.println(id + "," + select + "," + type + "," + tid);
  }
}
// local variables:
// mode: java
// c-basic-offset: 2
// tab-width: 4
// fill-column: 120
// end:
