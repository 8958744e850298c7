/*
 * On Windows, picks a service name for this agent install that does not clash with services
 * already installed. It runs bin/services.vbs through cscript to list the services, finds those
 * whose name contains the configured base name, and takes the highest trailing digit. It then
 * rewrites the service name and display name in wrapper.conf and patches StartService.vbs and
 * shutdownforce.vbs so their WMI queries name the new service. errorMessage is static state that
 * execute sets and executeCommands reads.
 */
package com.calvodex.eum.agent.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

@SuppressWarnings("rawtypes")
public class MultipleServiceHandler{
	/**
	 * Holds the text of the last error from any call, shared across calls because it is static.
	 */
	public static String errorMessage=null;
	public static String wrapperPath=null;
	/**
	 * Runs the services script once per command and returns a Hashtable with the command as key and the lines of its output as value.
	* @param hostName
	* @param userName
	* @param passWord
	* @param commands
	* @param args
	* @return
	*/
	public static Hashtable executeCommands(String hostName, String userName, String passWord, Hashtable commands, Vector args)
	{
		// With no commands, the result holds only ErrorMsg with whatever message was stored
		// earlier.
		if (commands == null || commands.size() == 0)
		{
			Hashtable err = new Hashtable();
			err.put("ErrorMsg", errorMessage);
			return err;
		}
		int errcount = 0;
		Hashtable commandsHash = new Hashtable();
		try
		{
			Enumeration e = commands.keys();
			while(e.hasMoreElements())
			{
				String command = (String)e.nextElement();
				// execute ignores the command name, so every key runs the same script with the
				// same arguments.
				String outputOfCommand = execute(hostName, userName, passWord, command, args);
				if (outputOfCommand == null)
				{
					commandsHash.put(command, new Vector());
				}
				else
				{
					StringTokenizer st = new StringTokenizer(outputOfCommand, "\n");
					Vector outputVector = new Vector();
					while(st.hasMoreTokens())
					{
						String lineFromOutput = st.nextToken();
						// A line containing "Error #" throws away the lines gathered so far for
						// this command, stores that line as the message, and stops reading.
						if (lineFromOutput.indexOf("Error #") >= 0){
							errorMessage = lineFromOutput;
							outputVector = new Vector();
							errcount++;
							break;
						}else{
							outputVector.add(lineFromOutput);
						}
					}
					commandsHash.put(command, outputVector);
				}
			}
			}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// ErrorMsg is added only when every command hit an error line; for example, with 2
		// commands and 1 error, no ErrorMsg is added.
		if (errcount == commands.size())
		{
			commandsHash.put("ErrorMsg", errorMessage); 
		}
		return commandsHash;
	}
	/**
	 * Runs bin/services.vbs through cscript and returns its output, or null on failure.
	 * The given command name is ignored.
	 * @param host
	 * @param username
	 * @param password
	 * @param commandName
	 * @param args
	 * @return
	 */
	private static String execute(String host, String username, String password, String commandName, Vector args){
		String commandOutput = "";
		Process p =null;
		// The parameter is overwritten here, which is why the command name passed in has no
		// effect.
		commandName = new File(".") +File.separator+"bin"+File.separator+"services.vbs";
		try {
			if (commandName != null){
				// Runtime.exec splits this single string on whitespace, so any host, user,
				// password or argument that contains a space becomes several arguments.
				String scriptExecute = "cscript "+commandName+" "+host+" "+username+" "+password;
					for (int i=0; i<args.size(); i++){
					scriptExecute = scriptExecute + " " + args.elementAt(i);
				}
				p = Runtime.getRuntime().exec(scriptExecute);
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String str = null;
				// Standard output is read to the end before waitFor, so the child does not block
				// on a full pipe. Each line is stored with a newline added back.
				while((str=br.readLine()) != null){
					commandOutput = commandOutput + str + "\n";
				}
				p.waitFor();
			}
			return commandOutput;
		}
		catch(IOException ioe){
			ioe.printStackTrace();
			errorMessage = ioe.toString();
		}
		catch(Exception ex){
			errorMessage = ex.toString();
			ex.printStackTrace();
		}
		return null;
	}
	 @SuppressWarnings("resource")
	public static void main(String args[]){
		Properties props = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileOutputStream fos1 = null;
		FileOutputStream fos2 = null;
		try{
			try{
				wrapperPath = "."+File.separator+"conf"+File.separator+"wrapper.conf";
				File wrapperFile = new File(wrapperPath);
				fis = new FileInputStream(wrapperFile);
				props.load(fis);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			// When wrapper.conf is missing or lacks these keys, the defaults below are used.
			String sername = props.getProperty("wrapper.ntservice.name");
			String disname = props.getProperty("wrapper.ntservice.displayname");
			String ServiceName = "";
			String DisplayName = "";
			String ServiceName1 ="";
			if(sername!=null){
				ServiceName = sername;
				ServiceName1 = sername;
			}
			else{
				ServiceName = "EUM";
				ServiceName1 ="EUM";
			}
			if(disname!=null){
				DisplayName = disname;
			}
			else{
				DisplayName = "CalvoDex End User Monitoring Agent";
			}
			// InsRoot stays empty, so the same-path check below only matches a service whose path
			// is blank.
			String InsRoot= "";
			boolean change = true;
			String osname = System.getProperty("os.name");
			if(osname.startsWith("Windows")){
				Hashtable command = new Hashtable();
				command.put("Service", "Service");
				Vector targs = new Vector();
				String host = "localhost";
				// Runs the script against localhost with empty credentials and no extra arguments.
				Hashtable outputhash = executeCommands(host, "", "", command, targs);
				Vector output = (Vector)outputhash.get("Service");
				Vector portid = new Vector();
				int prof = 0;
				if(output.size()>0)
				{
					// The first two output lines are skipped. Each remaining line is tab-separated
					// as name, pid, parent pid, path, and the path is only read for matching
					// services.
					for(int i=2;i<output.size();i++)
					{
						portid = new Vector();
						String serviceEntry = (String)output.elementAt(i);
						StringTokenizer tok = new StringTokenizer(serviceEntry, "\t");
						String servicename = tok.nextToken();
						String pid = tok.nextToken();
						String ppid = tok.nextToken();
						String path = "";
						// This is a substring match, so base name EUM also matches EUM2.
						if(servicename.indexOf(ServiceName1)!=-1){
							path = tok.nextToken();
							path = path.replaceAll("\"", "");
							if(path.trim().equals(InsRoot.trim())){
								System.out.println("Installing the Same End User Monitoring Agent as service two times is not possible\n");
								change = false;
							}
							try{
								// The last character of the name is taken as the instance number.
								// EUM fails to parse ('M'), which sets prof to at least 1, and
								// EUM2 gives 2.
								int profno = Integer.parseInt(servicename.substring(servicename.length()-1));
								if(profno > prof)
								{
									prof = profno;
								}
							}
							catch(NumberFormatException ne)
							{
								if(prof == 0)
									prof++;
							}
						}
					}
					// For example, existing EUM and EUM2 give prof 2 and the name EUM3; only EUM
					// gives EUM2; no match gives no suffix.
					ServiceName = ServiceName + (( prof == 0 ) ? "" : (prof+1+""));
					DisplayName = DisplayName + (( prof == 0 ) ? "" : (prof+1+""));
				}
				// change is false only when a matching service has the same path as InsRoot, and
				// then no file is rewritten.
				if(change){
					StringBuffer buffer = new StringBuffer();
					try{
						BufferedReader wrapperReader = new BufferedReader(new FileReader(wrapperPath));
						String line = null;
						boolean appended = false;
						while((line = wrapperReader.readLine()) != null){
							// The whole line is replaced whenever it contains the key anywhere,
							// including commented-out lines.
							if(line.indexOf("wrapper.ntservice.name") !=-1){
								line = "wrapper.ntservice.name="+ServiceName;
							}
							if(line.indexOf("wrapper.ntservice.displayname") !=-1){
								line = "wrapper.ntservice.displayname="+DisplayName;
							}
							buffer.append(line+"\n");
						}
						wrapperReader.close();
					}
					catch(Exception ex){
						System.out.println("*******Error in Reading the Wrapper.conf File******");
						ex.printStackTrace();
					}
					try{
						byte [] b=buffer.toString().getBytes();
						fos=new FileOutputStream(wrapperPath);
						fos.write(b);
						fos.close();
					}
					catch(Exception e){
						System.out.println("*******Error in Writing to Wrapper.conf File******");
						e.printStackTrace();
					}
					StringBuffer buffer3 = new StringBuffer();
					try{
						BufferedReader vbsReader = new BufferedReader(new FileReader(new File(".") +File.separator+"bin"+File.separator+"StartService.vbs"));
						String line = null;
						boolean appended = false;
						// The first marked line in StartService.vbs is written as ServiceSet1, and
						// every later one as ServiceSet2.
						String serviceset = "ServiceSet1";
						while((line = vbsReader.readLine()) != null){
							if(line.indexOf("EUM")!=-1 || line.indexOf("SITE24X7_PROBE")!=-1){
								line = "Set "+serviceset+" = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='"+ServiceName+"'\")";
								serviceset = "ServiceSet2";
							}
							buffer3.append(line+"\n");
						}
						vbsReader.close();
					}
					catch(Exception e){
						System.out.println("*******Error in reading the  StartService.vbs File******");
						e.printStackTrace();
					}
					try{
						byte [] b=buffer3.toString().getBytes();
						fos2=new FileOutputStream(new File(".") +File.separator+"bin"+File.separator+"StartService.vbs");
						fos2.write(b);
						fos2.close();
					}
					catch(Exception e){
						System.out.println("*******Error in Writing to StartService.vbs File******");
						e.printStackTrace();
					}
					StringBuffer buffer6 = new StringBuffer();
					try{
						BufferedReader inreader = new BufferedReader(new FileReader(new File(".") +File.separator+"bin"+File.separator+"shutdownforce.vbs"));
						String line = null;
						while((line = inreader.readLine()) != null){
							// The match uses the unsuffixed base name, so a line that already
							// names a suffixed service such as EUM2 still matches and is pointed
							// at the new name.
							if(line.indexOf(ServiceName1)!=-1){
								line = "Set ServiceSet = GetObject(\"winmgmts:{impersonationLevel=impersonate}\").ExecQuery(\"select * from Win32_Service where Name='"+ServiceName+"'\")";
							}
							buffer6.append(line+"\n");
						}
						inreader.close();
					}
					catch(Exception e){
						System.out.println("*******Error in reading the  StopService.vbs File******");
						e.printStackTrace();
					}
					try{
						byte [] b=buffer6.toString().getBytes();
						fos1=new FileOutputStream(new File(".") +File.separator+"bin"+File.separator+"shutdownforce.vbs");
						fos1.write(b);
						fos1.close();
					}
					catch(Exception e){
						System.out.println("*******Error in Writing to StartService.vbs File******");
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// The streams were already closed on success, and closing a FileOutputStream a second
			// time has no effect; this block covers the paths where an exception came first.
			if(fis!=null){
				try{
					fis.close();
				}
				catch(IOException e){}
			}
			if(fos!=null){
				try{
					fos.close();
				}
				catch(IOException e){}
			}
			if(fos1!=null){
				try{
					fos1.close();
				}
				catch(IOException e){}
			}
			if(fos2!=null){
				try{
					fos2.close();
				}
				catch(IOException e){}
			}
		}
	}
	}
