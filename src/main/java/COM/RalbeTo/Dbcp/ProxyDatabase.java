package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.Catalog;

import java.io.File;

/**
 * A Database which uses the specified database to satisfy all requests.
 *
 * @summary
 *    Agent Class for Database Objects.
 */
public
class ProxyDatabase
implements Catalog {

/**
 * Database to use.
 *
 * @summary
 *    Database.
 */
protected		Catalog			database;

/**
 * Construct new ProxyDatabase.  The Database must be set (see method setDatabase)
 * before this object can be used.
 *
 * @summary
 *    Constructor.
 */
public
ProxyDatabase() {
    // Leaves database null. Every other method throws NullPointerException until setDatabase
    // supplies one.
    super();
}
/**
 * Construct new ProxyDatabase proxying for given database.
 *
 * @param database
 *    Database to use when performing requests.
 *
 * @summary
 *    Constructor.
 */
public
ProxyDatabase(Catalog database) {
    this.database = database;
}
/**
 * Get Database Flag Value.
 *
 * @param type
 *    Type of Database Flag.
 *
 * @return
 *    Boolean value of Database Flag.
 * 
 * @summary
 *    Test Database Flag.
 */
public
boolean getCatalogFlag(int type) {
    // Each Catalog method forwards its arguments unchanged to the wrapped database. Its return
    // value and any exception come straight from that object.
    return database.getCatalogFlag(type);
}
/**
 * Get Database Id.
 *
 * @return
 *    Database Id.
 * 
 * @summary
 *    Get Database Id.
 */
public
int getCatalogId() {
    return database.getCatalogId();
}
/**
 * Returns a list of all catalogs.
 *
 * @return
 *    List of Catalogs.
 *
 * @summary
 *    Returns List of all Catalogs.
 */
public
String getCatalogList() {
    return database.getCatalogList();
}
/**
 * Return Catalog Mode.
 *
 * @return
 *    Numeric value indicating the current catalog mode.
 *
 * @summary
 *    Return Catalog Mode.
 */
public
int getCatalogMode() {
    return database.getCatalogMode();
}
/**
 * Get Catalog Monitor.
 *
 * @return
 *    Current Catalog Monitor.
 *
 * @summary
 *    Get Catalog Monitor.
 */
public
Object getCatalogMonitor() {
    return database.getCatalogMonitor();
}
/**
 * Return Database Name.
 *
 * @return
 *    Database Name.
 *
 * @summary
 *    Database Name.
 */
public
String getCatalogName() {
    return database.getCatalogName();
}
/**
 * Gets the Value of an Internal Object.
 *
 * @param key
 *    Object Key to Retrieve Object
 *
 * @summary
 *    Get an Object from Catalog.
 */
public
Object getCatalogObject(int key) {
    return database.getCatalogObject(key);
}
/**
 * Return Value of an Option for the Catalog.
 *
 * @param option
 *    Option Name to retrieve Value.
 *
 * @return
 *    Value of Catalog Option.
 *
 * @summary
 *    Get Value of Catalog Options.
 */
public
String getCatalogOption(String option) {
    return database.getCatalogOption(option);
}
/**
 * Gets Value of a Catalog property.
 *
 * @param property
 *    Property to retrieve.
 *
 * @return
 *    Property Value.
 *
 * @summary
 *    Get Catalog Properties.
 */
public
long getCatalogProp(int property) {
    return database.getCatalogProp(property);
}
/**
 * Returns Encrypt and Decrypt value for Database.
 *
 * @summary
 *    Get the Encrypt and Decrypt Database Counters.
 */
public
long getEncryptDecrypt(int factor) {
    return database.getEncryptDecrypt(factor);
}
/**
 * Return Level of a Database.
 *
 * @return
 *    Database Level.
 *
 * @summary
 *    Get Level of a Database.
 */
public
short getLevel() {
    return database.getLevel();
}
/**
 * Return Database Mode.
 *
 * @return
 *    Numeric value indicating the current database mode.
 *
 * @summary
 *    Return Database Mode.
 */
public
int getMode() {
    return database.getMode();
}
/**
 * Get Full Pathname for a Database.
 *
 * @param index
 *    Index of Level.
 *
 * @return
 *    Path in Full Format.
 *
 * @summary
 *    Get Full Pathname of a Database.
 */
public
File getPath(int index) {
    return database.getPath(index);
}
/**
 * Return Upgrade Value of a Database.
 *
 * @return
 *    Database Upgrade Value.
 *
 * @summary
 *    Get Upgrade Value of a Database.
 */
public
short getUpgrade() {
    return database.getUpgrade();
}
/**
 * Test the Existence of a Catalog.
 *
 * @param name
 *    Catalog Name.
 *
 * @return
 *    True if Catalog Exists; otherwise false.
 *
 * @summary
 *    Test Existence of a Catalog.
 */
public
boolean isCatalog(String name) {
    return database.isCatalog(name);
}
/**
 * Set Value of Database Flag.
 *
 * @param type
 *    Type of Database Flag.
 *
 * @param value
 *    Boolean value of Database Flag.
 *
 * @return
 *    Boolean value of Database Flag.
 * 
 * @summary
 *    Set Database Flag.
 */
public
boolean setCatalogFlag(int type, boolean value) {
    // Returns exactly what the wrapped database returns. This proxy keeps no flag state of its
    // own.
    return database.setCatalogFlag(type,value);
}
/**
 * Sets the Value of an Internal Object.
 *
 * @param key
 *    Object Key to Identify Object.
 *
 * @param value
 *    Object Value.
 *
 * @summary
 *    Set Object into Catalog.
 */
public
boolean setCatalogObject(int key, Object value) {
    // The object is stored in the wrapped database, not in this proxy. After setDatabase it is
    // reached only through the old database.
    return database.setCatalogObject(key,value);
}
/**
 * Set the Database used to satisfy all requests.
 *
 * @param database
 *    Database to use.
 *
 * @summary
 *    Set Database.
 */
public
void setDatabase(Catalog database) {
    // Calls made after this go to the new database. State held by the previous one is not copied.
    this.database = database;
}
/**
 * Set Database Upgrade Value.
 *
 * @summary
 *    Set Database Upgrade Value.
 */
public
void setUpgrade(short upgrade) {
    // The upgrade value is written to the wrapped database, so other users of that database see it
    // too.
    database.setUpgrade(upgrade);
}
/**
 * Release Database Lock.
 *
 * @summary
 *    Release Database Lock.
 */
public
int unlock() {
    // Whatever lock is released belongs to the wrapped database. The returned int comes from it
    // unchanged.
    return database.unlock();
}
}
