/*
 * Daemon worker that waits for a Runnable from setRun, runs it, clears it and hands itself back to
 * its pool through endRun. stopRun ends the loop once the current task is done.
 */
package COM.RalbeTo.Dbcp.Adm;

/**
 * スレッドプールで再利用されるスレッドです。
 */

class PooledThread
  extends Thread
{
    protected volatile boolean stop = false;
    protected Runnable run = null;
    protected ThreadPool pool;

    public PooledThread(ThreadPool pool)
    {
	this.pool = pool;
	// Daemon, so idle pooled threads do not keep the JVM running.
	setDaemon(true);
    }

    /**
     * 開始指示を待って処理を行い、終了後pool.endRun()を呼び出します。
     */

    public void run()
    {
	while (!stop) {
	    synchronized (this) {
		if (run == null) {
		    try {
			wait();
		    } catch (InterruptedException e) {
		    }
		    // Loops back to check stop, so the notifyAll from stopRun ends a waiting thread.
		    continue;
		}
	    }
	    // The task runs outside the lock, so setRun and stopRun are not blocked while it runs.
	    run.run();
	    run = null;
	    pool.endRun(this);
	}
    }

    public synchronized void setRun(Runnable r)
    {
	run = r;
	notifyAll();
    }

    public synchronized void stopRun()
    {
	stop = true;
	notifyAll();
    }
}
