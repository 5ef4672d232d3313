/*
 * Defines one class from the supplied bytes the first time that name is requested while dbClasses
 * has no entry for it; every other request goes to DBClassLoader.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ClassCtl;
import COM.RalbeTo.DBSystem.DBClassLoader;

class ForceClassLoader extends DBClassLoader {
  protected String className;
  protected byte[] classBytes;

  public ForceClassLoader(ClassCtl classCtl, String className, byte[] classBytes) {
    super(classCtl);
    this.className = className;
    this.classBytes = classBytes;
  }

  protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
    Class c;

    if (dbClasses.get(className) == null &&
        className.equals(this.className)) {
      // Storing the class in dbClasses makes any later request for this name fail the first test
      // and go to super.loadClass.
      c = defineClass(className, classBytes, 0, classBytes.length);
      dbClasses.put(className, c);
      if (resolve)
        resolveClass(c);
    } else
      c = super.loadClass(className, resolve);
    return c;
  }
}
// local variables:
// mode: java
// c-basic-offset: 2
// tab-width: 4
// fill-column: 120
// end:
