/*
 * Applies the patch file named by ppmName from the eumpatch folder, all within the constructor;
 * the folder is under the eum.home system property, or the current directory when that is unset.
 * It runs UpdateManager in install mode against the patch, writes patch_status.txt with
 * PATCH_APPLIED and PATCH_INSTALLATION set to SUCCESS or FAILED, and sends a notification mail in
 * both cases. On success it waits 10 seconds and runs StartServer.bat on Windows, logging its
 * output; on other systems it exits the JVM with status 25. A missing patch or a failed install
 * clears the ObjectHolder ppm-update check flag, and any exception is printed and swallowed.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class AgentUpdator {
	public  AgentUpdator(String ppmName) {
		try
		{
			
			String fsep=File.separator;
			String serHome=System.getProperty("eum.home");
			if(serHome==null){
				serHome=".";
			}
			String ppmLocation=serHome+fsep+"eumpatch";
			File ppmFile=new File(serHome+File.separator+"eumpatch"+File.separator+ppmName);
			String patchStFilePath=ppmLocation+fsep+"patch_status.txt";
			File patchStFile=new File(patchStFilePath);

			EUMLog.log("AGENT","PPM FILE PATH : "+ppmFile.getPath()); 
			
			if(ppmFile.exists()){

				
				EUMLog.log("AGENT","PPM File Exists  "); 

		        String path=serHome;
				UpdateManagerUtil.setHomeDirectory(path);
		         // IsWebUpdate is set as a JVM-wide system property before UpdateManager is built,
		         // so it stays set for the rest of the process.
		         System.setProperty("IsWebUpdate","true");
		  		 String[] cmdArgs={"-u","conf","-c","-option","i","-ppmPath",ppmFile.getPath(),"-h",path};
		         UpdateManager um=new UpdateManager(cmdArgs);
		  		 um.init();
		  		 Properties statusProps=new Properties(); 
		  		 statusProps.setProperty("PATCH_APPLIED",ppmFile.getPath());
		  		 FileOutputStream fos;
		  		 // Opening the stream creates or truncates patch_status.txt before the exit status
		  		 // is read, so the previous status is gone even if a later step throws.
		  		 fos = new FileOutputStream(patchStFile);
		  		 // Only 0 counts as success; any other exit status takes the failure branch.
		  		 int status	= UpdateManagerUtil.getExitStatus();	
		  		EUMLog.log("AGENT","Exit Status : "+status);
		  		 
		  		 if(status==0)
		  		 {
		  			 EUMLog.log("AGENT","1Patch has been installed successfully");

		  			 statusProps.setProperty("PATCH_INSTALLATION", "SUCCESS");
		  			 statusProps.store(fos, null);
		  			 fos.close();
		  			Util.sendShutDownNotificationMail
		  			(null,FormatUtil.getString("eum.agent.updation.success"),"",FormatUtil.getString("eum.agent.updation"));	
		  			EUMLog.log("AGENT","Patch has been installed successfully -Mail Notify done");
		  			 
		 //patch updated now restart.	 
		  	 if(Util.isWindows()==true)
		  	 {
		  		 EUMLog.log("AGENT","3Patch has been installed successfully");

		         try{    
		        	 Thread.sleep(10000); 			 
	        	 // The constructor blocks while it reads the script's output, until the batch
	        	 // script closes that output.
	        	 Process p = Runtime.getRuntime().exec("StartServer.bat sleep_start"); 
	        	 BufferedReader reader=new BufferedReader(new InputStreamReader(p.getInputStream()));
	        	 String s1="";
		         while ((s1 = reader.readLine()) != null) 
		         { 
		        	 EUMLog.log("AGENT",s1);
					
		         }
		         reader.close();
		         }
		         catch(Exception e){
		        	 e.printStackTrace();
		         }
		         EUMLog.log("AGENT","AGENT UPDATION DONE. Going to restart");

		  	 }else{
		  		EUMLog.log("AGENT","AGENT UPDATION DONE. EXIT WITH EXIT CODE 2533333333333333333333");
		  		 System.exit(25);
		  	 }
		  		 }else{
		  			// patch failed to install
		  			 ObjectHolder.getInstance();
	            	  ObjectHolder.setPpmUpdationCheck(false);
		  			EUMLog.log("AGENT","Error in Patch Update.Shutting down the server");
		  			statusProps.setProperty("PATCH_INSTALLATION", "FAILED");
		  			statusProps.store(fos, null);
		  			fos.close();
		  			Util.sendShutDownNotificationMail
		  			(null,FormatUtil.getString("eum.error.inupdating.agent.text"),"",FormatUtil.getString("eum.error.inupdating.agent",new String[]{FormatUtil.getString("product.name")}));
		  		 }
			}else{
				ObjectHolder.getInstance();
          	  ObjectHolder.setPpmUpdationCheck(false);
				EUMLog.log("AGENT","Error in Patch Update.NO PPM File Exists");

			}
		}catch(Exception e)
		{
			e.printStackTrace();
			
		}  
		
	}
	public static void main( String[] args ) {

		new AgentUpdator("testppm.ppm");
		 
	}	
}
