/*
 * Runs an external command on its own thread and collects what it prints. When a command is set,
 * run() calls runCommand, which starts the process and hands it to a second instance of this
 * class. That second instance drains the error stream through getStdErr while standard output is
 * read on the calling thread. Both instances write into the same stderr builder, and lines are
 * logged instead of stored when stdoutFlag is set. After run returns, result, exitValue and
 * finished hold the outcome, and stopCommand halts both threads and destroys the process.
 */
package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class EUMProcessExecutor extends Thread implements  Serializable {

/**
 * When true, systemout and systemerr send lines to EUMLog instead of appending them, so stdout and
 * stderr stay empty.
 */
private boolean stdoutFlag = false;

public String command = null;

public StringBuilder stdout = new StringBuilder();

public StringBuilder stderr = new StringBuilder();

/**
 * True only when runCommand read an exit value of 0; set from runCommand's return at the end of
 * run.
 */
public  boolean result = false;

/**
 * Stays -1 unless runCommand manages to read the process's exit value, which fails while the
 * process is still running.
 */
public int exitValue = -1;

Process proc = null;

/**
 * Helper created by runCommand to drain the error stream of proc on its own thread.
 */
EUMProcessExecutor readErr = null;

private String encodingType = "UTF-8";

EUMProcessExecutor(){
	super();
}

/**
 * Used by runCommand to build the error-reading helper: with no command set, its run() takes the
 * getStdErr branch, and it keeps the caller's logging mode.
 */
EUMProcessExecutor(boolean stdoutFlagArg){
    super();
    this.stdoutFlag = stdoutFlagArg;
}

/**
 * The command text also becomes the thread's name.
 */
public EUMProcessExecutor(String cmd){
	super(cmd);
	this.command = cmd;
}

public EUMProcessExecutor(String cmd, String charEncoding){
	super(cmd);
	this.command = cmd;
	this.encodingType = charEncoding;
}

public EUMProcessExecutor(String cmd, boolean stdoutFlagArg){
	super(cmd);
	this.command = cmd;
	this.stdoutFlag = stdoutFlagArg;
}

/**
 * Set when run ends or stopCommand is called; it stays false if run returns early because neither
 * command nor proc is set.
 */
public boolean finished = false;
//Run command, or read the error stream of proc when no command is set
public void run()
{
   if (command == null)
   {
       if (proc == null)
           return;
       getStdErr();
   }else{
       result = runCommand(command);
   }
   finished = true;
}

/**
 * Returns true only when the process exits with 0 and false if exec throws or reading stdout
 * fails. The error reader starts before stdout is read, so a full error pipe cannot stall the
 * process during that read.
 */
public boolean runCommand(String cmd)
{
    Process p = null;
    try
    {
        p = Runtime.getRuntime().exec(cmd);
    }catch(Exception e)
    {   systemerr("Command did not execute: " + cmd +" \n"+"Exception: "+e);
        return false;
    }
    readErr = new EUMProcessExecutor(stdoutFlag);
    this.proc = p;
    readErr.proc = p;
    // Shares this object's builder, so lines the helper collects show up in this object's stderr.
    readErr.stderr = stderr;
    readErr.start();
    boolean returnValue = false;
    // Tests the command field, not cmd, and only commands matched here get the three-minute cutoff
    // below.
    boolean isPingCmd = (command.indexOf("/usr/sbin/ping") != -1 || command.indexOf("/bin/ping") != -1 || command.indexOf("ping -n") != -1);
    InputStreamReader isReader = null;
    BufferedReader bufReader = null;
	try {
		isReader = new InputStreamReader (p.getInputStream (), encodingType);
		bufReader = new BufferedReader (isReader);
	} catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
	}
    try
    {
    	// Start time for the ping cutoff.
    	long l = System.currentTimeMillis();
      String s = "";

        while ((s= bufReader.readLine()) != null)
        {
            try{
                // If storing a line throws, reading stops once the process has exited; otherwise
                // it sleeps 100 ms and keeps reading.
                systemout(s);
            }catch (Exception eof)
            {
            	EUMLog.log("Error occured while collecting systemout "+ eof.getMessage());
                  try{
                        p.exitValue();
                        break;
                  }catch(IllegalThreadStateException itse)
                  {
              	EUMLog.log("Error occured while trying p.exitValue() "+itse.getMessage());
                        try{
                                Thread.sleep(100);
                                // 3*60*1000 = 180000 ms, so a ping still running three minutes
                                // after reading began is stopped.
                                if ( isPingCmd && (System.currentTimeMillis() - l > 3*60*1000) ){
                                    stopCommand();
                                    break;
                                }

                        }catch(InterruptedException ex){
                    	EUMLog.log("Error occured while trying to Thread.sleep() "+ex.getMessage());
                        }
                  }
             }
        }
    }catch(IOException e)
    {
        systemerr("Error running command: " + cmd + " : " + e);
        return returnValue;
    }finally
    {
    	if(isReader != null) {
    		try { isReader.close(); } catch(IOException ie) { EUMLog.log("RunCmd : Error closing InputStream "+ie); }
    	}
    	if(bufReader != null) {
    		try { bufReader.close(); } catch(IOException e) { EUMLog.log("RunCmd : Error closing InputStream "+e); }
    	}
        // destroy() closes the error stream, so its reader gets a moment to read to the end first
        try { readErr.join(1000); } catch(InterruptedException ie) { }
        p.destroy();
   	 }
	try
	{
	    // Throws if the process has not exited yet; then exitValue stays -1 and the method returns
	    // false.
	    if ((this.exitValue = p.exitValue()) == 0){
	        returnValue = true;
	    }
	}
	catch(Exception e)
	{
		EUMLog.log("Error occured while trying exitValue in finally block "+e.getMessage());
	}
	EUMLog.log("exitValue and returnValue in EUMProcessExec is : "+exitValue +" & "+returnValue);
    return returnValue;
}

