/*
 * Describes a name lookup entry with mode, return, argument masks, op code and a class. Type flags
 * occupy bit values 1 to 512, with PTR, MATCH and REVERSE as higher bits; the small constants LOGF
 * to METHOD_EVAL and EXTENSION are plain codes, not bits to combine with them. The static type
 * methods map a type byte or TypeDescr to a pair of masks, the type's own flag and a wider mask of
 * related flags, while argToDescr turns a mask back into a TypeDescr.
 */
package COM.RalbeTo.DTSystem;

public class NodeDescr extends LookupName {
  public static final int CHAR        = 1;
  public static final int TIME        = 2;
  public static final int DATE        = 4;
  public static final int TIMESTAMP   = 8;
  public static final int INTERVALYEARMONTH = 16;
  public static final int INTERVALDAYTIME   = 32;
  public static final int INT         = 64;
  public static final int DECIMAL     = 128;
  public static final int FLOAT       = 256;
  public static final int LOG         = 512;
  public static final int MAX_TYPE    = LOG;
  /**
   * Subtraction binds tighter than |, so this is 512 | 511 = 1023, covering all ten type bits.
   */
  public static final int TYPEMASK    = MAX_TYPE | MAX_TYPE - 1;

  public static final int PTR         = 1024;
  public static final int MATCH       = 8192;
  public static final int REVERSE     = 16384;

  public static final int NUMERIC     = INT | DECIMAL | FLOAT;
  public static final int MATCHNUMERIC = MATCH | NUMERIC;
  public static final int MATCHCHAR   = CHAR | MATCH;

  /**
   * 1023 with LOG cleared gives 511.
   */
  public static final int FULL        = TYPEMASK & ~LOG;
  public static final int ALL         = TYPEMASK | PTR;
  public static final int MATCHFULL   = MATCH | FULL;
  public static final int MATCHALL    = MATCH | ALL;

  public static final int LOGF        = 1;
  public static final int UNDER       = 2;
  public static final int EXISTS      = 3;
  public static final int VALUE       = 4;
  public static final int NAME        = 5;
  public static final int AGGREGATE   = 6;
  public static final int CAST        = 7;
  public static final int COALESCE    = 8;

  public static final int SQL         = 13;
  public static final int CALL        = 14;
  public static final int SYS_VALUE   = 15;
  public static final int HOST_VAR    = 16;
  public static final int CASE        = 17;
  public static final int EXTRACT     = 18;
  public static final int DIFF        = 19;

  public static final int METHOD      = 22;
  public static final int NEW         = 23;
  public static final int INHERITS    = 24;
  public static final int METHOD_EVAL = 25;

  public static final int EXTENSION   = 64;

  public int mode;
  public int ret;
  public int[] arg;
  public byte op;
  public Class instance;
  public NodeDescr chain = null;
  public int comp;

  public NodeDescr(String key, int mode, int ret, int[] arg, byte op, Class instance) {
    this(key, mode, ret, arg, op, instance, 0);
  }

  public NodeDescr(String key, int mode, int ret, int[] arg, byte op, Class instance, int comp) {
    super(key);
    this.mode = mode;
    this.ret = ret;
    this.arg = arg;
    this.op = op;
    this.instance = instance;
    this.comp = comp;
  }

  /**
   * Only type bits are used. A single bit maps directly; a combination falls to the default, which
   * recurses on the highest set bit scanning down from LOG. For example, INT|FLOAT (320) yields
   * FLOAT's descriptor because 256 is found before 64, and a mask with no type bit also yields
   * FLOAT.
   */
  static TypeDescr argToDescr(int arg) {
    int run;
    int typeCode;

    switch ( arg &= TYPEMASK ) {
      case CHAR:        typeCode = 65; run = 1; break;
      case TIME:        typeCode = 97; run = 1; break;
      case DATE:        typeCode = 81; run = 1; break;
      case TIMESTAMP:   typeCode = 113; run = 1; break;
      case INTERVALYEARMONTH: typeCode = -125; run = 1; break;
      case INTERVALDAYTIME:   typeCode = -97; run = 1; break;
      case INT:         typeCode = 20; run = 19; break;
      case DECIMAL:     typeCode = 49; run = 1; break;
      case FLOAT:       typeCode = 34; run = 56; break;
      case LOG:         typeCode = 1; run = 1; break;
      default:          for ( int i = LOG; i != 0; i >>= 1 )
                          if ( ( arg & i ) != 0 ) return argToDescr(i);
                        return argToDescr(FLOAT);
    }
    return new TypeDescr((byte)typeCode, 0, 0, run, 0, 0L);
  }

  /**
   * Codes not listed give {0, 0}; code 8 also gives {0, 0} and code 9 gives {0, ALL}. Numeric
   * codes widen to INT|DECIMAL|FLOAT, and the date and time codes widen to include TIMESTAMP.
   */
  public static int[] type(DTUsing us, byte typ) {
    int[] ret = new int[2];
    switch (typ) {
      case 65:
      case 66:
      case 67:
      case 69:
      case 70:
        ret[0] = CHAR; ret[1] = CHAR; break;
      case 81:
        ret[0] = DATE; ret[1] = DATE | TIMESTAMP; break;
      case 97:
      case 98:
        ret[0] = TIME; ret[1] = TIME | TIMESTAMP; break;
      case 113:
      case 114:
        ret[0] = TIMESTAMP; ret[1] = TIMESTAMP | DATE | TIME; break;
      case -127:
      case -126:
      case -125:
        ret[0] = INTERVALYEARMONTH; ret[1] = INTERVALYEARMONTH; break;
      case -111:
      case -110:
      case -109:
      case -108:
      case -106:
      case -105:
      case -104:
      case -100:
      case -98:
      case -97:
        ret[0] = INTERVALDAYTIME; ret[1] =INTERVALDAYTIME; break;
      case 1:
        ret[0] = LOG; ret[1] = LOG; break;
      case 17:
      case 18:
      case 19:
      case 20:
        ret[0] = INT; ret[1] = INT | DECIMAL | FLOAT; break;
      case 49:
        ret[0] = DECIMAL; ret[1] = INT | DECIMAL | FLOAT; break;
      case 33:
      case 34:
        ret[0] = FLOAT; ret[1] = INT | DECIMAL | FLOAT; break;
      case 2:
        ret[0] = PTR; ret[1] = PTR; break;
      case 8:
        ret[0] = 0; ret[1] = 0; break;
      case 9:
        ret[0] = 0; ret[1] = ALL; break;

      default:
        break;
    }
    return ret;
  }

  /**
   * Only code 8 is refined when the second mask is 0: its first mask comes from us.typeDescr(id)
   * resolved recursively, or from us.type(id) when that returns null, and its second becomes FULL.
   */
  public static int[] type(DTUsing us, TypeDescr descr) {
    int[] ret = type(us, descr.type);
    if ( ret[1] == 0 ) {
      switch (descr.type) {
        case 8:
          int id = (int)descr.id;
          TypeDescr typeDescr;
          ret[0] = ( (typeDescr = us.typeDescr(id)) != null ) ?
            type(us, typeDescr)[0] : us.type(id);
          ret[1] = FULL;
          break;
        default:
        break;
      }
    }
    return ret;
  }
}
// local variables:
// mode: java
// c-basic-offset: 2
// tab-width: 4
// fill-column: 120
// end:
