/*
 * Transport beneath a link: messages are put and got, optionally with a bounded wait, and the
 * driver reports its addresses and closed state and accepts a DbcFail handler.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

public interface LinkDriver {
    
    public void close();
    
    public boolean closed();
    
    public LinkMessage get();
    
    public LinkMessage get(long millis) throws LinkException;
    
    public String getLogicalAddress();
    
    public String getPhysicalAddress();
    
    public boolean put(LinkMessage msg);
    
    public void setFail(DbcFail dbcFail);
    
}
