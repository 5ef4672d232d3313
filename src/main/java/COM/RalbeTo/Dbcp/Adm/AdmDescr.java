package COM.RalbeTo.Dbcp.Adm;

/* A utility class holding a primary and a secondary descriptor
 * together with a type.
 */
public final class AdmDescr
{
  private String primary;
  private String secondary;
  private int type;

  /**
   * Fields are set once here and have no setters.
   */
  public AdmDescr(String primary, String secondary, int type)
  {
    this.primary = primary;
    this.secondary = secondary;
    this.type = type;
  }
  
  public String getPrimary()
  {
    return(primary);
  }

  public String getSecondary()
  {
    return(secondary);
  }

  public int getType()
  {
    return(type);
  }
}
