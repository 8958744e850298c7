/*
 * Runs a command through a native library and, when asked to wait, returns a CMDProcess that reads
 * the command's output file. A static block loads the 32- or 64-bit jniexec library from
 * lib/native when the class is initialised; each instance picks an output file name, and
 * executeTask passes the shell, the parameters and that name to jniExecuteCommand. The base folder
 * is eum.home for Site24x7 or probe setups and webnms.rootdir otherwise, the same rule CMDProcess
 * uses, so both resolve the same temp folder.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CmdExecutor {

    static {
        try {
            
            String libPath = new StringBuilder(!ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() ? System.getProperty("webnms.rootdir")
                            : System.getProperty("eum.home")).append(File.separator).append("lib")
                                  .append(File.separator).append("native").toString();
            // The 32-bit file is the default; it is also the one loaded when the reported data
            // model is neither 64 nor 32.
            File file = new File(libPath+File.separator +"jniexec-32.so");
            // On Windows, or when sun.arch.data.model is not set, this block loads no library.
            if (!System.getProperty("os.name").toLowerCase().startsWith("windows" ) && System.getProperty("sun.arch.data.model") != null) {
                String architecture = System.getProperty("sun.arch.data.model");
                EUMLog.log("CMDEXEC","Architecture----->"+architecture);
                if (architecture.equals("64")) {
                    EUMLog.log("CMDEXEC","Identified Arcitecture ---> 64-bit" );
                    file = new File(libPath+File.separator+"jniexec-64.so");
                } else if (architecture.equals("32")) {
                    EUMLog.log("CMDEXEC","Identified Arcitecture ---> 32-bit" );
                } else {
                    EUMLog.log("CMDEXEC","Unable to identify arcitecture." );
                }
                String libFile = file.getAbsolutePath();
                EUMLog.log("CMDEXEC"," Going to load library file \"" + libFile + "\"....");
                System.load(libFile);
                EUMLog.log("CMDEXEC","Library File-\"" + libFile + "\" Loaded Sucessfully....");
            } else {
                EUMLog.log("CMDEXEC","Unable to retrive arcitecture info." );
            }
            
        } catch (Exception e) {
            EUMLog.log("CMDEXEC","Exception in Loading Library..." + e);
            EUMLog.log("CMDEXEC",Util.getStackTrace(e));
        }
    }

    /**
     * Holds jniExecuteCommand's return value; executeTask treats 0 as success and any other value
     * as failure.
     */
    private int state = 1; //store the return state of jni execution
    private String[] parameters = null;
    private String monitorid = "";
    private boolean waitUntillExecutionComplete = false;
    private String mod = "CMDEXEC";
    /**
     * Goes from "notstarted" to "starting", then to "started" once the native call returns,
     * whatever its state, or to "failed" if an exception is thrown.
     */
    private String executionStatus = "notstarted";
    private final String fileName; //Unique file name for storing output of CMD Process
    private boolean isShellScript = true;
    /**
     * Timeouts of 30000 ms or more are handed to CMDProcess; smaller values, including the default
     * 0, use CMDProcess's own 30 s timeout.
     */
    private long waitTime = 0;


    /**
     * Constructors without a monitor id leave monitorid as "" in log lines; the Long constructors
     * use "MonitorId not Specified" when given null.
     */
    public CmdExecutor(String[] parameters) {
        this.parameters = parameters;
        fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
    }


    public CmdExecutor(String[] parameters, boolean waitUntillExecutionComplete) {
        this.parameters = parameters;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
    }
    public CmdExecutor(String[] parameters, boolean waitUntillExecutionComplete,boolean script) {
        this.parameters = parameters;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.isShellScript= script;
        fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
    }

    public CmdExecutor(String[] parameters, Long monitorid) {
        this.parameters = parameters;
        if (monitorid != null) {
            fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = monitorid != null ? monitorid.toString() : "MonitorId not Specified";
    }

    public CmdExecutor(String[] parameters, boolean waitUntillExecutionComplete, Long monitorid) {
        this.parameters = parameters;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        if (monitorid != null) {
            fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = monitorid != null ? monitorid.toString() : "MonitorId not Specified";
    }

    public CmdExecutor(String[] parameters, boolean waitUntillExecutionComplete, Long monitorid, long waitTime) {
        this.parameters = parameters;
        this.waitUntillExecutionComplete = waitUntillExecutionComplete;
        this.waitTime = waitTime;
        if (monitorid != null) {
            fileName = "CmdExec-" + monitorid.toString() + "-" + System.currentTimeMillis() + ".txt";
        } else {
            fileName = "CmdExec-" + System.currentTimeMillis() + ".txt";
        }
        this.monitorid = monitorid != null ? monitorid.toString() : "MonitorId not Specified";
    }

    public CMDProcess executeTask() {
        CMDProcess cmdProcess;
        try {
            executionStatus = "starting";
            ArrayList<String> args = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            // The first slot is /bin/sh for shell scripts and a single space otherwise, so
            // parameters always start at index 1 and the output file name is always last.
            if(isShellScript){
            	EUMLog.log("use /bin/sh for shell script execution ");
                args.add(File.separator+"bin"+File.separator+"sh");
            }else {
            	args.add(" ");
            }
            // A null parameters array throws here, which is caught below and marks the run
            // "failed".
            for (int i = 0; i < parameters.length; i++) {
                args.add(parameters[i]);
                sb.append("[").append(parameters[i]).append("], ");
            }
            EUMLog.log(mod, "Executing JNI with following parameters - " + sb.toString());
            args.add(fileName);

            File fileDirectory = new File(new StringBuilder(!ObjectHolder.isSite24x7() && !ObjectHolder.isProbe() ?System.getProperty("webnms.rootdir") : System.getProperty("eum.home")).append(
                    File.separator).append("temp").toString());//No I18n
            // The command's output file is written into this temp folder, the same one CMDProcess
            // waits on.
            fileDirectory.mkdirs(); //create directory temp if it is not present in rootdir
            EUMLog.log(mod, "JNI Command "+Arrays.asList(args.toArray()));
            state = jniExecuteCommand(args.toArray());
            executionStatus = "started";
            EUMLog.log(mod, monitorid + " :JNI Executed Successfully.");
            // A non-zero state returns null while executionStatus already reads "started".
            if (state != 0) {
                EUMLog.log(mod, monitorid + " :JNI Execution Failed. State - " + state);
                return null;
            }
            // Without waitUntillExecutionComplete the method returns null even after a successful
            // run.
            if (waitUntillExecutionComplete) {
                // For example, waitTime 60000 reads with a 60 s idle timeout and leaves the file
                // in place, while waitTime 0 uses the 30 s default and deletes the file once the
                // completion line is seen.
                if (waitTime >= 30000) {
                    cmdProcess = new CMDProcess(monitorid, fileName, waitTime);
                    EUMLog.log(mod, monitorid + " returning cmdProcess with waitTime");
                    return cmdProcess;
                } else {
                    cmdProcess = new CMDProcess(monitorid, fileName);
                    EUMLog.log(mod, monitorid + " returning cmdProcess without waitTime");
                    return cmdProcess;
                }
            }
        } catch (Exception e) {
            executionStatus = "failed";
            EUMLog.log(mod, monitorid + " :Exception in CmdExecutor - " + e);
            EUMLog.log(mod, Util.getStackTrace(e));
        }
        return null;
    }

    public String getExecStatus() {
        return executionStatus;
    }

    /**
     * Implemented by the jniexec library loaded above; executeTask reads a return of 0 as success.
     */
    public native int jniExecuteCommand(Object[] params);

}
