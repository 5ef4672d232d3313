/*
 * Carries one deadlock control request and its client to the control thread; generation is set
 * after construction.
 */
package COM.RalbeTo.Dbcp.Adm;

class DeadlockMessage
extends Message
{ public int op;
  public long value;
  public AdmClient client;
  public long generation=0;

  public DeadlockMessage(int op,long value,AdmClient client)
  { this.op=op;
    this.value=value;
    this.client=client;
  }

}
