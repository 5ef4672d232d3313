/*
 * Holds the fixed catalog layout (file names, block and record sizes, column descriptors). Its
 * constructor builds twelve DBTable handles over those files, links them ahead of the inherited
 * table chain, opens them, and then prepares the public lookup executables. Several handles share
 * one file: five read t5.tab through different indexes, attr and alla both read t2.tab, and keyk
 * and keyp come from one metadata object. The make methods compile small stack-predicate programs
 * that compare bound values against indexed columns and choose the output columns. Order matters:
 * the tables are built and linked before open(), and the executables come last because they take
 * each table's head.
 */
package COM.RalbeTo.DBSystem;

public class DBCatalog extends DBUserCatalog {

  /**
   * Type of table - possible fixed size
   */
  public static final int FIXEDTABLE = 1;
  /**
   * Type of table - index
   */
  public static final int INDEX      = 2;
  /**
   * Type of table - possible variable size
   */
  public static final int VARTABLE   = 3;
  /**
   * Type of table - index with variable length
   */
  public static final int VARINDEX   = 4;
  /**
   * pseudo - cached table for views
   */
  public static final int CACHETABLE = 5;
  /**
   * pseudo - cached index for views
   */
  public static final int CACHEINDEX = 6;

  /**
   * Tables table
   */
  public static final String TABLES_TABLE        = "t1.tab";

  /**
   * Tables block size
   */
  public static final int TABLES_BLKL        = 2048;

  /**
   * Tables record size
   */
  public static final int TABLES_RECL        = 97;

  /**
   * Tables variable fields count
   */
  public static final int TABLES_VARCOUNT    = 7;

  /**
   * Tables minimal allocation volume
   */
  public static final int TABLES_RECALLOC    = 97;

  /**
   * Tables main index
   */
  public static final String TABLES_INDEX        = "n2048.ndx";

  /**
   * Table index block size
   */
  public static final int TABLES_INDEX_BLKL        = 512;

  /**
   * Table index record size
   */
  public static final int TABLES_INDEX_RECL        = 39;

  // fields..
  /**
   * Table dataspace preference
   */
  public static final int TABLES_DATASPACE_SEQ     = 8;

  /**
   * Table dataspace file name
   */
  public static final int TABLES_FILENAME_SEQ    = 9;

  /**
   * Table dataspace file type
   */
  public static final int TABLES_FILETYPE_SEQ      = 10;

  /**
   * Table object data preference
   */
  public static final int TABLES_OBJDATASPACE_SEQ  = 11;

  /**
   * Table object data file name
   */
  public static final int TABLES_OBJFILENAME_SEQ = 12;

  /**
   * Table object data file type
   */
  public static final int TABLES_OBJFILETYPE_SEQ   = 13;
  
