package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ValueDescr;

import java.util.Hashtable;

// This class provides an odbc escape scan function.

public class ScanODBC extends Scan {
  /**
   * The entries must stay in the order of the DELIM constants below, because the index search()
   * returns is what gets compared with odbc.id. An id of 2 waits for "}", 3 for "--*)", 5 for ")"
   * and 6 for ",".
   */
  static final String[] odbcdelim = {"{", "--*(", "}", "--*)", "(", ")", ","};
  static final int DELIMLBRACE = 0;
  static final int DELIMODBCLEAD = 1;
  static final int DELIMRBRACE = 2;
  static final int DELIMODBCTRAIL = 3;
  static final int DELIMLPAREN = 4;
  static final int DELIMRPAREN = 5;
  static final int DELIMCOMMA = 6;

  /**
   * This is the fixed word sequence after "--*(" that opens the long form of an escape.
   * scan(String[]) consumes it in order and fails on the first mismatch.
   */
  static final String[] odbcleadin = {"vendor", "(", "microsoft", ")",
                                      ",", "product", "(", "odbc", ")"};

  /**
   * The entries must stay in the order of the EXT constants. firstsqlext is indexed in parallel,
   * so "t" maps to "time" and "call" and "?" both map to "execute".
   */
  static final String[] odbcext = {"oj", "fn", "escape", "t",
                                   "d", "ts", "call", "?"};
  static final int EXTOJ = 0;
  static final int EXTFN = 1;
  static final int EXTESCAPE = 2;
  static final int EXTT = 3;
  static final int EXTD = 4;
  static final int EXTTS = 5;
  static final int EXTCALL = 6;
  static final int EXTQMARK = 7;

  static final String[] firstsqlext = {"oj", "fn", "escape", "time",
                                       "date", "timestamp", "execute", "execute"};

  /**
   * The entries must stay in the order of the FN constants. firstsqlfn is indexed in parallel, so
   * "convert" (FNCAST) maps to "cast" and "concat" maps to "||".
   */
  static final String[] odbcfn = {"convert", "ifnull", "year", "month",
                                  "day", "hour", "minute", "second",
                                  "timestampadd", "timestampdiff", "user",
                                  "database", "curdate", "curtime",
                                  "now", "concat", "lcase", "length",
                                  "locate", "ltrim", "rtrim", "substring",
                                  "ucase", "sqrt", "sin", "cos", "tan",
                                  "asin", "acos", "atan", "log", "ceiling",
                                  "floor", "abs", "atan2", "power"};
  static final int FNCAST = 0;
  static final int FNIFNULL = 1;
  static final int FNYEAR = 2;
  static final int FNMONTH = 3;
  static final int FNDAY = 4;
  static final int FNHOUR = 5;
  static final int FNMINUTE = 6;
  static final int FNSECOND = 7;
  static final int FNTIMESTAMPADD = 8;
  static final int FNTIMESTAMPDIFF = 9;
  static final int FNUSER = 10;
  static final int FNDATABASE = 11;
  static final int FNCURDATE = 12;
  static final int FNCURTIME = 13;
  static final int FNNOW = 14;
  static final int FNCONCAT = 15;
  static final int FNLCASE = 16;
  static final int FNLENGTH = 17;
  static final int FNLOCATE = 18;
  static final int FNLTRIM = 19;
  static final int FNRTRIM = 20;
  static final int FNSUBSTR = 21;
  static final int FNUCASE = 22;
  static final int FNSQRT = 23;
  static final int FNSIN = 24;
  static final int FNCOS = 25;
  static final int FNTAN = 26;
  static final int FNASIN = 27;
  static final int FNACOS = 28;
  static final int FNATAN = 29;
  static final int FNLOG = 30;
  static final int FNCEIL = 31;
  static final int FNFLOOR = 32;
  static final int FNABS = 33;
  static final int FNATAN2 = 34;
  static final int FNPOW = 35;

