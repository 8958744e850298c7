/*
 * Opens telnet or SSH CLI sessions to remote hosts from a Properties description and runs commands
 * over them, returning each command's output lines. A single instance, reached through
 * getInstance, holds cliSessions, a cache keyed host-user. getCLISession checks that cache before
 * building a session through getSession, and prunes sessions not marked in use once the cache
 * exceeds the configured maximum. getSession picks the transport from MODE, builds protocol
 * options, opens the session and sends an optional initial command. getCommandOutput sends an
 * optional SET_PATH command, then every other key of the command table.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLIResourceManager;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CLITelnetHandler {

    /**
     * Singleton instance, created on the first getInstance call; getCLISession reaches getSession
     * through it.
     */
    private static CLITelnetHandler telnetHandler = null;
    /**
     * Cache of sessions keyed by targetAddress, a dash and userName. getCLISession reads and
     * prunes it, and removeCLISession drops single entries.
     */
    private Hashtable cliSessions = null;

    /**
     * Constructor used to initalize the objects
     */
    private CLITelnetHandler() {
        if (cliSessions == null) {
            cliSessions = new Hashtable();
        }
    }



    /**
     * Returns the cached session for this host and user when one exists; otherwise it builds one
     * through getSession. maxSessions defaults to 10 and stays 10 if it does not parse. Pruning
     * runs only when the cache holds more entries than that, such as 11 with the default. It then
     * closes and drops every cached session that CLIPerformDataCollectionIfcImpl does not list as
     * in use.
     */
    public CLISession getCLISession(Properties hostProps) throws Exception {
       String maxSessions = hostProps.getProperty("maxSessions");
       int maxSn = 10;
        if(maxSessions != null){
            try{
                maxSn = Integer.parseInt(maxSessions);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }


        String host = hostProps.getProperty("targetAddress");
        String user = hostProps.getProperty("userName");

        CLISession session = (CLISession) cliSessions.get(host + "-" + user);

        if (session == null) {
            if(maxSn < cliSessions.size()){
                Enumeration en = cliSessions.keys();
                while(en.hasMoreElements()){
                    String key = (String)en.nextElement();
                    CLISession sessionClose = (CLISession)cliSessions.get(key);
                    if(!CLIPerformDataCollectionIfcImpl.isSessionUsed(sessionClose)){
                        sessionClose.close();
                        cliSessions.remove(key);
                    }
                }
            }
            // A new session is returned but not placed in cliSessions here, as the caller closes
            // it once its commands have run.
            session = telnetHandler.getSession(hostProps);
        }


        return session;
    }



    /**
     * Singleton Pattern is followed here.
     * This method returns the instance of the CLITelnetHandler object
     *
     * @return
     */
    public static CLITelnetHandler getInstance() {

        // Both resource-manager limits are set to 0 on every call, before the instance check, not
        // only when the singleton is first created.
        CLIResourceManager.getInstance().setSystemWideMaxConnections(0);
        CLIResourceManager.getInstance().setMaxConnections(0);

        if (telnetHandler == null) {
            telnetHandler = new CLITelnetHandler();
        }
        return telnetHandler;
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Retruns a new CLISession object after getting the connection parameters from the
     * specified Properties Object.
     *
     * @param hostProps
     * @return
     * @throws Exception
     */
    public CLISession getSession(Properties hostProps) throws Exception {

        TelnetProtocolOptionsImpl telnetprotocoloptionsimpl = null;
        SshProtocolOptionsImpl sshprotocoloptionsimpl = null;
        // MODE is required, since parseInt throws for a missing or non-numeric value; 0 selects
        // telnet and any other number selects SSH.
        int mode = Integer.parseInt(hostProps.getProperty("MODE"));
        if(mode == 0){
          telnetprotocoloptionsimpl = getTelnetProtocolImpl(hostProps);

        }else {
          sshprotocoloptionsimpl = getSshProtocolOptionsImpl(hostProps);
        }
        boolean enablePooling = false;
        String dedicated = hostProps.getProperty("dedicated");
        // Pooling is enabled only when dedicated equals nd, ignoring case; any other value, or no
        // value, leaves it off.
        if(dedicated != null && dedicated.toLowerCase().equals("nd")){
            enablePooling = true;
        }
        boolean isDebug = false;
        String debugStr = hostProps.getProperty("debug");
        if(debugStr != null && debugStr.equals("true")){
                       isDebug = true;
        }
        CLISession clisession = null;
        try {
            if(mode == 0){
            clisession = new CLISession(telnetprotocoloptionsimpl, enablePooling);
            }else {
                clisession = new CLISession(sshprotocoloptionsimpl,enablePooling);
                 clisession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
            }


            // CLISession.setDebug is static, so this switch applies to every session in the JVM,
            // and the most recently opened session decides its value.
            if (isDebug) {
                CLISession.setDebug(true);
                clisession.setDebugLevel(2);
            }else {
               CLISession.setDebug(false);
            }
            clisession.open();
        } catch (Exception e) {
            if (e instanceof LoginException) {
                close(clisession);
                throw e;
            }
            if (e instanceof ConnectException) {
                close(clisession);
                throw e;
            }
            close(clisession);
            throw e;
        }

        // The prompt is taken as the last line of the login banner and serves as the reply marker
        // for the initial command.
        String exactPrompt = getExactPrompt(clisession.getInitialMessage());

        String initialCmd = hostProps.getProperty("initialCommand");
        if(initialCmd != null){
            CLIMessage initialCommand = new CLIMessage("");
             initialCommand.setCLIPrompt(exactPrompt);
             initialCommand.setData(initialCmd);
             initialCommand.setPromptEcho(false);
             initialCommand.setCommandEcho(false);

             // If the initial command fails, the error is only printed and the opened session is
             // still returned.
             try {
                 clisession.syncSend(initialCommand);
             } catch (Exception e) {
               e.printStackTrace();
             }

        }

        return clisession;
    }

    /**
     * To create and set the values for the TelnetProtocolOptionsImpl object
     * from a specified Properties object
     *
     * @param infoHt
     * @return
     */
    private TelnetProtocolOptionsImpl getTelnetProtocolImpl(Properties infoHt) {
        String port = infoHt.getProperty("port");
        String userName = infoHt.getProperty("userName");
        String password = infoHt.getProperty("password");
        String host = infoHt.getProperty("targetAddress");
        String loginPrompt = infoHt.getProperty("loginPrompt");
        String passwordPrompt = infoHt.getProperty("passwordPrompt");
        String commandPrompt = infoHt.getProperty("prompt");

        TelnetProtocolOptionsImpl tpoi = new TelnetProtocolOptionsImpl();
        // A port that does not parse makes the method return null instead of options; with no
        // port, the standard telnet port 23 is used.
        if (port != null) {
            try {
                tpoi.setRemotePort(Integer.parseInt(port));

            } catch (Exception e) {
                return null;

            }
        } else {
            tpoi.setRemotePort(23);
        }

        tpoi.setRemoteHost(host);
        // A missing or empty command prompt falls back to $. The login and password prompts below
        // fall back to colon-space only when absent, so an empty string is passed through
        // unchanged.
        if(commandPrompt != null && !commandPrompt.equals("")) {
                    tpoi.setPrompt(commandPrompt);
        } else {
            tpoi.setPrompt("$");
        }

        if (loginPrompt != null) {
            tpoi.setLoginPrompt(loginPrompt);
        } else {
            tpoi.setLoginPrompt(": ");
        }

        if (passwordPrompt != null) {
            tpoi.setPasswdPrompt(passwordPrompt);
        } else {
            tpoi.setPasswdPrompt(": ");
        }
        if (userName != null) {
            tpoi.setLoginName(userName);
        }
        if (password != null) {
            tpoi.setPassword(password);
        }

        return tpoi;
    }

    /**
     * Mirrors the telnet options with SSH defaults: port 22 and prompt $. When sshPKAuthChecked is
     * keyBasedAuth, the password property is treated as private key text, written to a per-host
     * file in the working directory and attached as the key file. Otherwise the password is set
     * for password login.
     */
    private SshProtocolOptionsImpl getSshProtocolOptionsImpl(Properties properties) {
        String port = properties.getProperty("port");
        String userName = properties.getProperty("userName");
        String password = properties.getProperty("password");
        String host = properties.getProperty("targetAddress");
        String loginPrompt = properties.getProperty("loginPrompt");
        String passwordPrompt = properties.getProperty("passwordPrompt");
        String commandPrompt = properties.getProperty("prompt");
        String keycheck = "";
        keycheck = properties.getProperty("sshPKAuthChecked");
        String configName = properties.getProperty("SNMPCOMMUNITY");
        String privateKey = "";
        String givenHost = "";
        if(properties.getProperty("privateKey") != null)
            privateKey = properties.getProperty("privateKey");
        // The key file is named after givenhost when it is present, and after targetAddress
        // otherwise.
        if(properties.getProperty("givenhost") != null)
             givenHost = properties.getProperty("givenhost");
        else
             givenHost = host;

        SshProtocolOptionsImpl telnetprotocoloptionsimpl = new SshProtocolOptionsImpl();
        if (port != null) {
            try {
                telnetprotocoloptionsimpl.setRemotePort(Integer.parseInt(port));

            } catch (Exception exception) {
                return null;

            }
        } else {
            telnetprotocoloptionsimpl.setRemotePort(22);
        }

        telnetprotocoloptionsimpl.setRemoteHost(host);
        if(commandPrompt != null && !commandPrompt.equals("")) {
                   telnetprotocoloptionsimpl.setPrompt(commandPrompt);
        } else {
           telnetprotocoloptionsimpl.setPrompt("$");
        }
        if (userName != null) {
            telnetprotocoloptionsimpl.setLoginName(userName);
        }
        if((keycheck!=null) && ("keyBasedAuth".equals(keycheck))){
            File f = null;
            String nmshome = "";
            String hostName = givenHost;
            String canonicalHostName = hostName;
            try{
                // A successful lookup replaces the name with its canonical host name; a failed
                // lookup keeps the name as given.
                InetAddress address = InetAddress.getByName(hostName);
                canonicalHostName = address.getCanonicalHostName();
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
                // The absolute path of . ends in a separator and a dot, so dropping two characters
                // leaves the working directory, e.g. /opt/app/. becomes /opt/app.
                String temp = new File(".").getAbsolutePath();
                nmshome= temp.substring(0, temp.length()-2);
                f = new File(nmshome+File.separator+"adventnet_ssh_privateKey_file.txt_"+canonicalHostName);
                // Rejects a host name that would place the key file outside the working directory.
                // f is cleared before the throw, so neither a key file nor a password is set.
                if (!isWithinDirectory(f, nmshome)) {
                    f = null;
                    throw new IOException("Invalid host name for private key file: " + canonicalHostName);
                }
                // The file is created when missing and rewritten with the given key text each time.
                if (!f.exists()) {
                    // Owner-only read and write permissions are applied only when this call
                    // creates the file.
                    if (f.createNewFile()) {
                        f.setReadable(false, false);
                        f.setReadable(true, true);
                        f.setWritable(false, false);
                        f.setWritable(true, true);
                    }
                }
                if (password != null) {
                    FileWriter f1 =  new FileWriter(f);
                    f1.write(password);
                    f1.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // the key material given as password is read back from this file
            if (f != null) {
                telnetprotocoloptionsimpl.setPrivateKeyFile(f);
            }
        } else if (password != null) {
            telnetprotocoloptionsimpl.setPassword(password);
        }
        return telnetprotocoloptionsimpl;
    }


    /**
     * Returns a Hashtable containing the output of the Commands from the specified
     * CLISession.
     *
     * @param cliSession
     * @param commandsList
     * @return
     */
    public Hashtable getCommandOutput(CLISession cliSession, Hashtable commandsList) {

        String errorMsg = null;
        Hashtable outputHash = new Hashtable();
        try {

            // Every command, SET_PATH included, uses the last line of the session's initial
            // message as its prompt.
            String exactPrompt = getExactPrompt(cliSession.getInitialMessage());
            String pathKey = "SET_PATH";
            // The SET_PATH entry holds a Vector and is sent only when it has exactly one element,
            // and its output is discarded. The key is removed from the caller's table in every
            // case, so the loop below never sends it as a command.
            if (commandsList != null && commandsList.containsKey(pathKey)) {
                Vector v = (Vector) commandsList.get(pathKey);
                if (v != null && v.size() == 1) {
                    String pathcmd = (String) v.get(0);
                    CLIMessage climsg = new CLIMessage("");
                    climsg.setCLIPrompt(exactPrompt);
                    climsg.setData(pathcmd);
                    climsg.setPromptEcho(false);
                    climsg.setCommandEcho(false);
                    climsg.setRequestTimeout(10000);
                    CLIMessage outMsg = cliSession.syncSend(climsg);
                    outMsg.getData();
                }
                commandsList.remove(pathKey);
            }
            // Only the keys are sent; values are ignored, and the order follows Hashtable
            // enumeration rather than insertion order. Each command's lines are stored under the
            // command text itself.
            Enumeration en = commandsList.keys();
            while (en.hasMoreElements()) {
                String command = (String) en.nextElement();
                CLIMessage climsg = new CLIMessage("");
                climsg.setCLIPrompt(exactPrompt);
                climsg.setData(command);
                climsg.setPromptEcho(false);
                climsg.setCommandEcho(false);
                climsg.setRequestTimeout(10000);
                CLIMessage outMsg = cliSession.syncSend(climsg);
                String output = outMsg.getData();
                 output = removeNewLine(output);


                List<String> vec = CommandExecutor.convertToVector(output);

                outputHash.put(command, vec);
            }
        } catch (Exception e) {
            // An exception ends the loop: outputs already collected stay in the table alongside
            // ErrorMsg, and later commands are not sent.
            errorMsg = "Exception in getting the command output: " + e.getMessage();
        }

        if (errorMsg != null) {
            outputHash.put("ErrorMsg", errorMsg);
        }
        return outputHash;
    }


    /*----------------------------------------------------------------------------*/

    /**
     * Closes the specified CLISession
     *
     * @param session
     */
    public void close(CLISession session) {
        // Null sessions are ignored and a failing close is only printed, so callers inside catch
        // blocks can still rethrow their own exception.
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Utility to get the initial prompt out-of the CLIMessage object
     * Mainly needed for the purpose of sending a new command to the device
     *
     * @param initialMsg
     * @return
     */
    private String getExactPrompt(String initialMsg) {
        // Returns the last non-empty line of the message split on newlines. A banner of Welcome
        // with user@box:~$ on the next line gives user@box:~$, even with a trailing newline, and a
        // message with no text gives an empty string.
        String lastToken = "";
        StringTokenizer st = new StringTokenizer(initialMsg, "\n");
        while (st.hasMoreTokens()) {
            lastToken = st.nextToken();
        }
        return lastToken;
    }

    private static boolean isWithinDirectory(File file, String dir) throws IOException {
        // Both paths are made canonical before comparing. Path.startsWith matches whole name
        // elements, so /opt/app2/k is not inside /opt/app, and the directory itself is rejected as
        // well.
        File base = new File(dir).getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

    private String removeNewLine(String str){
        // Strips only one leading CRLF, so CRLF abc CRLF becomes abc CRLF.
        if(str.startsWith("\r\n")){
            str = str.substring(2);
        }
        return str;
    }


    public Vector convertToVector(String str){
        // StringTokenizer skips empty tokens, so two adjacent \n characters give no blank entry. A
        // trailing carriage return is cut from each line, so a and b separated by CRLF become the
        // entries a and b.
        StringTokenizer st = new StringTokenizer(str,"\n");
        Vector outputVector = new Vector();
        while(st.hasMoreTokens()){
               String lineFromOutput = st.nextToken();
            if(lineFromOutput.charAt(lineFromOutput.length() - 1) == '\r'){
                 lineFromOutput = lineFromOutput.substring(0,lineFromOutput.length() -1);
            }
            outputVector.add(lineFromOutput);
        }
        return outputVector;
    }

    /**
    * Removes the cached session stored under the given key
    */

    public void removeCLISession(String key){
        // Only drops the cache entry; the session object itself is not closed here.
        cliSessions.remove(key);
    }


}
