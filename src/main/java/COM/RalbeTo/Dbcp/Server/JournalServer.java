/*
 * Journal server contract: a server can be killed, sent a control code, and bound to an
 * AdmJournal.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.Adm.AdmJournal;

public interface JournalServer {

    public static String FACTORY_NAME = "COM.RalbeTo.Dbcp.Server.JournalServerControl";
	
    void kill();
    
    void sendCtl(int msg);
    
    void setAdmJournal(AdmJournal admJournal);
}
