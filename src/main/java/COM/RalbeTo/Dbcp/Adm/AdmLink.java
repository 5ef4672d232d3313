package COM.RalbeTo.Dbcp.Adm;

/**
 * ADMCP Parent Link Interface
 */


public interface AdmLink {


/**
 * Close ADM Client Link
 * <p>
 */

public void close() ;


/**
 * Retrieve Server
 * <p>
 */

public String getServer() ;


/**
 * Retrieve Version
 * <p>
 */

public int getVersion() ;

}
