/*
 * Queues monitor requests and runs them on a fixed thread pool against an external real-browser
 * agent that listens on a local port. When needed, it starts or restarts that agent through a
 * shell script. Callers hand in request Hashtables through processRequest, which files REALBROWSER
 * requests in one queue and every other monitor type in another; this thread's run loop takes them
 * off, wraps each in a RealBrowserWorkerClass and submits it to the pool. Each worker sends its
 * request over a socket, reads back a Map and either re-queues it on certain error codes or stores
 * the result in a shared map that callers poll with isRequestComplete and collect with
 * getResponse. A second thread, CrashHandler, resubmits in turn the requests whose agent
 * connection was reset, while the ssQueue monitor serves as the dispatcher's wake-up signal and a
 * separate lock object tells a waiting restart that a start attempt has ended.
 */
package com.calvodex.eum.wpa;

import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs as its own thread. run is the only code here that submits workers to the pool, while
 * processRequest, finished workers, the crash handler and the watchdog timer task add work or wake
 * it through notify on ssQueue.
 */
public class QueueManager extends Thread {
    /**
     * Created lazily by getInstance; the worker and crash code also reach the manager through this
     * field, which holds the same instance.
     */
    private static QueueManager queueManager = null;
    /**
     * Started by getInstance right after the dispatcher thread, as an inner-class instance bound
     * to the singleton.
     */
    private static CrashHandler crashHandler = null;
    /**
     * Watchdog task of the most recent startRealBrowserAgent call; that call checks the task's
     * scheduled time after the script returns to decide whether to cancel its timer.
     */
    StartRealBrowserTask sRbTask = null;
    Timer t = null;

    /**
     * Number of pool threads, read from poolsize in the conf file before the constructor builds
     * the pool; run compares the active thread count with this core size before taking any work.
     */
    private static int threadPoolSize = 10;
    private ThreadPoolExecutor threadPoolExecutor = null;

    /**
     * restartBothAgents waits on this monitor; startRealBrowserAgent and StartRealBrowserTask
     * notify it when a start attempt has ended, which releases that wait.
     */
    private Object lock = new Object();

    /**
     * Guards wpaWorkerCounter and rbmWorkerCounter, which the dispatcher increments and pool
     * threads decrement.
     */
    private final Object workerCounterLock = new Object();

    /**
     * Requests of every monitor type other than REALBROWSER. Its monitor is also what run waits
     * on, so additions to either queue and completions all notify it; run is the only code that
     * removes from it.
     */
    private final LinkedList ssQueue;
    /**
     * REALBROWSER requests, added under the ssQueue monitor so the same notify wakes the
     * dispatcher; run is the only code that removes from it.
     */
    private final LinkedList realBrowserQueue;
    /**
     * Props of requests whose agent connection was reset, drained by CrashHandler; notifying its
     * monitor is how CrashHandler is woken to check progress.
     */
    private final LinkedList crashQueue;
    /**
     * Monitor ids currently under crash handling. An id stays here from its first crash until a
     * usable result for it arrives or it crashes a second time.
     */
    private final Vector crashedURLVec = new Vector();

    /**
     * Socket read timeout in milliseconds for ordinary requests; run also treats twice this value,
     * 350000 ms, as the longest it waits for outstanding tasks at the threshold before forcing a
     * restart.
     */
    private static int socketTimeout = 175000;
    /**
     * Read timeout used in place of socketTimeout when a request's isTestPlayBack value is Boolean
     * true.
     */
    private static int testPlayTimeout = 300000;// five minutes

    /**
     * Tasks dispatched since the last reset; once it reaches threshold, run stops dispatching
     * until every one of them completes or the wait runs out, then restarts the agent.
     */
    private static int counter = 0;
    private static int threshold = 50;

    /**
     * Counts completions of ids found in inProgressIDVec; run compares it with counter to know
     * that every dispatched task has reported back.
     */
    private static int completedTaskCount = 0;
    /**
     * Epoch ms of the latest dispatch, the measure of how long run has waited for outstanding
     * tasks at the threshold.
     */
    private static long lastTaskDispatchedTime = 0;

    /**
     * Monitor id to worker output. Workers write it from pool threads and callers read it from
     * theirs, hence the synchronized wrapper; getResponse removes an entry once read.
     */
    private Map completedRequestMap = null;

    /**
     * Command runner of the latest start attempt; its exec status after executeTask decides
     * whether the attempt counts as a success.
     */
    private CmdExecutor realBrowserExec = null;
    private static String mod = "HOMEPAGE";

    /**
     * Set true only by a start attempt that reported "started" or a watchdog run that found the
     * agent's port taken; failed starts, checkRealBrowserAgent restarts and workers that see the
     * connection refused or reset clear it.
     */
    private boolean realBrowserAgentStarted = false;

    /**
     * Port the agent listens on, from realBrowserPort in the conf file. Workers read the port
     * again through getPort on each request, so the two can differ if the file changes.
     */
    private static int realBrowserPort = 9595;
    private static int xulAgentPort = 9494;
    private static int xulScriptDelay = 5000;

    /**
     * While set, checkRealBrowserAgent ignores calls. It is set by a failed start, by a restart
     * from checkRealBrowserAgent and by restartRealBrowserProcess, and cleared by a successful
     * start or a watchdog run that finds the port taken.
     */
    private boolean restartRealBrowserFlag = false;
    /**
     * Consecutive start attempts whose status was not "started"; a successful start sets it back
     * to 0.
     */
    private int realBrowserStartFailures = 0;
    /**
     * Set when a worker sees the connection reset; it makes checkRealBrowserAgent restart the
     * agent even when the port is still taken, and a successful start clears it.
     */
    private boolean realBrowserAgentCrashed = false;
    /**
     * checkRealBrowserAgent restarts the agent when this holds 5309 and the port is taken, then
     * sets it back to 0.
     */
    private int lastRealBrowserErrorCode = 0;
    /**
     * Ids of dispatched requests not yet counted complete. resetValues replaces it with a new
     * vector, so tasks dispatched before a restart are not counted when they finish.
     */
    private Vector inProgressIDVec = new Vector();
    private Vector inProgressRealBrowserIDVec = new Vector();
    /**
     * Id of the latest request taken from ssQueue, used in log lines and parsed as a long by
     * getCurrentJSMonId, so it has to stay numeric.
     */
    private String curJSMonId = "0";

    private long curJSMonIdAssgndTime = System.currentTimeMillis();
    private static long useJSWPADCCounter = 0;

    /**
     * Caps on concurrent workers of each kind; run takes from a queue only while that kind's
     * counter is below its cap.
     */
    private static int wpaPoolSize = 10;
    private static int rbmPoolSize = 10;

    /**
     * Caps on queue length, set to pool size times queueSizeMultiplier when the pool size comes
     * from the conf file; for example 10 times 5 gives 50. processRequest refuses ordinary
     * additions past them with DC_QUEUE_FULL.
     */
    private static int wpaPoolMaxSize = 50;
    private static int rbmPoolMaxSize = 50;

    /**
     * Running workers of each kind: run increments and the worker decrements when it ends.
     * rbmWorkerCounter is set back to 0 after every start attempt.
     */
    private int wpaWorkerCounter = 0;
    private int rbmWorkerCounter = 0;

    /**
     * Multiplier for the queue caps above; setAgentProps reads it before the pool sizes so the
     * caps use the configured value.
     */
    private static int queueSizeMultiplier = 5;

    public boolean startRBMAgent = true;

    /**
     * Synchronized so only one instance is built. setAgentProps runs first because the constructor
     * sizes the pool from threadPoolSize; then the dispatcher thread and the crash handler are
     * started.
     */
    public static synchronized QueueManager getInstance() {
        if (queueManager == null) {
            setAgentProps();
            queueManager = new QueueManager();
            queueManager.start();

            // Inner-class instance, so it is bound to the new singleton and shares its queues.
            crashHandler = queueManager.new CrashHandler();
            crashHandler.start();
        }
        return queueManager;
    }

    /**
     * Called after a restart. Because counter and completedTaskCount both restart at 0 with a
     * fresh in-progress vector, ids still running from before do not raise completedTaskCount when
     * they finish.
     */
    private void resetValues() {
        counter = 0;
        completedTaskCount = 0;
        inProgressIDVec = new Vector();
    }

