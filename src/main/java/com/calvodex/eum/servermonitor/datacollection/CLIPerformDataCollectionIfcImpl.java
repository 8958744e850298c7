/*
 * Runs one batch of commands against a remote host through a CLI session obtained from the shared
 * CLITelnetHandler, and returns the output table. While the commands run, the session is listed in
 * the static usedSessions vector so the handler's pruning skips it. Afterwards it is closed along
 * with its resource-manager connections. If obtaining a session throws, the result is a table
 * holding only ErrorMsg; a null session gives an empty table.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.adventnet.cli.CLISession;
import com.calvodex.eum.agent.dcframework.dcinterfaces.PerformDataCollectionIfc;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CLIPerformDataCollectionIfcImpl implements PerformDataCollectionIfc {
    private static Vector usedSessions = new Vector();
    private CLITelnetHandler telnetHandler = null;

    @Override
    public void initialize(Properties props) {
        telnetHandler = CLITelnetHandler.getInstance();
    }

    public static boolean isSessionUsed(CLISession session){
        return usedSessions.contains(session);
    }



    @Override
    public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds) {

        CLISession hostSession = null;

        try {
                hostSession = telnetHandler.getCLISession(objProps);
            } catch (Exception e) {
                e.printStackTrace();
                Hashtable errorHash = new Hashtable();
                errorHash.put("ErrorMsg",e.getMessage());
                return errorHash;
            }

        if (hostSession == null) {
            Hashtable errorHash = new Hashtable();
            return errorHash;
        }

        usedSessions.add(hostSession);
        Hashtable cmdOutput = telnetHandler.getCommandOutput(hostSession, listOfCmds);

        String outputError = (String) cmdOutput.get("ErrorMsg");

        if(outputError != null){
            String host = objProps.getProperty("targetAddress");
            String user = objProps.getProperty("userName");
            // On a command error, the cached entry for this host and user is dropped, keyed
            // host-user as in the handler, so a later call builds a new session.
            telnetHandler.removeCLISession(host + "-" + user);
        }


        usedSessions.remove(hostSession);
        

        if(hostSession != null){
            try{
                hostSession.close();
                hostSession.getResourceManager().closeAllConnections();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }


        return cmdOutput;
    }
}
