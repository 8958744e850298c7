/*
 * Routes a mail-monitor configuration to the SMTP, POP3 or IMAP collector according to its "mt"
 * value. A MAIL-type monitor chains them: an SMTP check runs first, and only when it reports
 * availability "1" and fetching was requested does a POP3 or IMAP collector run. That second
 * collector gets a copy of the configuration with the fetch-server settings and the SMTP response
 * time written over it. An unknown type or any exception yields null.
 */
package com.calvodex.eum.mail.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.util.HashMap;
import java.util.Hashtable;

public class MailServerDataCollector implements DataCollectorInterface {

	private String module = "COMMONDC";
	
	/**
	 * Does nothing but log the creation.
	 */
	public MailServerDataCollector() {
		try {
			EUMLog.log(module,"MailServer Instance Called");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public HashMap startDatacollection(Hashtable smtpConfig) {
		try {
			//separation based on mail type
			String type = ""+smtpConfig.get("mt");
			
			EUMLog.log(module,""+smtpConfig.get("mid")+" [ Mail Server ] [ DC Called ] TYPE : "+type);
			
			// Any type beginning with "MAIL" takes this chained path, for example "MAIL" or
			// "MAIL_FETCH".
			if(type !=null && (type.equalsIgnoreCase("MAIL") || type.startsWith("MAIL"))){
				DataCollectorInterface dci = new SMTPDataCollector();//call SMTP DC
				// The caller's own fetch choice is captured here, before the overwrite further
				// down, so that it alone decides whether the fetch step runs.
				String fetchEnabled = "false";
				
				if( smtpConfig.containsKey("fetchEnabled") ){
					smtpConfig =Util.replaceValues(smtpConfig, "fetchEnabled");
					fetchEnabled = ""+smtpConfig.get("fetchEnabled");
				}
				smtpConfig =Util.replaceValues(smtpConfig, "authRequired");
				
				//normalize flag values sent by the frontend (true/True)
				smtpConfig =Util.replaceValues(smtpConfig, "sslEnabled");
				smtpConfig =Util.replaceValues(smtpConfig, "fsSSLEnabled");
				
				// The saved fetchEnabled value above is unaffected by this overwrite.
				smtpConfig.put("fetchEnabled", "true");//by default to get result availability
				
				HashMap result = dci.startDatacollection(smtpConfig);
				String smtpAvailability = ""+result.get("availability");
				
				EUMLog.log(module,"MAIL SERVER SMTP RESULT : "+smtpAvailability);
				
				if(smtpAvailability.equals("1")){
					// Only "true" or "yes", in any case, go on to fetch; "false" or a missing key
					// returns the SMTP result alone.
					if(!fetchEnabled.equalsIgnoreCase("true") && !fetchEnabled.equalsIgnoreCase("yes")){
						return result;
					}else {
						String fetchType = ""+smtpConfig.get("fetchType");
						
							// The copy takes the fetch-server overrides, so smtpConfig itself
							// keeps the SMTP values.
							Hashtable popConfig = new Hashtable();
							popConfig.putAll(smtpConfig);
							
							String smtpRespTime = ""+result.get("smtpRespTime");
							//fetch server settings override the SMTP settings copied above
							popConfig.put("smtpRespTime", ""+smtpRespTime);
							
							popConfig.put("a", ""+smtpConfig.get("fsHost"));
							
							popConfig.put("port", ""+smtpConfig.get("fsport"));
							
							// Both port keys get fsport, so whichever one the fetch collector
							// reads is the fetch-server port.
							popConfig.put("sslPort", ""+smtpConfig.get("fsport"));
							
							popConfig.put("sslEnabled", ""+smtpConfig.get("fsSSLEnabled"));
							
							popConfig.put("tlsEnabled", ""+smtpConfig.get("fsTLSEnabled"));
							
							popConfig.put("userName", ""+smtpConfig.get("fsUserName"));
							
							popConfig.put("password", ""+smtpConfig.get("fsPassword"));
							
							// fetchType "1" selects POP3 and "2" selects IMAP; any other value
							// falls through and returns the SMTP result unchanged.
							if( fetchType.equalsIgnoreCase("1") ){	// POP3
								DataCollectorInterface pdc = new POP3DataCollector();
								result = pdc.startDatacollection(popConfig);
								
								return result;
							}
							else if( fetchType.equalsIgnoreCase("2") ){	// IMAP
								//call IMAP dc
								DataCollectorInterface idc = new IMAPDataCollector();
								result = idc.startDatacollection(popConfig);
							}
							
							return result;
					}
				}else{
					// When SMTP is unavailable, no fetch is attempted.
					return result;
				}
			}else if(type !=null && (type.equalsIgnoreCase("SMTP"))){
				SMTPDataCollector sdc = new SMTPDataCollector();
				return sdc.startDatacollection(smtpConfig);
			}else if(type !=null && (type.equalsIgnoreCase("POP"))){
				POP3DataCollector pdc = new POP3DataCollector();
				return pdc.startDatacollection(smtpConfig);
			}else if(type !=null && (type.equalsIgnoreCase("IMAP"))){
				IMAPDataCollector pdc = new IMAPDataCollector();
				return pdc.startDatacollection(smtpConfig);
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			EUMLog.log(module,"Exception in MAIL SERVER DC : "+Util.getStackTrace(e));
			return null;
		}
		
	}
}