    public int getRbmQSize() {
        return realBrowserQueue.size();
    }

    public int getWPAQSize() {
        return ssQueue.size();
    }

    public int getRbmWorkerSize() {
        return rbmWorkerCounter;
    }

    public int getCompletedTaskCount() {
        return completedTaskCount;
    }

    public int getThreshold() {
        return threshold;
    }
    
    /**
     * Returns the timeout in seconds for the given monitor config.
     */
    private int getTimeout(Hashtable config) {
    	
    	Object isRecheckObj = config.get("retry");
        // The retry flag counts only when its string form is exactly "true", which is how the
        // worker sets it when re-queueing.
        boolean isRecheck = isRecheckObj != null && isRecheckObj.toString().equals("true");
        int timeout = wpaTimeOut;
    	// A retried request uses retryDelay instead of wpaTimeOut, and values under 200 are raised
    	// to 250. Example: retryDelay 150 becomes 250, minus 20 gives 230 seconds; a first attempt
    	// with wpaTimeOut 440 gives 420. A non-numeric retryDelay throws NumberFormatException to
    	// the caller.
    	if(isRecheck) {
            timeout = Integer.parseInt(Util.getProperty(config, "retryDelay", 
           		  "200"));
			if(timeout < 200) {
				timeout = 250;
			}
        }
    	// run dispatches a request only while its age in whole seconds is strictly below this
    	// result.
    	return timeout - 20;
    }

    /**
     * Both in seconds and overridable from the conf file. realBrowserTimeout caps the age of
     * REALBROWSER requests at dispatch; wpaTimeOut is the base that getTimeout uses for the
     * others.
     */
    private static int realBrowserTimeout = 420;
    private static int wpaTimeOut = 440;