/**
 * Polls instead of blocking: it reads a line whenever one is ready, and otherwise checks for exit
 * every 100 ms. It ends once the process has exited and nothing is ready, and returns false after
 * an IOException.
 */
boolean getStdErr()
{
    String line = null;

    // Uses the platform default charset, not encodingType.
    BufferedReader tst = new BufferedReader ( new InputStreamReader ( proc.getErrorStream ()) );

    try
    {
       while(true)
       {
            if (tst.ready())
            {
               line = tst.readLine();
               // Error lines get a trailing newline, while systemout appends stdout lines with no
               // separator.
               systemerr(line+"\n");
            }else{
                 try{
                        proc.exitValue();
                        break;
                 }catch(IllegalThreadStateException itse)
                 {
                        try{
                                Thread.sleep(100);
                        }catch(InterruptedException ex){}
                 }
             }
        }
    }catch(IOException e)
    {
        systemerr("Error running command: " + command + " : " + e);

        try{
           tst.close();
        } catch(IOException ie) { EUMLog.log("RunCmd : Error closing ErrorStream "+ie); }

       return false;
    }
    try{
            tst.close();
    } catch(IOException iee) { EUMLog.log("RunCmd : Error closing InputStream "+iee); }

    return true;
}

private void systemout(String str) {
    if (this.stdoutFlag) {
        EUMLog.log(str);
    } else {
        this.stdout.append(str);
    }
}

private void systemerr(String str) {
    if (this.stdoutFlag) {
        EUMLog.log(str);
    } else {
        this.stderr.append(str);
    }
}

/**
 * Reached from runCommand's ping timeout as well as from callers. It stops this thread and the
 * error reader, then destroys the process.
 */
public void stopCommand(){
    this.finished = true;
	stop();
	if (this.readErr != null) this.readErr.stop();
	if (this.proc != null) this.proc.destroy();
}

}
