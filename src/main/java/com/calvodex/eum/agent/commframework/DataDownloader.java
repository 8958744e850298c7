/*
 * Downloads an update archive for a given action code, writes it under ./update, optionally
 * extracts it into the working directory, then schedules follow-up updater tasks. The first GET
 * goes to the download URL with parameters built for the action. If the response carries a
 * headerurl header, the bytes are fetched again from that URL with a new connection and replace
 * the first body. The RBM path writes rbm.zip and schedules RBMPluginUpdator runs; the others
 * write update.zip.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

class DataDownloader extends AbstractDataSender {
	
	public String module = "AGENT";
	/**
	 * When true, the saved archive is extracted into the current directory and the follow-up tasks
	 * for the action are scheduled.
	 */
	public boolean unzipData = false;
	/**
	 * Action code sent in the download parameters and used to pick the file name and the follow-up
	 * tasks.
	 */
	public String action = null;

	
	DataDownloader (String downloadAction, boolean unzip) {
		this.action = downloadAction;
		this.url = this.url+ServerAgentConstants.dr_url;
		this.unzipData = unzip;
	}
	
	@Override
	protected void transferData(HttpConnection conn) throws Exception {
	    Response rsp  = null;
		byte[] rspData = null;
		String downloadurl = null;
		URL urlobj = new URL(url);
		this.params = ServerCommunicationUtil.getInstance().getDownloadRecorderParams(action);
		EUMLog.log(module,"[ Data Downloader - Starting Download ] - "+this.params+"-------------"+this.action);
		this.headersPair = ServerCommunicationUtil.getInstance().getDownloadRecorderHeaders();
		rsp = conn.Get(urlobj.getFile(), this.params.toString(), this.headersPair);
		EUMLog.log(module,"[ Data Downloader -  Download Completed  - "+rsp.getContentLength());
		 rspData = rsp.getData();

		// When headerurl is present, the content is fetched from that address and the first
		// response body is dropped.
		downloadurl = rsp.getHeader("headerurl");
		EUMLog.log(module,"[ Data Downloader -  Header URL -"+rsp.getHeader("headerurl"));

		if(downloadurl!=null) {
			if(action !="1500" && action != "1600"){
				URL urlobj1 = new URL(downloadurl);
				EUMLog.log(module,"[ Data Downloader - Downloading  from static url ] - "+downloadurl);
				// A fresh connection is opened for that address, but it reuses this sender's
				// context, params and headers.
				HttpConnection conn1 = new HttpConnection(downloadurl);
				conn1.setContext(this.context);
				Response rsp1 = conn1.Get(urlobj1.getFile(), this.params.toString(), this.headersPair);
				EUMLog.log(module,"[ Data Downloader -  Download Completed from static url ] - "+rsp1.getContentLength());
				rspData = null;// free the memory
				rspData = rsp1.getData();
			}else {
				try{
	    			URL urlobj1 = new URL(downloadurl);
					EUMLog.log(module,"[ Data Downloader - Downloading  from static url ] - "+downloadurl);
					HttpConnection conn1 = new HttpConnection(downloadurl);
					conn1.setContext(this.context);
					Response rsp1 = conn1.Get(urlobj1.getFile(), this.params.toString(), this.headersPair);
					EUMLog.log(module,"[ Data Downloader -  Download Completed from static url ] - "+rsp1.getContentLength());
					rspData = null;// free the memory
					rspData = rsp1.getData();
	    		} catch(Exception e) {
            	if("1600" != action) {
	            	ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0, -1);
	            }else {
		        ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(5), 0, -1);
		}
	    		}
	    	}
		}
		
		String fileName ="";

		// An empty body writes nothing and skips the completion log.
		if(rspData.length > 0){
    			
    			 File f = null;
    			   if(action == "1600") {
                          fileName= "rbm.zip";
                           f = new File("."+File.separator+"update"+File.separator+fileName);
                            ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(8), 10000,0);
                        } else {
                            fileName = "update.zip";
                            f = new File("."+File.separator+"update"+File.separator+fileName); 
                            

                        }
     			// An old archive is deleted first; when none exists, the parent update directory
     			// is created so the stream below can open.
     			if(f.exists()){
                            EUMLog.log(module, "[ Data Downloader ] Update File already Exist . Removing Old one"); // No I18N
                            f.delete();
                        }else{
                            f.getParentFile().mkdirs();                          
                        }
                         
			FileOutputStream fos = null;
                        try{
				
				fos = new FileOutputStream("."+File.separator+"update"+File.separator+fileName); // No I18N
				fos.write(rspData);
				fos.flush();
				EUMLog.log(module, "[ Data Downloader ] [Success ]"); // No I18N
				if(unzipData) {
					EUMLog.log(module,"[ Data Downloader ] Going to extract the downloaded data "); // No I18N
					// Extraction reads the relative path update/<name>, which is the same file as
					// ./update/<name> written above.
					ProbeUpdator.extractFiles("update"+File.separator+fileName,".");// No I18N
					if(action == "1500"){ // No I18N
						EUMLog.log("default","[ Data Downloader ] [ Network Plugin update Successfully ]"); //No I18N
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(), 1000,0);
					} else if(action == "1600"){
						EUMLog.log("default","[ Data Downloader ] [ RBM update Successfully ]"); //No I18N
						 ServerCommunicationService.getCommunicationScheduler().scheduleTask(new RBMPluginUpdator(1), 10000,0);
					      ServerCommunicationService.setPermission(ServerCommunicationService.getRbmPath());
					      EUMLog.log("default","[ Data Downloader ] [ Permission changed of ]"+ServerCommunicationService.getRbmPath()); //No I18N
	                       // On Linux the RBM archive is renamed with an _old suffix, after
	                       // permissions are set on the RBM path.
	                       if(ServerCommunicationService.isLinux()){
	                    	   File rbm = new File("update"+File.separator+fileName);
		                       File rbm_old = new File("update"+File.separator+fileName+"_old");
		                      if(rbm.exists()){
			                      boolean isRename = rbm.renameTo(rbm_old);
				                    if(isRename){
					                   EUMLog.log("default","[ Data Downloader ] [ name changed..]");
				                     }else{
					                EUMLog.log("default","[ Data Downloader ] [ unable to change the name]");
				                   }
			}else {
				EUMLog.log("default","[ Data Downloader ] [ RBM ZIP DOEsn't exist ]");
			}
		}
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
					if(fos != null)fos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			EUMLog.log(module,"[ Data Downloader ] - Download Completed");// No I18N
		}
	}

}
