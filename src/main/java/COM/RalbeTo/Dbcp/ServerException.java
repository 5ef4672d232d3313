package COM.RalbeTo.Dbcp;

/**
 * Error reported by the Server.
 *
 * @summary
 *    Server Error.
 */
public
class ServerException
extends Exception {

/**
 * Message Id.
 *
 * @summary
 *    Message Id.
 */
protected		int				msgId = 15;

/**
 * Break flag.
 *
 * @summary
 *    Break Flag.
 */
protected		boolean		breakFlag = false;

public final static int LEVEL_DT =			1;
public final static int LEVEL_DB =			2;
public final static int LEVEL_EX =			3;
public final static int LEVEL_DC =			4;
public final static int LEVEL_DD =			5;

/**
 * Error Flags.
 *
 * @summary
 *    Error Flags.
 */
public		int[]			flags;

/**
 * Error Level.
 *
 * @summary
 *    Error Level.
 */
public		int				level;

/**
 * Command Function.
 *
 * @summary
 *    Command Function.
 */
public		int				commandFunction;

/**
 * Dynamic Function.
 *
 * @summary
 *    Dynamic Function.
 */
public		int				dynamicFunction;

/**
 * Parameters of Message.
 *
 * @summary
 *    Parameters of Message.
 */
public		String[]		names;

/**
 * Construct ServerException from a Message.
 *
 * @param message
 *    Link Message.
 *
 * @summary
 *    Constructor.
 */
public
ServerException(LinkMessage message) {
    super();
    // Fields are read in the same order put() writes them: flags, level, commandFunction,
    // dynamicFunction, then the optional names.
    flags = (int[]) message.getArr();
    // Values written as Long by put() are narrowed back to int here.
    level = ((Number) message.getData()).intValue();
    commandFunction = ((Number) message.getData()).intValue();
    dynamicFunction = ((Number) message.getData()).intValue();
    // Names are present only when data remains, which matches put() skipping null names. Null
    // therefore round-trips as null.
    names = message.more() ? (String[]) message.getArr() : null;
}
/**
 * Construct New Server Error.
 *
 * @param flags
 *    Error Flags.
 *
 * @param level
 *    Error Level.
 *
 * @param commandFunction
 *    Command Function.
 *
 * @param dynamicFunction
 *    Dynamic Function.
 *
 * @param names
 *    Message Parameters.
 *
 * @summary
 *    Constructor Method.
 */
public
ServerException(int[] flags, int level, int commandFunction, int dynamicFunction, String[] names) {
    // msgId stays 15 and breakFlag stays false until setMsgId or setBreak is called.
    super();
    this.level = level;
    this.commandFunction = commandFunction;
    this.dynamicFunction = dynamicFunction;
    this.flags = flags;
    this.names = names;
}
/**
 * Return Message Id for Error.
 *
 * @return
 *    Message Id Number.
 *
 * @summary
 *    Return Message Id Number.
 */
public
int getMsgId() {
    return msgId;
}
/**
 * Return Break Flag for Error.
 *
 * @return
 *    Return True if Break Flag set; otherwise False.
 *
 * @summary
 *    Return True if Break Flag set; otherwise False.
 */
public
boolean isBreak() {
    return breakFlag;
}
/**
 * Pack a ServerException into a Link Message.
 *
 * @param message
 *    Link Message.
 *
 * @return
 *    Message Id of ServerException.
 *
 * @summary
 *    Pack a ServerException.
 */
public
int put(LinkMessage message) {
    // Field order must match the LinkMessage constructor.
    message.putArr((byte) 112, flags, 0);
    message.putData((byte) 112, (byte) 0, new Long(level), 0);
    message.putData((byte) 112, (byte) 0, new Long(commandFunction), 0);
    message.putData((byte) 112, (byte) 0, new Long(dynamicFunction), 0);
    if (names != null)
        message.putArr((byte) 16, names, 0);
    // The break flag is not written as a field. It only changes the message op to 69, and the
    // LinkMessage constructor does not set breakFlag from it.
    if (breakFlag)
        message.op = 69;
    return msgId;
}
/**
 * Set Break Flag for Error.
 *
 * @summary
 *    Set Break Flag.
 */
public
void setBreak() {
    breakFlag = true;
}
/**
 * Set Message Id for Error.
 *
 * @param msgId
 *    Message Id Number.
 *
 * @summary
 *    Set Message Id Number.
 */
public
void setMsgId(int msgId) {
    this.msgId = msgId;
}
/**
 * Return String Representation of ServerException.
 *
 * @summary
 *    Return String Representation of ServerException.
 */
public
String toString() {
    // Null flags or names leave their section empty. For example, flags {1,2}, level 3, functions
    // 4 and 5, and names {"A"} give "ServerException(1,2:3) <4,5> (A)".
    StringBuffer buffer = new StringBuffer();
    buffer.append("ServerException(");
    if (flags != null)
        for (int i = 0; i < flags.length; i += 1) {
            if (i > 0)
                buffer.append(",");
            buffer.append(flags[i]);
        }
    buffer.append(":");
    buffer.append(level);
    buffer.append(")");
    buffer.append(" <" + commandFunction + "," + dynamicFunction + ">");
    buffer.append(" (");
    if (names != null)
       for (int i = 0; i < names.length; i += 1) {
           if (i > 0)
               buffer.append(",");
           buffer.append(names[i]);
       }
    buffer.append(")");
    return buffer.toString();
}
}
