/*
 * Keeps named string options as a flat array of alternating names and values, read from or written
 * into a LinkMessage; lookups match names case-insensitively, and setOption either replaces a
 * value or appends a new pair.
 */
package COM.RalbeTo.Dbcp.Server;

import COM.RalbeTo.Dbcp.LinkMessage;

/**
 * An Options contains an array of option name and value pairs.
 *****************************************************
 */
public class Options
{

protected String[] options;
private static String[] noOptions = {};

public Options()
{
	options = noOptions;
}
public Options(LinkMessage msg)
{
	options = msg.more() ? (String[])msg.getArr() : noOptions;
}

/**
 * Returns the default when the option is absent or its text is not an integer, so "abc" leaves
 * value unchanged.
 */
public int getOption(String name, int value)
{
	String str = getOption(name, null);
	if (str != null)
		try	{ value = Integer.parseInt(str); }
		catch (NumberFormatException e)	{}
	return value;
}

public String getOption(String name, String value)
{
	// Even indexes hold names and odd ones hold values; the first match wins.
	for (int i=0; i<options.length; i+=2)
		if (name.equalsIgnoreCase(options[i]))
			return options[i+1];
	return value;
}

public void put(LinkMessage msg)
{
	msg.putArr((byte)32, options, 0);
}

public void putOptional(LinkMessage msg)
{
	if (options.length > 0)
		put(msg);
}

public void setOption(String name, String value)
{
	int i, n;

	for (i=0, n=options.length; i<n; i+=2)
		if (name.equalsIgnoreCase(options[i]))
			break;
	// With no match the array grows by one pair, so length 4 becomes 6, with the name at index 4
	// and the value at index 5.
	if (i==n)
	{	String[] o = new String[n + 2];
		if (n > 0) System.arraycopy(options, 0, o, 0, n);
		options = o;
		options[i] = name;
	}
	options[i+1] = value;
}

}
