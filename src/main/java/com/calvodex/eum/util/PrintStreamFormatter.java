/*
 * Redirects print and println calls on this PrintStream to a java.util.logging Logger at INFO
 * level, each message prefixed with a timestamp string. Every overridden overload turns its
 * argument into a String and funnels it into the private print(String, boolean, boolean).
 * setLogger must be called before any print, since that method calls logger directly. PrintStream
 * methods not overridden here, such as write or printf, keep writing to the wrapped stream or
 * file.
 */
package com.calvodex.eum.util;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.logging.Logger;

class PrintStreamFormatter extends PrintStream
{
    Calendar c = null;
    String loggerName = "";
    Logger logger = null;
    String s = null;
    /**
     * PrintStream treats lgrName as a file name, so that file is created or truncated; the name is
     * also kept in loggerName.
     */
    public PrintStreamFormatter(String lgrName) throws FileNotFoundException 
    {
        super(lgrName);
        c = Calendar.getInstance();
        loggerName = lgrName;
        // Month:day:year hour:minute:second plus a space, formatted once here, so every message
        // carries this construction time rather than the time of the call.
        s = String.format("%1$tm:%1$td:%1$tY %1$tH:%1$tM:%1$tS ", c);
    }
    
    public PrintStreamFormatter(OutputStream os){
        super(os);
        c = Calendar.getInstance();
        s = String.format("%1$tm:%1$td:%1$tY %1$tH:%1$tM:%1$tS ", c);
    }
    public PrintStreamFormatter(OutputStream os, boolean autoflush){
        super(os,autoflush);
        c = Calendar.getInstance();
        s = String.format("%1$tm:%1$td:%1$tY %1$tH:%1$tM:%1$tS ", c);
    }
    
    public void setLogger(Logger log){
        logger = log;
    }
    
    
    public void println(long message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void println(int message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void println(float message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void println(double message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void println(char[] message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void println(char message)
    {
        print(String.valueOf(message),true,true);
        
    }
    
    public void println(boolean message)
    {
        print((message?"true":"false"),true,true);
    }
    
    public void println(String message)
    {
        print(message,true,true);
    }
    
    public void println(Object message)
    {
        print(String.valueOf(message),true,true);
    }
    
    public void print(String message)
    {
        print(message,false,true);
    }
    
    public void print(Object message)
    {
        print(String.valueOf(message),false,true);
    }
    
    public void print(long message)
    {
        print(String.valueOf(message),false,true);
    }
    
    public void print(int message)
    {
        print(String.valueOf(message),false,true);
    }
    
    public void print(float message)
    {
        print(String.valueOf(message),false,true);
    }
    
    public void print(double message)
    {
        print(String.valueOf(message),false,true);
    }
    
    public void print(char[] message)
    {
        print(String.valueOf(message),false,true);
    }
    
    /**
     * Each call becomes its own log record, so print followed by println yields two records rather
     * than one joined line.
     */
    private void print(String message, boolean nextline, boolean timestamp)
    {
        message = s+message;
        logger.info(message);
    }
        
    
    
    
}
