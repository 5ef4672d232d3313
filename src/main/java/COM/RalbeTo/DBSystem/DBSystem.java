package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
	Class DBSystem.
**/
public class DBSystem {

public static final int DBMAYBE = -1;
/**
	No current record, next returned first record.
**/
public static final int DBNORECORD = 1;
/**
	Exact key not found, get returned inexact key.
**/
public static final int DBNOKEY = 2;
/**
	No next record, last of database or file.
**/
public static final int DBEOF = DBNOKEY;
/**
	Key greater than current partial key.
**/
public static final int DBKEYGREATER = 3;
/**
	Duplicate on non-duplicate index.
**/
public static final int DBDUPLICATE = 4;
/**
	Problem with a check Keyed.
**/
public static final int DBCHECK = 8;
/**
	Problem with a restricted Keyed.
**/
public static final int DBRESTRICTED = 16;

/**
	Sequential access to keyed files.
**/
public static final int XNEXT = 1;
/**
	Sequential access to keyed files in the context of this user, i.e. for update.
**/
public static final int XLOCK = 2;
/**
	XNEXT and XLOCK simultaneous.
**/
public static final int XLKNEXT = XNEXT | XLOCK;
/**
	Direct insert new Object.
**/
public static final int XINSERT = 8;
/**
	Direct update existing Object.
**/
public static final int XUPDATE = 16;
/**
	Direct delete existing Object.
**/
public static final int XDELETE = 32;
/**
	Buffer is full, return result and then another buffer of, the same operation as previous.
**/
public static final int XMORE = 64;
/**
	Pop current Keyed.
**/
public static final int XPOP = 128;
/**
	Push current Keyed. 
**/
public static final int XPUSH = 256;
/**
	Reset push. 
**/
public static final int XRESET = 512;
/**
	Direct access to current or last record.
**/
public static final int XGET = 4;

/**
	Masking value for sequential or direct access.
**/
public static final int XDATA = -769;

/**
	Current user name.
**/
public static final int SVCURUSER = 0x000b;
/**
	Current session user name.
**/
public static final int SVSESSUSER = 0x000c;
/**
	Current system user name.
**/
public static final int SVSYSUSER = 0x000d;
/**
	Database name.
**/
public static final int SVDATABASE = 0x000e;
/**
	Current date.
**/
public static final int SVCURDATE = 0x0015;
/**
	Current time.
**/
public static final int SVCURTIME = 0x0016;
/**
	Current timestamp.
**/
public static final int SVCURTIMESTAMP = 0x0017;

/**
	Date is years after the beginning of time.
**/
public static final byte DATEORG = 0;
/**
	Number of years.
**/
public static final byte DATEYR = 1;
/**
	Number of months.
**/
public static final byte DATEMO = 2;
/**
	Number of days.
**/
public static final byte DATEDAY = 3;

/**
	Time is hours after midnight.
**/
public static final byte TIMEORG = 4;
/**
	Number of hours.
**/
public static final byte TIMEHR = 5;
/**
	Number of minutes.
**/
public static final byte TIMEMIN = 6;
/**
	Number of seconds.
**/
public static final byte TIMESEC = 7;
/**
	Timezone is hours after Greenwich Mean Time.
**/
public static final byte TIMEZONEORG = 8;
/**
	Number of hours.
**/
public static final byte TIMEZONEHR = 9;
/**
	Number of minutes.
**/
public static final byte TIMEZONEMIN = 10;

// Table attribute masks
/**
	Table is not marked for delete.
**/
public static final int IVALID = DBNORECORD;
/**
	Table is owned by this user.
**/
public static final int IOWNER = DBNOKEY;
/**
	User has access to operate on table.
**/
public static final int INOACCESS = 4;
/**
	Is DBF table.
**/
public static final int IDBF = 0x4000;

/**
	Table is base.
**/
public static final byte TBASE = 1;
/**
	Table is a view.
**/
public static final byte TVIEW = 2;

/**
	Mask to right shift for allow flags.
**/
public static final int ALLOW_SHIFT = 8;

/**
	Allow dialog.
**/
public static final int ALLOW_DIALOG = 0xF000;
/**
	Allow push/pop.
**/
public static final int ALLOW_PUSH = 0x0300;
/**
	Allow shutdown.
**/
public static final int ALLOW_SHUTDOWN = 0x8000;
/**
	Allow acquire.
**/
public static final int ALLOW_ACQUIRE = 0x4000;
/**
	Allow kill administrative.
**/
public static final int ALLOW_KILL_ADM = 0x2000;
/**
	Allow kill all.
**/
public static final int ALLOW_KILL_SQL = 0x1000;
/**
	Allow kill.
**/
public static final int ALLOW_KILL = ALLOW_KILL_ADM | ALLOW_KILL_SQL;
/**
	Allow rollback commands.
**/
public static final int ALLOW_ROLLBACK = 0x0C00;

/**
	Allow dialog mask.
**/
public static final int ALLOW_DIALOG_MASK = ALLOW_DIALOG | ALLOW_SHUTDOWN | ALLOW_ACQUIRE | ALLOW_KILL | ALLOW_ROLLBACK;
/**
	Allow push mask.
**/
public static final int ALLOW_PUSH_MASK = ALLOW_PUSH;

/**
	Allow create user.
**/
public static final int ALLOW_CREATE_USER = 0x10000;
/**
	Allow drop user.
**/
public static final int ALLOW_DROP_USER = 0x20000;
/**
	Allow alter priv.
**/
public static final int ALLOW_ALTER_PRIV = 0x40000;
/**
	Allow alter password.
**/
public static final int ALLOW_ALTER_PWD = 0x80000;

/**
	Allow user mask.
**/
public static final int ALLOW_USER_MASK = ALLOW_CREATE_USER | ALLOW_DROP_USER | ALLOW_ALTER_PRIV | ALLOW_ALTER_PWD;

/**
	Allow grant and revoke
**/
public static final int ALLOW_GRANT = 0x100000;

/**
	Allow all privileges.
**/
public static final int ALLOW_ALL = ALLOW_DIALOG_MASK | ALLOW_PUSH_MASK | ALLOW_USER_MASK | ALLOW_GRANT;
/**
	Allow no change privileges.
**/
public static final int ALLOW_NO_CHANGE = 0x200000;

/**
	Query code for the engine level.
**/
public static final int INFO_ENGINE_LEVEL = 1;
/**
	Engine level.
**/
public final static Integer ENGINE_LEVEL = new Integer(303);

/**
	The base statistics class.
**/
public static final String BASE_STATISTICS = "COM.RalbeTo.DBSystem.BaseStatistics";

/**
	Special statistics reference.
**/
public static DBStatistics statistics = null;

/**
	Serverwide break active flag.
**/
public static volatile boolean serverBreak = false;

/**
	Specifics for sort().
**/
public static int sortFactor = 8192;
/**
 * These defaults stay in effect for server modes that init does not list.
 */
public static int sortMin = 4;

/**
	Resource table keyed by implementation.
**/
static Hashtable resourceTab = new Hashtable();

/**
	Jit table.
**/
static Hashtable jitTab = new Hashtable();

/**
	First time in init.
**/
protected static boolean firstTime = true;

/**
	Server break code.
**/
protected static int serverBreakCode = 0;

protected static DBIndirectClass jit = new DBIndirectClass("COM.RalbeTo.DBSystem.DBJitCtl", 11);

static final int BYTEMASK = 0xFF;
static final int BITSIZE = 8;

static final byte[] maskTab = {
	11, 6, 14, 2, 9, 15, 1, 5, 8, 13, 7, 14, 3, 10, 9, 0
};

/**
	Lazily resolved class object of DBSystem, used as the jit table monitor.
**/
static Class dbSystemClass;

// ***********************************************
// Static object implementation
// ***********************************************

public
static
void attach(DBStnt stnt, DBImpl imp, DBAccessor acc)
throws DBException {
	DBResource res;
	synchronized (resourceTab) {
		// At most one resource is created per implementation. A null from makeResource returns
		// with the table and accessor untouched.
		if ((res = (DBResource)resourceTab.get(imp)) == null) {
			res = imp.makeResource(stnt);
			if (res != null) resourceTab.put(imp, res);
			else return;
		}
		// Marked under the lock, so no other attach for the same implementation runs between
		// lookup and mark.
		res.setAttach();
	}
	acc.setResource(res);
	res.attach(stnt, acc);
}

public static
void checkBreak()
throws DBException {
	if (serverBreak) {
		DBException e = new DBException(serverBreakCode, "Server Fatal");
		e.setBreak();
		throw e;
	}
}

static
Class classForName(String cName) {
	try { return Class.forName(cName); }
	catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
}

/**
	Close down all resources of the statement's database.
**/
public
static
void closeDown(DBStnt stnt)
throws DBException {
	//
	// Close down system catalogs
	//
	stnt.session.catalog.tabResource.closeDown(stnt);
	stnt.session.catalog.ndxResource.closeDown(stnt);
	//
	// The rest
	//
	int i, imax;
	Vector key = new Vector();
	// Whenever a resource's closeDown returns true, the key list is rebuilt and the scan starts
	// over. The loop ends only after a pass in which every key was removed, either for returning
	// false or for having no entry.
	do {
		resourceKeys(stnt, key);
		for (i = 0, imax = key.size(); i < imax; i++) {
			Object obj = key.elementAt(i);
			DBResource res = (DBResource)resourceTab.get(obj);
			// Traced before the null check, so a key whose entry is already gone shows as null.
			stnt.session.tracel(1, 0, "closeDown " + res);
			if (res != null && res.closeDown(stnt)) {
				key.removeAllElements();
				break;
			} else resourceTab.remove(obj);
		}
	} while (i < imax);
	// Empties the table of the entries whose implementation refers to this database.
	key.removeAllElements();
	resourceKeys(stnt, key);
	for (i = 0, imax = key.size(); i < imax; i++) resourceTab.remove(key.elementAt(i));
}

/**
	Scramble the characters of a string in 16 bit groups.
**/
public
static
String code(String text, int xor, int add) {
	byte[] b = new byte[text.length()];
	// This getBytes keeps only the low 8 bits of each char, and new String(b, 0) zeroes each high
	// byte, so chars above 255 do not survive. Each pair of chars forms one 16-bit group.
	text.getBytes(0, text.length(), b, 0);
	code(b, 0, b.length, xor, add, 2, 16, 0xFFFFL);
	return new String(b, 0);
}

/**
	Scramble bytes in place in groups of the given byte width; the bits of xor select
	the transformation steps. A remainder shorter than a group is done byte by byte.
**/
public
static
void code(byte[] b, int offset, int length, int xor, int add, int bytes, int bits, long bitMask) {
	// Derived per call, so the byte-wise remainder recomputes it as 8 - add.
	long sub = bits - add;
	while ((length -= bytes) >= 0) {
		int i = 0; long val = 0L;
		while (i < bytes) val = (val << BITSIZE) | (b[i++ + offset] & 255L);
		long code = xor; int j = BITSIZE - 1;
		// Each bit of xor, lowest first, selects one step. Bits 0 to 6 run steps 6 down to 0, and
		// bit 7 is skipped while the counter resets to 16. Bits 8 to 23 then run steps 15 down to
		// 0, and the cycle repeats. Steps 7 and 9 have no case and do nothing. With xor = 3 only
		// steps 6 and then 5 run, and xor = 0 changes nothing. xor must not be negative: it
		// sign-extends into code, and the arithmetic shift never reaches zero.
		do { if (j-- == 0) j = 16;
			else if ((code & 1) != 0) switch (j) {
			// Table entries are below 16 and are indexed by the low four bits before the XOR, so
			// the looked-up value lands only in the top four bits of the group.
			case 0: case 15: val ^= (0x428190L & bitMask) ^ ((long)maskTab[(byte)val & 15] << (bits - 4)); break;
			// Rotations come in opposite pairs: 1 and 13 by 6, 14 and 2 by 5, 3 and 12 by add. The
			// last pair relies on sub = bits - add, so add has to lie between 0 and bits.
			case 1: val = ((val << 6) | (val >> (bits - 6))) & bitMask; break;
			case 2: val = ((val << (bits - 5)) | (val >> 5)) & bitMask; break;
			case 3: val = ((val << add) | (val >> (int)sub)) & bitMask; break;
			// Adds add modulo 2^bits, then inverts; case 11 undoes this. With 16 bits, 0xFFF0 plus
			// 0x20 wraps to 0x0010 and inverts to 0xFFEF, and case 11 turns 0xFFEF back into
			// 0xFFF0.
			case 4: { val += add; if (val > bitMask) val -= bitMask + 1; val ^= bitMask; break; }
			case 5: case 8: val ^= (0x5a5a5a5aL & bitMask); break;
			case 6: { val ^= (~0x6789abcdL & bitMask); val ^= (val << (bits / 2)) & bitMask; break; }
			case 10: { val ^= ((0xffffffff98765432L ^ (val << (bits / 2))) & bitMask); break; }
			case 11: { val ^= bitMask; val -= (val >= add) ? add : add - (bitMask + 1); break; }
			case 12: val = ((val << (int)sub) | (val >> add)) & bitMask; break;
			case 13: val = ((val << (bits - 6)) | (val >> 6)) & bitMask; break;
			case 14: val = ((val << 5) | (val >> (bits - 5))) & bitMask; break;
			} } while ((code >>= 1) != 0);
		i = bytes; while (i-- > 0) { b[i + offset] = (byte)val; val >>= BITSIZE; }
		offset += bytes;
	}
	// length now holds the 0 to bytes-1 bytes left over, scrambled one at a time with 8-bit steps
	// and mask 255. A 5-byte input with bytes = 2 gives two 16-bit groups and one single byte.
	if ((length += bytes) > 0) code(b, offset, length, xor, add, 1, 8, 255L);
}

/**
	Drop a table's files, through its resource if one is open.
**/
public
static
void drop(DBStnt stnt, String path, String name, int extcode, int type, String uid) {
	int fi;
	// Types 5 and 6 pass 2 to both the metadata and the implementation; every other type passes 1.
	switch (type) { case 5: case 6: fi = 2; break;
	default: fi = 1; }
	DBImpl imp = new DBImplFile(stnt, stnt.session.getDataSpace(path, extcode),
		new DBMetaFile(null, path, name, 0, 0, new ColDescr[0], fi), fi);
	DBResource res;
	// An open resource is found only when this newly built implementation equals, as a Hashtable
	// key, the one stored by attach. A failing drop is ignored and the entry is still removed.
	// Without a resource the files are deleted through the implementation.
	if ((res = (DBResource)resourceTab.get(imp)) != null) {
		try { res.drop(stnt, uid); } catch (DBException e) { }
		remove(res);
	} else imp.delete();
}

/**
	Trace num blanks.
**/
public
static
void fill(int flag, ValueStack stack, int num) {
	for (int i = 0; i < num; i++) stack.trace(flag, 0, " ");
}

/**
	Clean the logs of all file resources.
	The files are collected under the resource table lock and cleaned outside of it.
**/
public
static
void flushLog(DBSession session)
throws DBException {
	int i, imax;
	Vector vect = new Vector();
	synchronized (resourceTab) {
		Enumeration obj;
		obj = resourceTab.elements();
		while (obj.hasMoreElements()) try {
			Object impl;
			if ((impl = obj.nextElement()) instanceof DBFile) vect.addElement(impl);
		} catch (NoSuchElementException e) { }
	}
	for (i = 0, imax = vect.size(); i < imax; i++) ((DBFile)vect.elementAt(i)).cleanLog(session);
}

public
static
Jit getJit(DBStnt stnt, DBMeta meta) {
	return (meta instanceof DBMetaFile) ? getJit(stnt, ((DBMetaFile)meta).fileName): null;
}

public
static
Jit getJit(DBStnt stnt, String fileName) {
	Jit jit_c;
	// Jits are used only in cache mode 9; any other mode returns null.
	if (stnt.session.cacheMode == 9) {
		// The monitor is DBSystem's own Class object, resolved on first use. classForName turns a
		// missing class into NoClassDefFoundError.
		synchronized (dbSystemClass != null ? dbSystemClass: (dbSystemClass = classForName("COM.RalbeTo.DBSystem.DBSystem"))) {
			if ((jit_c = (Jit)jitTab.get(fileName)) == null) {
				jit_c = (Jit)jit.makeInstance(stnt.session, new Object[] { fileName });
				// A null instance is not cached, so the next call for this file tries again.
				if (jit_c != null) jitTab.put(fileName, jit_c);
			}
		}
	} else jit_c = null;
	return jit_c;
}

/**
	Get the implementation's Resource.
**/
public
static
DBResource getResource(DBImpl imp) {
	return (DBResource)resourceTab.get(imp);
}

/**
	Get the resource table.
**/
public
static
Hashtable getResourceTab() {
	return resourceTab;
}

/**
	Get current system implementation information.
**/
public
static
Object getSystemInfo(int query) {
	switch (query) {
	case INFO_ENGINE_LEVEL: return ENGINE_LEVEL;
	default: return null; }
}

/**
	Initialize the server.
**/
public
static synchronized
void init(DBCtl ctl) {
	// Only the first call configures anything; later calls change nothing.
	if (firstTime) {
		firstTime = false;
		String sclass = null;
		// Modes 10 to 13 name the base statistics class; unlisted modes keep the defaults 8192 and
		// 4.
		switch (ctl.getFlag(4)) {
		case 1:
			sortFactor = 4096; sortMin = 3; break;
		case 2:
			sortFactor = 4096; sortMin = 3; break;
		case 3: case 4: case 5:
			sortFactor = 8192; sortMin = 4; break;
		case 6: case 7: case 8: case 9:
			sortFactor = 8192; sortMin = 4; break;
		case 10:
			sclass = BASE_STATISTICS; sortFactor = 16384; sortMin = 4; break;
		case 11:
			sclass = BASE_STATISTICS; sortFactor = 32768; sortMin = 8; break;
		case 12:
			sclass = BASE_STATISTICS; sortFactor = 65536; sortMin = 16; break;
		case 13:
			sclass = BASE_STATISTICS; sortFactor = 65536; sortMin = 32; break;
		case 14:
			sortFactor = 32768; sortMin = 8; break; }
		if (sclass != null) statistics = (DBStatistics)new IndirectClass(sclass).getInstance();
		// Falls back to plain statistics when no class was named or the named one yielded null.
		if (statistics == null) statistics = new DBStatistics();
		PrintWriter out;
		if ((out = ctl.getDebugOut(0L)) != null) {
			out.println("DBSystem init " + "serverMode=" + ctl.getFlag(4)); }
	}
}

/**
	Evaluate parsed expression..
**/
public
static
Value interpretBool(ValueStack stack, Interpretable[] exec)
throws DBException {
	// The program must leave its result on top of the stack.
	interpreter(stack, exec);
	return stack.popValue();
}

/**
	Evaluate parsed expression.
**/
public
static
void interpreter(ValueStack stack, Interpretable[] exec)
throws DBException {
	int i = 0;
	while (i < exec.length) exec[i++].exec(stack);
}

/**
	SQL LIKE match of subject from sp against pattern from pp, with esc as escape character.
**/
public
static
boolean like(String subject, int sp, String pattern, int pp, char esc) {
	char c;
	// '_' matches any one character and '%' any run, including an empty one. A character after esc
	// is compared literally. "abc" matches "a%c" and "a_c" but not "a_".
	while (sp < subject.length()) {
		if (pp >= pattern.length()) return false;
		switch (c = pattern.charAt(pp++)) {
		case '_': break;
		case '%':
			boolean result;
			// Tries every start from sp up to subject.length(); the last start lets '%' take the
			// whole rest.
			do result = like(subject, sp++, pattern, pp, esc);
			while (!result && sp <= subject.length());
			return result;
		default:
			// An esc as the last pattern character is compared as itself.
			if (c == esc && pp < pattern.length()) c = pattern.charAt(pp++);
			if (c != subject.charAt(sp)) return false; }
		sp++;
	}
	while (pp < pattern.length() && pattern.charAt(pp) == '%') pp++;
	return pp >= pattern.length();
}

/** 
	Control completion of constraints by finding next read tab or ndx.
**/
public
static
int postConstraint(ValueStack stack, DBTable tab, DBConstraint[] cstr, int start, int mode)
throws DBException {
	int success = 0;
	// start is the one-based index from preConstraint, so 0 or a negative value does nothing.
	// success is never changed, so this always returns 0.
	if (start > 0) {
		int orig = -1;
		ValueBuffer[][] key = null;
		start -= 1;
		for (int i = start; success == 0 && i < cstr.length; i++) {
			// At the first constraint with bit 0x200, the keys of it and of every later constraint
			// are copied from ctl.save. For a mode result of 4, a second copy is taken from tab.
			if ((cstr[i].mode & 0x200) != 0 && key == null) {
				orig = i;
				key = new ValueBuffer[cstr.length - orig][];
				for (int j = 0; j < key.length; j++) {
					key[j] = new ValueBuffer[2];
					DBConstraint ob = cstr[j + orig];
					key[j][0] = new ValueBuffer(ob.ref.count);
					ob.ref.move(key[j][0], ob.ctl.save, ob.ref.count);
					if ((ob.mode & mode) == 4) {
						key[j][1] = new ValueBuffer(ob.ref.count);
						ob.ref.move(key[j][1], tab, ob.ref.count); }
				}
			}
			boolean match = true;
			DBConstraint cstr_c; int mode_c;
			switch (mode_c = (cstr_c = cstr[i]).mode & mode) {
			// Mode results 2 and 16 need no work here.
			case 2: case 16: break;
			default:
				ValueBuffer mem = new ValueBuffer(cstr_c.ctl.save.size());
				while (success == 0) {
					if (match) {
						// Each fresh search starts from the copied key.
						if (key != null) cstr_c.ctl.move(cstr_c.ctl.save, key[i - orig][0], cstr_c.ctl.count);
						if (cstr_c.ctl.find(false, cstr_c.ctl.count) != 0) break;
						match = false;
					} else if (cstr_c.ctl.next(false) != 0 || (cstr_c.ctl.
							compare(cstr_c.ctl.save, cstr_c.ctl, cstr_c.ctl.count) & 0x22) == 0) break;
					// Only rows with a positive tag whose base row is fetched are processed.
					if (cstr_c.ctl.tag() > 0 && cstr_c.tab.fetchBase(cstr_c.ctl.tag(), true) == 0) {
						switch (mode_c) {
						case 4:
							if (key == null) {
								cstr_c.ref.move(cstr_c.ref.save, tab, cstr_c.ref.count);
								cstr_c.ctl.move(cstr_c.tab, cstr_c.ref.save, cstr_c.ctl.count);
							} else cstr_c.ctl.move(cstr_c.tab, key[i - orig][1], cstr_c.ctl.count);
							break;
						case 32:
							break;
						default:
							cstr_c.ctl.mark((byte)2, cstr_c.tab, cstr_c.ctl.count); }
						if (mode_c != 32) {
							// ctl.save is swapped out around the nested calls and swapped back, so
							// the key used afterwards by next and compare is preserved.
							mem.swap(cstr_c.ctl.save);
							int un_success;
							// Nested calls use mode 14 to update and 112 to purge. A negative
							// preConstraint result skips the write.
							if ((un_success = preConstraint(stack, cstr_c.tab, cstr_c.constraint, 14)) >= 0) {
								if (cstr_c.tab.updateBase() == 0) {
									postConstraint(stack, cstr_c.tab, cstr_c.constraint, un_success, 14); }
							}
							mem.swap(cstr_c.ctl.save);
						} else {
							int delete_success;
							if ((delete_success = preConstraint(stack, cstr_c.tab, cstr_c.constraint, 112)) >= 0) {
								if (cstr_c.tab.purgeBase() == 0) {
									postConstraint(stack, cstr_c.tab, cstr_c.constraint, delete_success, 112); }
							}
						}
						// With bit 0x200 the next pass searches again from the saved key instead
						// of calling next.
						match = (cstr_c.mode & 0x200) != 0;
					}
				}
			}
		}
	}
	return success;
}

/**
	Control completion of constraints by finding next tab written by table. Since tab has not
	been written, the original value is still available via tab.setOld().
**/
public
static
int preConstraint(ValueStack stack, DBTable tab, DBConstraint[] cstr, int mode)
throws DBException {
	// Returns -1 when a check fails and 0 when no constraint needs postConstraint. Otherwise it
	// returns one plus the index of the first one that does.
	int success = 0;
	if (cstr != null) {
		for (int i = 0; success >= 0 && i < cstr.length; i++) {
			DBConstraint cstr_c = cstr[i];
			// Constraints with a 0x80080 bit are tested only in mode 14 and only when their ctl
			// columns changed.
			if ((cstr_c.mode & 0x80080) != 0) {
				if (mode == 14 && testUpdate(tab, cstr_c.ctl)) {
					if (!testConstraint(stack, cstr_c.ctl, tab, (((KeyedAccess)cstr_c.ctl).mode & 0x100) != 0
							? tab: null, cstr_c.ref)) success = -1; }
			} else if (mode == 112 || testUpdate(tab, cstr_c.ref)) {
				if (((cstr_c.mode ^ 0x12) & mode) != 0) {
					if (success == 0) {
						// setOld returns the prior state and setNew restores it, so old row values
						// are visible only between the two calls.
						boolean test = tab.setOld();
						// Done once, for this and every later qualifying constraint, while the old
						// row is visible.
						for (int j = i; j < cstr.length; j++) {
							DBConstraint cstr_c1 = cstr[j];
							if (((cstr_c1.mode ^ 0x12) & mode) != 0) cstr_c1.ref.save(cstr_c1.ctl.save, tab);
						}
						tab.setNew(test);
						success = i + 1;
					}
					// Scanning stops here unless (mode & 0x70) is 16 or (mode & 0xe) is 2.
					if ((cstr_c.mode & 0x70) != 16 && (cstr_c.mode & 0xe) != 2) break;
				} else {
					DBTable test_tab = (cstr_c.mode & 0x100) != 0 && (mode == 112 ||
							testUpdate(tab, cstr_c.ctl)) ? tab: null;
					boolean test = tab.setOld();
					if (testConstraint(stack, cstr_c.ref, tab, test_tab, cstr_c.ctl)) success = -1;
					tab.setNew(test);
				}
			}
		}
	}
	return success;
}

/**
	Publish Constraint in human readable format.
**/
public
static
void publishConstraint(int flag, ValueStack stack, DBConstraint cstr,
int numTabs) {
	publishConstraint(flag, stack, cstr, numTabs, new Vector());
}

protected
static
void publishConstraint(int flag,
ValueStack stack,
DBConstraint cstr,
int numTabs,
Vector key) {
	fill(flag, stack, numTabs);
	stack.tracel(flag, 0, "(" + Value.toHex(cstr.mode, 6) + ") " + cstr.toString());
	fill(flag, stack, numTabs + 1);
	stack.tracel(flag, 0, "Tab: " + cstr.tab);
	fill(flag, stack, numTabs + 1);
	stack.tracel(flag, 0, "Ctl: " + cstr.ctl + "(" + (cstr.ctl == null ? null :
		!(cstr.ctl instanceof KeyedNdx) ? (Object)cstr.ctl.getResource():
		((KeyedNdx)cstr.ctl).tab) + ")");
	if (cstr.ctl != null) cstr.ctl.publish(flag, stack, numTabs + 2);
	fill(flag, stack, numTabs + 1);
	stack.tracel(flag, 0, "Ref: " + cstr.ref + "(" + (cstr.ref == null ? null :
		!(cstr.ref instanceof KeyedNdx) ? (Object)cstr.ref.getResource():
		((KeyedNdx)cstr.ref).tab) + ")");
	if (cstr.ref != null) cstr.ref.publish(flag, stack, numTabs + 2);
	publishConstraint(flag, stack, cstr.constraint, numTabs + 1, key);
}

/**
	Publish Constraints in human readable format.
**/
public
static
void publishConstraint(int flag, ValueStack stack, DBConstraint[] cstr,
int numTabs) {
	publishConstraint(flag, stack, cstr, numTabs, new Vector());
}

protected
static
void publishConstraint(int flag, ValueStack stack, DBConstraint[] cstr,
int numTabs, Vector key) {
	fill(flag, stack, numTabs);
	// key holds the arrays on the current path, so an array met again below itself is marked with
	// * and not expanded. It is removed on the way out, so a shared array in another branch still
	// prints in full.
	for (int i = 0; i < key.size(); i++) {
		if (cstr == key.elementAt(i)) {
			stack.tracel(flag, 0, "*[" + cstr.length + "] Constraints: " + cstr);
			return; }
	}
	key.addElement(cstr);
	stack.tracel(flag, 0, "[" + (cstr != null ? cstr.length: 0) + "] Constraints: " + cstr);
	if (cstr != null) {
		for (int i = 0; i < cstr.length; i++) {
			publishConstraint(flag, stack, cstr[i], numTabs + 1, key); }
	}
	key.removeElementAt(key.size() - 1);
}

/**
	Remove accessor from resource.
**/
public
static
boolean remove(DBAccessor acc)
throws DBException {
	boolean found;
	// Locking the accessor keeps two removes from both detaching it. Returns false when it had no
	// resource.
	synchronized (acc) {
		DBResource res;
		if (found = (res = acc.getResource()) != null) {
			res.remove(acc.getAccessor());
			acc.setResource(null);
		}
	}
	return found;
}

/**
	Remove resource from resource table.
**/
public
static
void remove(DBResource res) {
	resourceTab.remove(res.getImpl());
}

/**
	Collect the implementations that belong to the statement's database.
**/
protected
static
void resourceKeys(DBStnt stnt, Vector key) {
	Object monitor = stnt.session.control.getCatalogMonitor();
	synchronized (resourceTab) {
		Enumeration obj;
		obj = resourceTab.keys();
		while (obj.hasMoreElements()) try {
			DBImpl impl;
			// Matched by identity against the session's catalog monitor.
			if (monitor == (impl = (DBImpl)obj.nextElement()).getDatabaseReference()) key.addElement(impl); }
		catch (NoSuchElementException e) { }
	}
}

/**
	Update server specific break condition.
**/
public
synchronized
static
void setBreak(int flag) {
	// A nonzero flag raises the volatile break, which checkBreak turns into an exception with this
	// code; 0 clears it.
	serverBreakCode = flag;
	serverBreak = serverBreakCode != 0;
}

public
static
void setKey(DBStnt stnt, DBMeta meta, String tabFile) {
	Jit jit_c;
	if ((jit_c = getJit(stnt, meta)) != null) jit_c.setKey(stnt, meta, getJit(stnt, tabFile));
}

public
static
boolean testConstraint(ValueStack stack, KeyedAccess ref, Bufferable tab, DBTable lockTab, KeyedAccess chk)
throws DBException {
	boolean fail;
	// A mark in the ref columns fails at once. With lockTab and a 0x80080 bit, a compare showing
	// bits 0x22 also fails; otherwise findOther decides, given lockTab's tag or 0.
	if ((fail = ref.anyMark(tab, ref.count)) == false) {
		ref.load(stack, tab, ref.count);
		chk.store(stack, chk.save, chk.count);
		if (lockTab == null || (chk.mode & 0x80080) == 0 || !(fail =
			(chk.compare(tab, chk.save, chk.count) & 0x22) != 0)) {
			fail = chk.findOther(lockTab != null ? lockTab.getTag(): 0L); }
	}
	return fail;
}

protected
static
boolean testUpdate(DBTable tab, Keyed ctl) {
	// Copies the ctl columns of the old row into ctl.save. Returns true when comparing them with
	// the new row gives bits other than 0x22.
	boolean test = tab.setOld();
	ctl.move(ctl.save, tab, ctl.count);
	tab.setNew(test);
	return (ctl.compare(tab, ctl.save, ctl.count) & ~0x22) != 0;
}

}