    /**
     * Reads conf/geckoprops.conf under the eum.home system property into the static settings, or
     * writes the current defaults there when the file is missing or empty. Any exception is logged
     * and ends the reading, so keys after the failing one keep their defaults.
     */
    private static void setAgentProps() {
        Properties props = new Properties();
        FileInputStream fi = null;
        FileOutputStream fo = null;

        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf"
                    + File.separator + "geckoprops.conf");
            if (f.exists() && (f.length() > 0)) {
                fi = new FileInputStream(f);
                props.load(fi);
                String str = props.getProperty("threshold");
                // poolsize has to be present and numeric: Integer.parseInt(null) throws
                // NumberFormatException, which skips every key below.
                threadPoolSize = Integer.parseInt(props.getProperty("poolsize"));
                if (str != null) {
                    threshold = Integer.parseInt(str);
                }

                str = props.getProperty("xulagentport");
                if (str != null) {
                    xulAgentPort = Integer.parseInt(str);
                }

                str = props.getProperty("xulscriptdelay");
                if (str != null) {
                    xulScriptDelay = Integer.parseInt(str);
                }
                str = props.getProperty("realBrowserPort");
                if (str != null) {
                    realBrowserPort = Integer.parseInt(str);
                }

                str = props.getProperty("queueSizeMultiplier");
                if (str != null) {
                    queueSizeMultiplier = Integer.parseInt(str);
                    EUMLog.log(mod, "queue size is === = " + queueSizeMultiplier);
                }

                str = props.getProperty("rbmTimeOut");
                if (str != null) {
                    realBrowserTimeout = Integer.parseInt(str);
                    EUMLog.log(mod, "rbm time out is === = " + realBrowserTimeout);
                }

                str = props.getProperty("wpaTimeOut");
                if (str != null) {
                    wpaTimeOut = Integer.parseInt(str);
                    EUMLog.log(mod, "wpa timeout is === = " + wpaTimeOut);
                }

                // Boolean.getBoolean reads the JVM system property dedicatedRBMAgent, not the conf
                // file. In that mode a wpaPoolSize of 0 stops run from taking work off ssQueue,
                // and the RBM pool takes the poolsize value; for example 10 with multiplier 5
                // gives a cap of 50.
                if (Boolean.getBoolean("dedicatedRBMAgent")) {
                    wpaPoolSize = 0;
                    rbmPoolSize = Integer.parseInt(props.getProperty("poolsize"));
                    rbmPoolMaxSize = rbmPoolSize * queueSizeMultiplier;
                } else {
                    str = props.getProperty("wpaPoolSize");
                    if (str != null) {
                        wpaPoolSize = Integer.parseInt(str);
                        wpaPoolMaxSize = wpaPoolSize * queueSizeMultiplier;
                        EUMLog.log(mod, " Setting WPA Pool MAX Size as " + wpaPoolMaxSize);
                    }
                    str = props.getProperty("rbmPoolSize");
                    if (str != null) {
                        rbmPoolSize = Integer.parseInt(str);
                        rbmPoolMaxSize = rbmPoolSize * queueSizeMultiplier;
                        EUMLog.log(mod, " Setting RBM Pool MAX Size as " + rbmPoolMaxSize);
                    }
                }

                EUMLog.log(mod, "Gecko Conf File Exists(from QUEUE MGR) & Properties = "
                        + props);
            } else {
                // Only these seven keys are written; queueSizeMultiplier and the two timeouts are
                // left out of a new file.
                props.put("xulagentport", xulAgentPort + "");
                props.put("poolsize", threadPoolSize + "");
                props.put("threshold", threshold + "");
                props.put("realBrowserPort", realBrowserPort + "");
                props.put("xulscriptdelay", xulScriptDelay + "");
                props.put("wpaPoolSize", wpaPoolSize + "");
                props.put("rbmPoolSize", rbmPoolSize + "");
                EUMLog.log(mod, "Gecko Conf File not exists");
                // If the conf directory does not exist this throws, and the catch below logs it.
                fo = new FileOutputStream(f);
                props.store(fo, (String) null);
                EUMLog.log(mod,
                        "Gecko Conf File NOT Exists & entered Properties = " + props);
            }
        } catch (Exception e) {
            EUMLog.log(mod,
                    "QUEUE MGR Exception occured while getting the port from the conf file : "
                            + Util.getStackTrace(e));
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (IOException e) {
                EUMLog.log(mod, Util.getStackTrace(e));
            }

            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }
    }

    /**
     * Called by workers whose connection was refused or reset. It is synchronized on the manager,
     * the same monitor as startRealBrowserAgent, processRequest and updateCompletedRequest, so
     * while it pauses and restarts the agent those calls from other threads wait.
     */
    public synchronized void checkRealBrowserAgent(String from) {

        boolean result;
        if (!restartRealBrowserFlag && !realBrowserAgentStarted) {
            try {
                // Ten seconds pass before the port is probed.
                Thread.sleep(10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            EUMLog.log(mod, " QueueManager : checkRealBrowserAgent Called from " + from);
            // In this class checkPort returning true is taken as the port being free, meaning no
            // agent is listening; the startup wait loop and the watchdog task read it the same
            // way.
            result = Util.checkPort(realBrowserPort);
            EUMLog.log(mod, "QueueManager : Port " + realBrowserPort + " :Available"
                    + result);
            // A free port, or a crash recorded by a worker, leads to a restart with the kill
            // argument; restartRealBrowserFlag is set first, and startRealBrowserAgent clears it
            // only on a successful start.
            if (result || realBrowserAgentCrashed) {
                restartRealBrowserFlag = true;
                realBrowserAgentStarted = false;
                EUMLog.log(mod, "Goint to start RealBrowserAgent on port " + realBrowserPort);
                startRealBrowserAgent("killRealBrowserAgent");
            } else if (!result && lastRealBrowserErrorCode == 5309) {
                lastRealBrowserErrorCode = 0;
                startRealBrowserAgent("killRealBrowserAgent");
            }
        } else {
            EUMLog.log(mod,
                    "QueueManager : Ignore checkRealBrowserAgent as restartRealBrowserFlag flag set or realBrowserAgent Started");
            return;
        }
    }

    /**
     * Starts the script without the kill argument.
     */
    public void startRealBrowserAgent() {
        startRealBrowserAgent(null);
    }

    /**
     * Builds the script's argument list and runs it with a 60-second watchdog. It then waits for
     * the port to be taken and records success or failure, retrying on failure. Finally it resets
     * the RBM worker count and wakes both the dispatcher and any waiting restart.
     */
    public synchronized void startRealBrowserAgent(String killRealBrowserAgent) {
        String separator = "_SEP_";

        // Arguments are joined with _SEP_ and split again. Example: with the javaagent system
        // property set and a kill argument, this yields the script path, "javaAgent" and
        // "killRealBrowserAgent"; split drops the trailing empty string.
        String realBrowserParams = System.getProperty("eum.home") + File.separator
                + "site24x7scripts" + File.separator + "startRealBrowserAgent.sh";

        realBrowserParams += separator;
        String javaagent = System.getProperty("javaagent");
        if (javaagent != null) {
            realBrowserParams += "javaAgent";
            realBrowserParams += separator;
        }
        // Only whether the argument is null matters; the literal killRealBrowserAgent is passed in
        // its place.
        if (killRealBrowserAgent != null) {
            realBrowserParams += "killRealBrowserAgent";
            realBrowserParams += separator;
        }
        String parameters[] = realBrowserParams.split(separator);

        EUMLog.log(mod, "QueueManager : realBrowserParams=====>" + realBrowserParams);
        realBrowserExec = new CmdExecutor(parameters, false);
        try {
            EUMLog.log(mod, "QueueManager : Going to execute startRealBrowserAgent.sh");
            // This local timer is separate from the field t. The task fires at 60 seconds unless
            // the timer is cancelled below, so a script run lasting longer lets
            // StartRealBrowserTask check the port itself and wake the dispatcher and the waiting
            // restart.
            Timer t = new Timer();
            sRbTask = new StartRealBrowserTask(this);
            t.schedule(sRbTask, 60000);
            realBrowserExec.executeTask();
            // The timer is cancelled only when, once the script has returned, the task's scheduled
            // execution time is still ahead of the current time.
            if (sRbTask != null && sRbTask.scheduledExecutionTime() > System.currentTimeMillis()) {
            	EUMLog.log(mod,"QueueManager : realBrowser Exec has been Executed so killing the timer ");
				t.cancel();
            }
            EUMLog.log(mod,
                    "QueueManager : startRealBrowserAgent.sh executed successfully");

            // Brief pause after the script returns, before the port is polled.
            Thread.sleep(500);
            EUMLog.log(mod, "QueueManager : RealBrowser Agent Started on Port "
                    + realBrowserPort);
        } catch (Exception e) {
            RBMConsoleUtil.rbmErrorCause = "Exception while starting RBMAgent. Reason : "
                    + e.getMessage();
            e.printStackTrace();
        }
        try {
            // Polls once a second while the port is still free, for up to 30 seconds, then tops
            // the total wait up to 10 seconds. Example: taken after 3 s leaves loopDuration at
            // 3000 and a further 7000 ms sleep; still free after 30 s ends the loop with no extra
            // sleep.
            long checkDuration = 30000; // wait at most 30 seconds for the port to be taken
            long loopDuration = 0;
            // Publishes the port for the console before polling.
            RBMConsoleUtil.rbmPort = realBrowserPort;
            while (Util.checkPort(realBrowserPort) && loopDuration < checkDuration) {
                Thread.sleep(1000);
                loopDuration += 1000;
            }
            EUMLog.log(mod,
                    "QueueManager : RealBrowser Agent Availability : "
                            + !Util.checkPort(realBrowserPort) + " Check Duration "
                            + loopDuration);
            if (loopDuration < 10000) { // wait at least 10 seconds in total
                Thread.sleep((10000 - loopDuration));
            }
        } catch (InterruptedException e) {
            RBMConsoleUtil.rbmErrorCause = "Exception while starting RBMAgent. Reason : "
                    + e.getMessage();
            e.printStackTrace();
        }
        // Any exec status other than "started" restarts the agent at once, recursively, until
        // three starts in a row have failed (a successful start clears the count); after that
        // the agent stays marked not started and the dispatcher loop starts it again while work
        // is queued.
        if (!realBrowserExec.getExecStatus().equals("started")) {
            realBrowserAgentStarted = false;
            restartRealBrowserFlag = true;
            if (++realBrowserStartFailures < 3) {
                startRealBrowserAgent();
            }
        } else {
            realBrowserStartFailures = 0;
            realBrowserAgentStarted = true;
            restartRealBrowserFlag = false;
            realBrowserAgentCrashed = false;
            // Wakes the dispatcher so work queued while the agent was down is taken at once.
            synchronized (ssQueue) {
                ssQueue.notify();
            }
        }
        // Reset after every attempt, successful or not, whatever RBM workers are still running.
        synchronized (workerCounterLock) {
            rbmWorkerCounter = 0;
        }
        // Releases restartBothAgents; after a recursive retry this runs once per nested call.
        synchronized (lock) {
            lock.notify();
        }
    }

    public synchronized boolean isRealBrowserAgentStarted() {
        return realBrowserAgentStarted;
    }

    /**
     * The pool is built from threadPoolSize, so setAgentProps must have run first, as getInstance
     * ensures.
     */
    protected QueueManager() {
        useJSWPADCCounter = 0;
        crashQueue = new LinkedList();
        ssQueue = new LinkedList();
        realBrowserQueue = new LinkedList();
        completedRequestMap = Collections.synchronizedMap(new HashMap());
        threadPoolExecutor = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(threadPoolSize);
    }

    /**
     * Dispatcher loop. Each pass either handles the dispatch threshold, or pauses 100 ms and then
     * tries to hand at most one request from each queue to the pool, waiting on ssQueue when
     * nothing can be dispatched.
     */
    @Override
    public void run() {
        Hashtable ssProps = null;
        Hashtable prop = null;
        // At startup the agent is not yet marked started, so this blocks in restartBothAgents
        // until the first start attempt ends.
        if (!realBrowserAgentStarted) {
            EUMLog.log(mod, "QM: Restarting both the agents");
            queueManager.restartBothAgents();
        }

        while (true) {
            EUMLog.log(mod, "QM " + counter + " completed TC= " + completedTaskCount
                    + " Thres= " + threshold);
            // Example with threshold 50: after 50 dispatches no new work is taken. If all 50 have
            // completed, the agent is restarted and the counters reset. Otherwise, once 350
            // seconds have passed since the last dispatch, the in-progress ids are dropped and the
            // agent restarted, and the loop then waits on ssQueue for a completion or new request.
            if (counter >= threshold) {
                EUMLog.log(mod, "QM counter= " + counter + " THRESHOLD= " + threshold);
                if (completedTaskCount == counter) {
                    EUMLog.log(mod, "Threshold reached. Restart Agents called...");
                    queueManager.restartBothAgents();
                    // The restart set counter back to 0, so the next pass dispatches normally.
                    continue;
                } else {
                    long timeWaitedForCompletion = System.currentTimeMillis()
                            - lastTaskDispatchedTime;
                    if (timeWaitedForCompletion > (socketTimeout * 2)) {
                        EUMLog.log(mod,
                                " Tasks not completed for longer time.. Restart the agents ");
                        inProgressIDVec.clear();
                        queueManager.restartBothAgents();
                    } else {
                        EUMLog.log(mod, "Waiting for Scheduled Monitors Completion-->In Prog="
                                + getInProgressIDVec());
                    }
                    try {
                        synchronized (ssQueue) {
                            ssQueue.wait();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "QM: Waiting for Scheduled Monitors Completion "
                                + "exception--" + e);
                    }
                    continue;
                }
            } else {
                try {
                    // The pause bounds how fast the loop spins while work is queued.
                    Thread.sleep(100);
                } catch (Exception e) {
                    EUMLog.log(mod, "Queue Manager exception" + e.getMessage());
                }
                EUMLog.log(mod,
                        "QM Active threadPoolExecutor Thread Count : "
                                + threadPoolExecutor.getActiveCount() + " , rbmQ.size="
                                + realBrowserQueue.size() + " , ssqsize=" + ssQueue.size()
                                + " ,realBrowserAgentStarted=" + realBrowserAgentStarted);
                // WPA work is taken only while a pool thread is idle and ssQueue has entries.
                if ((threadPoolExecutor.getActiveCount() < threadPoolExecutor
                        .getCorePoolSize()) && !ssQueue.isEmpty()) {
                    // Starting the agent here blocks the dispatcher for at least 10 seconds, the
                    // minimum wait inside startRealBrowserAgent.
                    if (!realBrowserAgentStarted) {
                        EUMLog.log(mod, "realBrowserAgentStarted not started.So Starting");
                        startRealBrowserAgent();
                    } else if (wpaWorkerCounter < wpaPoolSize) {
                        synchronized (ssQueue) {
                            // run is the only remover, so the isEmpty check above still holds here
                            // even though other threads may add in between.
                            ssProps = (Hashtable) ssQueue.removeFirst();
                        }
                        String monId = "0";
                        if (ssProps != null) {
                            try {
                                if (ssProps.get("mid") != null) {
                                    monId = (String) ssProps.get("mid");
                                }
                                // processRequest stored the enqueue time in epoch ms; it is
                                // replaced by the time spent queued. Example: enqueued at 1000 and
                                // taken at 2500 gives 1500.
                                if (ssProps.get("miWaitTime") != null) {
                                    Long miWaitTime = Long.parseLong(ssProps
                                            .get("miWaitTime").toString());
                                    EUMLog.log(mod, monId + " miWaitTime setting as "
                                            + miWaitTime);
                                    ssProps.put("miWaitTime", (System.currentTimeMillis()
                                            - miWaitTime));
                                }

                            } catch (Exception e) {
                                EUMLog.log(mod, monId
                                        + " : Exception @ QM run method $$$$ :"
                                        + e.getMessage());
                            }

                            // startTime, in epoch ms, has to be present and numeric on every
                            // request; this parse is outside the try above.
                            Long startTime = Long.parseLong(ssProps.get("startTime")
                                    .toString());

                            EUMLog.log(mod,
                                    "QueueManager : time taken by WPA to come to worker class"
                                            + (System.currentTimeMillis() - startTime)
                                            + " in ms .. and time out for wpa mon is "
                                            + getTimeout(ssProps));

                            // Example: a request queued 100 s ago on a first attempt with
                            // wpaTimeOut 440 gives 100 < 420 and is dispatched. At 430 s it is
                            // dropped with only a log line, so no result for it reaches
                            // completedRequestMap.
                            if (((System.currentTimeMillis() - startTime) / 1000) < getTimeout(ssProps))
                            {
                                EUMLog.log(mod, "[" + ssProps.get("mid") + "] ["
                                        + ssProps.get("mt")
                                        + "] :JSWPA:QM monitor assigned to WC ");
                                // Set on each ssQueue request before it goes to the agent inside
                                // the serialized props.
                                ssProps.put("useJSWPADC", true);
                                // The same worker class runs both kinds; its constructor picks the
                                // type from the mt value.
                                RealBrowserWorkerClass worker = new RealBrowserWorkerClass(this, ssProps);
                                curJSMonId = ssProps.get("mid").toString();
                                curJSMonIdAssgndTime = System.currentTimeMillis();
                                // Recorded so that incrementCompletedTask can count the
                                // completion.
                                inProgressIDVec.add(ssProps.get("mid").toString());
                                threadPoolExecutor.execute(worker);
                                // Counts toward threshold and stamps the dispatch time used for
                                // the 350-second limit.
                                counter++;
                                lastTaskDispatchedTime = System.currentTimeMillis();
                                synchronized (workerCounterLock) {
                                    wpaWorkerCounter++;
                                }
                            } else {
                                EUMLog.log(mod,
                                        "QueueManager : ["
                                                + ssProps.get("mid")
                                                + "] ["
                                                + ssProps.get("mt")
                                                + "] Monitor not added to queue because of time constraint ");
                            }

                        }
                    } else if (wpaWorkerCounter >= wpaPoolSize) {
                        EUMLog.log(mod, curJSMonId
                                + " : QM: JSWPA : wpaWorkerCounter>wpaPoolSize--> wpaWorkerCounter="
                                + wpaWorkerCounter + " ,wpaPoolSize=" + wpaPoolSize);
                        // The counter is at its cap while no pool thread is active, so it is
                        // cleared to 0 and WPA dispatch can resume.
                        if (threadPoolExecutor.getActiveCount() <= 0) {
                            EUMLog.log(mod,
                                    "SEVERE - Thread hung, wpaWorkerCounter resetting to 0 to resume the functionality");
                            synchronized (workerCounterLock) {
                                wpaWorkerCounter = 0;
                            }
                        }
                    }
                }
                // REALBROWSER requests follow the same steps, but the age limit is the fixed
                // realBrowserTimeout, 420 seconds by default, whatever the retry state.
                if ((threadPoolExecutor.getActiveCount() < threadPoolExecutor
                        .getCorePoolSize()) && !realBrowserQueue.isEmpty()) {
                    if (!realBrowserAgentStarted) {
                        EUMLog.log(mod, "realBrowserAgentStarted not started.So Starting");
                        startRealBrowserAgent();
                    } else if (rbmWorkerCounter < rbmPoolSize) {
                        synchronized (realBrowserQueue) {
                            prop = (Hashtable) realBrowserQueue.removeFirst();
                        }
                        if (prop != null) {
                            Long startTime = Long.parseLong(prop.get("startTime")
                                    .toString());

                            EUMLog.log(mod,
                                    "QueueManager : time taken by RBM to come to worker class "
                                            + (System.currentTimeMillis() - startTime)
                                            + " in ms..  and time out for rbm is "
                                            + realBrowserTimeout);
                            if (((System.currentTimeMillis() - startTime) / 1000) < realBrowserTimeout)
                            {
                                EUMLog.log(mod, "QueueManager : [" + prop.get("mid") + "] ["
                                        + prop.get("mt")
                                        + "] :RealBrowser monitor assigned to WC ");

                                RealBrowserWorkerClass worker = new RealBrowserWorkerClass(this,
                                        prop);
                                // Unlike the WPA path, curJSMonId is not updated here.
                                inProgressIDVec.add(prop.get("mid").toString());
                                threadPoolExecutor.execute(worker);
                                counter++;
                                lastTaskDispatchedTime = System.currentTimeMillis();
                                synchronized (workerCounterLock) {
                                    rbmWorkerCounter++;
                                }
                            } else {
                                EUMLog.log(mod,
                                        "QueueManager : [" + prop.get("mid") + "] ["
                                                + prop.get("mt")
                                                + "]RBM Monitor not added to queue because of time constraint ");
                            }
                        }
                    } else if (rbmWorkerCounter >= rbmPoolSize) {
                        EUMLog.log(mod, curJSMonId
                                + " : QM: RBM : rbmWorkerCounter>rbmPoolSize--> rbmWorkerCounter="
                                + rbmWorkerCounter + " ,rbmPoolSize=" + rbmPoolSize);
                    }
                }

                // The loop goes straight round when either queue has work and the pool is not
                // fully busy. Otherwise it waits on ssQueue, which processRequest,
                // updateCompletedRequest, retrying workers and agent starts notify.
                if (((!realBrowserQueue.isEmpty() || !ssQueue.isEmpty())
                        && (threadPoolExecutor.getActiveCount() != (threadPoolExecutor
                                .getCorePoolSize())))) {
                    continue;
                } else {
                    // Only the first matching reason is logged.
                    if (realBrowserQueue.isEmpty()) {
                        EUMLog.log(mod, "QM waiting on empty realBrowserQueue");
                    } else if (ssQueue.isEmpty()) {
                        EUMLog.log(mod, "QM waiting on SS empty queue");
                    } else if (threadPoolExecutor.getActiveCount() == (threadPoolExecutor
                            .getCorePoolSize())) {
                        EUMLog.log(mod,
                                "QM Waiting for free threadPoolExecutor. threadPoolExecutor.getActiveCount="
                                        + threadPoolExecutor.getActiveCount());
                    }
                    try {
                        synchronized (ssQueue) {
                            EUMLog.log(mod, "QM: Entered to waiting block");
                            ssQueue.wait();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "QM: Entered to waiting block exception"
                                + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Recursive search upward from port for the first one checkPort reports free. Example: 9595
     * taken and 9596 free returns 9596.
     */
    private int getAvailableFreePort(int port) {
        boolean portCheck = Util.checkPort(port);
        if (portCheck) {
            return port;
        }
        port++;
        port = getAvailableFreePort(port);
        return port;
    }

    /**
     * Starts the agent with the kill argument on a new thread and blocks the caller on lock until
     * startRealBrowserAgent or the watchdog task notifies it. The elapsed time is then published
     * as avgServerStartTime and the dispatch counters are reset.
     */
    private void restartBothAgents() {
        final long startTime = System.currentTimeMillis();
        Thread t = new Thread() {
            @Override
            public void run() {
                EUMLog.log(mod, "QM: restartProcess of RealBrowser Agent started");

                startRealBrowserAgent("killRealBrowserAgent");
            }
        };
        t.start();
        EUMLog.log(mod, "QM: restartProcess Waiting for restart agents");
        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (Exception e) {
            EUMLog.log(mod, "QM: restartProcess Interrupted Exception" + e);
        }
        EUMLog.log(mod, "QM: restartProcess finished.Resetting values");
        RBMConsoleUtil.avgServerStartTime = System.currentTimeMillis() - startTime;
        resetValues();
    }

    /**
     * Marks a restart in progress, then runs the start script with the kill argument.
     */
    private void restartRealBrowserProcess() {
        restartRealBrowserFlag = true;
        shutDownRealBrowserProcess();
    }

    /**
     * Passes the kill argument to the start script through startRealBrowserAgent, so the call ends
     * with a start attempt; exceptions are logged.
     */
    public void shutDownRealBrowserProcess() {
        EUMLog.log(mod, "QueueManager : RealBrowser ShutDownProcess called");
        try {
            startRealBrowserAgent("killRealBrowserAgent");
        } catch (Exception e) {
            EUMLog.log(mod, "QueueManager : Exception while RealBrowser shutDownProcess "
                    + Util.getStackTrace(e));
        }
    }

    /**
     * The live vector is returned, so changes made by callers affect the crash bookkeeping.
     */
    public Vector getCrashedUrls() {
        return crashedURLVec;
    }

    // Get the InprogressVec
    public Vector getInProgressIDVec() {
        return inProgressIDVec;
    }

    // Get the in-progress real browser IDs
    public Vector getInProgressRealBrowserIDVec() {
        return inProgressRealBrowserIDVec;
    }

    /**
     * A first crash queues the props for CrashHandler and records the id. A second crash while the
     * id is still recorded removes the id and queues nothing, so a request crashing twice in a row
     * is not retried again. Either way CrashHandler is woken.
     */
    public synchronized void addCrashedURLs(Hashtable prop) {
        // mid has to be present; its string form is the key used in crashedURLVec.
        String mid = prop.get("mid").toString();
        if (crashedURLVec.contains(mid)) {
            EUMLog.log(mod, "[" + mid + "] QM removing the " + mid
                    + " from crash queue for second crash");
            crashedURLVec.remove(mid);
            synchronized (crashQueue) {
                crashQueue.notify();
            }
            return;
        }
        EUMLog.log(mod, "[" + mid + "] QM adding crashed URL into queue");
        synchronized (crashQueue) {
            crashQueue.addLast(prop);
            crashedURLVec.add(mid);
            crashQueue.notify();
        }
    }

    /**
     * Starts as "0"; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    public Long getCurrentJSMonId() {
        if (curJSMonId != null) {
            return Long.parseLong(curJSMonId);
        }
        return null;
    }

    public synchronized void processRequest(Hashtable prop) throws Exception {
        processRequest(prop, false);
    }

    /**
     * Routes by mt: REALBROWSER goes to realBrowserQueue, any other non-null value to ssQueue, and
     * a null mt is dropped without error. addFirst puts the request at the front and skips the
     * DC_QUEUE_FULL check, so crash retries and tools requests are accepted even when the queue is
     * at its cap.
     */
    public synchronized void processRequest(Hashtable prop, boolean addFirst)
            throws Exception {
        String monId = "0";
        String monitorType = (String) prop.get("mt");
        EUMLog.log(mod, "[" + monitorType + "] : QM: processRequest prop=" + prop);
        if (monitorType != null && monitorType.equals("REALBROWSER")) {
            if (realBrowserQueue.size() >= rbmPoolMaxSize && !addFirst) {
                throw new Exception("DC_QUEUE_FULL");
            }
            synchronized (ssQueue) {
                // Test playback requests go to the front of the RBM queue like addFirst ones, but
                // still face the size check above.
                if ((addFirst)
                        || (prop.get("isTestPlayBack") != null && (Boolean.parseBoolean(prop.get(
                                "isTestPlayBack").toString())))) {
                    realBrowserQueue.addFirst(prop);
                } else {
                    realBrowserQueue.addLast(prop);
                }
                ssQueue.notify();
            }
        } else if (monitorType != null) {
            if (ssQueue.size() >= wpaPoolMaxSize && !addFirst) {
                throw new Exception("DC_QUEUE_FULL");
            }
            // Both branches stamp miWaitTime with the enqueue time, which run turns into time
            // spent queued.
            synchronized (ssQueue) {
                if (addFirst) {
                    try {
                        prop.put("miWaitTime", System.currentTimeMillis());
                    } catch (Exception e) {
                        if (prop.get("mid") != null) {
                            monId = (String) prop.get("mid");
                        }
                        EUMLog.log(mod, monId
                                + " : Exception @ processRequest(addFirst) $$$$ : "
                                + e.getMessage());
                    }
                    ssQueue.addFirst(prop);
                } else {
                    try {
                        prop.put("miWaitTime", System.currentTimeMillis());
                    } catch (Exception e) {
                        if (prop.get("mid") != null) {
                            monId = (String) prop.get("mid");
                        }
                        EUMLog.log(mod, monId
                                + " : Exception @ processRequest(addLast) $$$$ : "
                                + e.getMessage());
                    }
                    ssQueue.addLast(prop);
                }
                // Wakes the dispatcher waiting on ssQueue.
                ssQueue.notify();
            }
        }
    }
    
    /**
     * Used by CrashHandler to resubmit a crashed request at the front of its queue; a failure is
     * only logged.
     */
    public synchronized void processToolsRequest(Hashtable prop) {
    	try {
    		processRequest(prop, Boolean.TRUE.booleanValue());
		} catch (Exception e) {
			EUMLog.log(mod, " Exception occured while adding tools request ");
		}
    }

    /**
     * Only ids still in the in-progress vector are counted, so a duplicate report, or an id
     * dispatched before the last reset, does not raise completedTaskCount. Its callers in this
     * class are the branches of the synchronized updateCompletedRequest.
     */
    public void incrementCompletedTask(String firebugid) {
        if (inProgressIDVec.contains(firebugid)) {
            completedTaskCount++;
            inProgressIDVec.remove(firebugid);
        }
    }

    /**
     * Called by each worker at the end of its run. For an id under crash handling, a result is
     * stored and the id released only when the output has xmlResponse or an errorcode other than
     * 5304, the code set on a reset connection; otherwise the id waits for the crash retry. For
     * other ids the task is counted and the output stored unless the worker marked it for retry.
     * Both paths then wake CrashHandler and the dispatcher.
     */
    synchronized public void updateCompletedRequest(String firebugid, Map output) {
        try {
            if (crashedURLVec.contains(firebugid + "")) {
                EUMLog.log(mod, "[" + firebugid
                        + "] [Crash Handling]After Crash handling monitor completion notified ");
                if (output.containsKey("xmlResponse")) {
                    incrementCompletedTask(firebugid);
                    EUMLog.log(mod, "["
                            + firebugid
                            + "] [Crash Handling] updating completed request in the map for proper response");
                    completedRequestMap.put(firebugid, output);
                    EUMLog.log(mod, "["
                            + firebugid
                            + "] [Crash Handling] removing the url from crashedURLVec for proper response ");
                    crashedURLVec.remove(firebugid + "");
                } else if (output.containsKey("errorcode")
                        && !(output.get("errorcode").toString().equals("5304"))) {
                    incrementCompletedTask(firebugid);
                    EUMLog.log(mod,
                            "["
                                    + firebugid
                                    + "] [Crash Handling] updating completed request in the map for error response");
                    completedRequestMap.put(firebugid, output);
                    EUMLog.log(mod, "["
                            + firebugid
                            + "] [Crash Handling] removing the url from crashedURLVec for error response ");
                    crashedURLVec.remove(firebugid + "");
                }
            } else {
                EUMLog.log(mod, "[" + firebugid + "] Updating Completed request in map");
                incrementCompletedTask(firebugid);
                // Defaults to storing; a worker that re-queued the request sets the key to
                // Boolean.FALSE so that the retry's result is the one stored later.
                boolean updateCompletedRequestMap = Boolean.TRUE;
                Object updateCompletedRequestMapObj = output
                        .get("updateCompletedRequestMap");
                if (updateCompletedRequestMapObj != null) {
                    // The value has to be a Boolean; any other type throws ClassCastException,
                    // which the catch below logs.
                    updateCompletedRequestMap = (Boolean) updateCompletedRequestMapObj;
                }
                if (updateCompletedRequestMap) {
                    completedRequestMap.put(firebugid, output);
                } else {
                    EUMLog.log(mod, "[" + firebugid
                            + "] NOTTTTT Updating Completed request in map.Going to do retry using XULSCRIPT.");
                }
            }
            // A completion lets CrashHandler check whether its tracked request is done.
            synchronized (crashQueue) {
                crashQueue.notify();
            }
            synchronized (ssQueue) {
                ssQueue.notify();
            }
            EUMLog.log(mod, firebugid
                    + " updated CompletedRequest. completedTaskCount is ="
                    + completedTaskCount);
        } catch (Exception e) {
            EUMLog.log(mod, firebugid + " : QM:Exception in  updateCompletedRequest="
                    + e + " , " + Util.getStackTrace(e));
        }
    }

    /**
     * A non-null entry means done. For an id still under crash handling it also wakes
     * CrashHandler, so polling callers help it move on to the next crashed request.
     */
    public boolean isRequestComplete(String firebugid) {
        if (completedRequestMap != null && completedRequestMap.get(firebugid) != null) {
            if (crashedURLVec.contains(firebugid + "")) {
                synchronized (crashQueue) {
                    crashQueue.notify();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the entry, so a second call for the same id returns null.
     */
    public Map getResponse(String firebugid) {
        Map response = null;
        if (completedRequestMap != null && completedRequestMap.get(firebugid) != null) {
            response = (Map) completedRequestMap.remove(firebugid);

        }
        return response;
    }

    /**
     * One run per dispatched request. It exchanges the props with the agent, adds timing and
     * stats, re-queues the same props at the front of its queue for some error codes, and reports
     * the output to updateCompletedRequest.
     */
    class RealBrowserWorkerClass implements Runnable {

        /**
         * Set by getRealBrowserWorkerResponse and copied into the output; run reads the code back
         * from the output through a local of the same name.
         */
        int errorcode = 0;
        /**
         * Still "0" when the response is built, so the reported pollstatus is "0"; run sets "1"
         * only afterwards.
         */
        String pollStatus = "0";
        Hashtable realBrowserProps = null;
        QueueManager manager = null;
        String monitorId = null;
        String type = "REALBROWSER";
        String threadName = "RealBrowser-WC-";
        String rbmmod = "REALBROWSERDC";
        String debug = "DEBUG";
        /**
         * True once the request has been re-queued, which keeps its output from being stored.
         */
        boolean retry = false;
        Long miDCTime = 0L;
        String miWaitTime = "0";
        String monId = "0";

        /**
         * type becomes HOMEPAGE only when mt equals HOMEPAGE; any other mt, including other
         * ssQueue types, keeps REALBROWSER, and that choice decides which worker counter run
         * decrements.
         */
        RealBrowserWorkerClass(QueueManager queue, Hashtable prop) {
            EUMLog.log(rbmmod,
                    "QueueManager : Inside RealBrowserWorkerClass Constructor, Received props ====>"
                            + prop);
            manager = queue;
            realBrowserProps = prop;
            if (realBrowserProps != null && realBrowserProps.get("mid") != null) {
                // mid has to be a String or this cast throws.
                setMonitorId((String) realBrowserProps.get("mid"));
                threadName += " [" + monitorId + "] ";
            }
            if (realBrowserProps != null && "HOMEPAGE".equals(realBrowserProps.get("mt"))) {
                setMonitorId((String) realBrowserProps.get("mid"));
                type = "HOMEPAGE";
                threadName = "HOMEPAGE-WC-" + "[" + monitorId + "]";
                rbmmod = "HOMEPAGE";
            }
        }

        public void setMonitorId(String id) {
            monitorId = id;
        }

        @Override
        public void run() {
            EUMLog.log(rbmmod, "QueueManager : Inside RealBrowserWorkerClass run, threadName ====>"
                            + threadName);
            // Names the pool thread after the monitor so its log lines can be told apart.
            Thread.currentThread().setName(threadName);
            long startTime = System.currentTimeMillis();
            // Blocks until the agent replies or the socket fails.
            Map output = getRealBrowserWorkerResponse();
            try {
            	miDCTime = System.currentTimeMillis() - startTime;
            	if (realBrowserProps.get("miWaitTime") != null) {
                    miWaitTime = realBrowserProps.get("miWaitTime").toString();
                }
            } catch (Exception e) {
            	EUMLog.log(QueueManager.mod, monitorId + 
            			" : Exception @ WPAWorkerClass, getting miWaitTime $$$$ :"
                                + e.getMessage());
            }
            
            // Adds the elapsed time to the console stats of its kind and frees a worker slot; only
            // non-REALBROWSER outputs get the timing and queue-size fields.
            if ("REALBROWSER".equals(type)) {
                RBMConsoleUtil.rbmOriginalDCTime
                        .addAndGet((System.currentTimeMillis() - startTime));
                RBMConsoleUtil.rbmOriginalDCCount.incrementAndGet();
                // Decremented under workerCounterLock from pool threads while the dispatcher reads
                // and increments it.
                synchronized (workerCounterLock) {
                    rbmWorkerCounter--;
                }
            } else {
                RBMConsoleUtil.wpaOriginalDCTime
                        .addAndGet((System.currentTimeMillis() - startTime));
                RBMConsoleUtil.wpaOriginalDCCount.incrementAndGet();
                synchronized (workerCounterLock) {
                    wpaWorkerCounter--;
                }
                
                // miDCTime is the socket exchange in ms, and miWaitTime is the queued time
                // computed by run, as text.
                output.put("miDCTime", miDCTime);
                output.put("miWaitTime", miWaitTime);
                output.put("wpaQsize", ssQueue.size());
            }

            int errorcode = 0;
            if (output != null) {
                if (output.get("errorcode") != null) {
                    errorcode = (Integer) output.get("errorcode");
                    // Any error code other than 5603 also adds this run to the RBM stats, whatever
                    // the type.
                    if (errorcode != 5603) {
                        RBMConsoleUtil.rbmOriginalDCTime
                                .addAndGet((System.currentTimeMillis() - startTime));
                        RBMConsoleUtil.rbmOriginalDCCount.incrementAndGet();
                    }
                }
                retry = false;
                EUMLog.log(rbmmod, "QueueManager[" + threadName
                        + "] getWorkerResponse errorcode=" + errorcode);
                // The agent reports a read timeout as 5302 with errorMsg READ_TIMED_OUT.
                boolean isReadTimedOutError = (errorcode == 5302
                        && output.get("errorMsg") != null && output.get("errorMsg")
                        .toString().trim().equals("READ_TIMED_OUT"));
                // No retry marker is checked for these, so each such failure re-queues the request
                // again.
                if (isReadTimedOutError || errorcode == 5309) {
                    retry = true;
                    EUMLog.log(rbmmod, threadName + " Retrying datacollection on connection refused");
                    EUMLog.log(debug, threadName + " Retrying data collection for "
                            + errorcode);
                    synchronized (ssQueue) {
                        // Re-queued props keep their original startTime, so a request retried for
                        // long enough is dropped by run's age check.
                        if ("REALBROWSER".equals(type)) {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in RBMQ : "
                                            + 5309);
                            realBrowserQueue.addFirst(realBrowserProps);
                        } else {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in ssQ : "
                                            + 5309);
                            ssQueue.addFirst(realBrowserProps);
                        }
                        ssQueue.notify();
                    }
                } else if (errorcode == 9012
						&& !realBrowserProps.containsKey("retry2")) {
                    retry = true;
                    EUMLog.log(rbmmod, threadName + "Retrying DC on Script Timeout error");
                    if (realBrowserProps.containsKey("retry")) {
                        realBrowserProps.put("retry2", "true");
                    }
                    EUMLog.log(debug, threadName + " Retrying data collection for "
                            + errorcode);
                    // Setting retry also makes getTimeout use retryDelay for this request on its
                    // next dispatch.
                    realBrowserProps.put("retry", "true");
                    synchronized (ssQueue) {
                        if ("REALBROWSER".equals(type)) {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in RBMQ :"
                                            + errorcode);
                            realBrowserQueue.addFirst(realBrowserProps);
                        } else {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in ssQ :"
                                            + errorcode);
                            ssQueue.addFirst(realBrowserProps);
                        }
                        ssQueue.notify();

                    }
                } else if (isDCError(errorcode) && !realBrowserProps.containsKey("retry")) {
                    retry = true;
                    EUMLog.log(rbmmod, threadName + "Retrying DC on Unable To Locate Element");
                    realBrowserProps.put("retry", "true");
                    EUMLog.log(debug, threadName + " Retrying data collection for "
                            + errorcode);
                    synchronized (ssQueue) {
                        if ("REALBROWSER".equals(type)) {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in RBMQ :DCError");
                            realBrowserQueue.addFirst(realBrowserProps);
                        } else {
                            EUMLog.log(mod, monitorId + " :Failed, retrying by addingFirst in ssQ :DCError");
                            ssQueue.addFirst(realBrowserProps);
                        }
                        ssQueue.notify();
                    }
                }
            }

            // Keeps updateCompletedRequest from storing this output, as the re-queued run delivers
            // the result.
            if (retry) {
                output.put("updateCompletedRequestMap", Boolean.FALSE);
            }
            pollStatus = "1";
            // Reported after the retry decision, so a re-queued request's output stays out of
            // completedRequestMap while CrashHandler and the dispatcher are still woken.
            manager.updateCompletedRequest(monitorId, output);
        }

        /**
         * True for any non-zero code outside the seven listed. Example: 5304 gives true and 5301
         * gives false.
         */
        private boolean isDCError(int errorcode) {
            return errorcode != 0
                    && errorcode != 5301
                    && errorcode != 5306
                    && errorcode != 5405
                    && errorcode != 5404
                    && errorcode != 5406
                    && errorcode != 5403
                    && errorcode != 5314;
        }

        /**
         * Connects to the agent on localhost at the port from getPort, sends the props as one
         * serialized object and reads objects until a non-null Map arrives. Failures become error
         * codes: a refused connection gives 5309, a read timeout 9012 with a failure-shaped
         * result, a reset or message-less IOException 5304 with crash handling, and other
         * exceptions 5101. The finally block closes everything and, when monitorId is set, adds
         * pollstatus and any positive errorcode.
         */
        @SuppressWarnings({ "resource", "unchecked" })
        private HashMap getRealBrowserWorkerResponse() {
            Map response = null;
            Socket socket = null;
            BufferedOutputStream bufferedOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            BufferedInputStream bufferedInputStream = null;
            ObjectInputStream objectInputStream = null;

            try {
                // Overwritten by getPort, which falls back to 9595 itself.
                int port = 9595;

                port = getPort();

                socket = new Socket("localhost", port);
                boolean testPlay = false;
                if (realBrowserProps.get("isTestPlayBack") != null) {
                    try {
                        // Only a Boolean counts here; a String value throws ClassCastException,
                        // which is logged and leaves testPlay false.
                        testPlay = ((Boolean) realBrowserProps.get("isTestPlayBack"))
                                .booleanValue();
                    } catch (Exception e) {
                        EUMLog.log(rbmmod, "[" + monitorId
                                + "] Exception while finding test play - "
                                + Util.getStackTrace(e));
                    }
                }
                if (testPlay) {
                    // Test playback gets 300 seconds per read instead of 175.
                    socket.setSoTimeout(testPlayTimeout);
                } else {
                    socket.setSoTimeout(socketTimeout);
                }
                bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
                objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                // ObjectOutputStream writes its stream header when constructed; the flush pushes
                // header and props through the buffer before the reply is awaited.
                objectOutputStream.writeObject(realBrowserProps);
                objectOutputStream.flush();

                // A null object read back is skipped and the loop reads again; the socket timeout
                // bounds each read.
                while (true) {
                    bufferedInputStream = new BufferedInputStream(socket.getInputStream());
                    objectInputStream = new ObjectInputStream(bufferedInputStream);
                    response = (Map) objectInputStream.readObject();
                    if (response != null) {
                        EUMLog.log(rbmmod, "[" + monitorId
                                + "] Response received in RealBrowserWorker is "
                                + response);
                        break;
                    }
                }
            } catch (IOException io) {
                String errMsg = null;
                if (io.getMessage() != null) {
                    // A fresh map is created to carry the error fields.
                    if (response == null) {
                        response = new HashMap();
                    }
                    errMsg = io.getMessage();
                    // IOException messages are matched by substring; a message matching none of
                    // these three leaves errorcode unchanged.
                    if (errMsg.indexOf("Connection refused") != -1) {
                        EUMLog.log(rbmmod, "[" + monitorId + "] Connection refused: connect");
                        errorcode = 5309;
                        // Marks the agent down and, through checkRealBrowserAgent, may restart it
                        // from this pool thread; that call pauses 10 seconds first.
                        realBrowserAgentStarted = false;
                        checkRealBrowserAgent(monitorId);

                        EUMLog.log(rbmmod, "[" + monitorId + "] Connection refused: connect 111111111");
                    } else if (errMsg.indexOf("Read timed out") != -1) {
                        errorcode = 9012;
                        // These keys form a failure result for a timed-out playback; the lowercase
                        // errorcode key that run reads is added in the finally block.
                        response.put("errorCode", errorcode);
                        response.put("availability", false);
                        response.put("errorVariables", new HashMap());
                        response.put("failedStepId", 0L);
                        response.put("failedActionId", 0);
                        response.put("failedURL", "");
                        response.put("reason", "Script Playback Timedout");
                        response.put("steps", new ArrayList());
                    } else if (errMsg.indexOf("Connection reset") != -1) {
                        // A reset connection is treated as an agent crash: the agent is marked
                        // down, a restart is checked, and the props go to crash handling.
                        realBrowserAgentCrashed = true;
                        EUMLog.log(rbmmod, "[" + monitorId + "] Real Browser Crashed..");
                        realBrowserAgentStarted = false;
                        errorcode = 5304;
                        checkRealBrowserAgent(monitorId);
                        queueManager.addCrashedURLs(realBrowserProps);
                    }
                } else if (io.getMessage() == null
                        || io.getMessage().equals("Connection reset")) {
                    // Reached for an IOException with no message, which is handled like a reset
                    // connection.
                    realBrowserAgentCrashed = true;
                    EUMLog.log(rbmmod, "[" + monitorId + "] 2Real Browser Crashed...");
                    realBrowserAgentStarted = false;
                    errorcode = 5304;
                    checkRealBrowserAgent(monitorId);
                    queueManager.addCrashedURLs(realBrowserProps);
                } else {
                    errorcode = 5304;
                }
            } catch (Exception e) {
                // Covers failures other than IOException, such as ClassNotFoundException from
                // readObject.
                errorcode = 5101;
                EUMLog.log(rbmmod, "QM Exception in WC =" + Util.getStackTrace(e));
            } finally {
                EUMLog.log(rbmmod, "WC" + monitorId);
                // Closed one after another in a single try, so an IOException from one skips
                // closing the rest.
                try {
                    if (bufferedInputStream != null) {
                        bufferedInputStream.close();
                    }
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                    if (objectOutputStream != null) {
                        objectOutputStream.close();
                    }
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    EUMLog.log(rbmmod, "WC" + monitorId
                            + "Exception while closing sockets and streams"
                            + e.getLocalizedMessage());
                }

                // Without a monitor id no map is built, and the method can return null.
                if (monitorId != null) {
                    if (response == null) {
                        response = new HashMap();
                    }

                    response.put("pollstatus", pollStatus);
                    /* Add the error code if only its greater then 0 */
                    if (errorcode > 0) {
                        response.put("errorcode", errorcode);
                    }

                }
            }
            // The agent's reply has to be a HashMap for this cast, which runs outside the try.
            return (HashMap) response;
        }
    }

    /**
     * Resubmits crashed requests in turn. While the queue is empty it waits, and once woken with
     * entries it pauses 5 seconds and clears fid so the next pass submits at once. With entries,
     * it takes the next one when nothing is tracked, the tracked id is complete or 120 seconds
     * have passed, then waits for another notify.
     */
    class CrashHandler extends Thread {
        /**
         * fid is the id of the crashed request last submitted, with "0" meaning none; stime is
         * when it was submitted.
         */
        String threadName = "HOMEPAGE-WC";
        String fid = "0";
        long stime = 0;

        @Override
        public void run() {
            Thread.currentThread().setName(threadName);
            EUMLog.log(mod, "Starting Crash Handler thread");
            while (true) {
                if (crashQueue.isEmpty()) {
                    try {
                        synchronized (crashQueue) {
                            EUMLog.log(mod, "[Crash Handling] waiting on empty crash queue");
                            crashQueue.wait();
                            try {
                                if (crashQueue.size() > 0) {
                                    EUMLog.log(mod,
                                            "[Crash Handling] waiting 5 secs before starting crash queue.");
                                    // The 5-second pause happens while holding the crashQueue
                                    // monitor, so addCrashedURLs and notifying callers wait on it
                                    // meanwhile.
                                    Thread.sleep(5000);
                                }
                            } catch (Exception ex) {
                                EUMLog.log(mod, Util.getStackTrace(ex));
                            }
                            EUMLog.log(mod, "[Crash Handling] Crash handler invoked");
                            fid = "0";
                            stime = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, Util.getStackTrace(e));
                    }
                } else {
                    try {
                        EUMLog.log(mod, "Current FID ==== " + fid + " is request complete = "
                                        + isRequestComplete(fid));
                        // The 120-second limit is checked only when something notifies crashQueue,
                        // since the thread otherwise waits without a timeout. Example: fid "42"
                        // submitted at stime and a notify 130 s later moves on even if 42 has no
                        // result.
                        if ((fid.equals("0")) || isRequestComplete(fid)
                                || ((System.currentTimeMillis() - stime) > 120000)) {
                            EUMLog.log(mod, "Pending CrashQueue " + crashQueue.size());
                            EUMLog.log(mod, "[Crash Handling] [" + fid
                                    + "] DC Completion notified. Time Taken  "
                                    + (System.currentTimeMillis() - stime));
                            Hashtable props = null;
                            synchronized (crashQueue) {
                                // This thread is the only remover, so the queue is still non-empty
                                // here.
                                props = (Hashtable) crashQueue.removeFirst();
                            }
                            if (props != null) {
                                fid = (String) props.get("mid");
                                EUMLog.log(mod,
                                        "[Crash Handling] [" + fid
                                                + "] Retrying data collection after crash");
                                stime = System.currentTimeMillis();
                                // Goes to the front of its queue, past the size cap, through
                                // processRequest's addFirst path.
                                processToolsRequest(props);
                            }
                            EUMLog.log(mod, "[Crash Handling] [" + fid
                                    + "] Props added to queue and waiting for dc completion");

                            EUMLog.log(mod, "[Crash Handling] Pending Crashed URL's to handle "
                                            + crashedURLVec);
                        }
                        synchronized (crashQueue) {
                            crashQueue.wait();
                        }
                    } catch (Exception e) {
                        EUMLog.log(mod, "QM Exception in Crash Handler =" + Util.getStackTrace(e));
                    }
                }
            }
        }
    }

    /**
     * Starts the given command and drains its output and error streams on two background threads
     * into buffers that stay local; it does not wait for the process to end. Failures to start are
     * logged, not thrown.
     */
    public void executeRuntimeTask(String[] parameters) throws Exception {
        try {
            StringBuffer errorMsg = new StringBuffer();
            StringBuffer outMsg = new StringBuffer();
            ProcessBuilder ps = new ProcessBuilder(parameters);

            Process process = ps.start();
            // The constructor starts the thread, so creating an instance is enough to begin
            // draining.
            class StreamHandler extends Thread {
                private InputStream m_stream;
                private StringBuffer m_captureBuffer;

                StreamHandler(StringBuffer captureBuffer, InputStream stream) {
                    m_stream = stream;
                    m_captureBuffer = captureBuffer;
                    start();
                }

                @Override
                public void run() {
                    try {
                        int nextChar;
                        while ((nextChar = m_stream.read()) != -1) {
                            // Each byte is appended as one char, so multi-byte characters arrive
                            // split.
                            m_captureBuffer.append((char) nextChar);
                        }
                    } catch (IOException ioe) {
                        EUMLog.log(mod, Util.getStackTrace(ioe));
                    }
                }
            }

            new StreamHandler(outMsg, process.getInputStream());
            new StreamHandler(errorMsg, process.getErrorStream());
        } catch (Exception e) {
            EUMLog.log(mod, "Unable to process the WinCmdExecutor task ...!");
            e.printStackTrace();
        }
    }

    /**
     * Reads realBrowserPort from the conf file on each call. A missing or empty file gives 9595,
     * and through the catch so does a missing or non-numeric key.
     */
    public int getPort() {
        int port = 9595;
        FileInputStream fileInputStream = null;
        File file = new File(System.getProperty("eum.home") + File.separator + "conf"
                + File.separator + "geckoprops.conf");
        try {
            if (file.exists() && (file.length() > 0)) {
                fileInputStream = new FileInputStream(file);
                Properties rbmProps = new Properties();
                rbmProps.load(fileInputStream);
                String rbmPort = rbmProps.getProperty("realBrowserPort");
                port = Integer.parseInt(rbmPort);
            }
        } catch (Exception e) {
            EUMLog.log(mod, "exception while getting the port ...! sending 9595 as default");
            // The finally block still closes the stream after this return.
            return port;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                EUMLog.log(mod, "Error in Handling the closing input Stream ...!");
            }
        }

        return port;
    }

	/**
	 * Watchdog scheduled 60 seconds after the start script is launched; startRealBrowserAgent
	 * cancels it when the script returns first.
	 */
	private class StartRealBrowserTask extends TimerTask {
		QueueManager queManager = null;
		
		public StartRealBrowserTask(QueueManager queue) {
			queManager = queue;
		}

		@Override
		public void run() {
			int port = getPort();
			boolean portCheck = Util.checkPort(port);
			// A taken port means the agent is listening, so it is marked started and the RBM
			// worker count reset, as a successful start would do.
			if (!portCheck) {
				realBrowserAgentStarted = true;
	            restartRealBrowserFlag = false;
	            realBrowserAgentCrashed = false;
	            synchronized (workerCounterLock) {
	                rbmWorkerCounter = 0;
	            }
	        } else {
	        	EUMLog.log(mod, "if realBrowser agent didn't start, it will restart when next request comes.. ");
	        }
	        // Both notifies happen whether or not the agent came up, so the dispatcher and a
	        // waiting restartBothAgents resume either way.
	        synchronized (ssQueue) {
	            ssQueue.notify();
	        }
	        
	        synchronized (lock) {
	            lock.notify();
	        }
	        // Sends a warning report with the location and domain to a fixed recipient list on
	        // each run of this task.
	        RealBrowserUtil.sendErrorReport(" Warning : Going to Restart agent in location - "+RBMConsoleUtil.locationId+" ] Agent restarting ", "Warning  : Going to restart agent in  " +
					"location : "+RBMConsoleUtil.locationId+" & domain is "+ RBMConsoleUtil.domainName+"\n\n","ops.one@mail.example,ops.two@mail.example,ops.three@mail.example,ops.four@mail.example");
		}
		
	}

    public int getXulAgentPort() {
        return xulAgentPort;
    }
}
