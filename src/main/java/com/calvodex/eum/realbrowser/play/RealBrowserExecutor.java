/*
 * Runs a recorded browser script through an embedded Jython interpreter and turns the per-step
 * results into a response map. Callers set configuration through the setters and then call
 * execute, which runs executeScript and then generateReport. readScriptContent builds the Python
 * source: a block of driver configuration calls, then each script file line prefixed with
 * "driver.". Step results, JS errors and content-check data arrive through postResults and sit in
 * fields until generateReport reads them. generateReport also gathers screenshot, HTML and stats
 * files into a zip and deletes the loose files afterwards.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.PyTraceback;
import org.python.util.PythonInterpreter;

@SuppressWarnings({ "unchecked", "unused" })
public class RealBrowserExecutor {

	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	
	// Built once at class load from the eum.home system property; if that property is unset,
	// string concatenation makes every path below start with "null".
	private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
	private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
	private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
	private static final String JSON_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "Json" + File.separator;
	
	//Result Information
	private boolean availability = true;
	// Zero means no error. executeScript only writes 9011 while this is still zero, so the first
	// recorded code is kept.
	private int errorCode = 0;
	private HashMap<String,String> errorVariables;
	// Sum of the response times of available steps. It is reset to 0 on a failed step unless the
	// code is one of the two kept by the check in generateReport.
	private Long responseTime = 0l;
	private String screenShotfilePath = null;
	private String content;
	// A field, not a local, so calling generateReport twice on one instance appends the same steps
	// again.
	private JSONArray stepStatsArray = new JSONArray();
	private Long failedStepId;
	private int failedActionId;
	private String failedURL;
	private String reason;
	private String jsErrors;
	private boolean updateScriptFromIntelligentPlay = false;
	
	// generateReport reads the keys status (cast to Boolean), htmlContent, accStr and uccStr.
	private Properties contentCheckProps;
	
	//Script Details
	private String monitorId;
	private int browserType;
	private int browserVersion;
	private Long thinkTime;
	private int pageLoadTimeout = 30;
	private String locId;
	private Long collectionTime;
	private String scriptId;
	private String scriptFileName;
	
	//Monitor details
	private boolean isScreenShotDC = false;
	private boolean isScriptUpdated = false;
	private boolean storeHTMLResponse = false;
	private boolean storeTroubleScreenShot = false;
	private boolean captureJSErros = false;
	private boolean isTestPlayBack = false;
	// Compared with 1, 5 and -1 in checkScreenshotCondition and with 1 in generateReport.
	private int currentStatus = 1;
	private String blockDomains = "";
	
	private String postURL = "";
	// readScriptContent needs a comma-separated pair such as "1366,768". With the empty default,
	// split returns one element, so index [1] throws, and executeScript records error code 9011.
	private String resolution = "";
	
	private boolean acceptUntrustedCertificates=true;
	
	public boolean isAcceptUntrustedCertificates() {
		return acceptUntrustedCertificates;
	}

	// Boolean.parseBoolean gives true only for "true" in any case; null or any other text turns
	// certificate acceptance off.
	public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
		this.acceptUntrustedCertificates=Boolean.parseBoolean(acceptUntrustedCert);
	}

	
	//Setters
	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public void setBrowserType(int browserType) {
		this.browserType = browserType;
	}

	public void setBrowserVersion(int browserVersion) {
		this.browserVersion = browserVersion;
	}

	public void setThinkTime(Long thinkTime) {
		this.thinkTime = thinkTime;
	}

	public void setPageLoadTimeout(int pageLoadTimeout) {
		this.pageLoadTimeout = pageLoadTimeout;
	}

	public void setLocId(String locId) {
		this.locId = locId;
	}

	public void setCollectionTime(Long collectionTime) {
		this.collectionTime = collectionTime;
	}

	public void setScriptId(String scriptId) {
		this.scriptId = scriptId;
	}

	public void setScriptFileName(String scriptFileName) {
		this.scriptFileName = scriptFileName;
	}

	public void setScreenShotDc(boolean isScreenShotDC) {
		this.isScreenShotDC = isScreenShotDC;
	}

	public void setScriptUpdated(boolean isScriptUpdated) {
		this.isScriptUpdated = isScriptUpdated;
	}
	// A setter despite its name: it stores the flag and returns nothing.
	public void isHTMLResponseRequired(boolean storeHTMLResponse){
		this.storeHTMLResponse = storeHTMLResponse;
	}
	public void isTroubleScreenShotRequired(boolean storeTroubleScreenShot){
		this.storeTroubleScreenShot = storeTroubleScreenShot;
	}
	public void captureJSErros(boolean captureJSErrors){
		this.captureJSErros = captureJSErrors;
	}
	public void setTestPlayBack(boolean isTestPlayBack){
		this.isTestPlayBack = isTestPlayBack;
	}
	public void setCurrentStatus(int currentStatus){
		this.currentStatus = currentStatus;
	}
	
	public void setBlockDomains(String blockDomains){
		this.blockDomains = blockDomains;
	}

	public void setPostURL(String postURL){
		this.postURL = postURL;
	}

	public void setResolution(String resolution){
		this.resolution = resolution;
	}
	
	//utility methods
	public Map<String, String> execute() {
		// Holds generateReport's map, which is null when report building fails; a failure before
		// that also leaves it null.
		Map response = null;
		try {
			executeScript();
			response = generateReport();
			LOG.log(Level.SEVERE, monitorId+" Final Error Code is  "+errorCode );
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorId+" Exception occured in main method : "+e);
			e.printStackTrace();
		}
		return response;
	}
	
	// Stays null until postResults runs; a null list sends generateReport into the no-results
	// branch.
	ArrayList<TransactionStep> transactionResult = null;

	// Stores the references as given. generateReport reads them later, so it must run after this
	// call for any steps to be reported.
	public void postResults(ArrayList<TransactionStep> transactionResult, Properties contentCheckProps, String jsErrors, boolean updateScriptFromIntelligentPlay){
		this.transactionResult = transactionResult;
		this.jsErrors = jsErrors;
		this.updateScriptFromIntelligentPlay = updateScriptFromIntelligentPlay;
		this.contentCheckProps = contentCheckProps;
	}
	// Walks the steps in order and records stats and properties for each available one. It stops
	// at the first unavailable step, records its failure details, and skips all later steps.
	// Summary counters come from the last list element, not the failed step. Collected files are
	// zipped or chosen for the response path, then removed in the finally block. On any exception
	// it returns null.
	public Map generateReport() {
		// Both start at 1 for every step and take the step's status only when that step's text
		// check fails. Their product decides finalAssertStatus.
		int tbps, tnbps;
		ArrayList<String> screenShotFiles = new ArrayList<String>();
		// Boolean.getBoolean is true only when the system property isAPM equals "true", ignoring
		// case.
		boolean isAPM = Boolean.getBoolean("isAPM");
		try {
			HashMap<String,Object> response = new HashMap<String,Object>();
			response.put("updateScriptFromIntelligentPlay", updateScriptFromIntelligentPlay);
			
			ArrayList<Properties> steps = new ArrayList<Properties>();
			if(transactionResult != null) {
				for(TransactionStep step : transactionResult){
					Properties stepProperties = new Properties();
					int finalAssertStatus = 1;
					tbps = 1;
					tnbps = 1;

					JSONObject stepStats = new JSONObject();
					Long stepId = step.getStepId();
					stepStats.put("urlid", stepId);
	
					if(isScreenShotDC) { //Collect the step's screenshot and HTML response for data collection
						if(step.isScreenShotPresent()) {
							// For example, stepId 7, locId "3" and collectionTime 1000 give
							// ss_7_3_1000.png. Only files that exist are collected, and the HTML
							// file is looked for only when the step reports a screenshot.
							String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
							File file = new File(fileName);
							if(file.exists()) {
								screenShotFiles.add(fileName);
							}
							fileName = HTML_DIRECTORY + "hr_" + stepId + "_" + locId + "_" + collectionTime + ".html";
							file = new File(fileName);
							if(file.exists()) {
								screenShotFiles.add(fileName);
							}
						}
					}
					if(isTestPlayBack) { //Screenshot will be taken for test play back
						if (step.isScreenShotPresent()) {
								String fileName = SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorId + File.separator + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
								File file = new File(fileName);
								if (file.exists()) {
									screenShotFiles.add(fileName);
								}
						}
					}
	
					boolean stepAvailability = step.getAvailability(); 
					stepStats.put("avail", stepAvailability);
					stepStats.put("url", step.getStepUrl());
					LOG.log(Level.SEVERE, monitorId+" Step ID = "+ step.getStepId() + " AVailability = " + step.getAvailability());
					if (stepAvailability){
						if (isTestPlayBack) {
							String removeCmds = "";
							ArrayList<StepAction> actions = step.getActions();
							// Builds a comma list with a trailing comma; flagged actions with
							// sequence numbers 2 and 5 give "2,5,".
							for (int i=0; i<actions.size(); i++){
								StepAction act = actions.get(i);
								if (act.getRemoveFlag())
									removeCmds = removeCmds + act.getSeqNumber() + ",";
							}
							LOG.log(Level.SEVERE, " Remove Commands in isTestPlayBack is !@#$%^&*() "+removeCmds);
							stepProperties.put("removecmds", removeCmds);
						}

						stepStats.put("errorCode", 0);		

							stepProperties.put("stepId", stepId);
							// Candidate data is added only in test playback and only when the step
							// has a candidate.
							if (isTestPlayBack && step.getCandidate()!=null) {
								stepProperties.put("candidate", step.getCandidate());
								stepProperties.put("intelligentPlayCandidates",step.getIntelligentPlayCandidates());
							}

						Long responseTime = step.getStepResponseTime();
						stepStats.put("responseTime", responseTime);
	
						stepProperties.put("responseTime", responseTime);		
						// this. is required because the local responseTime above hides the field.
						this.responseTime += responseTime;
	
						boolean availableTextStatus = step.getAvailableTextStatus();
						stepProperties.put("availableTextStatus", availableTextStatus);
						if(!availableTextStatus) {
							String failedAvailableKeyWord = step.getAvailableText();
							stepProperties.put("failedAvailableKeyWord", failedAvailableKeyWord);
							tbps = step.getTextToBepresentStatus(); //Text To Be Present Status
						}
						
						boolean unAvailableTextStatus = step.getUnAvailableTextStatus();
						stepProperties.put("unAvailableTextStatus", unAvailableTextStatus);
						if(!unAvailableTextStatus) {
							String failedUnavailableKeyWord = step.getUnavailableText();
							stepProperties.put("failedUnavailableKeyWord", failedUnavailableKeyWord);
							tnbps = step.getTextNotToBepresentStatus(); //Text Not To Be Present Status
						}
						
						// Example: tbps 2 and tnbps 1 give 2, stored as 2. A product of 0 (either
						// status 0) is stored as 0. A product of 1 stores nothing.
						finalAssertStatus = tbps * tnbps;
						if(finalAssertStatus != 1){
							stepProperties.put("finalAssertStatus", finalAssertStatus > 1 ? 2 : 0);
						}
						
						 stepProperties.put("dnsL", step.getDnsLatancy());
						 stepProperties.put("fbt", step.getnetworkLatancy());
						 if (Boolean.getBoolean("isAPM")){
							 // A failure here is logged, and the step is still reported without
							 // perfMetrics.
							 try {
								 HashMap stepPerfMap = step.getPerformanceMetrics();
								 stepPerfMap.put("resourceMetrics", step.getResourceMetrics());
								 org.json.JSONObject stepPerf = new org.json.JSONObject(step.getPerformanceMetrics());
								 stepProperties.put("perfMetrics", stepPerf.toString());
							 } catch(Exception e) {
								 LOG.log(Level.SEVERE, "Error in adding performance or resource metrics : "+e.getMessage());
							 }
						 }
	
						  // Only available steps reach the steps list and stepStatsArray. The
						  // failed step's stepStats is filled in below but never added.
						  steps.add(stepProperties);		 
						  stepStatsArray.add(stepStats);
					}
					else{ 
						availability = false;
						errorCode = step.getErrorCode();
						// Only a non-empty map replaces errorVariables; otherwise the earlier
						// value, possibly null, stays.
						if(step.getErrorVariables() != null && !step.getErrorVariables().isEmpty()){
							errorVariables = step.getErrorVariables();
						}
						failedStepId = step.getStepId();
						// The failed action is reported as the count of the step's actions.
						failedActionId = step.getActions().size();
						failedURL = step.getStepUrl();
						reason = step.getFailureReason();
	
						//Keep the accumulated response time only for navigation/page load timeouts (5408/5410)
						if(errorCode != 5408 && errorCode != 5410) {
							this.responseTime = 0l; 
						}
						stepStats.put("errorCode", errorCode);
						stepStats.put("responseTime", 0l);
						if(!availability){
							if(step.isScreenShotPresent()) {
								String fileName = SCRENNSHOT_DIRECTORY + "ss_" + stepId + "_" + locId + "_" + collectionTime + ".png";
								File file = new File(fileName);
								if(file.exists()) {
									screenShotFiles.add(fileName);
								}
							}
						}
						// Stops at the first failure, so later steps are neither counted nor
						// reported.
						break;
					}
				}
				// Reads the last list element even after an early break. An empty list makes
				// get(-1) throw, and the outer catch then returns null.
				response.put("firefoxAvg", transactionResult.get(transactionResult.size()-1).getFireFoxAvgVal());
				response.put("noOfPlayBack", transactionResult.get(transactionResult.size()-1).getNoOfPlayBack());
				response.put("instanceCreationErrorCount", transactionResult.get(transactionResult.size()-1).getInstanceCreationError());
				response.put("rbmProfileCreationTime",transactionResult.get(transactionResult.size()-1).getRbmProfileCreationTime());
				response.put("availability", availability);
				response.put("errorCode", errorCode);

				// status must hold a Boolean object, because get's result is cast. A String "true"
				// would throw ClassCastException.
				if(contentCheckProps != null && contentCheckProps.get("status")!=null && (Boolean)contentCheckProps.get("status")){
					// The HTML body is kept only when HTML storing is on; it is written out
					// further below.
					if(storeHTMLResponse == true) {
						content = contentCheckProps.getProperty("htmlContent");
					}

					response.put("contentCheckError", true);
					response.put("accStr", contentCheckProps.getProperty("accStr"));
					response.put("uccStr", contentCheckProps.getProperty("uccStr"));
				}
	
				// Written to disk only for screenshot data collection outside test playback.
				JSONObject dcStats = new JSONObject();
				dcStats.put("avail",availability);
				dcStats.put("ct",collectionTime);
				dcStats.put("urlStats", stepStatsArray);
	
				if(!availability){
					response.put("errorVariables", errorVariables);
					response.put("failedStepId", failedStepId);
					response.put("failedActionId", failedActionId);
					response.put("failedURL", failedURL);
					response.put("reason", reason);
				}	

				response.put("responseTime", responseTime);
				response.put("steps", steps);
				
				// No zip is built unless at least one existing file was collected.
				if((isScreenShotDC || isTestPlayBack)  && screenShotFiles.size() > 0) {
					if(!isTestPlayBack){
						String destFileName = JSON_DIRECTORY + "stat_" + monitorId + "_" + locId + "_" + collectionTime + ".json";
						FileWriter fileWriter = null;
						try {
							fileWriter = new FileWriter(destFileName);
							fileWriter.write(dcStats.toString());
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if(fileWriter != null) {
								try {
									fileWriter.close();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The stats file joins the zip only if it was actually written.
						File jsonResponseObj = new File(destFileName);
						if(jsonResponseObj.exists()) {
							screenShotFiles.add(destFileName);
						}
					}
					String screenShotZipFilePath = SCRENNSHOT_DIRECTORY+scriptId+".zip";
					// The same path can be listed twice. In screenshot data collection, a failing
					// step's ss_ file is added both by the data-collection block and by the
					// failure block. The HashSet pass removes the copy but does not keep order.
					removeDuplicateValues(screenShotFiles);
					boolean isZipSuccessful = false;
					try {
						isZipSuccessful = Util.createZipFile(screenShotFiles, screenShotZipFilePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Under APM the zip path is kept only when checkScreenshotCondition allows it;
					// otherwise the zip and all collected files are deleted. Outside APM the path
					// is kept after a successful zip, except for a test playback that passed.
					if(isAPM) { //Updating only for APM
						if(checkScreenshotCondition()){
							screenShotfilePath = screenShotZipFilePath;
						} else {
							deleteScreenshots(screenShotZipFilePath, screenShotFiles);
						}
					} else if(!isTestPlayBack || (isTestPlayBack && availability == false)) {
						if(isZipSuccessful) {
							screenShotfilePath = screenShotZipFilePath;
						}
					}
				}

				// Because && binds tighter than ||, the middle test reads (failed and not test
				// playback) or (no data collection and trouble screenshots stored). When it holds,
				// outside APM, the first collected file replaces any zip path.
				if (currentStatus == 1 && screenShotFiles.size() > 0 && (!availability && isTestPlayBack == false || isScreenShotDC == false && storeTroubleScreenShot == true) && !isAPM) {
					screenShotfilePath = screenShotFiles.get(0);
				}

				// When HTML is stored, the response carries contentfilePath, and the screenshot
				// file or zip chosen above is deleted instead of reported.
				if(content != null && !content.isEmpty() && availability && currentStatus == 1 && storeHTMLResponse) {
					String destFile = HTML_DIRECTORY + "hr_" + scriptId + ".html";
					FileWriter fileWriter = null;
					try {
						fileWriter = new FileWriter(destFile);
						fileWriter.write(content.toString());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(fileWriter != null) {
							try {
								fileWriter.close();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					response.put("contentfilePath", destFile);
					if(screenShotfilePath != null) {
						File file = new File(screenShotfilePath);
						if(file.exists()) {
							file.delete();
						}
					}
				} else if(screenShotfilePath != null){
					response.put("screenShotfilePath", screenShotfilePath);
				}
			} else {
				//No step results were posted
				response.put("availability", availability);
				response.put("errorCode", errorCode);
				response.put("errorVariables", errorVariables);

				response.put("failedStepId", 0l);
				response.put("failedActionId", 0);
				response.put("failedURL", "");
				response.put("reason", reason);
				
				response.put("steps", new ArrayList<Properties>());
			}

			if(jsErrors != null && !jsErrors.isEmpty()) {
				response.put("jserr", jsErrors);
			}

			return response;
		} catch(Exception e) {
			LOG.log(Level.SEVERE, monitorId+" Exception while posting response "+e);
			e.printStackTrace();
		} finally {
			// Runs even after the return above. Loose files are kept only for a failed non-test
			// run, where a single file path chosen above must still exist. The zip is never in
			// this list, so it survives.
			if(availability || isTestPlayBack) {
				for(String fileName : screenShotFiles) {
					File file = new File(fileName);
					if(file.exists()) {
						LOG.log(Level.SEVERE, monitorId+" Deleting file \""+fileName+"\", Status - "+file.delete());
					}
				}
			}
		}
		return null;
	}

	// Deletes the zip and then each collected file. A failure on one file is printed and the loop
	// goes on to the next.
	private void deleteScreenshots(String screenShotZipFilePath, ArrayList<String> screenShotFiles) {
		File zipFile = new File(screenShotZipFilePath);
		if(zipFile.exists()) {
			try {
				zipFile.delete();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		for(String ssFile : screenShotFiles) {
			try {
				File file = new File(ssFile);
				if(file.exists()) {
					file.delete();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Returns true when the script was updated, or for status 1 with no error, status 5 with an
	// error, or status -1. For example, status 1 with error code 9011 returns false.
	private boolean checkScreenshotCondition() {
		if(isScriptUpdated) {
			return true;
		}
		if(currentStatus == 1 && errorCode == 0) {
			return true;
		}
		if(currentStatus == 5 && errorCode != 0) {
			return true;
		}
		if(currentStatus == -1) {
			return true;
		}
		return false;
	}

	// Dedupes the caller's list in place; the resulting order is whatever the HashSet iteration
	// gives.
	private void removeDuplicateValues(ArrayList<String> screenShotFiles) {
		try {
			Set set = new HashSet();
			set.addAll(screenShotFiles);
			screenShotFiles.clear();
			screenShotFiles.addAll(set);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Builds the script text, feeds it to a fresh interpreter from an in-memory UTF-8 stream, and
	// records any failure in availability, errorCode and reason. A Python exception whose type
	// text names OutOfMemoryError sends a notification and exits the JVM. Any other failure gets
	// code 9011 with the stack trace as its reason.
	public void executeScript() {
		PythonInterpreter pythonInterpreter = null;
		PySystemState pySystemState = null;
		
		try {
			Properties systemProperties = System.getProperties();
			Properties prop = new Properties();
			PySystemState.initialize();
			PyDictionary pyDict = new PyDictionary();
			pythonInterpreter = new PythonInterpreter(pyDict,pySystemState);
			PythonInterpreter.initialize(systemProperties, prop, null);
			
			LOG.log(Level.SEVERE, monitorId+" script file name is " + scriptFileName);
			
			String content = readScriptContent(scriptFileName);
			LOG.log(Level.SEVERE, monitorId+" script content length is " + (content == null ? 0 : content.length()));
			// readScriptContent returns null when reading the file fails, so getBytes throws here
			// and the outer catch records code 9011.
			byte[] bytes = content.getBytes("UTF-8");
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(bytes);
				pythonInterpreter.execfile(is, "");
			} 
			catch(PyException pye) {
				PyObject type = pye.type;
				PyObject value = pye.value;
				PyTraceback traceback = pye.traceback;
				LOG.log(Level.SEVERE, monitorId+" Exception type and value are "+type.toString()+" - "+value.toString());
			
				LOG.log(Level.SEVERE, monitorId+" Exception in interpreting "+pye);
				availability = false;
				// A nonzero code set earlier is left untouched; only the availability flag
				// changes.
				if(errorCode == 0) {
					if(type.toString().contains("class java.lang.OutOfMemoryError")) {
						// Location ids "1" and "2" are replaced by this host's address so the
						// notification names the machine.
						if(locId.equals("1") || locId.equals("2")) {
							try {
								locId = InetAddress.getLocalHost().getHostAddress();
							} catch(Exception e) {
								LOG.log(Level.SEVERE, monitorId+" Exception while getting IPAddress - "+Util.getStackTrace(e));
							}
						}
						// System.exit(0) ends the whole JVM, so no report is built and no further
						// code in this call runs.
						RealBrowserUtil.sendErrorReport("[ "+postURL+" OUT_OF_MEMORY - "+locId+" ] RBM Error Notification "+monitorId, "OUT_OF_MEMORY for monitor: "+monitorId+" Location id: "+locId+"\n\n"+Util.getStackTrace(pye)+"\n\n>Restart in progress", "dev.one@mail.example,dev.two@mail.example,dev.three@mail.example,dev.four@mail.example");
						System.exit(0);
					} else {
						errorCode = 9011;
						reason = Util.getStackTrace(pye);
					}
				}
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Reached after a handled Python exception too, but skipped when anything throws
			// earlier in this block.
			pythonInterpreter.cleanup();
		} catch(Exception e) {
			e.printStackTrace();
			availability = false;
			if(errorCode == 0) {
				errorCode = 9011;
				reason = Util.getStackTrace(e);
			}
		}
	}

	// Escapes backslash, double quote, CR and LF so the value fits inside a double-quoted Python
	// literal; for example a"b\c becomes a\"b\\c. A null input returns null, which concatenation
	// then writes as the text null.
	private static String escapePyString(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Drops the first 7 characters, the length of "##Step:", so "##Step:Login" gives "Login". It
	// is called only for lines with that prefix.
	public String getStepName(String line) {
		String step_name = line.substring(7, line.length());
		return step_name;
	}

	// The configuration block comes first, so every later script line can use driver. The
	// JS-error, geo-location and auth lines are written as defaults or a placeholder and swapped
	// at the end for the script file's own versions.
	public String readScriptContent(String fileName){
		StringBuffer scriptBuf = new StringBuffer();
		scriptBuf.append("from functions import RBMDriver");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver = RBMDriver()");
		scriptBuf.append(System.getProperty("line.separator"));		
		scriptBuf.append("driver.set_locId(\"" + escapePyString(locId) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		// collectionTime is a Long and needs no escaping; a null value is written as "null".
		scriptBuf.append("driver.set_collectionTime(\"" + collectionTime + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		
		// Written as a default so a script's own enable_geo_location line can replace it after the
		// file is read.
		scriptBuf.append("driver.enable_geo_location(\"false\")");
		scriptBuf.append(System.getProperty("line.separator"));
		
		scriptBuf.append("driver.set_script_file_name(\"" + escapePyString(scriptFileName) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_scriptid(\"" + escapePyString(scriptId) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_monitorid(\"" + escapePyString(monitorId) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		

		scriptBuf.append("driver.set_screenshot_dc(\"" + isScreenShotDC + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_store_html(\"" + storeHTMLResponse + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_store_screenshot(\"" + storeTroubleScreenShot + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		// The later replacement looks only for captureJSError("false"), so when this flag is true,
		// the script file's captureJSError line is not substituted.
		scriptBuf.append("driver.captureJSError(\"" + captureJSErros + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.isTestPlay(\"" + isTestPlayBack + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_Current_Status(\"" + currentStatus + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_block_domains(\"" + escapePyString(blockDomains) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		
		// Marks where set_auth_credentials lines gathered from the file are spliced in; without
		// any, the marker is removed.
		String authStrPlaceHolder = "###AUTH_DETAILS###";
		scriptBuf.append(authStrPlaceHolder);
		scriptBuf.append(System.getProperty("line.separator"));
	
		scriptBuf.append("driver.set_resolution(\"" + escapePyString(resolution.split(",")[0]) + "\", \"" + escapePyString(resolution.split(",")[1]) + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_browser_version(\"" + browserVersion + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_accept_untrusted_certificate(\""+acceptUntrustedCertificates+"\")");
		scriptBuf.append(System.getProperty("line.separator"));
		// Only types 1 and 2 emit a browser call; any other value leaves just the line separator.
		if(browserType == 1) {
			scriptBuf.append("driver.set_browser(\"firefox\")");
		} else if(browserType == 2) {
			scriptBuf.append("driver.set_browser(\"chrome\")");
		}
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_think_time(\"" + thinkTime + "\")");
		scriptBuf.append(System.getProperty("line.separator"));
		scriptBuf.append("driver.set_page_load_timeout(\"" + pageLoadTimeout + "\")");
		scriptBuf.append(System.getProperty("line.separator"));

		FileInputStream fstream = null;
		BufferedReader br = null;
		String scriptContent = null;
		String authContent = "";
		try {
			boolean checkJsError = false;
			boolean isEnableGeoLocation = false;
                                                                      String jsLine = "";
                                                                      String enableGeo = "";
			boolean pageLoadVerificationAdded = false;
			fstream = new FileInputStream(fileName);
			// The inner loop reads to end of file, after which available() reports 0 and the outer
			// loop ends.
			while (fstream.available() != 0) {
				br = new BufferedReader(new InputStreamReader(fstream, Charset.forName("UTF-8")));
				String  line = "";
				
				while ((line = br.readLine()) != null)   {
					if(line.trim().isEmpty()) {
						continue;
					}

					// Reset at every step start, so only the last step decides whether the closing
					// wait and verify calls are appended.
					if(line.startsWith("begin_step")) {
						pageLoadVerificationAdded = false;
					}
					if(line.startsWith("verify_page_load_status")) {
						pageLoadVerificationAdded = true;
					}
					// Dropped because the configuration block already sets the resolution from the
					// field.
					if(line.startsWith("set_resolution")) {
						continue;
					}
                                                                                           // Kept aside rather than emitted. If several appear,
                                                                                           // the last one is used in the replacement below.
                                                                                           if(line.startsWith("captureJSError")){
                                                                                                   jsLine = line;
                                                                                                   checkJsError = true;
                                                                                                  continue;
                                                                                           }
						                       if(line.startsWith("enable_geo_location")){
							                       enableGeo = line;
							                       isEnableGeoLocation = true;
                                                                        		continue;
						                       }
					// "##Step:Login" becomes #begin("Login"), which is then prefixed with driver.
					// like any other line.
					if(line.startsWith("##Step:")) {
						String step_name = getStepName(line);
						line = "#begin(\""+step_name+"\")";
					}
					// Joined with "\n", not the platform separator, and placed at the marker
					// instead of in line order.
					if(line.startsWith("set_auth_credentials")){
						authContent += "driver." + line + "\n"; 
						continue;
					}
					scriptBuf.append("driver."+line);
					scriptBuf.append(System.getProperty("line.separator"));
				}
			}
			// Adds the page-load wait and check only when the final step has no
			// verify_page_load_status line.
			if(pageLoadVerificationAdded == false) {
				scriptBuf.append("driver.wait_for_page_to_load()");
				scriptBuf.append(System.getProperty("line.separator"));
				scriptBuf.append("driver.verify_page_load_status()");
				scriptBuf.append(System.getProperty("line.separator"));
			}
			// shutdown is always the last emitted call.
			scriptBuf.append("driver.shutdown()");
			scriptContent = scriptBuf.toString();
                                                                      if(checkJsError){
                                                                             jsLine = "driver."+jsLine;
                                                                             LOG.log(Level.SEVERE, monitorId+" jsError function "+jsLine);
                                                                             scriptContent = scriptContent.replace("driver.captureJSError(\"false\")",jsLine);
                                                                      } 
							       if(isEnableGeoLocation){
							               enableGeo = "driver."+enableGeo;
							               LOG.log(Level.SEVERE, monitorId+" Geo Location Function "+enableGeo);
							               scriptContent = scriptContent.replace("driver.enable_geo_location(\"false\")",enableGeo);
							       } 
			if(!authContent.isEmpty()) {
				scriptContent = scriptContent.replace(authStrPlaceHolder, authContent);
			} else {
				// The placeholder has no regex metacharacters, so replaceAll removes it literally
				// and leaves an empty line.
				scriptContent = scriptContent.replaceAll(authStrPlaceHolder, "");
			}
			
			// Only when no begin_step appears anywhere: driver.#begin("Login") then becomes
			// driver.begin_step("Login").
			if((scriptContent.indexOf("begin_step") == -1) && (scriptContent.indexOf("#begin") != -1)){
				scriptContent = scriptContent.replaceAll("#begin", "begin_step");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fstream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return scriptContent;
	}
}
