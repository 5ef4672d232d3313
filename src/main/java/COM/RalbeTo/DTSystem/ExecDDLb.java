/*
 * Runs grant-privilege and revoke-privilege statements by turning a parsed statement tree into
 * rows added to or removed from two privilege tables: one row per table privilege and one per
 * column privilege. exec gets the statement code from the shared ExecDDL and dispatches to
 * grantPrivilege or revokePrivilege. Both run verifyPrivileges first, then push values onto the
 * ValueStack for every grantee, table and matching privilege name. Each static helper pops those
 * values into fixed system.bind slots and runs an insert or delete. That statement is built on
 * first use and cached on the DTSystem, so later calls only rebind values. init must run before
 * exec, since every path reads ddlMain.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;
import java.util.Vector;

public class ExecDDLb implements Executable, Loadable
{
  /**
   * Privilege names in the order the grant and revoke loops try them; a privilege written as "all"
   * matches each one, giving four table rows per grantee and table.
   */
  public static final String[] privilegeList ={"select","update","delete","insert"};
  /**
   * Statement names mapped to the codes exec switches on; it is handed to ddlMain.exec, whose
   * return value picks the branch.
   */
  public static Hashtable ddTable =new Hashtable();
  /**
   * Set by init from context[0]; supplies the parse edge, the name helpers, logging and the column
   * lists.
   */
  ExecDDL ddlMain;
  /**
   * Built once in the static block and shared by every instance and every DTSystem.
   */
  protected static KeyDescr[]
  /**
  * key descriptions for the two table privilege indexes.
  */
  pttk,
  ptgk,
  /**
  * key description for the column privilege index.
  */
  pctk;
  static {
    ddTable.put("grantprivilege",new Integer(30));
    ddTable.put("revokeprivilege",new Integer(31));
    // Key layout of the index stored in n4100.ndx.
    pttk =new  KeyDescr[]{
      new KeyDescr((byte)69,10,21,true),
      new KeyDescr((byte)69,10,31,true),
      new KeyDescr((byte)69,10,41,true),
      new KeyDescr((byte)69,10,1,true),
      new KeyDescr((byte)69,10,51,true),
      new KeyDescr((byte)69,10,11,true)
    };
    // Same six entries as pttk with the fourth and sixth swapped, giving the second table
    // privilege index (n4101.ndx) a different key order.
    ptgk =new  KeyDescr[]{
      new KeyDescr((byte)69,10,21,true),
      new KeyDescr((byte)69,10,31,true),
      new KeyDescr((byte)69,10,41,true),
      new KeyDescr((byte)69,10,11,true),
      new KeyDescr((byte)69,10,51,true),
      new KeyDescr((byte)69,10,1,true)
    };
    // Seven-part key of the column privilege index in n4102.ndx.
    pctk =new  KeyDescr[]{
      new KeyDescr((byte)69,10,21,true),
      new KeyDescr((byte)69,10,31,true),
      new KeyDescr((byte)69,10,41,true),
      new KeyDescr((byte)69,10,1,true),
      new KeyDescr((byte)69,10,61,true),
      new KeyDescr((byte)69,10,11,true),
      new KeyDescr((byte)69,10,51,true)
    };
  }

  /**
   * Always returns 0, and mode 0 does nothing, so only a nonzero mode executes the statement.
   */
  public int exec(ValueStack stack,int mode) throws DBException
  {int ret = 0;
   if(mode!=0)
   {ddlMain.system.tracel(9,"executing ddlb...");
    Node node =(Node)ddlMain.edge.obj;
    int type;
    // A code of 0 from ddlMain.exec leaves nothing to do here; 30 and 31 are logged only after the
    // grant or revoke returned without throwing, and any other code raises DDException -47 at the
    // current edge.
    switch(type = ddlMain.exec(stack,ddTable))
    {case 0:break;
     case 30:grantPrivilege(ddlMain.system, stack, node); ddlMain.log(type,0L); break;
     case 31:revokePrivilege(ddlMain.system, stack, node); ddlMain.log(type,0L); break;
     default:throw new DDException(-47, ddlMain.edge );
    }
   }
   return ret;
  }

  /**
   * The node's three children hold, in order, the tables, the privileges and the grantees. The
   * loops make one table privilege row per grantee, table and privilege name; for example two
   * grantees, one table and "all" give eight pttInsert calls. Throws DDException -64 when none of
   * those inserts reports success.
   */
  protected void grantPrivilege(DTSystem system, ValueStack stack, Node node) throws DBException
  {Edge[]t,p,grt;
   t = ((Node)node.edge[0].obj).edge;//the tables
   p = ((Node)node.edge[1].obj).edge;//the privileges
   grt = ((Node)node.edge[2].obj).edge;//the authNames
   // Runs first, so a bad table, column or grantee is reported before any row is inserted.
   verifyPrivileges(system, t, grt, p);
   // Stays true only while every pttInsert has returned false, which the final -64 check relies
   // on.
   boolean b =true;
     for (int i =0; i<grt.length; i++)
     {String grant = ddlMain.getAuthName(grt[i]);
        for (int j =0; j<t.length; j++)
        {
          for (int k =0; k<privilegeList.length; k++)
          {p:
            for (int m =0; m<p.length; m++)
            {
             // The first privilege entry whose name matches decides the row, and "all" matches
             // every name.
             if(matchPrivilege(p[m],privilegeList[k]))
             {//store the table privilege
              // Order matters: pttInsert pops the last value first, so the grantee lands in bind
              // slot 6, the current user in 5, the zero Long in 4, the privilege name in 3, and
              // what loadAuthName pushed in the slots below.
              ddlMain.loadAuthName(stack,t[j]);
              stack.pushValue((byte)69,privilegeList[k]);
              stack.pushValue((byte)17,new Long(0));
              stack.pushValue((byte)69,system.session.currentUser);
              stack.pushValue((byte)69,grant);
              b=!pttInsert(ddlMain, system, stack)&&b;
              //store the column privileges if necessary
              if(p[m].op == 4)
              {
               // Column-qualified privilege: one column row per listed column, with the column
               // name pushed just above the table name so it lands in pctInsert's bind slot 3; the
               // insert result does not affect b.
               Edge[] temp = ((Node)p[m].obj).edge;

               for (int h =0; h<temp.length; h++)
               {ddlMain.loadAuthName(stack,t[j]);
                stack.pushValue((byte)69,temp[h].obj);
                stack.pushValue((byte)69,privilegeList[k]);
                stack.pushValue((byte)17,new Long(0));
                stack.pushValue((byte)69,system.session.currentUser);
                stack.pushValue((byte)69,grant);
                pctInsert(ddlMain, system, stack);
               }
               // Keeps scanning, so later entries with the same privilege name are processed too,
               // each repeating the table row insert; a plain privilege stops at its first match.
               continue p;
              }
              break p;
             }
            }//end for p
           }//end for k
        }//end     for t
     }//end for grt

   // nothing was inserted
   if(b)throw new DDException(-64,ddlMain.edge);
  }//end grantPrivilege

  /**
   * context[0] must be the ExecDDL that parses the statement; no other entry is read.
   */
  public void init( Object[] context )
  {ddlMain = (ExecDDL)context[0];
  }

  /**
  Match the statement privilege with the grant.
  */
  boolean matchPrivilege(Edge privilege,String statement)
  {Object obj = privilege.obj;
   String s;
   // Op 4 marks a privilege with a column list, whose name sits on the node; otherwise the edge
   // object's string form is the name.
   if (privilege.op == 4)
    s =((Node)obj).name;
   else s = obj.toString();
   return statement.equals(s)||"all".equals(s);
  }
  /**
   * Pops eight values into bind slots 7 down to 0 and inserts one column privilege row, returning
   * ExecDDLx.insertDB's result. The first call builds the statement and stores it in system.pcti;
   * its pairs copy slots 0 to 5 into columns 2 to 7 and slots 6 and 7 into columns 0 and 1.
   */
  static boolean pctInsert(ExecDDL ddl, DTSystem system, ValueStack stack) throws DBException
  {boolean ret;
   system.bind.putValue(stack.popValue(),7,0);
   system.bind.putValue(stack.popValue(),6,0);
   system.bind.putValue(stack.popValue(),5,0);
   system.bind.putValue(stack.popValue(),4,0);
   system.bind.putValue(stack.popValue(),3,0);
   system.bind.putValue(stack.popValue(),2,0);
   system.bind.putValue(stack.popValue(),1,0);
   system.bind.putValue(stack.popValue(),0,0);
   if(system.pcti ==null)
   { DBMetaKeyed mtk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4102.ndx", 512, 0x4f, 0, 0, null, 1025, pctk, system.session.indexMeta);
    DBTable pct = new DBMetaVariable(DBUserCatalog.id, "", "t11.tab", 512, 0x49, 7, 
                       0x49, null, ddl.COLUMN_PRIVILEGES_COLUMNS, new DBMeta[]{mtk}, system.session.catMeta).makeTable(system,0);
    // The new table goes onto the front of the system's linked table list through link and head.
    pct.link = system.head;
    system.head = pct;
    pct.open(2);
    Interpretable[] itpp = new StackBuffer[16];
    itpp[0] = new StackBuffer(system.bind,0,1);
    itpp[1] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[2],2);                   
    itpp[2] = new StackBuffer(system.bind,1,1);                   
    itpp[3] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[3],2);                   
    itpp[4] = new StackBuffer(system.bind,2,1);                   
    itpp[5] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[4],2);                   
    itpp[6] = new StackBuffer(system.bind,3,1);                   
    itpp[7] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[5],2);                   
    itpp[8] = new StackBuffer(system.bind,4,1);                   
    itpp[9] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[6],2);                   
    itpp[10] = new StackBuffer(system.bind,5,1);                   
    itpp[11] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[7],2);                   
    itpp[12] = new StackBuffer(system.bind,6,1);                   
    itpp[13] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[0],2);                   
    itpp[14] = new StackBuffer(system.bind,7,1);                   
    itpp[15] = new StackBuffer(pct,ddl.COLUMN_PRIVILEGES_COLUMNS[1],2);                   

    system.pcti =new ExecInsert(pct,itpp,ExecDDLx.test,null,null);
   }
   ret = ExecDDLx.insertDB(stack,system.pcti);
   return ret;
  }
  
  /**
   * Pops six values into bind slots 5 down to 0 and deletes matching column privilege rows,
   * passing deep to ExecDDLx.purgeDB. The delete is built once and cached in system.pctd, on its
   * own table object, not the one pctInsert links. Column 5, the column name, is never compared,
   * so rows for every column of that privilege match.
   */
  static boolean pctPurge(ExecDDLt ddlt, DTSystem system, ValueStack stack, boolean deep) throws DBException
  {boolean ret;
  
   system.bind.putValue(stack.popValue(),5,0);
   system.bind.putValue(stack.popValue(),4,0);
   system.bind.putValue(stack.popValue(),3,0);
   system.bind.putValue(stack.popValue(),2,0);
   system.bind.putValue(stack.popValue(),1,0);
   system.bind.putValue(stack.popValue(),0,0);
       system.tracel(9, "pctPurge");

   if(system.pctd ==null)
   {
   DBMetaKeyed mtk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4102.ndx", 512, 0x4f, 0, 0, null, 1025, 6, pctk, system.session.indexMeta);
    DBTable pct = new DBMetaVariable(DBUserCatalog.id, "", "t11.tab", 512, 0x49, 7, 
                       0x49, null, ddlt.COLUMN_PRIVILEGES_COLUMNS, new DBMeta[]{mtk}, system.session.catMeta).makeTable(system,0);
    pct.link = system.head;
    system.head = pct;

    pct.open(2);                   


   // Each link compares one bind slot with one column through makeComp(2); every later link folds
   // in the previous array through a StackLogf, so itp5 holds the whole condition: slots 0 to 2
   // against columns 2 to 4, slot 3 against 6, slot 4 against 0, slot 5 against 1.
   Interpretable[] itpp = {new StackBuffer(system.bind,0,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[2],1),
                              DBUserCatalog.makeComp(2)};
   Interpretable[] itp1 = {new StackBuffer(system.bind,1,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[3],1),
                              DBUserCatalog.makeComp(2), 
                              ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itpp)}; 
   Interpretable[] itp2 = {new StackBuffer(system.bind,2,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[4],1),
                              DBUserCatalog.makeComp(2), 
                              ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp1)};  

   Interpretable[] itp3 = {new StackBuffer(system.bind,3,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[6],1),
                              DBUserCatalog.makeComp(2), 
                              ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp2)}; 
   Interpretable[] itp4 = {new StackBuffer(system.bind,4,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[0],1),
                              DBUserCatalog.makeComp(2), 
                              ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp3)}; 
   Interpretable[] itp5 = {new StackBuffer(system.bind,5,1),
                              new StackBuffer(pct,ddlt.COLUMN_PRIVILEGES_COLUMNS[1],1),
                              DBUserCatalog.makeComp(2), 
                              ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp4)}; 



    // Index key values taken from bind slots in the order 0, 1, 2, 4, 3, 5, with slots 3 and 4
    // swapped against the bind order.
    Interpretable[] itpp0 = 
       {new StackBuffer(system.bind, 0, 1),
        new StackBuffer(system.bind, 1, 1),
        new StackBuffer(system.bind, 2, 1),
        new StackBuffer(system.bind, 4, 1),
        new StackBuffer(system.bind, 3, 1),
        new StackBuffer(system.bind, 5, 1)};

   // The delete walks pct.head with itpp0 as key values and itp5 as the row condition.
   system.pctd = new ExecDelete(pct, new ExecIndex(pct, pct.head, itpp0, itp5), null);
   }
   ret = ExecDDLx.purgeDB(stack,system.pctd,deep);
   return ret;
  }

  /**
   * Pops seven values into bind slots 6 down to 0 and inserts one table privilege row, returning
   * ExecDDLx.insertDB's result. The first call builds the table with both privilege indexes and
   * caches the insert in system.ptti; slots 0 to 4 go to columns 2 to 6, slots 5 and 6 to columns
   * 0 and 1.
   */
  static boolean pttInsert(ExecDDLt ddlt, DTSystem system, ValueStack stack) throws DBException
  {boolean ret;

   system.bind.putValue(stack.popValue(),6,0);
   system.bind.putValue(stack.popValue(),5,0);
   system.bind.putValue(stack.popValue(),4,0);
   system.bind.putValue(stack.popValue(),3,0);
   system.bind.putValue(stack.popValue(),2,0);
   system.bind.putValue(stack.popValue(),1,0);
   system.bind.putValue(stack.popValue(),0,0);
   if(system.ptti ==null)
   {
    DBMetaKeyed mttk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4100.ndx", 512, 0x45, 0, 0, null, 1025, pttk, system.session.indexMeta);
    DBMetaKeyed mtgk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4101.ndx", 512, 0x45, 0, 0, null, 1025, ptgk, system.session.indexMeta);
    DBTable ptt = new DBMetaVariable(DBUserCatalog.id, "", "t10.tab", 512, 0x3f, 6, 0x3f, null, ddlt.TABLE_PRIVILEGES_COLUMNS, new DBMeta[]{mttk,mtgk}, system.session.catMeta).makeTable(system,0);
    ptt.link = system.head;
    system.head = ptt;
    ptt.open(2);
    Interpretable[] itpp = new StackBuffer[14];
    itpp[0] = new StackBuffer(system.bind,0,1);
    itpp[1] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[2],2);
    itpp[2] = new StackBuffer(system.bind,1,1);
    itpp[3] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[3],2);
    itpp[4] = new StackBuffer(system.bind,2,1);
    itpp[5] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[4],2);
    itpp[6] = new StackBuffer(system.bind,3,1);
    itpp[7] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[5],2);
    itpp[8] = new StackBuffer(system.bind,4,1);
    itpp[9] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[6],2);
    itpp[10] = new StackBuffer(system.bind,5,1);
    itpp[11] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[0],2);
    itpp[12] = new StackBuffer(system.bind,6,1);
    itpp[13] = new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[1],2);

    system.ptti =new ExecInsert(ptt,itpp,ExecDDLx.test,null,null);
   }
   ret = ExecDDLx.insertDB(stack,system.ptti);
   return ret;
  }

  /**
   * Pops six values into bind slots 5 down to 0 and deletes the matching table privilege row
   * through a delete cached in system.pttd. Slots 0 to 3 are compared with columns 2 to 5, and
   * slots 4 and 5 with columns 0 and 1. Column 6, which grant fills with zero, is not compared,
   * and deep is always true.
   */
  static boolean pttPurge(ExecDDLt ddlt, DTSystem system, ValueStack stack) throws DBException
  {boolean ret;
   system.bind.putValue(stack.popValue(),5,0);
   system.bind.putValue(stack.popValue(),4,0);
   system.bind.putValue(stack.popValue(),3,0);
   system.bind.putValue(stack.popValue(),2,0);
   system.bind.putValue(stack.popValue(),1,0);
   system.bind.putValue(stack.popValue(),0,0);
   if(system.pttd ==null)
   {DBMetaKeyed mttk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4100.ndx", 512, 0x45, 0, 0, null, 1025, pttk, system.session.indexMeta);
    DBMetaKeyed mtgk = new DBMetaKeyed(DBUserCatalog.idx, "", "n4101.ndx", 512, 0x45, 0, 0, null, 1025, ptgk, system.session.indexMeta);
    DBTable ptt = new DBMetaVariable(DBUserCatalog.id, "", "t10.tab", 512, 0x3f, 6, 0x3f, null, ddlt.TABLE_PRIVILEGES_COLUMNS, new DBMeta[]{mttk,mtgk}, system.session.catMeta).makeTable(system,0);
    ptt.link = system.head;
    system.head = ptt;
    ptt.open(2);
   Interpretable[] itpp = {new StackBuffer(system.bind,0,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[2],1),
                                 DBUserCatalog.makeComp(2)};
   Interpretable[] itp1 = {new StackBuffer(system.bind,1,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[3],1),
                                 DBUserCatalog.makeComp(2), 
                                 ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itpp)};
   Interpretable[] itp2 = {new StackBuffer(system.bind,2,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[4],1),
                                 DBUserCatalog.makeComp(2), 
                                 ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp1)};

   Interpretable[] itp3 = {new StackBuffer(system.bind,3,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[5],1),
                                 DBUserCatalog.makeComp(2), 
                                 ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp2)};

   Interpretable[] itp4 = {new StackBuffer(system.bind,4,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[0],1),
                                 DBUserCatalog.makeComp(2), 
                                 ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp3)}; 

   Interpretable[] itp5 = {new StackBuffer(system.bind,5,1),
                                 new StackBuffer(ptt,ddlt.TABLE_PRIVILEGES_COLUMNS[1],1),
                                 DBUserCatalog.makeComp(2), 
                                 ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(itp4)};



     // Same key order as in pctPurge: bind slots 0, 1, 2, 4, 3, 5 on ptt.head.
     Interpretable[] itpp0 = 
       {new StackBuffer(system.bind, 0, 1),
        new StackBuffer(system.bind, 1, 1),
        new StackBuffer(system.bind, 2, 1),
        new StackBuffer(system.bind, 4, 1),
        new StackBuffer(system.bind, 3, 1),
        new StackBuffer(system.bind, 5, 1)};

    system.pttd = new ExecDelete(ptt, new ExecIndex(ptt, ptt.head, itpp0, itp5), null);

   }
   ret = ExecDDLx.purgeDB(stack,system.pttd,true);
   return ret;
  }

  /**
   * Same tree layout and loops as grantPrivilege, but each matched privilege deletes the table row
   * recorded with the current user in column 0. Throws DDException -65 when no pttPurge call
   * reports a deletion.
   */
  protected void revokePrivilege(DTSystem system, ValueStack stack, Node node) throws DBException
  {Edge t[],p[],grt[];
   t = ((Node)node.edge[0].obj).edge;//the tables
   p = ((Node)node.edge[1].obj).edge;//the privileges
   grt = ((Node)node.edge[2].obj).edge;//the authNames
   boolean b =true;
   verifyPrivileges(system, t, grt, p);

      for (int i =0; i<grt.length; i++)
     {String grant = ddlMain.getAuthName(grt[i]);
        for (int j =0; j<t.length; j++)
        {
          for (int k =0; k<privilegeList.length; k++)
          {p:
            for (int m =0; m<p.length; m++)
            {
             if(matchPrivilege(p[m],privilegeList[k]))
             {//delete this privilege

              // pttPurge pops the grantee into slot 5, the current user into 4 and the privilege
              // name into 3; no column name is pushed, so a column list in the statement does not
              // narrow what is removed.
              ddlMain.loadAuthName(stack,t[j]);
              stack.pushValue((byte)69,privilegeList[k]);
              stack.pushValue((byte)69,system.session.currentUser);
              stack.pushValue((byte)69,grant);
              boolean b1 = pttPurge(ddlMain,system,stack);
              b = !b1 && b;
              // Column rows are purged only for update, and only when its table row was actually
              // deleted.
              if(b1&&privilegeList[k].equals("update")) {
                // purge the column privileges until none is left
                b1=false;
                // With b1 reset, the first pctPurge runs with deep true and each repeat with
                // false; the loop ends at the first call returning false.
                do {
                  ddlMain.loadAuthName(stack, t[j]);
                  stack.pushValue((byte)69, privilegeList[k]);
                  stack.pushValue((byte)69, system.session.currentUser);
                  stack.pushValue((byte)69, grant);
                  b1=pctPurge(ddlMain, system, stack,!b1);
                } while (b1);
              }
              // Unlike grant, the scan always stops at the first matching entry.
              break p;
             }

            }//end for each privilege of the statement
          }//end to find the privilege to be deleted
        }//end for each table

    }//end for each grantee
   // nothing was deleted
   if(b)throw new DDException(-65,ddlMain.edge);
  }//end revokePrivilege

  /**
   * Throws before any write: -60 for a column named twice, 1 for a missing table, -61 for a
   * missing column, -66 or -63 for a grantee who is the current user or is not found. All lookups
   * use system.stack, not the caller's stack.
   */
  protected void verifyPrivileges(DTSystem system, Edge[] t, Edge[] grt, Edge[] p) throws DBException
  {Edge edge;
   //check the duplication in the privileges
    Vector v = new Vector();
      // v gathers column names across all column-qualified privileges, so a repeat is rejected
      // even in another privilege; for example update(a,b) with select(a) fails on the second a.
      for (int i =0; i<p.length; i++)
     {
      if(p[i].op == 4)
      {Edge[] tmp = ((Node)p[i].obj).edge;
       for (int j =0; j<tmp.length; j++)
       {if(v.contains(tmp[j].obj))throw new DDException(-60,tmp[j]);
       v.addElement(tmp[j].obj);
       }
      }
     }

      for (int i =0; i<t.length; i++)
     {edge =t[i];
      // The table lookup pushes catalog, schema, then name.
      ddlMain.checkAuthName(system, edge);
      system.stack.pushValue((byte)69, ddlMain.getCatalogName( edge ));
      system.stack.pushValue((byte)69, ddlMain.getSchemaName( edge ));
      system.stack.pushValue((byte)69, ddlMain.getAuthName( edge ));
      if (!system.tabSearchEx()) throw new DDException(1, edge);
      system.stackDrop(12);
        for (int j =0; j<p.length; j++)
       {if(p[j].op == 4)
         {Edge[] tmp = ((Node)p[j].obj).edge;
           for (int k =0; k<tmp.length; k++)
          {
  	// The column lookup pushes name, schema and catalog, the reverse of the table lookup, then the
  	// column name; each listed column is checked against every table.
  	system.stack.pushValue( (byte)69,ddlMain.getAuthName( edge)); 
          system.stack.pushValue( (byte)69,ddlMain.getSchemaName( edge)); 
          system.stack.pushValue( (byte)69,ddlMain.getCatalogName( edge)); 
          system.stack.pushValue((byte)69,tmp[k].obj); // column name
          if (!system.adtSearchEx()) throw new DDException(-61,tmp[k]);
          system.stackDrop(6);
           }
         }
       }
     }//end for verify table

      // "public" skips both grantee checks; any other grantee must differ from the current user
      // and must be found by udtSearch.
      for (int i =0; i<grt.length; i++)
     {String grantee;
      if(!"public".equals(grantee = (String)grt[i].obj))
      {if (grantee.equals(system.session.currentUser)) throw new DDException(-66, grt[i]);
       if (!system.udtSearch(system.stack, grantee)) throw new DDException(-63, grt[i]);
       system.stackDrop(4);
      }
     }//end for grt
  }

}//end class
