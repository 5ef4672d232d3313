/*
 * Base for administrative messages, holding one Linkable reference that stays null until setLink
 * is called.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.Linkable;

/**
 * LinkableなMessageのオブジェクトであることを建言します。
 */

public class Message
  implements Linkable
{
    protected Linkable link = null;

    /**
     * 関連するLinkableオブジェクトを返します。
     */

    public Linkable getLink()
    {
	return link;
    }

    /**
     * 関連するLinkableオブジェクトを設定します。
     */

    public void setLink(Linkable item)
    {
	link = item;
    }
}