  /**
   * A leading '$' marks a name that token() emits with op 7 and with the '$' removed. Every other
   * entry is emitted as a symbol and must be a key in lexicalTable.
   */
  static final String[] firstsqlfn = {"cast", "coalesce", "year", "month",
                                      "day", "hour", "minute", "second", "+",
                                      "-", "user", "database", "current_date",
                                      "current_time", "current_timestamp",
                                      "||", "lower", "char_length",
                                      "position", "leading", "trailing",
                                      "substring", "upper", "$sqrt",
                                      "$sin", "$cos", "$tan",
                                      "$asin", "$acos", "$atan",
                                      "$log", "$ceil", "$floor",
                                      "$abs", "$atan2", "$pow"};

  /**
   * This list runs parallel to firstsqlconvert, so "sql_integer" at index 3 becomes "int" at index
   * 3.
   */
  static final String[] odbcconvert = {"sql_char", "sql_numeric",
                                       "sql_decimal", "sql_integer",
                                       "sql_smallint", "sql_float", "sql_real",
                                       "sql_double", "sql_varchar",
                                       "sql_longvarchar", "sql_bit",
                                       "sql_tinyint", "sql_bigint",
                                       "sql_date", "sql_time","sql_timestamp"};
  static final String[] firstsqlconvert = {"char", "dec", "dec", "int",
                                           "int", "float", "float", "float",
                                           "char", "char", "int", "int", "int",
                                           "date", "time","timestamp"};
  /**
   * This list runs parallel to firstsqldate and dateprecision and is indexed by the DT constants.
   * For example, "sql_tsi_second" is index 0 and gives "second" with precision "9".
   */
  static final String[] odbcdate = {"sql_tsi_second", "sql_tsi_minute",
                                    "sql_tsi_hour", "sql_tsi_day",
                                    "sql_tsi_month", "sql_tsi_year"};
  static final int DTSECOND = 0;
  static final int DTMINUTE = 1;
  static final int DTHOUR = 2;
  static final int DTDAY = 3;
  static final int DTMONTH = 4;
  static final int DTYEAR = 5;
  /**
   * Each entry is emitted as a digit string, which token() turns into an integer value rather than
   * a symbol.
   */
  static final String[] dateprecision = {"9", "7", "5", "3", "6", "4"};
  static final String[] firstsqldate = {"second", "minute", "hour", "day",
                                        "month", "year"};

  // The current odbc parse level, linked to the enclosing levels.

  ParseODBC odbc = null;

  // Construct this scan object.

  public ScanODBC(String scanner, Hashtable lexical) {

    // Call the parent constructor.

    super(scanner, lexical);
  }

  // Construct a string array for printout.

  private String arr(Object[] list) {
    if (list != null) {
      String s = "{";
      for (int i = 0; i < list.length; ++i) {
        if (i > 0) s += ",";
        s += list[i].toString();
      }
      return s+"}";
    } else return null;
  }

  // Convert a potential keyword into an index into the keyword list,
  // if the symbol does not match it returns a negative one.

  protected int keyword(String[] list) {
    String s;
    if ((s = symbol()) != null) return search(list, s);
    else return -1;
  }

  // Scan for and consume a symbol.

  protected boolean scan(String symbol) {
    Edge edge;

    // Take the next symbol.

    edge = super.token();

    // Check for the symbol.

    return (edge != null) && (edge.op == 7 ||
                              edge.op == 9) &&
            symbol.equals((String)edge.obj);
  }

  // Scan for and consume a sequence of symbols.

  protected boolean scan(String[] list) {
    int i = 0;

    // Scan for all symbols from the list in order.

    while ((i < list.length) && scan(list[i])) ++i;
    return (i >= list.length);
  }

  // Search of a symbol from a list, if it does not match it returns a
  // negative one.

  protected int search(String[] list, String s) {
    int i = 0;

    // Search for first instance of symbol.

    while (i < list.length && !s.equals(list[i])) ++i;
    return (i < list.length) ? i : -1;
  }

  // Return a symbol, if the edge is not a symbol it returns a null.

  protected String symbol() {
    Edge edge;

    // Take the next symbol.

    edge = super.token();

    // Filter for a symbol.

    return (edge.op == 7 || edge.op == 9) ?
               (String)edge.obj : null;
  }

