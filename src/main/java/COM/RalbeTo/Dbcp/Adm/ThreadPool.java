/*
 * Pools PooledThread workers on top of ObjectPool. create starts a new thread, destroy stops one
 * and endRun returns a finished thread to the pool. start hands a Runnable to a pooled idle thread
 * or to a new one.
 */
package COM.RalbeTo.Dbcp.Adm;

/**
 * スレッドプールを管理します。
 */

public class ThreadPool
  extends ObjectPool
{
    protected Administrator adm;

    /**
     * プールするスレッド数とAdministratorを指定して管理します。
     */

    public ThreadPool(Administrator adm, int num)
    {
	super(num);
	this.adm = adm;
    }

    protected Object create(Object data)
    {
	PooledThread t = new PooledThread(this);
	t.start();
	return t;
    }

    protected void destroy(Object item)
    {
	adm.trace("destroy Thread: " + item);
	((PooledThread)item).stopRun();
    }

    protected void endRun(PooledThread t)
    {
	// When the pool is full, put calls destroy, which stops the returning thread.
	put(t);
	adm.trace("end Thread: " + t);
    }

    /**
     * 与えられたRunnableを空いているスレッドに割り当てます。
     * なければ作成します。
     */

    public Thread start(Runnable r)
    {
	// The param is null because neither create nor init here reads it.
	PooledThread t = (PooledThread)get(null);

	t.setRun(r);
	adm.trace("start Thread: " + t + "{" + r + "}");
	return t;
    }
}
