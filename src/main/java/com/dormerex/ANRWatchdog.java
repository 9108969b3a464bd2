/*
 * Watches the main thread for stalls from a background thread. Each cycle posts an empty task to
 * the main looper, then sleeps in 500 ms steps until that task has run. Every step that finds the
 * task still pending writes a breadcrumb with the stall length and a dump of the main thread's
 * stack. Once a stall passes timeOutToExit while the static critical counter is above zero, it
 * stores a flag in shared preferences and ends the process. SetContext must run before the
 * preference helpers, because they read the static context.
 */
package com.dormerex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class ANRWatchdog extends Thread {
    private final String TAG = "ANRWatchdog";
    private static final long TIMEOUT = 500L;
    
    private boolean stopped = false;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private long timeBlocked;
    /**
     * Static, so every instance shares it. The constructor resets it to 1 and PushCrytical and
     * PopCrytical move it; a forced exit can happen only while it is above zero.
     */
    public static int cryticalCount = 1;
    /**
     * A stall length in milliseconds, compared against the measured stall in onAppNotResponding.
     */
    public static float timeOutToExit = 4000;
    Thread mainThread;

    private static String SharedPrefsKey = "hadANR";

    static Context context;
    public ANRWatchdog() {
        super("ANR-Watchdog");
        cryticalCount = 1;
        // Looked up once, at construction. Because the match ignores case, "Main" also finds a
        // thread named "main"; if nothing matches, LogStacktrace skips the dump.
        mainThread =  SearchThread("Main");
    }

    public static void PushCrytical(String reason)
    {
        cryticalCount++;
        ExtremeActivity.Breadcrumb("Crytical zone push: " + cryticalCount + " (" + reason + ")");
    }
    public static void PopCrytical(String reason)
    {
        cryticalCount--;
        // The clamp keeps extra pops from driving the counter negative, so a single push
        // afterwards brings it back to 1.
        if(cryticalCount < 0)
            cryticalCount = 0;

        ExtremeActivity.Breadcrumb("Crytical zone pop: " + cryticalCount + " (" + reason + ")");

    }


    public void SetContext(Context c)
    {
        context = c;
    }


    public void stopWatchdog() {
        stopped = true;
    }

    public static void CheckTimeout()
    {
        Log.d("com.dormerex.racing","AdmobTimeOut: " + timeOutToExit);
    }

    @Override
    public void run() {


        while(!stopped) {
            // A new flag each cycle, so a task still queued from an earlier stall cannot mark this
            // cycle as answered.
            boolean[] posted = {false};

            uiHandler.post(() -> {
                posted[0] = true;
            });

            // Stamped right after the post, so the stall is measured from the moment the task
            // entered the queue.
            timeBlocked = SystemClock.elapsedRealtime();

            try {
                while (!posted[0]) {
                    Thread.sleep(TIMEOUT);

                    if(posted[0])
                        break;
                    // Runs once per 500 ms step while the task is pending: a main thread stalled
                    // for 2.2 s is reported at about 500, 1000, 1500 and 2000 ms.
                    onAppNotResponding();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }


    private void onAppNotResponding() {
        long dura =  SystemClock.elapsedRealtime() - timeBlocked;
        ExtremeActivity.Breadcrumb("App not responding for: " + dura + " ms");
        LogStacktrace();


        // With the default of 4000, a stall triggers the exit at the first step whose measured
        // duration is over 4000 ms, around the eighth or ninth step. With the counter at 0, stalls
        // are only logged.
        if(cryticalCount > 0 && dura > timeOutToExit) {
            // commit writes synchronously, so the flag is stored before System.exit ends the
            // process; GetPreferences reads it back.
            SetPreferences(true);
            CLog("Force Exiting");
            System.exit(0);
        }
    }

   void  LogStacktrace()
    {
        if(mainThread == null)
        {
            return;
        }
        StringBuilder b = new StringBuilder();
        b.append("#BreadcrumbMessage# ");
        b.append("Thread stacktrace:\n");

        StackTraceElement[] stackTrace = mainThread.getStackTrace();
        if(stackTrace!=null)
        {
            b.append("@ ").append(mainThread.getName()).append("[pid: ").append(mainThread.getId()).append("][").append(mainThread.getState().toString()).append("]\n");
            for (int i = 0; i < stackTrace.length; i++) {
                b.append("\t").append(FormatStackTrace(stackTrace[i])).append("\n");
            }
        }

        Log.d(TAG, b.toString());
    }
    Thread  SearchThread( String threadName)
    {
        ThreadGroup threadGroup = GetThreadGroup();
        // activeCount is only an estimate, so 20 spare slots leave room for threads started
        // meanwhile; enumerate with true also walks subgroups and returns how many slots it
        // filled.
        Thread[] thList = new Thread[threadGroup.activeCount() + 20];
        int count = threadGroup.enumerate(thList, true);
        Thread result = null;
        // The loop stops at the first name match, so a later thread with the same name is never
        // returned.
        for (int i = 0; i < count && result == null; i++) {
            Thread th = thList[i];
            if(th.getName().trim().equalsIgnoreCase(threadName.trim()))
            {
                Log.d(TAG, "RPC### THREAD FOUND! - " + threadName);
                result = th;
            }
        }
        return result;
    }


    // Walks up to the root thread group, at most 1000 levels
    ThreadGroup GetThreadGroup() {
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        int i = 0;


        while (threadGroup.getParent() != null && i++ < 1000) {
            threadGroup = threadGroup.getParent();
        }

        return threadGroup;
    }


    String FormatStackTrace(StackTraceElement stackTrace) {
        StringBuilder b = new StringBuilder();
        // For example, this yields "com.x.Foo.bar [Foo.java:12] [NOT_NATIVE]"; a frame without a
        // file name shows "Missing" in its place.
        b.append(stackTrace.getClassName()).append(".").append(stackTrace.getMethodName()).append(" [").append(stackTrace.getFileName() == null ? "Missing" : stackTrace.getFileName()).append(":").append(stackTrace.getLineNumber()).append("]").append(" [").append(stackTrace.isNativeMethod() ? "NATIVE" : "NOT_NATIVE").append("]");
        return b.toString();
    }

    void CLog(String s)
    {
        // ENABLE_LOG is a compile-time false constant, so as set, this prints nothing.
        if(ExtremeActivity.ENABLE_LOG)
            Log.d(TAG, s);
    }

    public static void SetPreferences(boolean result)
    {
        // Needs SetContext first; with the static context still null, this call throws a
        // NullPointerException.
        SharedPreferences pref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(SharedPrefsKey, result);  // Storing boolean - true/false
            editor.commit();
        }
    }

    public static boolean GetPreferences()
    {
        SharedPreferences pref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if(pref != null) {
            return pref.getBoolean(SharedPrefsKey, false);
        }
        return false;
    }
}
