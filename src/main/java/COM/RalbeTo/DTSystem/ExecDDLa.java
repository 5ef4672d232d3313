/*
 * Carries out the create user, drop user and alter user statements. exec picks the handler through
 * ddTable, and init must first store the owning ExecDDL in ddlMain. Each handler checks the
 * session's privilege bits and looks the user up with udtSearch, which pops the name pushed just
 * before it. It then inserts, updates or purges the user through values pushed on the shared
 * ValueStack. Dropping a user first runs dropSchema, which scans the tables and domains catalogs
 * with tdsScan and dcsScan; the scan executors for these are built once and cached on the
 * DTSystem.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;

public class ExecDDLa extends ExecDDLr implements Loadable
{	public static Hashtable ddTable = new Hashtable();
	static {
		ddTable.put("createuser", new Integer(20));
		ddTable.put("dropuser", new Integer(21));
		ddTable.put("alteruser", new Integer(23));
	}

	/**
	 * Every handler reaches the session, system, statement node and logging through this, so exec
	 * needs init to have run.
	 */
	ExecDDL	ddlMain;

	/**
	 * Created on the first domain that dropSchema meets. classDDLCollected records that attempt,
	 * so makeInstance runs at most once even when it yields null.
	 */
	protected Executable classDDL = null;
	protected boolean classDDLCollected = false;


	/**
	 * Changes either the access rights or the password of the user in edge[0], depending on the
	 * type of edge[1]. The session must be that user or hold 0x40000 for rights or 0x80000 for a
	 * password. A rights change also needs every requested bit plus 0x100000 in the session's
	 * privileges. Returns 0, -51 when refused, -54 when the update fails, or 1 when the user is
	 * not found.
	 */
	protected int alterUser(DTSystem s, ValueStack stack, Node n) throws DBException {
		int	rc = 0;

		Edge	offset = n.edge[0];
		String	userName = (String)n.edge[0].obj;
		boolean	same = s.session.currentUser.equals(userName);

		int privileges = s.session.privileges;

		Value		v = (Value)n.edge[1].obj;
		// A non-string value carries access rights, a string carries a new password
		boolean		isRights =
				((v.getType()) & ~0x00F) != 64;
		// With more than two edges the given rights are removed instead of added
		boolean	isGrant = !(n.edge.length <= 2);

		if (!(same || (privileges & ( isRights ?
			0x40000 :
			0x80000)) != 0))
			rc = -51;
		else {
			String pass = null;
			int	pp = -1;

			if (isRights) {
				pp = v.toLong().intValue();
				if (!((privileges & pp) == pp) ||
					!((privileges & 0x100000) != 0))
					rc = -51;
			} else {
				pass = v.toString();
				if (pass.length() > 0)
				{
					// Only a non-empty password is encoded; an empty one is stored as the empty
					// string.
					pass = DBSystem.code(pass,
						(int)ddlMain.session.control.getEncryptDecrypt(
						2) & 0x7FFFFFFF,
						1);
				}
			}
			if (rc == 0) {
				stack.pushValue((byte)66, userName);
				// On a match, four values are left on the stack: the top two are discarded, then
				// come the old rights and the old encoded password.
				if (udtSearch(s, stack)) {
					stack.popValue();
					stack.popValue();
					v = stack.popValue(); // the old access rights
					int oldRights = v.toLong().intValue();
					Value pw = stack.popValue(); // the old password (encoded)
					if (isRights) {
						int rights = 0;
						if (isGrant) {
							// Removing rights from a user whose old rights carry 0x200000 is
							// refused. The new value is still computed, but rc stops the update
							// below.
							if ((oldRights & 0x200000) != 0) {
								rc = -51;
							}
							// remove the given rights
							rights = oldRights & ~pp;
						} else
						// add the given rights
						{
							// Adding pp 0x4 to old rights 0x3 gives 0x7; in the removing branch
							// above, pp 0x1 taken from 0x3 leaves 0x2.
							rights = oldRights | pp;
						}
						// pw still holds the old encoded password, so a rights change writes the
						// password back unchanged.
						v = new ValueDescr((byte)19,
							new Long(rights));
					}
					else
					{
						// v still holds the old rights popped above, so a password change keeps
						// the rights. Another user's password can be replaced only when their old
						// rights lack 0x200000.
						if (same || (oldRights & 0x200000) == 0) {
							pw = new ValueDescr((byte)66, pass);
						} else {
							rc = -51;
						}
					}
						// The update takes the name, the rights and the password, pushed in this
						// order.
						if (rc == 0) {
							stack.pushValue((byte)66, userName);
							stack.pushValue(v); // access rights
							stack.pushValue(pw); // encoded password
							if (!udtUpdate(ddlMain, s, stack, true)) {
								rc = -54;
							}
						}
				} else {
					rc = 1;
				}
			}
		}
		return (rc);
	}

	/**
	 * Adds a user with the rights in edge[1], the optional catalog in edge[2] and the optional
	 * password in edge[3]. Returns -67 for a reserved name, -69 for an unknown catalog, and -51
	 * when the session lacks the privileges. Returns 4 when the user exists or the insert fails,
	 * otherwise 0.
	 */
	protected int createUser(DTSystem s, ValueStack stack, Node n)
		throws DBException {
		int	rc = 0;

		String	userName = (String)n.edge[0].obj;

		// Reserved names cannot be used as user names
		if (userName.equals("public") || userName.equals("_system") ||
			userName.equals("definition_schema") || userName.equals("information_schema"))
			return (-67);

		String	userCatalog;

		// A null catalog edge falls back to the session's own catalog, which skips the isCatalog
		// check.
		if (n.edge[2].obj == null)
			userCatalog = ddlMain.session.userCatalog;
		else
		{
			userCatalog = (String)n.edge[2].obj;
			if (!ddlMain.session.control.isCatalog(userCatalog))
				return(-69);
		}

		stack.pushValue((byte)66, userName);

		// The existing user's four values are discarded before rc 4 is returned.
		if (udtSearch(s, stack)) {
			stack.popValue();
			stack.popValue();
			stack.popValue();
			stack.popValue();	// User already exists
			rc = 4;
		} else {

			Value accessRights = (Value)n.edge[1].obj;

			String password;
			if (n.edge.length > 3)
				password = n.edge[3].obj.toString();
			else
				password = "";

			if (password.length() > 0)
				password = DBSystem.code(password,
					(int)ddlMain.session.control.getEncryptDecrypt(
						2) & 0x7FFFFFFF,
					1);

			int privileges = s.session.privileges;
			int ar = accessRights.toLong().intValue();
			// The session must hold every bit of the new rights and 0x10000, and also 0x100000
			// unless the new rights are 0. Example: a session with 0x110003 may create rights 0x3,
			// while a session with 0x10003 may create only rights 0.
			if (!((privileges & ar) == ar &&
				((ar == 0 ||
				(privileges & 0x100000) !=
				0) &&
				(privileges & 0x10000) != 0))) {
				rc = -51;
			} else {
				// The insert takes the catalog, the name twice, the rights and the password,
				// pushed in this order.
				stack.pushValue((byte)66, userCatalog);
				stack.pushValue((byte)66, userName);
				stack.pushValue((byte)66, userName);
				stack.pushValue(accessRights);
				stack.pushValue((byte)66, password);

				s.tracel(0, new StringBuffer(
					"privileges=").
					append(Value.toHex(
					ar, 8)).toString());

				if (udtInsert(ddlMain, s, stack) == false) {
					rc = 4;
				}
			}
		}

		return (rc);
	}

	/**
	 * Pops two values into bind slots 1 and 0, so the top of the stack goes to slot 1, then runs
	 * the domains scan through ExecDDLx.scanDB. The index executor is built on the first call only
	 * and cached in s.dcs. It is built over the s.bind slots, which this method refills before
	 * every scan.
	 */
	protected boolean dcsScan(DTSystem s, ValueStack stack, boolean forUpdate)
		throws DBException {
		s.bind.putValue(stack.popValue(), 1, 0x00);
		s.bind.putValue(stack.popValue(), 0, 0x00);
		if (s.dcs == null) {
			KeyDescr[] proKey = {
				new KeyDescr((byte)69, 10, 1, true), new KeyDescr(
					(byte)69, 10, 0x0B,
					true), new KeyDescr(
					(byte)69, 10, 0x15,
					true)};
			DBMetaKeyed okdx = new DBMetaKeyed(DBUserCatalog.idx, "",
				"n6144.ndx", 512,
				39, 0x00,
				0, null, 1, 2, proKey,
				s.session.indexMeta);
			DBTable order = new DBMetaVariable(DBUserCatalog.id,
				"", "t12.tab",
				2048, 105, 10,
				105, new DBMetaObject(DBUserCatalog.ido, "", "t12.dat"),
				DBUserCatalog.
				DOMAINS_COLUMNS, new DBMeta[] {okdx}, s.session.catMeta).makeTable(
				s, 0x00);
			order.link = s.head;
			s.head = order;
			order.open(1);
			Interpretable[] pat = new Interpretable[3];
			pat[0] = new StackBuffer(s.bind, 0, 1);
			pat[1] = new StackBuffer(order, DBUserCatalog.
				DOMAINS_COLUMNS[0], 1);
			pat[2] = DBUserCatalog.makeComp(2);
			// pat1 compares bind slot 1 with column 1 and joins that with pat, which compares slot
			// 0 with column 0. Each match yields column 2.
			Interpretable[] pat1 = new Interpretable[4];
			pat1[0] = new StackBuffer(s.bind, 1, 1);
			pat1[1] = new StackBuffer(order,
				DBUserCatalog.DOMAINS_COLUMNS[1], 1);
			pat1[2] = DBUserCatalog.makeComp(2);
			pat1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(pat);
			Interpretable[] key = new Interpretable[2];
			key[0] = new StackBuffer(s.bind, 0, 1);
			key[1] = new StackBuffer(s.bind, 1, 1);
			Interpretable[] item = new Interpretable[1];
			item[0] = new StackBuffer(order,
				DBUserCatalog.DOMAINS_COLUMNS[2], 1);
			s.dcs = new ExecExec(new ExecIndex(order, order.head, key,
				pat1), item);
		}
		return (ExecDDLx.scanDB(stack, s.dcs, forUpdate));
	}

	/**
	 * Scans the tables and views first, then the domains, looping while rc stays 0 until a scan
	 * returns false. With dropClass true nothing is dropped: the first table or view found gives
	 * -52 and the first domain gives -59. With dropClass false each table or view goes to
	 * ddlMain.dropTableOrView and each domain to classDDL.
	 */
	protected int dropSchema(DTSystem s, ValueStack stack,
		boolean dropClass) throws DBException {
		int	rc = 0;

		Interpretable	repeatTable = new StackCtl(1, 0x01);
		Interpretable	repeatDomain = new StackCtl(0x02, 0x01);

		// Drop the tables and views of the schema
		while (rc == 0) {
			repeatTable.exec(stack);
			repeatTable.exec(stack);
			repeatTable.exec(stack);
			repeatTable.exec(stack);
			if (tdsScan(s, stack, true) == false) {
				stack.pop();
				stack.pop();
				break;
			}
			if (dropClass) {
				stack.pop();
				stack.pop();
				stack.pop();
				stack.pop();
				rc = -52;
			} else {
				rc = ddlMain.dropTableOrView(s, stack);
			}
		}

		// Drop the domains of the schema
		while (rc == 0) {
			repeatTable.exec(stack);
			repeatTable.exec(stack);
			if (dcsScan(s, stack, true) == false)
				break;

			if (dropClass) {
				rc = -59;
			} else {
				if (!classDDLCollected)
				{
					classDDLCollected = true;
					classDDL = (Executable) ExecDDL.classDDL.makeInstance(new Object[]{ddlMain});
				}
				if (classDDL != null)
				{
					Edge[] tag = new Edge[3];
					repeatDomain.exec(stack);
					repeatDomain.exec(stack);
					repeatDomain.exec(stack);
					// The three values are popped in reverse, so tag holds them in the order they
					// were pushed.
					tag[2] = new Edge(7,
						stack.popValue().toString());
					tag[1] = new Edge(7,
						stack.popValue().toString());
					tag[0] = new Edge(7,
						stack.popValue().toString());

					// The node shared with ddlMain, which exec also holds as n, is rewritten in
					// place. It becomes a schema.dropclass statement whose first edge (op 4)
					// carries the tag node and whose second edge is the value 1.
					Node n = (Node) ddlMain.edge.obj;
					n.name = "schema.dropclass";
					n.edge = new Edge[] {n.edge[0],
						new Edge(new ValueDescr((byte)19, new Long(1L)))};
					n.edge[0].op = 4;
					n.edge[0].obj = new Node("", tag);
					classDDL.exec(stack, -1);
				}
			}
			// One value is popped after every domain found, whether or not classDDL ran.
			stack.pop();
		}

		return (rc);
	}

	/**
	 * Removes the user in edge[0] after handling that user's schema. Refused with -53 for the
	 * session's database name or the current user, and with -51 when the session lacks 0x20000.
	 * Returns 1 when the user is not found or the purge fails.
	 */
	protected int dropUser(DTSystem s, ValueStack stack, Node n)
		throws DBException {
		int	rc = 0;

		Edge	p = n.edge[0];
		String	userName = (String)n.edge[0].obj;

		if (s.session.database.equals(userName)) {
			rc = -53;
		} else if (s.session.currentUser.equals(userName)) {
			rc = -53;
		} else if ((s.session.privileges &
			0x20000) == 0) {
			rc = -51;
		} else {	// Does the user exist?
			stack.pushValue((byte)66, userName);
			if (udtSearch(s, stack)) {
				new StackCtl(0x02, 0x03).exec(stack);
				int state = stack.popValue().toLong().intValue();
				// flagged users cannot be dropped
				if ((state & 0x200000) != 0) {
					stack.pop();
					stack.pop();
					rc = -51;
				} else {
					// dropClass is true when edge[1] is missing or holds 0, so any table, view or
					// domain refuses the drop. A non-zero edge[1] drops them instead.
					rc = dropSchema(s, stack, n.edge.length < 2 ||
						((ValueDescr)n.edge[1].obj).toLong().
						intValue() == 0);
				}
				// This pop runs on both found-user paths, after the flagged pops or after
				// dropSchema.
				stack.pop();
				if (rc == 0) {
					stack.pushValue((byte)66, userName);
					if (udtPurge(ddlMain, s, stack, true) == false)
						rc = 1;
				}
			} else {
				rc = 1;
			}
		}
		return (rc);
	}

	/**
	 * Does nothing when attr is 0. Otherwise a handler's non-zero code is thrown as a DDException
	 * on the node's first edge, and success is logged with the statement code. A code of 0 does
	 * nothing, and an unknown code throws -47.
	 */
	public int exec(ValueStack stack, int attr) throws DBException {
		int	rc = 0;

		if (attr == 0) {
			return 0;
		}

		ddlMain.system.tracel(9, "executing ddla...");

		Node n = (Node)ddlMain.edge.obj;

		int	ddl = ddlMain.exec(stack, ddTable);
		switch (ddl) {
			case 20:
				rc = createUser(ddlMain.system, stack, n);
				if (rc != 0x00) {
					throw new DDException(rc,
						n.edge[0]);
				}
				ddlMain.log(ddl, 0L);
				break;
			case 21:
				rc = dropUser(ddlMain.system, stack, n);
				if (rc != 0x00) {
					throw new DDException(rc,
						n.edge[0]);
				}
				ddlMain.log(ddl, 0L);
				break;
			case 23:
				rc = alterUser(ddlMain.system, stack, n);
				if (rc != 0x00) {
					throw new DDException(rc,
						n.edge[0]);
				}
				ddlMain.log(ddl, 0L);
				break;
			case 0:
				break;
			default:
				throw new DDException(-47, ddlMain.edge);
		}
		return (0);
	}

	/**
	 * params[0] must be an ExecDDL, or the cast throws ClassCastException.
	 */
	public void init(Object[] params)
	{
		ddlMain = (ExecDDL)params[0];
	}

	/**
	 * Follows the same pattern as dcsScan over the tables catalog, cached in s.tds. Bind slots 0
	 * and 1 are matched against the first two columns, and each match yields the third and fourth
	 * columns.
	 */
	protected boolean tdsScan(DTSystem s, ValueStack stack, boolean forUpdate)
		throws DBException {
		s.bind.putValue(stack.popValue(), 1, 0x00);
		s.bind.putValue(stack.popValue(), 0, 0x00);
		if (s.tds == null) {
			KeyDescr[] proKey = {new KeyDescr((byte)69,
				10,
				1, true), new KeyDescr((byte)69,
				10, 0x0B, true),
				new KeyDescr((byte)69,
				10, 0x15,
				true)};
			DBMetaKeyed okdx = new DBMetaKeyed(DBUserCatalog.idx, "",
				"n2048.ndx", 
				512, 39,
				0x00,
				0, null, 1, 2, proKey,
				s.session.indexMeta);
			DBTable order = new DBMetaVariable(DBUserCatalog.id,
				"", "t1.tab",
				2048, 97,
				7,
				97, null,
				DBCatalog.TABLES_COLUMNS, new DBMeta[] {okdx}, s.session.catMeta).makeTable(s,
				0x00);
			order.link = s.head;
			s.head = order;
			order.open(1);
			Interpretable[] pat = new Interpretable[3];
			pat[0] = new StackBuffer(s.bind, 0, 1);
			pat[1] = new StackBuffer(order,
				DBCatalog.TABLES_COLUMNS[0], 1);
			pat[2] = DBUserCatalog.makeComp(2);
			Interpretable[] key1 = new Interpretable[4];
			key1[0] = new StackBuffer(s.bind, 1, 1);
			key1[1] = new StackBuffer(order,
				DBCatalog.TABLES_COLUMNS[1], 1);
			key1[2] = DBUserCatalog.makeComp(2);
			key1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(pat);
			Interpretable[] key = new Interpretable[2];
			key[0] = new StackBuffer(s.bind, 0, 1);
			key[1] = new StackBuffer(s.bind, 1, 1);
			Interpretable[] item = new Interpretable[2];
			item[0] = new StackBuffer(order,
				DBCatalog.TABLES_COLUMNS[2], 1);
			item[1] = new StackBuffer(order, DBCatalog.TABLES_COLUMNS[3], 1);
			s.tds = new ExecExec(new ExecIndex(order, order.head, key,
				key1),
				item);
		}
		return (ExecDDLx.scanDB(stack, s.tds, forUpdate));
	}

	/**
	 * Pops the top value, the name the caller just pushed, as a string. Callers pop the found
	 * user's values only when this returns true.
	 */
	protected boolean udtSearch(DTSystem system, ValueStack stack)
		throws DBException {
		return (system.udtSearch(stack, stack.popValue().toString()));
	}
}