  // Take the next edge from the list.

  public EdgeParse token() {
    // This method rewrites an ODBC escape into plain tokens. The rewrite goes through a stack of
    // ParseODBC levels, and each level queues replacement words in parse.
    int i;
    EdgeParse edge = null;
    String s;

    // Check the array.

    if (odbc == null || odbc.parse == null ||
        odbc.index >= odbc.parse.length) {

      // Nothing queued so take the next edge from the scanner.

      edge = super.token();

      // Screen the edge for escape delimiters.

      if (edge != null && edge.id >= 9 &&
          (i = search(odbcdelim, (String)edge.obj)) >= 0) {

        // Check current state.

        if (odbc != null && odbc.id == i && odbc.parens == 0) {

          // See if we can find an action for this closing delimiter.

          switch (odbc.mode) {

            // The escape is complete so return to the prior level.

            case 1:
              // The closing delimiter is dropped, and the enclosing level becomes current again.
              odbc = odbc.prior;
              break;

            // Key off the target type of the conversion operator.

            case 2:
              // This expects ", sql_xxx )" after the expression. For example, {fn convert(x,
              // sql_integer)} becomes cast ( x as int ).
              if ((i = keyword(odbcconvert)) < 0 || !scan(")"))
                edge = null;
              else {
                odbc.index = 0;
                odbc.parse = new String[3];
                odbc.parse[0] = "as";
                odbc.parse[1] = firstsqlconvert[i];
                odbc.parse[2] = ")";
                odbc.id = odbc.endId;
                odbc.mode = 1;
              }
              break;

            // Replace the concat argument separator with the concatenation
            // operator.

            case 3:
              // The comma at depth zero becomes "||", and the level then waits for the function's
              // ")", which is dropped in case 4. For example, {fn concat('l','r')} becomes 'l' ||
              // 'r'.
              odbc.id = 5;
              odbc.mode = 4;
              odbc.index = 0;
              odbc.parse = new String[1];
              odbc.parse[0] = "||";
              break;

            // Handle the closing of the concatenation.

            case 4:
              odbc.id = odbc.endId;
              odbc.mode = 1;
              break;

            // Replace the first substring separator with from.

            case 5:
              odbc.index = 0;
              odbc.parse = new String[1];
              odbc.parse[0] = "from";
              odbc.mode = 6;
              break;

            // Replace the second substring separator with for.

            case 6:
              odbc.index = 0;
              // The substring's own ")" was not counted when it opened. Counting it now lets that
              // ")" pass through as an ordinary paren while the level waits for the brace.
              ++odbc.parens;
              odbc.parse = new String[1];
              odbc.parse[0] = "for";
              odbc.id = odbc.endId;
              odbc.mode = 1;
              break;

            // Replace the locate separator with in.

            case 7:
              odbc.index = 0;
              // This raises the depth for the same reason as in substring, so position(... in ...)
              // keeps its closing paren.
              ++odbc.parens;
              odbc.parse = new String[1];
              odbc.parse[0] = "in";
              odbc.id = odbc.endId;
              odbc.mode = 1;
              break;

            // Provide the chunks leading and trailing to the second parameter.

            case 8:
              // For timestampadd with subop 0, the twelve words are: as int ) as interval second (
              // 9 ) ) + (. For other units, nine words are used, for example: as interval minute (
              // 7 ) ) + (. For timestampdiff, the three words are: ) - (.
              odbc.index = 0;
              if (odbc.op == FNTIMESTAMPADD) {
                i = (odbc.subop == 0) ? 12 : 9;
                odbc.parse = new String[i];
                odbc.parse[0] = "as";
                if (odbc.subop == 0) {
                  odbc.parse[1] = "int";
                  odbc.parse[2] = ")";
                  odbc.parse[3] = "as";
                }
                odbc.parse[i-8] = "interval";
                odbc.parse[i-7] = firstsqldate[odbc.subop];
                odbc.parse[i-6] = "(";
                odbc.parse[i-5] = dateprecision[odbc.subop];
                odbc.parse[i-4] = ")";
                odbc.parse[i-3] = ")";
              } else {
                i = 3;
                odbc.parse = new String[3];
                odbc.parse[0] = ")";
              }
              odbc.parse[i-2] = firstsqlfn[odbc.op];
              odbc.parse[i-1] = "(";
              odbc.id = 5;
              odbc.mode = 9;
              break;

            // Finish up the trailing side of the function.

            case 9:
              odbc.index = 0;
              // timestampadd finishes with ") )". timestampdiff finishes with ") ) second ( 9 ) as
              // int )", using the chosen unit and precision.
              if (odbc.op == FNTIMESTAMPADD) {
                odbc.parse = new String[2];
              } else {
                odbc.parse = new String[9];
                odbc.parse[1] = ")";
                odbc.parse[2] = firstsqldate[odbc.subop];
                odbc.parse[3] = "(";
                odbc.parse[4] = dateprecision[odbc.subop];
                odbc.parse[5] = ")";
                odbc.parse[6] = "as";
                odbc.parse[7] = "int";
              }
              odbc.parse[0] = ")";
              odbc.parse[odbc.parse.length-1] = ")";
              odbc.id = odbc.endId;
              odbc.mode = 1;
              break;

            // Final conversion for an sqrt and such.

            case 10:
              odbc.index = 0;
              // A ")" finishes the function with "as double ) )". A "," in atan2 or power instead
              // emits "as double ) , cast (" and switches the level to wait for ")". The second
              // argument is therefore cast too.
              if (odbc.id == 5) {
                odbc.parse = new String[4];
                odbc.parse[3] = ")";
                odbc.id = odbc.endId;
                odbc.mode = 1;
              } else {
                odbc.parse = new String[6];
                odbc.parse[3] = ",";
                odbc.parse[4] = "cast";
                odbc.parse[5] = "(";
                odbc.id = 5;
              }
              odbc.parse[0] = "as";
              odbc.parse[1] = "double";
              odbc.parse[2] = ")";
              break;
          }
          // Once a delimiter is handled, it is replaced by whatever comes next, which is either
          // the newly queued words or the next scanner token. The return is null only when input
          // ends and no level remains.
          if (edge != null && (edge = token()) == null && odbc == null) return null;
        }

        // Establish the new level!

        else {
          switch (i) {
            case DELIMLBRACE:       // Left brace {
            case DELIMODBCLEAD:     // --*(vendor(microsoft),product(odbc)
              odbc = new ParseODBC(odbc);

              // Set the closing delimiter expected for this level.

              if (i == DELIMLBRACE) odbc.id = 2;
              else if (scan(odbcleadin)) odbc.id = 3;
              else edge = null;

              // If we are okay select the kind of processing we will be doing.

              if (edge != null) {
                boolean recurse = true;
                switch (i = keyword(odbcext)) {
                  case EXTESCAPE: // ESCAPE 'char'
                  case EXTT:      // TIME 'timeliteral'
                  case EXTD:      // DATE 'dateliteral'
                  case EXTTS:     // TIMESTAMP 'timestampliteral'
                    odbc.parse = new String[1];
                    odbc.parse[0] = firstsqlext[i];
                    break;

                  // We're replacing it with some function name so now we
                  // have to determine which function it was.

                  case EXTFN:     // fn i.e. fn sqrt(2.0) or fn substring(5,"abc")
                    // The function's "(" is consumed here. Forms that rewrite it themselves undo
                    // the count, so their closing ")" or "," at depth zero becomes the trigger.
                    if ((i = keyword(odbcfn)) >= 0 && scan("(")) {
                      ++odbc.parens;
                      switch (odbc.op = i) {

                        // Simply replace the function name.

                        case FNLCASE:     // lcase
                        case FNUCASE:     // ucase
                        case FNLENGTH:    // length
                        case FNIFNULL:    // ifnull
                          odbc.parse = new String[2];
                          odbc.parse[0] = firstsqlfn[i];
                          odbc.parse[1] = "(";
                          break;

                        // Map to trim(leading/trailing from ...).

                        case FNLTRIM:     // ltrim
                        case FNRTRIM:     // rtrim
                          // For example, {fn ltrim(x)} becomes trim ( leading from x ).
                          odbc.parse = new String[4];
                          odbc.parse[0] = "trim";
                          odbc.parse[1] = "(";
                          odbc.parse[2] = firstsqlfn[i];
                          odbc.parse[3] = "from";
                          break;

                        // Substring separators are replaced as they arrive.

                        case FNSUBSTR:    // substring
                          odbc.mode = 5;
                          odbc.parens--;
                          odbc.endId = odbc.id;
                          odbc.id = 6;
                          odbc.parse = new String[2];
                          odbc.parse[0] = firstsqlfn[i];
                          odbc.parse[1] = "(";
                          break;

                        // Map to extract(field from ...).

                        case FNSECOND:    // second
                        case FNMINUTE:    // minute
                        case FNHOUR:      // hour
                        case FNDAY:       // day
                        case FNMONTH:     // month
                        case FNYEAR:      // year
                          // For example, {fn year(d)} becomes extract ( year from d ).
                          odbc.parse = new String[4];
                          odbc.parse[0] = "extract";
                          odbc.parse[1] = "(";
                          odbc.parse[2] = firstsqlfn[i];
                          odbc.parse[3] = "from";
                          break;

                        // Rewrite timestampadd and timestampdiff into interval
                        // arithmetic; the interval tag must be a literal.

                        case FNTIMESTAMPDIFF:     // timestampdiff(literal
                        case FNTIMESTAMPADD:      // timestampadd(literal
                          // The unit must be one of the odbcdate words, followed directly by a
                          // comma. The first argument after it is closed by case 8.
                          if ((odbc.subop = keyword(odbcdate)) < 0 || !scan(","))
                            edge = null;
                          else {
                            odbc.mode = 8;
                            odbc.parens--;
                            odbc.endId = odbc.id;
                            odbc.id = 6;
                            if (odbc.op != FNTIMESTAMPADD) {
                              // t2 - t1 in units, written as - cast ( ( ( t1 ) - ( t2 ) ) ...
                              odbc.parse = new String[5];
                              odbc.parse[0] = "-";
                              odbc.parse[1] = "cast";
                              odbc.parse[2] = "(";
                              odbc.parse[3] = "(";
                              odbc.parse[4] = "(";
                            } else {
                              odbc.parse = new String[(odbc.subop == 0) ? 5 : 3];
                              odbc.parse[0] = "(";
                              odbc.parse[1] = "cast";
                              odbc.parse[2] = "(";
                              if (odbc.subop == 0) {
                                odbc.parse[3] = "cast";
                                odbc.parse[4] = "(";
                              }
                            }
                          }
                          break;

                        case FNUSER:      // user , i.e. {fn user()}
                        case FNDATABASE:  // database,
                        case FNCURDATE:   // curdate, i.e. {fn curdate()}
                        case FNNOW:       // now, etc.
                        case FNCURTIME:   // curtime, etc.
                          --odbc.parens;
                          // Functions without arguments must be written with an empty "()".
                          if (scan(")")) {
                            odbc.parse = new String[1];
                            odbc.parse[0] = firstsqlfn[i];
                          } else edge = null;
                          break;

                        // Map locate to position.

                        case FNLOCATE:    // locate
                          --odbc.parens;
                          odbc.mode = 7;
                          odbc.endId = odbc.id;
                          odbc.id = 6;
                          odbc.parse = new String[2];
                          odbc.parse[0] = firstsqlfn[i];
                          odbc.parse[1] = "(";
                          break;

                        case FNATAN2:
                        case FNPOW:
                        case FNSQRT:      // $math.function()
                        case FNSIN:
                        case FNCOS:
                        case FNTAN:
                        case FNASIN:
                        case FNACOS:
                        case FNATAN:
                        case FNLOG:
                        case FNCEIL:
                        case FNFLOOR:
                          --odbc.parens;
                          odbc.mode = 10;
                          odbc.endId = odbc.id;

                          // Two argument functions close their first argument
                          // on the comma.

                          odbc.id = (i != FNATAN2 && i != FNPOW) ? 5 : 6;
                          odbc.parse = new String[6];
                          odbc.parse[0] = "$math";
                          odbc.parse[1] = ".";
                          odbc.parse[2] = firstsqlfn[i];
                          odbc.parse[3] = "(";
                          odbc.parse[4] = "cast";
                          odbc.parse[5] = "(";
                          break;

                        // Substitute abs with a call to $math.abs().

                        case FNABS:
                          // The parens count is kept here, so the argument's ")" passes through
                          // and closes the call.
                          odbc.parse = new String[4];
                          odbc.parse[0] = "$math";
                          odbc.parse[1] = ".";
                          odbc.parse[2] = firstsqlfn[i];
                          odbc.parse[3] = "(";
                          break;

                        // Substitute this operator left to right replacement.

                        case FNCONCAT:    // i.e. {fn concat('l','r')}
                          --odbc.parens;
                          odbc.mode = 3;
                          odbc.endId = odbc.id;
                          odbc.id = 6;
                          break;

                        // The conversion target type follows the expression,
                        // so it is resolved once the comma arrives.

                        case FNCAST:      // {fn CONVERT (exp, type)}
                          odbc.mode = 2;
                          odbc.parens--;
                          odbc.endId = odbc.id;
                          odbc.id = 6;
                          odbc.parse = new String[2];
                          odbc.parse[0] = firstsqlfn[i];
                          odbc.parse[1] = "(";
                          break;

                        default:
                          break;
                      }
                    } else edge = null;
                    break;

                  // Outer join escapes pass through unchanged.

                  case EXTOJ:     // {oj leftexpr joinop rightexpr}
                    // For an outer join, only the braces are removed.
                    break;

                  // Procedure calls map onto execute.

                  case EXTCALL:   // {call  proc  ((parameter), (parameter))}

                  case EXTQMARK:  // ?= call proc((parameter), (parameter)) };
                    // "?" must be followed by "= call". The result is "execute ? =", while a plain
                    // call gives just "execute".
                    if (i == EXTCALL || scan("=") && scan(odbcext[EXTCALL])) {
                      if (i == EXTQMARK) {
                        odbc.parse = new String[3];
                        odbc.parse[1] = "?";
                        odbc.parse[2] = "=";
                      } else
                        odbc.parse = new String[1];
                      odbc.parse[0] = firstsqlext[i];
                    } else edge = null;
                    break;

                  // Who knows what it is?

                  default:
                    edge = null;
                }

                // Make the promise that we are going to recursively call.

                if (recurse && edge != null && (edge = token()) == null &&
                    odbc == null) return null;
              }
              break;

            // Mark a paren level incrementation.

            case DELIMLPAREN:       // (
              if (odbc != null)
                ++odbc.parens;
              break;

            // Mark a paren level decrementation.

            case DELIMRPAREN:       // )
              // A ")" below the current level's depth is treated as a failure.
              if (odbc != null) {
                if (odbc.parens > 0)
                  --odbc.parens;
                else
                  edge = null;
              }
              break;

            // Commas outside of an escape action pass through.

            case DELIMCOMMA:        // ,
              break;

            // Unmatched closers and anything else.

            default:
              edge = null;
          }
        }

        // On failure provide a plain brace and drop the escape state.

        if (edge == null &&
            (edge = new EdgeParse(9, "{",
                            line(), col(), 9)) != null)
          odbc = null;
      }
    }

    // Grab the next one off the list.

    else {
      // Advancing the index here means the queue empties after its last word, and the next call
      // reads the scanner again.
      s = odbc.parse[odbc.index++];

      // Substitute for integer.

      if (Character.isDigit(s.charAt(0)))
        edge = new EdgeParse(1,
               new ValueDescr((byte) 18, new Long(s)),
               line(),col(),2);

      // Substitute for pattern.

      else if (s.charAt(0) == '$')
        edge = new EdgeParse(7,
               s.substring(1),line(),col(),1);

      // Finally substitute for a symbol.

      else
        edge = new EdgeParse(9,
               s,line(),col(),((Integer)lexicalTable.get(s)).intValue());
    }

    return edge;
  }
}
