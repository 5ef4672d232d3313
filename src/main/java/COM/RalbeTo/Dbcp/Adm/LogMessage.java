/*
 * Builds administrative log records from a node id and a detail type, mapping the pair to a
 * category code (op) and an operation code (subOp), and writes the record's fields into a
 * LinkMessage. The second constructor does all the mapping and the first delegates to it. The
 * category and operation codes end up as boxed fields that toLinkMessage writes out in a fixed
 * order.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.LinkMessage;

/**
 * 管理録メッセージのデータ構造を抽象化します。
 */

public class LogMessage
  extends Message
{
    /**
     * Category code chosen by the mapping constructor, one of 1 to 4.
     */
    protected Integer op; // LinkMessage integer
    protected Integer subOp; // LinkMessage integer
    protected Long value; // LinkMessage long
    protected String text = null;
    protected String port; // LinkMessage string
    protected Long link; // LinkMessage long
    protected Long sess; // LinkMessage long
    protected Long stnt; // LinkMessage long
    protected String msg; // LinkMessage string
    protected int[] timestamp;

    /**
     * メッセージを生成（テキスト形式）
     */

    public LogMessage(int op, int subOp, long value, String text, int[] timestamp)
    {
	// The op and subOp arguments are passed as nodeId and type, so they go through the same
	// mapping as the other constructor; for example op 1 yields op 1 and subOp 106 whatever subOp
	// is.
	this(null, 0, 0, 0, op, subOp, value, null, timestamp);
	// Set after delegation because the delegated constructor leaves text at its initial null.
	this.text = text;
    }

    /**
     * メッセージを生成
     * 種別と詳細コードから分類(op)と操作(subOp)を求めます。
     * 未知のコードの場合はそのコードをvalueに設定します。
     */

    public LogMessage(String port, long link, long sess, long stnt,
		      int nodeId, int type, long value, String msg, int[] timestamp)
    {
	super();

	// action always falls in the hundreds range of cat, and cat*100 marks a type that this table
	// does not know (for example 300 for category 3).
	int cat, action;

	switch (nodeId) {

	case 1:
	    cat = 1;
	    action = 106;
	    break;
	case 2:
	    cat = 3;
	    switch (type) {
	    case 1:
		action = 301;
		break;
	    case 2:
		action = 305;
		break;
	    case 3:
		action = 302;
		break;
	    case 9:
		action = 303;
		break;
	    case 14:
		action = 304;
		break;
	    default:
		// An unknown type overwrites value so the code is kept; for example nodeId 2 with type 5
		// gives op 3, subOp 300 and value 5.
		value = type;
		action = 300;
		break;
	    }
	    break;
	case 3:
	    cat = 1;
	    switch (type) {
	    case 6:
	    case 7:
		// For types 6 and 7 the value, cast to int, picks the action (1 to 103, 2 to 104, 3 to
		// 105). Any other value gives 100 and leaves value unchanged.
		switch ((int)value) {
		case 1:
		    action = 103;
		    break;
		case 2:
		    action = 104;
		    break;
		case 3:
		    action = 105;
		    break;
		default:
		    action = 100;
		    break;
		}
		break;
	    case 12:
	    case 13:
		action = 101;
		break;
	    default:
		value = type;
		action = 100;
		break;
	    }
	    break;
	case 4:
	    cat = 2;
	    switch (type) {
	    case 257:
		action = 203;
		break;
	    case 258:
		action = 204;
		break;
	    case 259:
		action = 205;
		break;
	    case 260:
		action = 206;
		break;
	    case 261:
		action = 207;
		break;
	    case 262:
		action = 208;
		break;
	    case 263:
		action = 209;
		break;
	    case 264:
		action = 210;
		break;
	    case 265:
		action = 211;
		break;
	    case 268:
		action = 201;
		break;
	    case 269:
		action = 202;
		break;
	    case 276:
		action = 212;
		break;
	    case 277:
		action = 213;
		break;
	    case 280:
		action = 214;
		break;
	    case 281:
		action = 215;
		break;
	    default:
		value = type;
		action = 200;
		break;
	    }
	    break;
	case 5:
	    cat = 4;
	    switch (type) {
	    case 513:
		action = 401;
		break;
	    case 514:
		action = 402;
		break;
	    case 515:
		action = 409;
		break;
	    case 516:
		action = 410;
		break;
	    case 517:
		action = 407;
		break;
	    case 518:
		action = 408;
		break;
	    case 519:
		action = 403;
		break;
	    case 520:
		action = 404;
		break;
	    case 521:
		action = 405;
		break;
	    case 522:
		action = 406;
		break;
	    case 523:
		action = 411;
		break;
	    default:
		value = type;
		action = 400;
		break;
	    }
	    break;
	case 6:
	    cat = 1;
	    action = 102;
	    break;
	// An unknown nodeId gives op 4 and subOp 412, and value is kept as passed in.
	default:
	    cat = 4;
	    action = 412;
	    break;
	}

	this.op = new Integer(cat);
	this.subOp = new Integer(action);
	this.value = new Long(value);

	this.port = port;
	this.link = new Long(link);
	this.sess = new Long(sess);
	this.stnt = new Long(stnt);
	this.msg = msg;

	this.timestamp = timestamp;
    }

    /**
     * メッセージをLinkMessageクラスに変換します。
     */

    public LinkMessage toLinkMessage()
    {
	// Fields are written in the order port, link, sess, stnt, op, subOp, value, msg, timestamp.
	// Every long field shares one type byte and both integer fields share another, so this order
	// is the only thing that tells the fields apart.
	LinkMessage msg = new LinkMessage((short)68, 0);

	msg.putString(port);
	msg.putData((byte)-128, (byte)0, link, 0);
	msg.putData((byte)-128, (byte)0, sess, 0);
	msg.putData((byte)-128, (byte)0, stnt, 0);
	msg.putData((byte)112, (byte)0, op, 0);
	msg.putData((byte)112, (byte)0, subOp, 0);
	msg.putData((byte)-128, (byte)0, value, 0);
	msg.putString(this.msg);
	msg.putData((byte)-64, (byte)0, timestamp, 1);

	return msg;
    }
}