  /**
   * Columns of Tables table
   */
  public static final ColDescr[] TABLES_COLUMNS = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 17, 2, 71),
    /* 4 */ new ColDescr((byte) 19, 5, 73),
    /* 5 */ new ColDescr((byte) 19, 5, 78),
    /* 6 */ new ColDescr((byte) 19, 5, 83),
    /* 7 */ new ColDescr((byte) 19, 5, 88),
    /* 8 */ new ColDescr((byte) 69, 128, 31),
    /* 9 */ new ColDescr((byte) 69, 132, 41),
    /* 10 */ new ColDescr((byte) 17, 2, 93),
    /* 11 */ new ColDescr((byte) 69, 128, 51),
    /* 12 */ new ColDescr((byte) 69, 132, 61),
    /* 13 */ new ColDescr((byte) 17, 2, 95)
  };

  /**
   * File name of Table's table columns
   */
  public static final String COLUMNS_TABLE             = "t2.tab";

  /**
   * File name of Table's table columns data file
   */
  public static final String COLUMNS_DATA              = "t2.dat";

  /**
   * Table's table columns block size
   */
  public static final int COLUMNS_BLKL             = 2048;

  /**
   * Table's table columns record size
   */
  public static final int COLUMNS_RECL             = 93;

  /**
   * Table's table columns variable length fields count
   */
  public static final int COLUMNS_VARCOUNT         = 8;

  /**
   * Table's table columns minimal allocation size
   */
  public static final int COLUMNS_RECALLOC         = 93;

  /**
   * Table's table columns index (attributes by table)
   */
  public static final String COLUMNS_INDEX             = "n2049.ndx";

  /**
   * Table's table columns index block size
   */
  public static final int COLUMNS_INDEX_BLKL       = 512;

  /**
   * Table's table columns index record size
   */
  public static final int COLUMNS_INDEX_RECL       = 49;

  /**
   * Table's table columns from domains index
   */
  public static final String COLUMN_DOMAINS_INDEX      = "n1003.ndx";

  /**
   * Table's table columns from domains index block size
   */
  public static final int COLUMN_DOMAINS_BLKL      = 512;

  /**
   * Table's table columns from domains index record size
   */
  public static final int COLUMN_DOMAINS_RECL      = 79;

  /**
   * Columns of Table's table columns
   */
  public static final ColDescr[] COLUMNS_COLUMNS        = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 69, 128, 31),
    /* 4 */ new ColDescr((byte) 19, 5, 81),
    /* 5 */ new ColDescr((byte) 69, 128, 41),
    /* 6 */ new ColDescr((byte) 69, 128, 51),
    /* 7 */ new ColDescr((byte) 69, 128, 61),
    /* 8 */ new ColDescr((byte) 69, 65536, 71),
    /* 9 */ new ColDescr((byte) 17, 2, 86),
    /* 10 */ new ColDescr((byte) 19, 5, 88)
  };

  // table datatypes
  /**
   * Datatypes table
   */
  public static final String DATATYPES_TABLE        = "t3.tab";

  /**
   * Table datatypes block size
   */
  public static final int DATATYPES_BLKL        = 2048;

  /**
   * Table datatypes record size
   */
  public static final int DATATYPES_RECL        = 101;

  /**
   * Table datatypes variable length fields count
   */
  public static final int DATATYPES_VARCOUNT    = 8;

  /**
   * Table datatypes minimal allocation
   */
  public static final int DATATYPES_RECALLOC    = 101;

  /**
   * Index into table datatypes
   */
  public static final String DATATYPES_INDEX        = "n2050.ndx";

  /**
   * Table datatypes index block size
   */
  public static final int DATATYPES_INDEX_BLKL        = 512;

  /**
   * Table datatypes index record size
   */
  public static final int DATATYPES_INDEX_RECL        = 49;

  /**
   * Columns of Table datatypes table
   */
  public static final ColDescr[] DATATYPES_COLUMNS      = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 69, 128, 31),
    /* 4 */ new ColDescr((byte) 69, 128, 41),
    /* 5 */ new ColDescr((byte) 19, 5, 81),
    /* 6 */ new ColDescr((byte) 19, 5, 86),
    /* 7 */ new ColDescr((byte) 19, 5, 91),
    /* 8 */ new ColDescr((byte) 19, 5, 96),
    /* 9 */ new ColDescr((byte) 69, 128, 51),
    /* 10 */ new ColDescr((byte) 69, 128, 61),
    /* 11 */ new ColDescr((byte) 69, 128, 71)
  };

  // Table domains
  /**
   * domains table
   */
  public static final String VIEW_DOMAINS_TABLE        = "t13.tab";

  /**
   * Table domains block size
   */
  public static final int VIEW_DOMAINS_BLKL        = 512;

  /**
   * Table domains record size
   */
  public static final int VIEW_DOMAINS_RECL        = 71;

  /**
   * Table domains variable length fields count
   */
  public static final int VIEW_DOMAINS_VARCOUNT    = 7;

  /**
   * Table domains minimal allocation
   */
  public static final int VIEW_DOMAINS_RECALLOC    = 71;

  /**
   * Index into table domains
   */
  public static final String VIEW_DOMAINS_INDEX        = "n1001.ndx";

  /**
   * Table domains index block size
   */
  public static final int VIEW_DOMAINS_INDEX_BLKL        = 512;

  /**
   * Table domains index record size
   */
  public static final int VIEW_DOMAINS_INDEX_RECL        = 69;

  /**
   * Index into table domains from foreign domain reference
   */
  public static final String VIEW_DOMAINS_FOREIGN_INDEX = "n1002.ndx";

  /**
   * Table domains foreign index block size
   */
  public static final int VIEW_DOMAINS_FOREIGN_BLKL   = 512;

  /**
   * Table domains foreign index record size
   */
  public static final int VIEW_DOMAINS_FOREIGN_RECL   = 69;

  // Table privileges
  /**
   * Table privileges table
   */
  public static final String TABLE_PRIVILEGES_TABLE        = "t10.tab";

  /**
   * Table privileges block size
   */
  public static final int TABLE_PRIVILEGES_BLKL        = 512;

  /**
   * Table privileges record size
   */
  public static final int TABLE_PRIVILEGES_RECL        = 63;

  /**
   * Table privileges variable length fields count
   */
  public static final int TABLE_PRIVILEGES_VARCOUNT    = 6;

  /**
   * Table privileges minimal allocation
   */
  public static final int TABLE_PRIVILEGES_RECALLOC    = 63;

  /**
   * Index into table privileges
   */
  public static final String TABLE_PRIVILEGES_INDEX        = "n4100.ndx";

  /**
   * Table privileges index block size
   */
  public static final int TABLE_PRIVILEGES_INDEX_BLKL        = 512;

  /**
   * Table privileges index record size
   */
  public static final int TABLE_PRIVILEGES_INDEX_RECL        = 69;

  /**
   * Index into table privileges by grantee
   */
  public static final String TABLE_PRIVILEGES_GRANTEE_INDEX        = "n4101.ndx";

  /**
   * Table privileges grantee index block size
   */
  public static final int TABLE_PRIVILEGES_GRANTEE_INDEX_BLKL        = 512;

  /**
   * Table privileges grantee index record size
   */
  public static final int TABLE_PRIVILEGES_GRANTEE_INDEX_RECL        = 69;

  // Table's table column privileges
  /**
   * Column privileges table
   */
  public static final String COLUMN_PRIVILEGES_TABLE        = "t11.tab";

  /**
   * Column privileges block size
   */
  public static final int COLUMN_PRIVILEGES_BLKL        = 512;

  /**
   * Column privileges record size
   */
  public static final int COLUMN_PRIVILEGES_RECL        = 73;

  /**
   * Column privileges variable length fields count
   */
  public static final int COLUMN_PRIVILEGES_VARCOUNT    = 7;

  /**
   * Column privileges minimal allocation
   */
  public static final int COLUMN_PRIVILEGES_RECALLOC    = 73;

  /**
   * Index into column privileges
   */
  public static final String COLUMN_PRIVILEGES_INDEX        = "n4102.ndx";

  /**
   * Column privileges index block size
   */
  public static final int COLUMN_PRIVILEGES_INDEX_BLKL        = 512;

  /**
   * Column privileges index record size
   */
  public static final int COLUMN_PRIVILEGES_INDEX_RECL        = 79;

  // fields...
  /**
   * Index dataspace preference
   */
  public static final int INDEXES_DATASPACE_SEQ     = 13;

  /**
   * Index dataspace file name
   */
  public static final int INDEXES_FILENAME_SEQ   = 14;

  /**
   * Index dataspace file type
   */
  public static final int INDEXES_FILETYPE_SEQ      = 15;

  /**
   * Index data preference
   */
  public static final int INDEXES_OBJDATASPACE_SEQ  = 16;

  /**
   * Index data file name
   */
  public static final int INDEXES_OBJFILENAME_SEQ = 17;

  /**
   * Index data file type
   */
  public static final int INDEXES_OBJFILETYPE_SEQ   = 18;

  /**
   * Index columns
   */
  public static final ColDescr[] INDEXES_COLUMNS      = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 69, 128, 71),
    /* 4 */ new ColDescr((byte) 69, 128, 81),
    /* 5 */ new ColDescr((byte) 69, 128, 91),
    /* 6 */ new ColDescr((byte) 69, 128, 101),
    /* 7 */ new ColDescr((byte) 69, 128, 111),
    /* 8 */ new ColDescr((byte) 69, 128, 121),
    /* 9 */ new ColDescr((byte) 19, 5, 131),
    /* 10 */ new ColDescr((byte) 19, 5, 136),
    /* 11 */ new ColDescr((byte) 19, 5, 141),
    /* 12 */ new ColDescr((byte) 19, 5, 146),
    /* 13 */ new ColDescr((byte) 69, 128, 31),
    /* 14 */ new ColDescr((byte) 69, 132, 41),
    /* 15 */ new ColDescr((byte) 17, 2, 151),
    /* 16 */ new ColDescr((byte) 69, 128, 51),
    /* 17 */ new ColDescr((byte) 69, 132, 61),
    /* 18 */ new ColDescr((byte) 17, 2, 153)
  };

  /**
   * Index key columns
   */
  public static final ColDescr[] INDKEYS_COLUMNS      = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 69, 128, 31),
    /* 4 */ new ColDescr((byte) 19, 5, 41),
    /* 5 */ new ColDescr((byte) 17, 2, 46)
  };

  /**
   * Views columns
   */
  public static final ColDescr[] VIEWS_COLUMNS        = {
    /* 0 */ new ColDescr((byte) 69, 128, 1),
    /* 1 */ new ColDescr((byte) 69, 128, 11),
    /* 2 */ new ColDescr((byte) 69, 128, 21),
    /* 3 */ new ColDescr((byte) 69, 65536, 31),
    /* 4 */ new ColDescr((byte) 69, 128, 41),
    /* 5 */ new ColDescr((byte) 17, 2, 51)
  };

  /**
   * Storage-mode byte codes, 0 through 5. Across all descriptor arrays, a table's variable-field
   * count equals its number of columns with type code 69. TABLES_VARCOUNT 7 counts columns 0, 1,
   * 2, 8, 9, 11 and 12. The record length equals the last column's displacement plus its length;
   * for TABLES_RECL, column 13 gives 95 + 2 = 97.
   */
  public static final byte NONE = 0;
  public static final byte SERVER_NOINSTANCE = 1;
  public static final byte SERVER_TRANSIENT = 2;
  public static final byte SERVER_PERSISTENT = 3;
  public static final byte CLIENT_TRANSIENT = 4;
  public static final byte CLIENT_PERSISTENT = 5;
  /**
   * A second, independent set of byte codes whose values 1 to 4 overlap the storage-mode codes
   * above, so a bare value such as 1 does not tell which set it belongs to.
   */
  public static final byte HASHABLE = 1;
  public static final byte SEARCHABLE = 2;
  public static final byte COMPUTABLE = 3;
  public static final byte EVALUATABLE = 4;

  /* LOCAL PREPARED EXECUTABLES */
  /**
   * Tables
   */
  public Executable tdt;
  /**
   * Attribute by name
   */
  public Executable adt;
  /**
   * All attributes of specified table
   */
  public Executable allattr;
  /**
   * Data types
   */
  public Executable ddt;
  /**
   * Primary keys
   */
  public Executable pndx;
  /**
   * Index key columns
   */
  public Executable kndx;
  /**
   * Indexes by table
   */
  public Executable rndx;
  /**
   * Index by name
   */
  public Executable xndx;
  /**
   * Foreign key index
   */
  public Executable fndx;
  /**
   * Views
   */
  public Executable vdt;
  /* BIND TABLES */
  // system tables
  /**
   * Tables table
   */
  protected DBTable tab;           // tables table
  /**
   * Data types table
   */
  protected DBTable type;          // data types table
  /**
   * Attributes table
   */
  protected DBTable attr;          // attributes (columns) table
  /**
   * Attributes table accessed by table - used for works with all attributes
   * of one table.
   */
  protected DBTable alla;
  /**
   * Primary key index
   */
  protected DBTable ndxp;
  /**
   * Primary key index columns
   */
  protected DBTable keyp;
  /**
   * All index columns
   */
  protected DBTable keyk;
  /**
   * Index
   */
  protected DBTable ndxr;
  /**
   * Index
   */
  protected DBTable ndxx;
  /**
   * Foreign key index
   */
  protected DBTable ndxf;
  /**
   * Index columns
   */
  protected DBTable ndxk;
  /**
   * Views table
   */
  protected DBTable view;          // views table

  /**
   * Constructor to initialize all system tables for database session.
   */
  public DBCatalog(DBSession sess) throws DBException {
    // Must run first. The remaining steps read idx, id, ido, session, binds, compEq and head, none
    // of which are declared in this class.
    super(sess);

    // on a hard way we define the internal table prototypes..
    KeyDescr[] pcolumns;

    // data type descriptions table
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true),
        /* 3 */ new KeyDescr((byte) 69, 10, 31, true)
    };

    // The key parts sit at displacements 1, 11, 21 and 31, the same as DATATYPES_COLUMNS[0..3], so
    // this index orders data types by their first four columns.
    DBMeta node = new DBMetaKeyed(idx, "",
                           DATATYPES_INDEX,
                           DATATYPES_INDEX_BLKL, DATATYPES_INDEX_RECL,
                           0, 0, null, 1, pcolumns,
                           session.indexMeta);

    // makeTable(this, 0) turns the variable-length metadata, with its one index node, into the
    // DBTable bound to this catalog.
    type = new DBMetaVariable(id, "",
                              DATATYPES_TABLE,
                              DATATYPES_BLKL, DATATYPES_RECL,
                              DATATYPES_VARCOUNT, DATATYPES_RECALLOC, null,
                              DATATYPES_COLUMNS, new DBMeta[] {node},
                              session.catMeta).makeTable(this, 0);

    // attributes table
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true),
        /* 3 */ new KeyDescr((byte) 69, 10, 31, true)
    };

    // The attribute index covers COLUMNS_COLUMNS[0..3] at displacements 1, 11, 21 and 31. Its
    // record length, 49, is 10 more than the 39 of the three-part indexes, one 10-unit step for
    // the fourth key part.
    node = new DBMetaKeyed(idx, "",
                           COLUMNS_INDEX,
                           COLUMNS_INDEX_BLKL, COLUMNS_INDEX_RECL,
                           0, 0, null, 1, pcolumns, session.indexMeta);

    // attr uses the four-part key, so adt can bind a value to every key part.
    attr = new DBMetaVariable(id, "",
                              COLUMNS_TABLE,
                              COLUMNS_BLKL, COLUMNS_RECL,
                              COLUMNS_VARCOUNT, COLUMNS_RECALLOC, null,
                              COLUMNS_COLUMNS, new DBMeta[] {node},
                              session.catMeta).makeTable(this, 0);

    // index using for attributes SELECT * FROM alla
    node = new DBMetaKeyed(idx, "",
                           COLUMNS_INDEX,
                           COLUMNS_INDEX_BLKL, COLUMNS_INDEX_RECL,
                           0, 0, null, 1, 3, pcolumns, session.indexMeta);

    // alla opens the same t2.tab and n2049.ndx files as attr and reuses the same pcolumns array.
    // Its keyed metadata adds an argument 3, and allattr binds exactly three values, against
    // columns 0 to 2, while adt binds four. alla is a separate handle, so scanning every attribute
    // of one table does not use the attr object.
    alla = new DBMetaVariable(id, "",
                              COLUMNS_TABLE,
                              COLUMNS_BLKL, COLUMNS_RECL,
                              COLUMNS_VARCOUNT, COLUMNS_RECALLOC, null,
                              COLUMNS_COLUMNS, new DBMeta[] {node},
                              session.catMeta).makeTable(this, 0);

    // table description table
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true)
    };
    // The key parts at 1, 11 and 21 match TABLES_COLUMNS[0..2], the three columns tdt compares
    // with its bound values.
    node = new DBMetaKeyed(idx, "",
                           TABLES_INDEX, TABLES_INDEX_BLKL, TABLES_INDEX_RECL,
                           0, 0, null, 1, pcolumns, session.indexMeta);

    // TABLES_RECALLOC equals TABLES_RECL here (97), and the same pairing holds for every table
    // this constructor builds.
    tab = new DBMetaVariable(id, "",
                             TABLES_TABLE,
                             TABLES_BLKL, TABLES_RECL,
                             TABLES_VARCOUNT, TABLES_RECALLOC, null,
                             TABLES_COLUMNS, new DBMeta[] {node},
                             session.catMeta).makeTable(this, 0);

    // index of all indexes by a names (shared by ndxx and ndxk)
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true)
    };
    // One metadata object is handed to both ndxx and ndxk, so both search the n2051.ndx file on
    // INDEXES_COLUMNS[0..2].
    DBMeta nameNode = new DBMetaKeyed(idx, "",
                           "n2051.ndx", 512, 39,
                           0, 0, null, 1, pcolumns, session.indexMeta);

    // index of indexes for tables (shared by ndxr and ndxp)
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 71, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 81, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 91, true)
    };
    // The key parts at 71, 81 and 91 match INDEXES_COLUMNS[3..5], so this index finds index rows
    // by their table columns. The argument before pcolumns is 0 here and in the foreign index, but
    // 1 in the other index nodes.
    DBMeta tableNode = new DBMetaKeyed(idx, "",
                           "n2052.ndx", 512, 39,
                           0, 0, null, 0, pcolumns, session.indexMeta);

    // Every handle over t5.tab uses record length 155, which is column 18's displacement plus its
    // length: 153 + 2. The variable count of 13 is the number of type-69 entries in
    // INDEXES_COLUMNS (0 to 8, 13, 14, 16 and 17).
    ndxx = new DBMetaVariable(id, "",
                              "t5.tab",
                              2048, 155,
                              13, 155, null,
                              INDEXES_COLUMNS, new DBMeta[] {nameNode},
                              session.catMeta).makeTable(this, 0);
    // Same file as ndxx, but reached through tableNode, so rndx can list all indexes of one table.
    ndxr = new DBMetaVariable(id, "",
                              "t5.tab",
                              2048, 155,
                              13, 155, null,
                              INDEXES_COLUMNS, new DBMeta[] {tableNode},
                              session.catMeta).makeTable(this, 0);
    // Built like ndxx, as a separate DBTable. kndx can then read index rows on this handle while
    // ndxx stays with xndx.
    ndxk = new DBMetaVariable(id, "",
                              "t5.tab",
                              2048, 155,
                              13, 155, null,
                              INDEXES_COLUMNS, new DBMeta[] {nameNode},
                              session.catMeta).makeTable(this, 0);

    // index by a foreign table + name
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 101, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 111, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 121, true)
    };
    // The key parts at 101, 111 and 121 match INDEXES_COLUMNS[6..8], the columns fndx compares
    // with its bound values.
    node = new DBMetaKeyed(idx, "",
                           "n2053.ndx", 512, 39,
                           0, 0, null, 0, pcolumns, session.indexMeta);
    // ndxf is the only t5.tab handle that uses the n2053.ndx node.
    ndxf = new DBMetaVariable(id, "",
                              "t5.tab",
                              2048, 155,
                              13, 155, null,
                              INDEXES_COLUMNS, new DBMeta[] {node},
                              session.catMeta).makeTable(this, 0);

    // ndxp shares tableNode with ndxr but is its own DBTable, so pndx drives its own lookup
    // through the same index file.
    ndxp = new DBMetaVariable(id, "",
                              "t5.tab",
                              2048, 155,
                              13, 155, null,
                              INDEXES_COLUMNS, new DBMeta[] {tableNode},
                              session.catMeta).makeTable(this, 0);

    // index keys table (shared by keyk and keyp)
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true),
        /* 3 */ new KeyDescr((byte) 19, 5, 41, true)
    };
    // The fourth key part (type 19, length 5, at 41) is INDKEYS_COLUMNS[4]. The record length, 44,
    // is 5 more than the 39 of the three-part indexes, the length of that added part.
    node = new DBMetaKeyed(idx, "",
                           "n2054.ndx", 512, 44,
                           0, 0, null, 1, pcolumns, session.indexMeta);

    // Kept in a local variable because two handles are made from it. Record length 48 equals
    // column 5's displacement plus its length (46 + 2), and the 4 variable fields are columns 0 to
    // 3.
    DBMetaVariable keys = new DBMetaVariable(id, "",
                              "t6.tab",
                              512, 48,
                              4, 48, null,
                              INDKEYS_COLUMNS, new DBMeta[] {node},
                              session.catMeta);

    // keyk serves kndx, which binds all four key parts.
    keyk = keys.makeTable(this, 0);
    // keyp serves pndx, where each ndxp row supplies the first three key parts and a literal 1
    // supplies the fourth.
    keyp = keys.makeTable(this, 0);

    // views table
    pcolumns = new KeyDescr[] {
        /* 0 */ new KeyDescr((byte) 69, 10, 1, true),
        /* 1 */ new KeyDescr((byte) 69, 10, 11, true),
        /* 2 */ new KeyDescr((byte) 69, 10, 21, true)
    };
    // The view index covers VIEWS_COLUMNS[0..2] at 1, 11 and 21.
    node = new DBMetaKeyed(idx, "",
                           "n4096.ndx", 512, 39,
                           0, 0, null, 1, pcolumns, session.indexMeta);

    // This is the only table here built with a DBMetaObject (t7.dat); all the others pass null in
    // that position. VIEWS_COLUMNS[3] is the one view column of length 65536.
    view = new DBMetaVariable(id, "",
                             "t7.tab",
                             512, 53,
                             5, 53, new DBMetaObject(ido, "", "t7.dat"),
                             VIEWS_COLUMNS, new DBMeta[] {node},
                             session.catMeta).makeTable(this, 0);

    // chain all the tables
    tab.link   = attr;
    // The link fields form a singly linked chain in the order tab, attr, alla, type, ndxp, keyp,
    // ndxk, keyk, ndxr, ndxx, ndxf, view.
    attr.link  = alla;
    alla.link  = type;
    type.link  = ndxp;
    ndxp.link  = keyp;
    keyp.link  = ndxk;
    ndxk.link  = keyk;
    keyk.link  = ndxr;
    ndxr.link  = ndxx;
    ndxx.link  = ndxf;
    ndxf.link  = view;

    // Must come before head is reassigned. If head were set to tab first, view.link would point
    // back to tab and the chain would loop, and the tables already on the list would be lost.
    view.link  = head;
    // The twelve catalog tables now sit in front of whatever the chain held before.
    head       = tab;

    // Opening runs only after head points at the complete chain.
    try {
      open();

      // The resources are taken from one t2.tab-free handle per file: tab for t1.tab and ndxx for
      // the shared t5.tab.
      tabResource = tab.getResource();
      ndxResource = ndxx.getResource();
    }

    catch (DBException e) {
      // Any failure in open() or getResource() becomes a DBException with code 144. Only the
      // original's toString() text is carried over, not the exception object.
      throw new DBException(144, e.toString());
    }

    /* executables */
    tabMake();
    // The make methods run after open() and after every DBTable field is set, since each ExecIndex
    // they build takes a table and its head.
    attrMake();
    ndxMake();
    viewMake();
  }

  /**
   * Builds allattr, adt and ddt. Each predN array adds one compare (bound value, column buffer,
   * compEq) and a StackLogf wrapping the previous array. The outermost array therefore holds every
   * compare, and only that array goes to ExecIndex.
   */
  protected void attrMake() {
    // KeyBind for attributes ONLY by table name
    Interpretable[] pred = {
        binds[2], new StackBuffer(alla, COLUMNS_COLUMNS[0], 1),
        compEq
    };
    // binds[1] is compared with column 1. The StackLogf built by makeOp(…, 0) holds pred through
    // set() and returns itself cast back.
    Interpretable[] pred2 = {
        binds[1], new StackBuffer(alla, COLUMNS_COLUMNS[1], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).
        set(pred)
    };
    // With binds[0] against column 2, the mapping is binds[2]→col 0, binds[1]→col 1, binds[0]→col
    // 2.
    Interpretable[] pred3 = {
        binds[0], new StackBuffer(alla, COLUMNS_COLUMNS[2], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).
        set(pred2)
    };

    // The key values are listed in key-part order (columns 0, 1, 2 of the alla index), so binds[2]
    // fills the first part.
    Interpretable[] bindpred = {binds[2], binds[1], binds[0]};

    // Column 3 is output first because allattr does not bind it; every attribute of the matched
    // table comes back with its column 3 value.
    Interpretable[] bindselect = {
        new StackBuffer(alla, COLUMNS_COLUMNS[3], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[10], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[4], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[9], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[5], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[6], 1),
        new StackBuffer(alla, COLUMNS_COLUMNS[7], 1)
    };

    // ExecIndex finds rows of alla through its head index with bindpred and filters them with
    // pred3. ExecExec then evaluates bindselect for each row.
    allattr = new ExecExec(
        new ExecIndex(alla, alla.head, bindpred, pred3), // execComposition
        bindselect);

    // KeyBind for attributes by all names
    Interpretable[] allpred = {
        binds[3], new StackBuffer(attr, COLUMNS_COLUMNS[0], 1),
        compEq
    };
    // The attr version uses four bindings: binds[3]→col 0, binds[1]→col 1, binds[0]→col 2 and
    // binds[2]→col 3.
    Interpretable[] allpred2 = {
        binds[1], new StackBuffer(attr, COLUMNS_COLUMNS[1], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                0)).set(allpred)};
    // Nests allpred2, continuing the chain toward column 3.
    Interpretable[] allpred3 = {
        binds[0], new StackBuffer(attr, COLUMNS_COLUMNS[2], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                0)).set(allpred2)};
    // allpred4 is the outermost array and holds all four compares.
    Interpretable[] allpred4 = {
        binds[2], new StackBuffer(attr, COLUMNS_COLUMNS[3], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                0)).set(allpred3)};

    // binds[3], binds[1], binds[0], binds[2] follow key parts 0 to 3 of n2049.ndx.
    Interpretable[] allbindpred = {
        binds[3], binds[1], binds[0], binds[2]
    };

    // The output matches allattr's list without the leading column 3, since adt already binds that
    // column.
    Interpretable[] allbindselect = {
        new StackBuffer(attr, COLUMNS_COLUMNS[10], 1),
        new StackBuffer(attr, COLUMNS_COLUMNS[4], 1),
        new StackBuffer(attr, COLUMNS_COLUMNS[9], 1),
        new StackBuffer(attr, COLUMNS_COLUMNS[5], 1),
        new StackBuffer(attr, COLUMNS_COLUMNS[6], 1),
        new StackBuffer(attr, COLUMNS_COLUMNS[7], 1)
    };

    // adt is the single-attribute lookup against the four-part key.
    adt = new ExecExec(
        new ExecIndex(attr, attr.head, allbindpred, allpred4), // execComposition
        allbindselect);

    // KeyBind for datatypes
    Interpretable[] tpred = {
        binds[3], new StackBuffer(type, DATATYPES_COLUMNS[0], 1),
        compEq
    };
    // Data types use the same slot mapping as adt: binds[3]→col 0, binds[1]→col 1, binds[0]→col 2.
    Interpretable[] tpred2 = {
        binds[1],
        new StackBuffer(type, DATATYPES_COLUMNS[1], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                0)).set(tpred)};
    // Nests tpred2; column 3 is handled in the next array.
    Interpretable[] tpred3 = {
        binds[0], new StackBuffer(type, DATATYPES_COLUMNS[2], 1),
        compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                0)).set(tpred2)};
    // In this array the column buffer comes before binds[2]. The other arrays put the bound value
    // first.
    Interpretable[] tpred4 = {
        new StackBuffer(type, DATATYPES_COLUMNS[3], 1),
        binds[2], compEq, ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),
                                                          0)).set(
        tpred3)};

    // The order follows key parts 0 to 3 of n2050.ndx.
    Interpretable[] tbindpred = {binds[3], binds[1], binds[0], binds[2]};

    // The output order 4, 8, 6, 7, 5 is fixed; consumers read values by position.
    Interpretable[] tbindselect = {
        new StackBuffer(type, DATATYPES_COLUMNS[4], 1),
        new StackBuffer(type, DATATYPES_COLUMNS[8], 1),
        new StackBuffer(type, DATATYPES_COLUMNS[6], 1),
        new StackBuffer(type, DATATYPES_COLUMNS[7], 1),
        new StackBuffer(type, DATATYPES_COLUMNS[5], 1)
    };

    // ddt looks up one data type by its four key columns.
    ddt = new ExecExec(
        new ExecIndex(type, type.head, tbindpred, tpred4), // execComposition
        tbindselect);

  }

  /** Fetch the system tables row. This method fetches the tables table row
   * directly onto the given value stack.
   * @param stack ValueStack
   * @param idx long
   * @throws DBException
   * @return boolean
   **/
  protected boolean fetchTable(ValueStack stack, long idx) throws DBException {
    // Reads the tables-table row at position idx and pushes 15 values. Nothing is pushed when
    // fetchRow does not return 0, so callers must test the result before popping.
    boolean stat;

    // Only a fetchRow result of 0 counts as success; any other code gives false.
    stat = tab.fetchRow(idx, false) == 0;

    // Each type, displacement and length triple matches a TABLES_COLUMNS entry; 78 with (19, 5),
    // for example, is column 5.
    if (stat) {
      /* Pushing row values onto stack */
      stack.pushValue(tab.getValue((byte) 19, tab.getDisp(78), 5));
      // The pushes follow tdt's output order: columns 5, 4, 9 (41, 132) and 10 (93).
      stack.pushValue(tab.getValue((byte) 19, tab.getDisp(73), 5));
      // Column 9 is the only entry here with length 132.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(41), 132));
      // Column 10.
      stack.pushValue(tab.getValue((byte) 17, tab.getDisp(93), 2));
      // The row position stands where tdt outputs StackTag(tab). It is pushed as a Long with type
      // byte 20.
      stack.pushValue((byte) 20, new Long(idx));
      // Columns 8, 7 and 6 follow, matching tdt's list.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(31), 128));
      // Column 7.
      stack.pushValue(tab.getValue((byte) 19, tab.getDisp(88), 5));
      // Column 6.
      stack.pushValue(tab.getValue((byte) 19, tab.getDisp(83), 5));
      // Columns 11, 12 and 13 follow.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(51), 128));
      // Column 12.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(61), 132));
      // Column 13.
      stack.pushValue(tab.getValue((byte) 17, tab.getDisp(95), 2));
      // Column 3 is the last entry that tdt also outputs.
      stack.pushValue(tab.getValue((byte) 17, tab.getDisp(71), 2));
      // The three key columns 2, 1 and 0 are added beyond tdt's list, so the value pushed last is
      // column 0.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(21), 128));
      // Column 1.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(11), 128));
      // Column 0 goes on top.
      stack.pushValue(tab.getValue((byte) 69, tab.getDisp(1), 128));
    }

    // true means all 15 values were pushed.
    return stat;
  }

  /**
   * Builds pndx, kndx, rndx, xndx and fndx over the five t5.tab handles and the two t6.tab
   * handles. Bind slots mean different things per executable. In pndx, binds[3], binds[1] and
   * binds[0] match table columns 3 to 5. In kndx the same slots match index-name columns 0 to 2.
   */
  protected void ndxMake() {
    // binds[3]→col 3, binds[1]→col 4 and binds[0]→col 5 of ndxp, the columns tableNode indexes.
    Interpretable[] pred =
        {
        binds[3], new StackBuffer(ndxp, INDEXES_COLUMNS[3], 1),
        compEq
    };
    // Nests pred, continuing the chain toward column 5.
    Interpretable[] pred2 =
        {
        binds[1], new StackBuffer(ndxp, INDEXES_COLUMNS[4], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred)
    };
    // Outermost filter for the ndxp side, holding all three compares.
    Interpretable[] pred3 =
        {
        binds[0], new StackBuffer(ndxp, INDEXES_COLUMNS[5], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred2)
    };
    // The order follows tableNode's key parts at 71, 81 and 91.
    Interpretable[] bindpred =
        {binds[3], binds[1], binds[0]};

    // ndxp KEYS
    Interpretable[] pred4 =
        {
        new StackBuffer(ndxp, INDEXES_COLUMNS[0], 1),
        new StackBuffer(keyp, INDKEYS_COLUMNS[0], 1),
        compEq
    };
    // Joins on the second name column: ndxp column 1 against keyp column 1.
    Interpretable[] pred5 =
        {
        new StackBuffer(ndxp, INDEXES_COLUMNS[1], 1),
        new StackBuffer(keyp, INDKEYS_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred4)
    };
    // Joins on the third name column: ndxp column 2 against keyp column 2.
    Interpretable[] pred6 =
        {
        new StackBuffer(ndxp, INDEXES_COLUMNS[2], 1),
        new StackBuffer(keyp, INDKEYS_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred5)
    };
    // Keeps only key rows whose column 4 equals the literal 1. The join with pred4 to pred6 then
    // gives one key row per index.
    Interpretable[] pred7 =
        {
        new StackLiteral(new ValueDescr((byte) 19, new Long(1L))),
        new StackBuffer(keyp, INDKEYS_COLUMNS[4], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred6)
    };
    // Each ndxp row's columns 0 to 2 and the literal 1 fill the four parts of the n2054.ndx key.
    // Each index therefore costs a direct key lookup instead of a scan.
    Interpretable[] bindpred2 =
        {
        new StackBuffer(ndxp, INDEXES_COLUMNS[0], 1),
        new StackBuffer(ndxp, INDEXES_COLUMNS[1], 1),
        new StackBuffer(ndxp, INDEXES_COLUMNS[2], 1),
        new StackLiteral(new ValueDescr((byte) 19, new Long(1L)))
    };
    // ExecProd runs ndxp first, because the keyp lookup reads its key values from the current ndxp
    // row.
    Executable[] keyexec =
        {
        new ExecIndex(ndxp, ndxp.head, bindpred, pred3),
        new ExecIndex(keyp, keyp.head, bindpred2, pred7)
    };

    // restriction on the key column name
    Interpretable[] keyrestrict =
        {
        binds[2], new StackBuffer(keyp, INDKEYS_COLUMNS[3], 1),
        compEq
    };

    // pndx returns ndxp column 2 and column 9 for each index that passes keyrestrict. keyrestrict
    // requires keyp column 3 to equal binds[2].
    Interpretable[] odbcbindselect =
        {
        new StackBuffer(ndxp, INDEXES_COLUMNS[2], 1),
        new StackBuffer(ndxp, INDEXES_COLUMNS[9], 1)
    };

    // The third ExecProd argument is 0, as in kndx.
    pndx = new ExecExec(
        new ExecProd(keyexec, // exec-exec list
                     keyrestrict, // restriction
                     0),
        odbcbindselect);

    // index key columns
    Interpretable[] pred11 =
        {
        binds[3], new StackBuffer(keyk, INDKEYS_COLUMNS[0], 1),
        compEq
    };
    // binds[3]→col 0, binds[1]→col 1, binds[0]→col 2 of keyk.
    Interpretable[] pred12 =
        {
        binds[1], new StackBuffer(keyk, INDKEYS_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred11)
    };
    // Nests pred12; column 4 is added in the next array.
    Interpretable[] pred13 =
        {
        binds[0], new StackBuffer(keyk, INDKEYS_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred12)
    };
    // binds[2] is matched against keyk column 4, the fourth key part of n2054.ndx.
    Interpretable[] pred14 =
        {
        binds[2], new StackBuffer(keyk, INDKEYS_COLUMNS[4], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred13)
    };
    // Supplies all four key parts in index order: columns 0, 1, 2 and 4.
    Interpretable[] bpred2 =
        {binds[3], binds[1], binds[0], binds[2]};
    // The same slots, binds[3], binds[1], binds[0], find the owning index row in ndxk by name
    // columns 0 to 2.
    Interpretable[] pred15 =
        {
        binds[3], new StackBuffer(ndxk, INDEXES_COLUMNS[0], 1),
        compEq
    };
    // Nests pred15, continuing the name match on column 1.
    Interpretable[] pred16 =
        {
        binds[1], new StackBuffer(ndxk, INDEXES_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred15)
    };
    // Outermost filter for the ndxk side.
    Interpretable[] pred17 =
        {
        binds[0], new StackBuffer(ndxk, INDEXES_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred16)
    };
    // Key values for nameNode, in key-part order.
    Interpretable[] bpred3 =
        {binds[3], binds[1], binds[0]};

    // keyk is listed first and ndxk second. Both use bind slots, and neither reads columns from
    // the other.
    Executable[] kexec =
        {
        new ExecIndex(keyk, keyk.head, bpred2, pred14),
        new ExecIndex(ndxk, ndxk.head, bpred3, pred17)
    };

    // kndx outputs keyk column 5, ndxk column 5 and keyk column 3.
    Interpretable[] kbindselect =
        {
        new StackBuffer(keyk, INDKEYS_COLUMNS[5], 1),
        new StackBuffer(ndxk, INDEXES_COLUMNS[5], 1),
        new StackBuffer(keyk, INDKEYS_COLUMNS[3], 1)
    };

    // No restriction is passed; the indexed lookups and their predicates do all the filtering.
    kndx = new ExecExec(
        new ExecProd(kexec, // exec-exec list
                     (Interpretable[]) null, // restriction
                     0),
        kbindselect);

    // ndxr indexes by table
    Interpretable[] pred18 =
        {
        binds[2], new StackBuffer(ndxr, INDEXES_COLUMNS[3], 1),
        compEq
    };
    // ndxr uses binds[2]→col 3, binds[1]→col 4, binds[0]→col 5. This is the order opposite to
    // pndx, which starts from binds[3].
    Interpretable[] pred19 =
        {
        binds[1], new StackBuffer(ndxr, INDEXES_COLUMNS[4], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred18)
    };
    // Outermost filter, holding all three table-column compares.
    Interpretable[] pred20 =
        {
        binds[0], new StackBuffer(ndxr, INDEXES_COLUMNS[5], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred19)
    };
    // Key values in tableNode's order.
    Interpretable[] bpred4 =
        {binds[2], binds[1], binds[0]};
    // For each index of the table, rndx returns column 2, then columns 8, 7 and 6 (the foreign-key
    // columns used by n2053.ndx), then the row tag.
    Interpretable[] odbcbindselect2 =
        {
        new StackBuffer(ndxr, INDEXES_COLUMNS[2], 1),
        new StackBuffer(ndxr, INDEXES_COLUMNS[8], 1),
        new StackBuffer(ndxr, INDEXES_COLUMNS[7], 1),
        new StackBuffer(ndxr, INDEXES_COLUMNS[6], 1),
        new StackTag(ndxr)
    };

    // rndx lists every index row belonging to the bound table.
    rndx = new ExecExec(
        new ExecIndex(ndxr, ndxr.head, bpred4, pred20),
        odbcbindselect2);

    // ndxx index by name
    Interpretable[] pred21 =
        {
        binds[2], new StackBuffer(ndxx, INDEXES_COLUMNS[0], 1),
        compEq
    };
    // ndxx uses binds[2]→col 0, binds[1]→col 1, binds[0]→col 2, the index-name columns.
    Interpretable[] pred22 =
        {
        binds[1], new StackBuffer(ndxx, INDEXES_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred21)
    };
    // Outermost filter for the name lookup.
    Interpretable[] pred23 =
        {
        binds[0], new StackBuffer(ndxx, INDEXES_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred22)
    };
    // Key values in nameNode's order.
    Interpretable[] bpred5 =
        {binds[2], binds[1], binds[0]};
    // The 15 outputs are positional: columns 12, 11, 14, 15, 9, 10, the tag, column 13, then two
    // literal 0 values of type 17, columns 16 and 17, and finally the table columns 3, 4, 5.
    Interpretable[] odbcbindselect3 =
        {
        new StackBuffer(ndxx, INDEXES_COLUMNS[12], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[11], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[14], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[15], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[9], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[10], 1),
        new StackTag(ndxx),
        new StackBuffer(ndxx, INDEXES_COLUMNS[13], 1),
        new StackLiteral(new ValueDescr((byte) 17, new Long(0L))),
        new StackLiteral(new ValueDescr((byte) 17, new Long(0L))),
        new StackBuffer(ndxx, INDEXES_COLUMNS[16], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[17], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[3], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[4], 1),
        new StackBuffer(ndxx, INDEXES_COLUMNS[5], 1)
    };
    // xndx fetches one index row by its full name.
    xndx = new ExecExec(
        new ExecIndex(ndxx, ndxx.head, bpred5, pred23),
        odbcbindselect3);

    // ndxf KEYS WITH foreign name
    Interpretable[] pred24 =
        {
        binds[2], new StackBuffer(ndxf, INDEXES_COLUMNS[6], 1),
        compEq
    };
    // ndxf uses binds[2]→col 6, binds[1]→col 7, binds[0]→col 8, the columns n2053.ndx keys on.
    Interpretable[] pred25 =
        {
        binds[1],
        new StackBuffer(ndxf, INDEXES_COLUMNS[7], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred24)
    };
    // Outermost filter for the foreign-reference lookup.
    Interpretable[] pred26 =
        {
        binds[0],
        new StackBuffer(ndxf, INDEXES_COLUMNS[8], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred25)
    };
    // Key values in the order of the n2053.ndx key parts.
    Interpretable[] bpred6 =
        {binds[2], binds[1], binds[0]};
    // For each index that refers to the bound table, fndx returns column 2, then columns 4, 3, 5,
    // then column 10 and the row tag. The owning table's name columns come back in the order 4, 3,
    // 5.
    Interpretable[] odbcbindselect4 =
        {
        new StackBuffer(ndxf, INDEXES_COLUMNS[2], 1),
        new StackBuffer(ndxf, INDEXES_COLUMNS[4], 1),
        new StackBuffer(ndxf, INDEXES_COLUMNS[3], 1),
        new StackBuffer(ndxf, INDEXES_COLUMNS[5], 1),
        new StackBuffer(ndxf, INDEXES_COLUMNS[10], 1),
        new StackTag(ndxf)
    };
    // fndx finds index rows by the table they refer to.
    fndx = new ExecExec(
        new ExecIndex(ndxf, ndxf.head, bpred6, pred26),
        odbcbindselect4);
  }

  /**
   * Builds tdt, the lookup of one row of t1.tab by its three name columns.
   */
  protected void tabMake() {
    // binds[2]→col 0, binds[1]→col 1, binds[0]→col 2.
    Interpretable[] pred =
        {
        binds[2], new StackBuffer(tab, TABLES_COLUMNS[0], 1),
        compEq
    };
    // Nests pred, continuing the chain toward column 2.
    Interpretable[] pred2 =
        {
        binds[1], new StackBuffer(tab, TABLES_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred)
    };
    // Outermost filter with all three compares.
    Interpretable[] pred3 =
        {
        binds[0], new StackBuffer(tab, TABLES_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred2)
    };
    // Key values in the order of the n2048.ndx key parts.
    Interpretable[] bindpred =
        {binds[2], binds[1], binds[0]};
    // These twelve outputs are the same columns, in the same order, as the first twelve values
    // fetchTable pushes. StackTag(tab) takes the place of the row position.
    Interpretable[] bindselect =
        {
        new StackBuffer(tab, TABLES_COLUMNS[5], 1),
        new StackBuffer(tab, TABLES_COLUMNS[4], 1),
        new StackBuffer(tab, TABLES_COLUMNS[9], 1),
        new StackBuffer(tab, TABLES_COLUMNS[10], 1),
        new StackTag(tab),
        new StackBuffer(tab, TABLES_COLUMNS[8], 1),
        new StackBuffer(tab, TABLES_COLUMNS[7], 1),
        new StackBuffer(tab, TABLES_COLUMNS[6], 1),
        new StackBuffer(tab, TABLES_COLUMNS[11], 1),
        new StackBuffer(tab, TABLES_COLUMNS[12], 1),
        new StackBuffer(tab, TABLES_COLUMNS[13], 1),
        new StackBuffer(tab, TABLES_COLUMNS[3], 1)
    };

    // tdt returns the matched row's attributes without its three key columns.
    tdt = new ExecExec(
        new ExecIndex(tab, tab.head, bindpred, pred3),
        bindselect);
  }

  /**
   * Builds vdt, which looks up a view by its three name columns.
   */
  protected void viewMake() {
    // binds[2]→col 0 of the view table.
    Interpretable[] pred2 =
        {
        binds[2], new StackBuffer(view, VIEWS_COLUMNS[0], 1),
        compEq
    };
    // binds[1]→col 1.
    Interpretable[] pred3 =
        {
        binds[1], new StackBuffer(view, VIEWS_COLUMNS[1], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred2)
    };
    // binds[0]→col 2. This is the outermost filter.
    Interpretable[] pred4 =
        {
        binds[0], new StackBuffer(view, VIEWS_COLUMNS[2], 1),
        compEq,
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(
        pred3)
    };
    // Key values in the order of the n4096.ndx key parts.
    Interpretable[] bindpred =
        {binds[2], binds[1], binds[0]};

    // Outputs column 3 (the length-65536 column), column 4 and column 5.
    Interpretable[] bindselect =
        {
        new StackBuffer(view, VIEWS_COLUMNS[3], 1),
        new StackBuffer(view, VIEWS_COLUMNS[4], 1),
        new StackBuffer(view, VIEWS_COLUMNS[5], 1)
    };

    // vdt is the last executable built, so the constructor finishes once it is set.
    vdt = new ExecExec(
        new ExecIndex(view, view.head, bindpred, pred4), // execComposition
        bindselect);
  }
}
