package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.Server.ServerPort;

/**
 * Class is used as a key to hashtable to associate port with catalog
 * name and to create an administration catalog on demand.
 */
class CatalogPort {
  Administrator adm;
  ServerPort port;
  String catalogName;
  /**
   * Reference count; the catalog is released when it falls to 0.
   */
  int mode;
  long ref = 0;
  AdmCatalog catalog = null;

  public CatalogPort(Administrator adm, ServerPort port, String catalogName, int mode) {
    this.adm = adm;
    this.port = port;
    this.catalogName = catalogName;
    this.mode = mode;
  }

  /**
   * Dereference catalog.
   */
  public synchronized void dereference() {
    // A count below zero is clamped back to 0.
    if (--ref <= 0) {
      if (catalog != null)
        catalog.dereference();
      catalog = null;
      ref = 0;
    }
  }

  /**
   * Does object equal other ?
   */
  public boolean equals(Object o) {
    // Two entries are equal when they share the same port instance and catalog name, which matches
    // hashCode.
    return o instanceof CatalogPort && port == ((CatalogPort) o).port &&
        catalogName.equals(((CatalogPort) o).catalogName);
  }

  public int hashCode() {
    return port.hashCode() ^ catalogName.hashCode();
  }

  /**
   * Reference to catalog. The catalog is created only if
   * needed and the reference count is increment.
   */
  public synchronized AdmCatalog reference() {
    // The first reference, or a lost catalog, gets a fresh catalog from the administrator.
    if (ref++ == 0 || catalog == null) {
      if (catalog != null)
        catalog.dereference();
      catalog = adm.referenceCatalog(catalogName);
    }
    return catalog;
  }
}
