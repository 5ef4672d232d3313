/*
 * Extends the server log so each logged event is also passed to the Administrator as a LogMessage
 * before the inherited log writes it. The static push builds the message text with formatLog and a
 * timestamp, and the instance push and log route through it with the stored Administrator.
 * response logs first and then lets the Administrator's deadlock control decide the return value.
 */
package COM.RalbeTo.Dbcp.Adm;

import COM.RalbeTo.Dbcp.ServerLog;

import java.io.PrintWriter;
import java.util.Date;

class AdmServerLog extends ServerLog
{
    protected Administrator adm;

    public AdmServerLog(Administrator adm, PrintWriter out)
    {
        super(out);

        this.adm = adm;
    }

    public void log(String server, long link, long sessId, long thread, int expCategory, int expNumber, long invocation, Object extra)
    {
        push(server, link, sessId, thread, expCategory, expNumber, invocation, extra);
        super.log(server, link, sessId, thread, expCategory, expNumber, invocation, extra);
    }

    static void push(Administrator adm, String server, long link, long sessId, long thread, int expCategory, int expNumber, long invocation, Object extra)
    {
        Date now = new Date();
        String strTime = formatLog(expCategory, expNumber, invocation, extra);
        int[] time = new int[3];

	    // Month counter: 12 times the full year plus the zero-based month, so any moment in
	    // January of year Y gives 12*Y; time[2] stays 0.
	    time[0] = 12 * (now.getYear() + 1900) + now.getMonth();
        // Seconds since the start of the month: day 14 at 10:05:30 gives ((13*24+10)*60+5)*60+30 =
        // 1159530.
        time[1] = ((((((now.getDate() - 1) * 24) + now.getHours()) * 60) + now.getMinutes()) * 60) + now.getSeconds();

        adm.log(new LogMessage(server, link, sessId, thread, expCategory, expNumber, invocation, strTime, time));
    }

    protected void push(String server, long link, long sessId, long thread, int expCategory, int expNumber, long invocation, Object extra)
    {
        push(this.adm, server, link, sessId, thread, expCategory, expNumber, invocation, extra);
    }

    public int response(String server, long link, long sessId, long invocation, int expCategory, int expNumber, long invocationSink, Object extra)
    {
		int control;

        // The invocation argument fills the thread slot and invocationSink the invocation slot of
        // the logged entry.
        log(server, link, sessId, invocation, expCategory, expNumber, invocationSink, extra);
        // -1 is returned for every event except category 4 numbers 264 and 265, where 0 means the
        // deadlock control returned true for invocationSink.
        control = -1;
        switch(expCategory)
        {
            case 4:
				switch(expNumber)
                {
                case 264:		// deadlock detection
					if(adm.deadlockControl.detect(invocationSink))
                        control = 0;
					break;
                case 265:		// deadlock clear
                    if(adm.deadlockControl.clear(invocationSink))
                        control = 0;
					break;
                }
                break;
            default:
				break;
		}
        return control;
	}
};
