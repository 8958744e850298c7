package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {

	
	/*
	 * Intializing loggers
	 */

	protected static final Logger LOG = Constants.REALBROWSER_LOGS;

	// Screenshot directory
	private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator
			+ "ScreenShots" + File.separator;

	public static int firefoxInstanceErrorCount = 0;

	private boolean isElementVisible = false;

	private WebDriver webDriver;
	/**
	 * Handle to the web driver that automates real browser.
	 */
	protected EventFiringWebDriver driver;

	/**
	 * ScriptStatus object handles writes the xmls of the screenshots and the
	 * error message when any exception occurs during the transaction
	 */
	private ScriptStatus scriptStatus = new ScriptStatus(this);

	/**
	 * LocationID of the location in which the player is currently running. It
	 * is part of the screenshot file name.
	 */
	protected String locId;

	/**
	 * Current collection time. Will be used to write the screenshot in the
	 * results.
	 */
	protected Long collectionTime;

	/**
	 * MonitorID
	 */
	public String monitorID = "0";

	/**
	 * Timeout of the visibility and presence waits.
	 */
	private Long elementVisibilityTimeout = 5L;

	/**
	 * Current xml step
	 */

	protected TransactionStep currentStep = null;

	/**
	 * flag to indicate whether server has requested to stop playing the recorded
	 * transaction
	 */
	protected boolean playOn = true;

	/**
	 * Flag to indicate the status of intelligent play
	 */
	private boolean isIntelligentPlay = false;

	/**
	 * Handle of the main window.
	 */
	private String mainWindowHandle = "";

	public void selectFrameById(String frameId) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with id " + frameId);
			StepAction action = new StepAction("select_frame", "id", frameId);
			addToStep(action);
			// The first frame switch records the top-level window handle. closeWindow later
			// returns to it.
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			List<WebElement> iframes =null;
			// Both <iframe> and <frame> elements are collected, so one lookup covers framed and
			// iframe-based pages. isIframePresent gets the marker text "iframe" or "<frame". The
			// "<" keeps the second check from also matching "iframe".
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				  if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
			    } 
			for (WebElement iframe : iframes) {
				String iframeId = iframe.getAttribute("id");
				// Only the first frame whose id matches exactly is entered. If nothing matches,
				// the driver stays in its current context and no error is reported.
				if (iframeId != null && iframeId.equals(frameId)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + iframeId + " Frame Success");
					break;
				}

			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameById of " + frameId + " is " + ex
					+ " :::::: " + ex.getMessage());
			// Some driver exceptions carry no message. A descriptive exception is passed on
			// instead, so the step status always has text.
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * selectFrameByName
	 * 
	 * @param frameName
	 */
	public void selectFrameByName(String frameName) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + frameName);
			StepAction action = new StepAction("select_frame", "name", frameName);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			List<WebElement> iframes =null;
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				 
				 if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
				 
				 
			    } 

			for (WebElement iframe : iframes) {
				String name = iframe.getAttribute("name");
				if (name != null && name.equals(frameName)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameByName of " + frameName + " is "
					+ ex + " :::::: " + ex.getMessage());
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * selectFrameBySrc
	 * 
	 * @param frameSrc
	 */
	public void selectFrameBySrc(String frameSrc) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frameSrc);
			StepAction action = new StepAction("select_frame", "src", frameSrc);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			
			List<WebElement> iframes =null;
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				 
				 if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
				 
				 
			    } 
			
			for (WebElement iframe : iframes) {
				String frameSource = iframe.getAttribute("src");
				if (frameSource != null && frameSource.endsWith(frameSrc)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is "
					+ ex + " :::::: " + ex.getMessage());
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * closeWindow
	 * 
	 */
	public void closeWindow() {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "", "");
			addToStep(action);
			String current_handle = this.driver.getWindowHandle();
			// When the main window is current, only the last handle in the set is closed, and only
			// if it is not the main window. In every case focus goes back to the main window
			// afterwards.
			if (current_handle.equals(mainWindowHandle)) {
				Set<String> handleSet = this.driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				// only the last handle is closed, and only if it is not the main window
				while (it.hasNext()) {
					String handle = it.next();
					if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
						this.driver.switchTo().window(handle);
						LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + this.driver.getTitle());
						// The closed window's title is stored as the step's candidate, and its
						// intelligent-play candidates are cleared, so replay identifies the window
						// by title.
						this.currentStep.setCandidate("title="+this.driver.getTitle());
						this.currentStep.setIntelligentPlayCandidates("");
						this.driver.close();
						break;
					}
				}
			} else {
				LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + this.driver.getTitle());
				this.currentStep.setCandidate("title="+this.driver.getTitle());
				this.currentStep.setIntelligentPlayCandidates("");
				this.driver.close();
			}
			this.driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: "
					+ ex.getMessage());
			this.scriptStatus.onException(ex, driver);
		}
	}

	

	/**
	 * Builds a browser for "firefox" or "chrome". Any other type yields null. A null result is
	 * retried: retries 0 and 1 recurse, so there are three attempts at most. Each failure raises
	 * the shared error counter.
	 */
	private WebDriver getWebDriver(String browserType, int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			if (browserType.equals("firefox")) {
				webDriver = setupFirefox();
			} else if (browserType.equals("chrome")) {
				webDriver = setupChrome();
			}
			if (webDriver == null && webDriverRetry<2) {
				LOG.log(Level.SEVERE, monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
				firefoxInstanceErrorCount++;
				webDriver = getWebDriver(browserType, (webDriverRetry + 1));
			}

			// After the last attempt, the failure is reported through scriptStatus, and the caller
			// receives null.
			if (webDriver == null) {
				LOG.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
				firefoxInstanceErrorCount++;
				return null;
			}
			
			// Records the first window of the new browser as the main window used by frame and
			// close handling.
			mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
		}
		return webDriver;
	}

	/**
	 * Check for the presence of an element.
	 * 
	 * @return Element of by if it is present in the dom. Else it returns null;
	 * 
	 */
	public WebElement checkForElementPresence(By by) {
		// Returns null without querying the driver once the server has asked to stop playing.
		if (!playOn) {
			return null;
		}
		WebElement webElement = null;
		// Checks with findElements first, so an absent element gives null rather than a
		// NoSuchElementException from findElement.
		if (doesElementExist(by)) {
			webElement = driver.findElement(by);
		} else {
			webElement = null;
		}
		return webElement;
	}

	/**
	 * Wait for visibility of element. Timeout is stored in
	 * elementVisibilityTimeout.
	 * 
	 * @throws Exception
	 */
	public void waitForElementVisibility(By locator) throws Exception {
		if (!playOn) {
		}
		try {
			// Waits up to elementVisibilityTimeout seconds, 5 by default. A timeout is logged and
			// only clears isElementVisible; it is not rethrown.
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + locator
					+ " is  :::::: " + getExceptionMessage(e));

		}
	}

	public boolean waitForElementVisibility(WebElement element) throws Exception {
		if (!playOn) {
		}
		// an element that does not become visible in time is still reported as visible
		boolean visibilityStatus = true;
		try {
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.visibilityOf(element));
			isElementVisible = true;
			visibilityStatus = true;

		} catch (Exception e) {
			isElementVisible = false;
			LOG.log(Level.SEVERE,
					(monitorID + " Exception notified while WaitForElementVisibility of element " + element
							+ " is  :::::: " + getExceptionMessage(e)));
		}
		return visibilityStatus;
	}

	/**
	 * 
	 * Waiting for the element to be present in document.
	 */

	public boolean waitForElementPresence(By by) throws Exception {
		if (!playOn) {
		}
		boolean visibilityStatus;
		try {
			// The same timeout applies here. The result reports DOM presence only, not visibility.
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			visibilityStatus = true;
		} catch (Exception e) {
			visibilityStatus = false;
			LOG.log(Level.SEVERE,
					monitorID + " Exception notified while waitForElementPresence of element " + by
							+ " is  :::::: " + getExceptionMessage(e));
		}
		return visibilityStatus;
	}

	/**
	 * Take screenShot for error scenario
	 * 
	 * @return void
	 */
	public void saveScreenShot() {
		try {
			LOG.log(Level.SEVERE, monitorID + " Taking screen shot for error scenario ");
			// The file name ties the shot to the monitor, step, location and collection time, e.g.
			// "7/ss_3_2_1700.png" under the "tp" directory.
			String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_"
					+ locId + "_" + collectionTime + ".png";
			File scrFile;
			scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
			// Parent directories are created first, so the copy does not fail for a monitor's
			// first screenshot.
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			LOG.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
			FileHandler.delete(scrFile);
			currentStep.setScreenShotPresence(true);
		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
			// If the driver screenshot fails, the same target path is passed to
			// takeScreenshotViaJs.
			takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorID + File.separator + "ss_"
					+ currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");

		}

	}

	/**
	 * Webelement existence check
	 * 
	 * @param by
	 * @return true if element is present in document false if element is not
	 *         present in document
	 */

	public boolean doesElementExist(By by) {
		if (!playOn) {
		}
		// Returns true for one or more matches. An empty result means absent.
		return driver.findElements(by).size() != 0;
	}

	/**
	 * Splits a command-like string into tokens. Spaces separate tokens only outside double quotes,
	 * and a backslash followed by a quote keeps the quote. For example, the input a "b c" d gives
	 * [a, b c, d].
	 */
	private static ArrayList<String> getStrings(String string) {
		char[] arr = string.toCharArray();
		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			// escape case
			if (c == '\\' && k + 1 < arr.length) {
				char tempchar = (char) arr[k + 1];
				if (tempchar == '"') {
					temp = temp + String.valueOf(tempchar);
					k++;
					continue;
				}
			}
			if (c != '"' && c != ' ') {
				temp = temp + String.valueOf(c);
			}
			if (c == '"') {
				if (opendoublequotes) {
					opendoublequotes = false;
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				} else {
					opendoublequotes = true;
				}
			} else if (c == ' ') {
				if (opendoublequotes) {
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				}
				// Inside quotes the space is kept. Outside quotes it was just used to end a token,
				// and the trim() calls drop it again.
				temp = temp + String.valueOf(c);
			}
		}
		// Flushes the last token, since the input may end without a space or quote.
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}
	
	/*
	 * 
	 * For Intelligent Play
	 */

	/**
	 * Find a valid candidate for the recorded element. <br>
	 * 
	 * intelligentPlayCandidates :<br>
	 * Identifiers and values will be stored as identifier=value. Each
	 * identifier-value pair will be seperated by candidate seperator. </br>
	 * Example: </br> id=defect#SEP#linktext=Defects#SEP#xpath=//a[contains(text()
	 * ,'Defects ')]
	 * 
	 * @param id
	 *            Recorded ID
	 * @param name
	 *            Recorded NAME
	 * @param link
	 *            Recorded LINK TEXT
	 * @param css
	 *            Recorded CSS
	 * @param xpath
	 *            Recorded XPATH
	 * @return Properties object of the valid element with the following
	 *         information.<br>
	 *         <b>identifier</b> : Type of identifier used to find the element.
	 *         Any one of (id, linktext, xpath, css, name)<br>
	 *         <b>value</b> : Value of identifier which is used to find the
	 *         element<br>
	 *         <b>webelement</b> : WebElement object that is found for the
	 *         identifer & its value mentioned in the <br/>
	 *         <b>intelligentPlayCandidates</b> : See the description above.
	 **/
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
		// Without the screenshot flag, intelligent play stops at the first valid candidate.
		return findValidCandidate(action, id, name, css, xpath, link, false);
	}

	/**
	 * Find a valid candidate for the recorded element. <br>
	 * 
	 * intelligentPlayCandidates :<br>
	 * Identifiers and values will be stored as identifier=value. Each
	 * identifier-value pair will be seperated by candidate seperator. </br>
	 * Example: </br> id=defect#SEP#linktext=Defects#SEP#xpath=//a[contains(text()
	 * ,'Defects ')]
	 * 
	 * @param id
	 *            Recorded ID
	 * @param name
	 *            Recorded NAME
	 * @param link
	 *            Recorded LINK TEXT
	 * @param css
	 *            Recorded CSS
	 * @param xpath
	 *            Recorded XPATH
	 * @return Properties object of the valid element with the following
	 *         information.<br>
	 *         <b>identifier</b> : Type of identifier used to find the element.
	 *         Any one of (id, linktext, xpath, css, name)<br>
	 *         <b>value</b> : Value of identifier which is used to find the
	 *         element<br>
	 *         <b>webelement</b> : WebElement object that is found for the
	 *         identifer & its value mentioned in the <br/>
	 *         <b>intelligentPlayCandidates</b> : See the description above.
	 * @param updateScriptInScreenShotDc flag to keep collecting all candidates
	 *        instead of returning the first one during intelligent play.
	 **/
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link,
			boolean updateScriptInScreenShotDc) {
		try {
			Properties candidateProps = new Properties();
			// Once set, later identifiers are still tried, but only to add to the candidate list;
			// they never replace the element already chosen.
			boolean smartPlayCandidatePicked = false; 
			/*
			 * It is set to true as soon as a valid candidate is found.
			 */
			StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

			// Try find by id
			if (id.length() > 0) {
				try {
					By by = getIdentifier("id", id);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "id" + " - " + id
								+ " : failed");
					} else {
						if (waitForElementVisibility(webElement)) {
							smartPlayCandidatePicked = true;
							candidateProps.put("identifier", "id");
							candidateProps.put("value", id);
							candidateProps.put("webelement", webElement);
							// In intelligent play, the first visible match is returned at once,
							// without the "intelligentPlayCandidates" entry. The screenshot flag
							// overrides this so that every identifier is still probed.
							if (isIntelligentPlay && !updateScriptInScreenShotDc) {
								return candidateProps;
							}
							intelligentPlayCandidates.append("id=").append(id)
									.append("#SEP#");
						}

					}
				}

				catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate" + "(" + "id"
							+ "=" + "\"" + id + "\"" + ")" + e);
				}
			}
			// Try find by name
			if (name.length() > 0) {
				try {
					By by = getIdentifier("name", name);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "name" + " - " + name
								+ " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						// Handling case where for a given property only one
						// element is obtained the visibility is checked only in
						// the first property
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "name");
								candidateProps.put("value", name);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}

							} else if (driver.findElements(by).size() > 1) {
								LOG.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
							}

						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("name").append("=").append(name)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(" + "name" + "=" + "\"" + name + "\"" + ")" + e);
				}
			}
			// Try find by link text
			if (link.length() > 0) {
				try {
					By by = getIdentifier("linktext", link);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "linktext" + " - "
								+ link + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "linktext");
								candidateProps.put("value", link);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								LOG.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("linktext").append("=").append(link)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(link=\"" + link + "\")" + e);
				}
			}
			// Try find by css
			if (css.length() > 0) {
				try {
					By by = getIdentifier("css", css);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE,
								monitorID + " SmartPlayBack : " + action + " - " + "css" + " - " + css + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "css");
								candidateProps.put("value", css);
								candidateProps.put("webelement", webElement);
							}
							if (isIntelligentPlay && !updateScriptInScreenShotDc) {
								return candidateProps;
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("css=").append(css)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(" + "css" + "=" + "\"" + css + "\"" + ")" + e);
				}
			}
			// Try find by xpath
			if (xpath.length() > 0) {
				// Several recorded xpaths arrive joined by "#XPATH#". Each one is tried in order,
				// and empty pieces from leading or doubled separators are skipped.
				String[] xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						if (xPath.indexOf("xpath=") != -1) {
							// Removes any "xpath=" prefix. Six is the length of that prefix, so
							// "xpath=//a" becomes "//a".
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						}
						try {
							By by = getIdentifier("xpath", xPath);
							WebElement webElement = checkForElementPresence(by);
							if (webElement == null) {
								LOG.log(Level.SEVERE,
										monitorID + " SmartPlayBack : " + action + " - " + "xpath" + " - " + xPath
												+ " : failed");
							} else {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
								if (!smartPlayCandidatePicked) {
									if (VisiblityStatus) {
										smartPlayCandidatePicked = true;
										candidateProps.put("identifier", "xpath");
										candidateProps.put("value", xPath);
										candidateProps.put("webelement", webElement);
										if (isIntelligentPlay && !updateScriptInScreenShotDc) {
											return candidateProps;
										}
									} else if (driver.findElements(by).size() > 1) {
										LOG.log(Level.SEVERE, monitorID
												+ " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
										// Keeps the match count for each ambiguous xpath so that
										// findPreciseXPath can try to narrow it down when no other
										// identifier produced an element.
										preciseXpaths.put(xPath, driver.findElements(by).size());
									}
								}
								if (VisiblityStatus) {
									intelligentXPath.append(xPath).append("#XPATH#");
								}
							}
						} catch (Exception e) {
							LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
									+ "(" + "xPath" + "=" + "\"" + xPath + "\"" + ")" + e);
						}
					}
				}
				// The precise-xpath search only runs when every earlier identifier failed. Its
				// result replaces candidateProps entirely, and any extra xpaths it reports are
				// merged into the candidate list, not kept as a property.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						if (candidateProps.containsKey("intelligentXPath")) {
							intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
							candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc) {
							return candidateProps;
						}
					}
				}
				// The visible xpaths are stored as one "xpath=" entry that still contains its own
				// "#XPATH#" separators, e.g. "xpath=//a#XPATH#//b#XPATH##SEP#".
				if (intelligentXPath.toString().length() > 0) {
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath)
							.append("#SEP#");
				}
			}
			// Returns null when no identifier gave a usable element. Callers must treat null as
			// "not found", not as an error.
			if (!smartPlayCandidatePicked) {
				return null;
			}
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
			return candidateProps;

		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}
}
