/*
 * Serves one client connection per instance: run reads a single serialized Hashtable of monitor
 * properties, limiting which classes the stream may load, and uses its mt entry to look up a class
 * name in ObjectHolder.classes. That class is created by reflection and its
 * startDatacollection(Hashtable) is called; the HashMap it returns is written back by sendResponse
 * before the streams and socket are closed. While a request runs, its mid sits in the static
 * inProgressMonitors list that URLSubAgent's shutdown hook reads. setSocket must be called before
 * run.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.Security;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLSubAgentCollector implements Runnable {
    Socket clientSocket = null;
    ObjectOutputStream objectOutputStream = null;
    ObjectInputStream objectInputStream = null;
    private static Logger logger = Logger.getLogger("URL");
    /**
     * Shared by all collector threads; Vector's methods are synchronized, so adds and removes from
     * concurrent connections don't interleave.
     */
    public static Vector<String> inProgressMonitors = new Vector<String>();
    Hashtable<Object, Object> monitorProperties = null;
    /**
     * Read timeout in milliseconds: a blocked read gives up after 60 s with a
     * SocketTimeoutException, which ends run through its catch.
     */
    int socketTimeOut = 60000;
    /**
     * Starts empty and is replaced by the invoked collector's result; sendResponse writes whatever
     * it holds.
     */
    HashMap<String, Object> responseMap = new HashMap<String, Object>();
    
    /**
     * A failure while setting socket options is only logged, and the socket is kept either way.
     */
    public void setSocket (Socket socket) {
       try {
           clientSocket = socket;
           clientSocket.setReuseAddress(true);
           clientSocket.setSoTimeout(socketTimeOut);
       } catch (Exception e) {
           logger.log(Level.SEVERE, "URLSubAgentCollector::setSocket()::Exception happened while Setting Socket Properties = "+e);
       }
    }
    // Thread Method, ie defined in Runnable interface
    @Override
    public void run () {
        try {
            if(clientSocket != null) {
             
			// The input stream is built first: the ObjectInputStream constructor blocks until it
			// reads the client's stream header, while the output stream's own header stays in its
			// buffer until sendResponse flushes it.
			objectInputStream = new ObjectInputStream(new BufferedInputStream(clientSocket.getInputStream())) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                // resolveClass is consulted for each class description in the
                                // stream, so a name rejected by isAcceptedClass fails the read
                                // before super.resolveClass loads it.
                                if (!isAcceptedClass(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Class not accepted for subagent request");
                                }
                                return super.resolveClass(desc);
                            }
                        };
                        objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
                        monitorProperties = (Hashtable)objectInputStream.readObject();		
                        // Recorded before the null check below; an absent mid is stored as the
                        // text null.
                        inProgressMonitors.add(monitorProperties.get("mid")+"");
                       logger.log(Level.SEVERE, "URLSubAgentCollector : Monitor Properties - "+monitorProperties);
                       
                        if (monitorProperties != null) {
                              // Put as the string true into the same table that is passed to the
                              // collector.
                              monitorProperties.put("isSubAgentFlow", String.valueOf(Boolean.TRUE));
                            logger.log(Level.SEVERE, "URLSubAgentCollector : Monitor Properties - "+monitorProperties);
                           logger.log(Level.INFO, "URLSubAgentCollector::Class to be invoked::"+monitorProperties.get("mt")+"::Class to be invoked::"+ObjectHolder.classes.get(monitorProperties.get("mt")));
                           
                           // The looked-up class needs a public no-argument constructor and a
                           // public startDatacollection(Hashtable) that returns a HashMap;
                           // otherwise a reflection or cast exception ends the request.
                           Class<?> classname = Class.forName(ObjectHolder.classes.get(monitorProperties.get("mt")).toString());
                           Class<?> []paramsType = {Hashtable.class};
                           Method meth = classname.getMethod("startDatacollection", paramsType);
                           Object []paramList = {monitorProperties};
                           responseMap = (HashMap) meth.invoke(classname.newInstance(),paramList);
                            logger.log(Level.INFO, "URLSubAgentCollector : Response of SubAgent DC - "+ responseMap);
                             // Security.getProvider returns null when no provider named BC is
                             // installed, so this logs whether Bouncy Castle is registered.
                             logger.log(Level.INFO, (monitorProperties.get("mid"))+"-"+Security.getProvider("BC"));
                            sendResponse();
                        }
            }
        } catch (Exception e){
	            // On any failure no response is written, and the client just sees the connection
	            // close.
	            e.printStackTrace();
        } finally{
            if (monitorProperties != null) {
                // Vector.remove drops one matching entry, so two concurrent requests with the same
                // mid each remove one copy.
                inProgressMonitors.remove(monitorProperties.get("mid")+"");
            }
            try {
                if(objectInputStream != null)
                objectInputStream.close();
                if(objectOutputStream != null)
                objectOutputStream.close();
                if(clientSocket != null)
                clientSocket.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static boolean isAcceptedClass(String name) {
        String element = name;
        if (element.startsWith("[")) {
            while (element.startsWith("[")) {
                element = element.substring(1);
            }
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        return element.startsWith("java.") || element.startsWith("com.calvodex.eum.");
    }

    /**
     * The flush is needed because the stream sits on a BufferedOutputStream; a write failure is
     * only logged.
     */
    public void sendResponse() {
		try
		{
			if(objectOutputStream != null)
			{
				objectOutputStream.writeObject(responseMap);
				objectOutputStream.flush();
			}
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "URLSubAgentCollector : Exception occured while waiting/sending response - "+e);
		}
	}
   
}
