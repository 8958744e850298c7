/*
 * Drives self-update and maintenance of the agent. updateAgent downloads a new package through
 * DataDownloader, then hands off to an OS-specific restart: a batch-script relaunch on Windows, or
 * a JVM exit with status 99 elsewhere. The main entry point runs on its own to unpack
 * update/update.zip, and on Linux also update/rbm.zip, into the working directory; extractFiles
 * refuses entries that would land outside the target folder. Other helpers zip the logs folder,
 * build and zip a listing of a folder under eum.home, log server error codes, and download and
 * launch the server monitoring agent installer. All methods are static, and the only shared state
 * is textFilter, used for custom log zips.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ProbeUpdator {

	/**
	 * The restart happens only when downloadProbe returns true. A failed download leaves the
	 * running agent untouched and is only logged.
	 */
	public static void updateAgent(String action) {
		if(downloadProbe(action)) {
			if(Util.isWindows()) {
	    		updateWinAgent();	    		
	    	} else {
	    		updateLinuxAgent();
	    	}
		} else {
			EUMLog.log("AGENT","Problem in downloading Latest Probe Agent - Update Agent Failed ");
		}
	}
	
	public static void updateLinuxAgent() {
		try {
			EUMLog.log("AGENT","Download Completed . Going to Update - Restart Action") ;
			// Ends the whole JVM with exit status 99, unlike the status 0 used by shutDownAgent.
			// The catch below is reached only if exit itself throws, e.g. a SecurityException.
			System.exit(99);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
	public static void updateWinAgent() {
		try {
	        EUMLog.log("AGENT","Download Completed . Going to Update - Restart Action");
	        Thread.sleep(5000);	        
	        Process p = Runtime.getRuntime().exec("cmd /c copy StartServer.bat StartServerCopy.bat & StartServerCopy.bat update"); //ampersand chains a second command: run the copied script after the copy
	        // Copies the script's stdout into the log line by line until the process closes it.
	        // This blocks the calling thread for as long as that output stays open, and stderr is
	        // not read.
	        BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
	        String s = "";
	        while ((s = reader.readLine()) != null) {
	        	EUMLog.log("AGENT", s);
	        }

	        reader.close();        
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
	public static void restartAgent() {
        try {	            
            EUMLog.log("AGENT","Restart Action Called");            
            // Removes eum.home/update/update.zip before relaunching. If the eum.home property is
            // unset, the path begins with the literal text null.
            File updateFile = new File(System.getProperty("eum.home") + File.separator + "update" + File.separator + "update.zip");
            if (updateFile.exists()) {
                updateFile.delete();
            }
            Thread.sleep(5000);

            // On Windows, StartServer.bat is run directly with the update argument, with no copy
            // as in updateWinAgent. Other platforms reuse updateLinuxAgent, which exits with
            // status 99.
            if(Util.isWindows()) {
	            Process p = Runtime.getRuntime().exec("cmd /c StartServer.bat update");
	            BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream()));
	            String str = "";
	            while((str = reader.readLine()) != null) {
	            	EUMLog.log("AGENT", str);
	            }
	            reader.close();
	        } else {
	        	updateLinuxAgent();
	        }
 
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}
	}
	
	public static boolean downloadProbe(String action) {
		try {			
			// Success means only that remoteConnection returned without throwing. Any exception,
			// checked or runtime, is logged and turned into false, so callers just branch on the
			// result.
			DataDownloader download = new DataDownloader(action, false);		
			download.remoteConnection();	
			return true;
		} catch (Exception e ) {
			EUMLog.log("AGENT","Problem in downloading Latest Probe Agent");
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("rawtypes")
	public static void extractFiles(String source, String dest) {
		String module = "AGENT";
		long time = System.currentTimeMillis();
		EUMLog.log(module,"[ Extracting - "+source+"] [ START ] [ TIME : "+time+"]");
        InputStream in = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File f = new File(source);
            File df = new File(dest);
            if (!df.exists()) {
            	df.mkdirs();
            }
            // A missing archive is not treated as an error: it is logged, and the method still
            // finishes normally with the STOPPED line.
            if (f.exists()) {
                ZipFile zipfile = new ZipFile(f);
                Enumeration en = zipfile.entries();
                // The canonical form resolves .. segments and symbolic links, so the check below
                // compares real locations. For example, an entry named ../conf/x.txt with dest .
                // resolves to the parent of the working directory and is skipped.
                String destPath = df.getCanonicalPath();

                while (en.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) en.nextElement();
                    File enFile = new File(df.getPath()+File.separator+entry.getName());
                    if (!isInsideFolder(destPath, enFile.getCanonicalPath())) {
                        EUMLog.log(module, "Skipping entry outside of " + destPath + " : " + entry.getName());
                        continue;
                    }
	        		EUMLog.log(module, "Extracting " + enFile.getPath() + "");
					if (entry.isDirectory()) {
						// mkdirs also creates any parent folders that have no entry of their own.
						enFile.mkdirs();
					} else {
						// A file entry can come before its folder entry, or have no folder entry
						// at all, so the parent is created on demand.
						File parent = enFile.getParentFile();
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}
						in = zipfile.getInputStream(entry);
						// An existing file with the same name is overwritten.
						fos = new FileOutputStream(enFile);
						bos = new BufferedOutputStream(fos);
						byte[] buf = new byte[1024];
						int len;
						// The loop ends when read returns -1 at the end of the entry.
						while ((len = in.read(buf)) >= 0) {
							bos.write(buf, 0, len);
						}
						// Each entry's streams are closed here. The finally block closes the last
						// entry's streams again, which matters only if an exception left them
						// open.
						in.close();
						bos.flush();
						bos.close();
					}
                }
            } else {
                EUMLog.log(module, "Zip file " + source + " not exists!!!!!");
            }                 
	        EUMLog.log(module,"[ Extracting - "+source+"] [ STOPPED ] [ TOTAL TIME : "+(System.currentTimeMillis()-time)+"]");
	       
        }  catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fos != null) {
					fos.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * The equality test accepts the base folder itself, e.g. a directory entry named ./. Adding a
	 * separator before the prefix test stops a sibling such as /opt/app2 from passing as inside
	 * /opt/app.
	 */
	private static boolean isInsideFolder(String basePath, String path) {
		if (path.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Zips the files in dpath/logs into dpath/custom-logs.zip (filtered by textFilter) or
	 * dpath/data.zip (all files), skipping .lck files in both cases. Returns the archive size in
	 * megabytes, e.g. 3145728 bytes gives 3145728 / 1024 / 1024 = 3.0. Returns 0 when the archive
	 * is missing or anything throws first.
	 */
	public static double viewlogs(boolean customLogs,String dpath) {
		int BUFFER = 2048;
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		FileInputStream fi = null;
		
		double megabytes = 0;
		String[] files = null;
		String path = "";
		try {
			File f = new File(dpath+File.separator+"logs"+File.separator);
			   if (customLogs){
				   // list yields bare names relative to the logs folder. If that folder is absent
				   // it yields null, and the method ends up returning 0.
				   files = f.list(textFilter);
				   path = dpath+File.separator+"custom-logs.zip";
			   } else {
				   files = f.list();
				   path = dpath+File.separator+"data.zip";
			   }

			   File toCheck = new File(path);
			  
			   if(toCheck.exists()){
				   toCheck.delete();
			   } 			 
			   dest = new FileOutputStream(path);
			            
			   out = new ZipOutputStream(new BufferedOutputStream(dest));
			   byte data[] = new byte[BUFFER];
			   EUMLog.log("AGENT","Adding files");
			   for(int i=0;i<files.length;i++){
				   if(!files[i].endsWith(".lck")){
					   fi = new FileInputStream(dpath+File.separator+"logs"+File.separator+files[i]);
					   origin = new BufferedInputStream(fi, BUFFER);
					   // Each entry takes the bare file name, so the archive has no folder
					   // structure.
					   ZipEntry entry = new ZipEntry(files[i]);
					   out.putNextEntry(entry);
					   int count;
					   while ((count=origin.read(data, 0, BUFFER)) != -1) {
						   out.write(data, 0, count);
					   }
					   
					   origin.close();
					   fi.close();
					 }
			   }
				// The zip is closed before measuring because its central directory is written on
				// close. A size taken earlier would be too small.
				if (out != null) {
					out.close();	
				}
				   File zipFile = new File (path);
				   if(zipFile!=null && zipFile.exists()){
					   double bytes =zipFile.length();
					   double kilobytes = (bytes / 1024);
					   megabytes = (kilobytes / 1024);
				   } else {
					   EUMLog.log("AGENT", "[ Zip File Not Exists ]"+path);
				   } 			 		
	        } catch (Exception e) {    
	            EUMLog.log("AGENT","Problem in downloading Latest Probe Agent");
	            e.printStackTrace();
	        } finally {
	        	try{
					dest.close();
					origin.close();
					out.close();
					fi.close();
				} catch(Exception e){
					e.printStackTrace();
				}
	        }
		return megabytes;
	}
	
	/**
	 * Writes fileContent to file in 128-char chunks, replacing any existing file. FileWriter uses
	 * the platform default charset. The text is then zipped as eum.home/filenames.zip, and that
	 * path is returned. A write failure is only printed, and the zip is still built from whatever
	 * reached disk.
	 */
	public static String writeContentAndCreateZip(String file, String fileContent) throws IOException {
		FileWriter writer = null;
		deleteIfFileExists(file);
		try {
			writer = new FileWriter(file);
			StringReader sr = new StringReader(fileContent);
			char[] text = new char[128];
			int count;
			while ((count = sr.read(text, 0, 128)) > 0) {
				writer.write(text, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(writer != null){
                writer.close();
            }
		}
		String zipFileName = ProbeUpdator.zipMyFile(new File(file),"filenames.zip");
		return zipFileName;
	}
	
	/**
	 * Lists only the plain files directly inside newFile, with sizes in kilobytes (2048 bytes
	 * shows as 2.0). The listing goes to eum.home/fileNames.txt, and the zip path comes back. Any
	 * failure, including listFiles returning null for a non-folder, yields the literal string
	 * directoryActionFailed.
	 */
	public static String doDirectoryAction(File newFile) {
		StringBuffer sbf = new StringBuffer();		
		String newLineSeparator = System.getProperty("line.separator");		
		try{			
			sbf.append("Folder Name -->"+newFile.getAbsolutePath()).append(newLineSeparator).append(newLineSeparator);
			sbf.append("[ FileName ").append("(VS)").append(" Size[in Kb] ]").append(newLineSeparator).append(newLineSeparator);
			for (File f : newFile.listFiles()) {
				if (!f.isDirectory()) {
					String fileName = f.getName();
					double bytes =f.length();
					double kilobytes = (bytes / 1024);					
					// File lines end with \n on every platform, while the header lines use
					// line.separator.
					sbf.append("[").append(fileName).append("-").append(kilobytes).append("]").append("\n").append("\n");					
				}
			}
			String file = new StringBuilder().append(System.getProperty("eum.home")).append(File.separator).append("fileNames").append(".txt").toString();
			String zipFileName = writeContentAndCreateZip(file,sbf.toString());
			return zipFileName; 
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "directoryActionFailed";
	
	}
	
	
	/**
	 * Zips one file into eum.home/zip, with the entry named after the file's simple name. The zip
	 * path is returned even when zipping failed, so the return value does not show success.
	 */
	public static String zipMyFile(File tobeZipped, String zip) {		       
	    /*
	     *  Zip the File
	     */	
        byte[] buffer = new byte[1024];        
        String zipFileName = System.getProperty("eum.home")+File.separator+zip;
        deleteIfFileExists(zipFileName);
        FileInputStream in = null;
        ZipOutputStream zos = null;
        FileOutputStream fos = null;
    	try {        	
	        fos = new FileOutputStream(zipFileName);
	        zos = new ZipOutputStream(fos);
	        ZipEntry ze = new ZipEntry(tobeZipped.getName());
	        zos.putNextEntry(ze);	        
	        in = new FileInputStream(tobeZipped);   	        
	        int len;
	        while ((len = in.read(buffer)) > 0) {
	            zos.write(buffer, 0, len);
	        }
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		try {
    			in.close();
		        zos.closeEntry();
		        zos.close();
		        fos.close();
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}        
    return zipFileName;
}

/**
 * Used by viewlogs for custom log zips. It rejects names containing .lck, urldatacollector or
 * debug, compared in lower case, so Debug.log and URLDataCollector_1.txt are both excluded.
 */
static FilenameFilter textFilter = new FilenameFilter() {
	   public boolean accept(File dir, String name) {
		   String fileName = name.toLowerCase();
		   if (fileName.contains(".lck") || fileName.contains("urldatacollector") || fileName.contains("debug")) {
			      return false;
			   }
		      return true;
	      }
};

/**
 * A delete that fails, or returns false, goes unreported, and the caller carries on.
 */
public static void deleteIfFileExists(String filename) {
	File tobeDeleted = null;
	try {
		tobeDeleted = new File(filename);
		if (tobeDeleted.exists()) {
			tobeDeleted.delete();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

	public static void shutDownAgent() {
        try {
            EUMLog.log("On-Premise Poller is shutting down - Disable Agent Service");
            // Prints the current thread's stack to stderr before exiting with status 0, which
            // records the call path that led to the shutdown.
            Thread.dumpStack();
            System.exit(0);     
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Removes the java.util.logging manager and config-class system properties before any
	 * extraction. On Linux, an existing update/rbm.zip is unpacked into the working directory, and
	 * permissions are set on the path from getRbmPath. update/update.zip is extracted afterwards,
	 * outside that try, so an rbm failure does not block it.
	 */
	public static void main(String[] args) {
		
		Properties prop=  System.getProperties();
		
		if(prop.containsKey("java.util.logging.manager"))
			prop.remove("java.util.logging.manager");
		if(prop.containsKey("java.util.logging.manager"))
			prop.remove("java.util.logging.manager");
		if(prop.containsKey("java.util.logging.config.class"))
			prop.remove("java.util.logging.config.class");
		System.setProperties(prop);

		try {
			String rbmPath = ServerCommunicationService.getRbmPath();
				File rbm = new File("update"+File.separator+"rbm.zip");
				if ((rbm.exists()) == true && ServerCommunicationService
						.isLinux()) {
					EUMLog.log("On-Premise Poller is shutting down - Extracting rbm.zip and rbm path is " + rbmPath);
					extractFiles("update"+File.separator+"rbm.zip", ".");
					ServerCommunicationService.setPermission(rbmPath);

				}

			}catch(Exception e){
				e.printStackTrace();
			}		
		extractFiles("update" + File.separator + "update.zip" , ".");
		}
	
	
	/**
	 * Turns a server status code into log lines. 2801 falls through to the 401 branch, 200 is only
	 * echoed, and any unlisted code, e.g. 404, gets the generic unable-to-connect message.
	 */
	public static void printLog(int ec) {		
		 EUMLog.log("AGENT", " Error Code Obtained - "+ec);			
			switch(ec) {				
				case 613: //connect timeout
					  EUMLog.log("AGENT","Request Connection Timed Out");
					  break;
				case 500: //Internal Server Error
					  EUMLog.log("AGENT","An Exception occured in the server side. - Internal Server Error");
					  break;
				case 501:
					  EUMLog.log("AGENT","Exception occured in Processing the xml nodes block.");
					  break;
				case 502: // Bad Gateway
					  EUMLog.log("AGENT","Bad Gateway - Server may be down");
					  break;
				case 623: // No Monitor exists for the agentuid
				      EUMLog.log("AGENT","Poller Not exists. Monitor is Deleted from Server.");
					  break;
				case 2801 : // NO User exists. Probably wrong API Key entered
				case 401:
				      EUMLog.log("AGENT","User Not Exists. Probably Wrong API Key is entered");																													
					  EUMLog.log("AGENT","Kindly check the CUSTOMERID in the file "+new File("."+File.separator+"conf"+File.separator+"serveragent.config").getAbsolutePath());
					  EUMLog.log("AGENT","CUSTOMERID value should be taken from Site24x7 account. Update the CUSTOMERID and restart Agent");
					  break;
				case 2803:
				      EUMLog.log("AGENT","On-Premise Poller not supported for the user");
					  break;														
				case 200:
					EUMLog.log("AGENT","Status Code Recieved  ----> "+ec);
					break;
				default:
					EUMLog.log("AGENT","Unable to connect the Server.");			
			}
	}
	
	/**
	 * Runs only when the install flag is exactly the string true. A failed INSTALL_SERVER_MONITOR
	 * download is silent here beyond downloadProbe's own log.
	 */
	public static void installServerAgent() {
		try {
			if("true".equals(ServerAgentConstants.getInstallServerMonitor())) {
				EUMLog.log("AGENT", " [ProbeUpdator] : ========== Download Server Monitoring Agent ==========");
				if(downloadProbe("INSTALL_SERVER_MONITOR")) {
					if(Util.isWindows()) {
			    		installWinAgent();	    		
			    	} else {
			    		installLinuxAgent();
			    	}
				} 
			} 
		}catch(Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : InstallServerAgent : Some problem in installing Server Monitoring Agent");
			e.printStackTrace();
		}
	}
	
	public static void installWinAgent() {
		try {
	        EUMLog.log("AGENT", " [ProbeUpdator] : Download Completed . Going to installWinAgent");
	        Thread.sleep(3000);
	        EUMLog.log("AGENT", " [ProbeUpdator] : Api Key : ******");
	        // Only a mask is logged above. The customer ID itself is passed to the script as its
	        // only argument.
	        Process p = Runtime.getRuntime().exec("cscript s247_server_agentinstall.vbs "+ServerAgentConstants.getCustomerID());
	        															
	        BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
	        String s = "";
	        
	        while ((s = reader.readLine()) != null) {
	        	EUMLog.log("AGENT", s);
	        }

	        reader.close();        
		} catch (Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : ========== Problem in installing windows agent ============");
	        e.printStackTrace();
		}
	}
	
	public static void installLinuxAgent() {
		try {
			EUMLog.log("AGENT", " [ProbeUpdator] : Download Completed . Going to installLinuxAgent") ;
			Thread.sleep(3000);
			Process p = null;
			EUMLog.log("AGENT", " [ProbeUpdator] : Api Key : ******");
			EUMLog.log("AGENT", " [ProbeUpdator] : OS Architecture : "+System.getProperty("os.arch"));
			EUMLog.log("AGENT", " [ProbeUpdator] : Location of script : "+System.getProperty("eum.home"));
			// Any os.arch containing 64, such as amd64 or aarch64, selects 64bit. Others, such as
			// x86 or i386, get 32bit.
			if(System.getProperty("os.arch").contains("64")) {							
				// exec splits this string on whitespace, so eum.home and the customer ID must not
				// contain spaces.
				p = Runtime.getRuntime().exec("sh InstallLinuxAgent.sh "+System.getProperty("eum.home")+" "+ServerAgentConstants.getCustomerID()+" 64bit");
			} else {
				p = Runtime.getRuntime().exec("sh InstallLinuxAgent.sh "+System.getProperty("eum.home")+" "+ServerAgentConstants.getCustomerID()+" 32bit");
			}
	        															
	        BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
	        String s = "";
	        EUMLog.log("AGENT", " [ProbeUpdator] : ");
	        while ((s = reader.readLine()) != null) {
	        	EUMLog.log("AGENT", s);
	        }

	        reader.close();
		}catch(Exception e) {
			EUMLog.log("AGENT", " [ProbeUpdator] : ========== Problem in installing Linux agent ============");
			e.printStackTrace();
		}
	}
}
