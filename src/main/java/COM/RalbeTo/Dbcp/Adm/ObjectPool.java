/*
 * Pools reusable objects in a fixed-size circular FIFO. get takes the oldest stored object or
 * creates one, put stores an object or destroys it when the pool is full, and clear destroys
 * everything stored. Subclasses supply the create, init and destroy hooks, and the public methods
 * synchronize on the pool.
 */
package COM.RalbeTo.Dbcp.Adm;

/**
 * オブジェクトのプールをFIFOで管理します。
 */

public class ObjectPool {

    protected Object[] pool;
    /**
     * size is the capacity, first indexes the oldest stored object and count is how many are
     * stored.
     */
    protected int size;
    protected int first = 0;
    protected int count = 0;

    /**
     * 指定のサイズのプールを構築します。
     */

    public ObjectPool(int num)
    {
	this.size = num;
	pool = new Object[num];
    }

    /**
     * プールに登録されている全てのオブジェクトを破棄します。
     */

    public synchronized void clear()
    {
	while (count > 0) {
	    destroy(pool[first]);
	    first = (first + 1) % size;
	    count--;
	}
    }

    /**
     * The base create returns null, so get on an empty base pool returns null.
     */
    protected Object create(Object data)
    {
	return null;
    }

    protected void destroy(Object item)
    {
    }

    /**
     * 登録されたオブジェクトを取り出します。もし存在しな
     * ければ作成します。
     * @param param - create()に渡されるデータ
     */

    public synchronized Object get(Object param)
    {
	Object item;

	if (count > 0) {
	    item = pool[first];
	    // The slot is cleared so the pool holds no reference to an object it has handed out.
	    pool[first] = null;
	    first = (first + 1) % size;
	    count--;

	    init(item, param);

	} else {
	    item = create(param);
	}
	return item;
    }

    protected void init(Object item, Object param)
    {
    }

    /**
     * オブジェクトを登録します。
     */

    public synchronized boolean put(Object item)
    {
	// With size 0 this is always false, so every put destroys its item and no modulo by zero
	// happens.
	boolean ret = (count < size);

	if (ret) {
	    // The next free slot wraps around; with size 4, first 3 and count 2 the item goes into
	    // slot 1.
	    pool[(first + count++) % size] = item;
	} else {
	    destroy(item);
	}
	return ret;
    }
}
