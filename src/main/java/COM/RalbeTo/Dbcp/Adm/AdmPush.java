package COM.RalbeTo.Dbcp.Adm;

/**
 * Push-mode ADMCP Client Interface
 *
 */


public interface AdmPush extends AdmLink {


/**
 * Retrieve Log Record
 * <p>
 */

public AdmLog getLog() ;

}
