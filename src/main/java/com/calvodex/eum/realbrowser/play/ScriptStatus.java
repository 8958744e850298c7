/*
 * Times each scripted browser action and turns WebDriver failures into step failure codes during
 * playback. The caller sets the current step and action before the driver fires events. The
 * before-find and before-navigate events start the action, and the after-click, after-change and
 * after-navigate events end it. onException drops failures it can ignore, sorts the rest into an
 * error code with error variables, may undo the failure when skip-step is on, saves a screenshot,
 * checks the network and shuts the driver down. It reads and writes shared fields of the
 * RealBrowserDriver it was built with.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.MoveTargetOutOfBoundsException;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.WebDriverEventListener;

/**
 * Implements WebDriverEventListener, so the event-firing driver calls these methods around each
 * operation. Most handlers only start or end the current action's timer.
 */
public class ScriptStatus implements WebDriverEventListener {
	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Owner of the shared playback state that onException reads and changes, such as monitorID,
	 * currentStep, previousAction, pageResponseState and flags. Set once by the constructor.
	 */
	RealBrowserDriver realBrowserDriver = null;

	/**
	 * Package-private constructor, so only classes in the play package create listeners.
	 */
	ScriptStatus(RealBrowserDriver rbdriver) {
		realBrowserDriver = rbdriver;
	}

	/**
	 * Step that receives the availability flag, error code and error variables. It is replaced by
	 * a new step in the browser-creation failure case.
	 */
	private TransactionStep currentStep = null;
	
	/**
	 * Alert text captured when an UnhandledAlertException arrives; it is appended to the element
	 * variable for code 9005. It starts empty and keeps its last value between calls.
	 */
	private String modalError = "";

	/**
	 * Must be set before the driver fires events, because the before and after handlers call
	 * start() and end() on it directly.
	 */
	private StepAction currentAction = null;

	/**
	 * Recomputed from the current URL on each handled exception; only the page-load timeout branch
	 * reads it.
	 */
	private Boolean isBlankUrl = false;

	public void setCurrentStep(TransactionStep stepVar) {
		currentStep = stepVar;
	}

	public void setCurrentAction(StepAction actionVar) {
		currentAction = actionVar;
	}

	public StepAction getCurrentAction() {
		return this.currentAction;
	}

	public void beforeChangeValueOf(WebElement element, WebDriver driver) {
	}

	/**
	 * Ends the timer that beforeFindBy started, so a typed value's time covers finding the element
	 * through the change.
	 */
	public void afterChangeValueOf(WebElement element, WebDriver driver) {
		currentAction.end();
	}

	public void beforeClickOn(WebElement element, WebDriver driver) {
	}

	public void afterClickOn(WebElement element, WebDriver driver) {
		// Pairs with the start in beforeFindBy, so a click is timed from element lookup until the
		// click returns.
		currentAction.end();
	}

	/**
	 * Starts the timer at element lookup rather than in beforeClickOn or beforeChangeValueOf, so
	 * locating the element counts toward the action's time.
	 */
	public void beforeFindBy(By by, WebElement element, WebDriver driver) {
		currentAction.start();
	}

	public void afterFindBy(By by, WebElement element, WebDriver driver) {
	}

	/**
	 * Back navigation is timed by its own start and end pair, with no element lookup involved.
	 */
	public void beforeNavigateBack(WebDriver driver) {
		currentAction.start();
	}

	public void afterNavigateBack(WebDriver driver) {
		currentAction.end();
	}

	public void beforeNavigateForward(WebDriver driver) {
		currentAction.start();
	}

	public void afterNavigateForward(WebDriver driver) {
		currentAction.end();
	}

	/**
	 * A navigation to a URL starts and ends the timer around the page load itself.
	 */
	public void beforeNavigateTo(String url, WebDriver driver) {
		currentAction.start();
	}

	public void afterNavigateTo(String url, WebDriver driver) {
		currentAction.end();
	}

	/**
	 * Script execution is not timed; both script hooks are empty.
	 */
	public void beforeScript(String script, WebDriver driver) {

	}

	public void afterScript(String script, WebDriver driver) {
	}

	/**
	 * Called by the driver for each failed operation. Every path that reaches the end shuts the
	 * driver down; each early return skips the shutdown and leaves the step as it is.
	 */
	public void onException(Throwable t, WebDriver eventFiringWebDriver) {

		try {
			// A null throwable or a NullPointerException skips all classification and goes to the
			// generic branch at the end, which reports code 9000.
			if (t != null && !(t instanceof NullPointerException)) {

				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Error Details[not null] :\n" + "Error Class = "
						+ t.getClass().getName());

				// Browser start failed before any step existed, so a step with id 0 and one action
				// is built only to carry code 9013. Shutdown runs here and the method returns, so
				// the final shutDown is not reached.
				if (t.getMessage().toLowerCase().equals("unable to create browser instance")) {
					realBrowserDriver.currentStep = new TransactionStep(0l, "Creating Web driver", "", "");
					realBrowserDriver.currentStep.setScriptId(realBrowserDriver.monitorID + "");
					realBrowserDriver.currentStep.begin();
					StepAction currentAction = new StepAction("Creating Web driver", "Creating Web driver");
					realBrowserDriver.currentStep.addAction(currentAction);
					// Points this listener at the new step, so currentStep refers to it when the
					// availability is set on the next line.
					setCurrentStep(realBrowserDriver.currentStep);
					currentStep.setAvailability(Boolean.FALSE, 9013);
					realBrowserDriver.shutDown();
					return;
				} else if (realBrowserDriver.getPlayOn() == false){
					return;
				}
				String act = currentAction.getAction();
				if (currentAction != null) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Handling exception notified from " + currentAction.getBy() + ": "
							+ realBrowserDriver.getExceptionMessage(((Exception) t)) + " *");
					// The alert text is read here, before any early return below, so that the 9005
					// branch further down can report it.
					if(t instanceof UnhandledAlertException){						
						modalError = realBrowserDriver.getAlert();						
					}
					// Mouse-over failures are ignored, except a NoSuchElementException while
					// intelligent play is on and not yet running. Example: act "mouseOver",
					// NoSuchElementException, intelligentPlayOn true, in-progress false; all three
					// inner conditions are false, so control goes on to the element branch.
					if ((act.equals("mouseOver") || act.equals("mouse_over_test_play"))
							&& (!(t instanceof NoSuchElementException) || !currentAction.intelligentPlayOn
								|| currentAction.intelligentPlayInProgress)) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Mouse over filures can be ignored");
						// A test-play mouse-over is marked for removal and tagged with the
						// driver's moverseqno before the return.
						if(act.equals("mouse_over_test_play")) {
							currentAction.setRemoveFlag(Boolean.TRUE);
							currentAction.setSeqNumber(realBrowserDriver.moverseqno);
						}
						return;
					}
				}

				// Special case - Element is read-only and so may not be used for actions
				if (t.getMessage().toString().contains("Element is read-only and so may not be used for actions")) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception notified is \"Element is read-only and so may not be used for actions\", can be ignored");
					return;
				}

				// Special case - An invalid or illegal string was specified
				if (t.getMessage().toString().contains("An invalid or illegal string was specified")) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception notified is An invalid or illegal string was specified, can be ignored");
					return;
				}

				if (t instanceof InvalidSelectorException) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " InvalidSelectorError can be ignored");
					return;
				}
				if (t.getMessage().toString()
						.contains("waiting for doc.body failed")) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception notified is waiting for doc.body failed, can be ignored");
					return;
				}
				if (t instanceof MoveTargetOutOfBoundsException) {
					// Only a MoveTargetOutOfBoundsException whose message contains the scroll text
					// is ignored; other out-of-bounds failures go on to classification.
					int iterator = t.getMessage().indexOf("Element cannot be scrolled into view");

				if(iterator != -1) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception notified is Element cannot be scrolled into view can be ignored");
						return;
					}
				}
				if ((t instanceof WebDriverException) 
						&& t.getMessage().indexOf("waiting for evaluate.js load failed") != -1) {

						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception notified is Waiting for evaluate.js load failed can be ignored");
						return;
				}
				// The action's timer stops at the point of failure, before any waiting done by the
				// branches below.
				if (currentAction != null) {
					currentAction.end();
				}

				if (currentStep != null) {
					currentStep.setStepURL(eventFiringWebDriver.getCurrentUrl());
				}

				String curUrl = eventFiringWebDriver.getCurrentUrl();
				// On a blank page the error variables use the previous step's URL. isBlankUrl
				// keeps the raw result for the timeout branch.
				isBlankUrl = curUrl.equals("about:blank");
				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "  current Url is " +  curUrl);
				curUrl = (curUrl.equals("about:blank")) ? currentStep.getPrevStepURL() : curUrl;
				if (t instanceof NoSuchElementException) {
					// String.matches needs the whole action name to equal one alternative, so
					// "set_text" matches but "set_text_2" does not.
					String byRelatedActions = "click_element|double_click|mouseOver|showContextMenu" +
							"|checkElement|uncheckElement|focus|set_text|set_password|select_item|typeKeys";
					
					// Hands the lookup over to intelligent play only when currentStatus is 1 and
					// the action works on an element. The step is left without a failure code.
					if (currentAction.intelligentPlayOn && !currentAction.intelligentPlayInProgress && realBrowserDriver.currentStatus == 1 && act.matches(byRelatedActions)) {
						realBrowserDriver.startIntelligentPlay(act, currentAction.getElementIdentifierType(),currentAction.getElementIdentifierValue());
						return;
					}
					if (act.equals("mouseOver") || act.equals("mouse_over_test_play")) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Mouse over filures can be ignored");
						return;
					}
					// Reads pageResponseState and previousAction after a one-unit page-load wait.
					// When the previous action was load_page and the response state is false, the
					// failure is charged to the page load with code 9004.
					realBrowserDriver.waitForPageLoad("1");
					Boolean pretestResponseState = realBrowserDriver.pageResponseState;
					String previousAction = realBrowserDriver.previousAction;
					                  
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page load has already been checked revious action is  " + previousAction);
					if (!pretestResponseState && !previousAction.isEmpty() && previousAction.equals("load_page")) {
						currentStep.setAvailability(Boolean.FALSE, 9004);
						HashMap<String, String> variables = new HashMap<String, String>();
						variables.put("stepUrl", curUrl);
						currentStep.setErrorVariables(variables);
					} else {
						String capturedURL = null;
						// A URL that is null, empty or only whitespace is treated as absent
						// (null).
						if(currentStep.getActions().size() == 1) { // only one action in the step: verify against the previous step's URL
							capturedURL = (currentStep.getPrevStepURL() == null || currentStep.getPrevStepURL().trim().length() <= 0) ? null
									: currentStep.getPrevStepURL();
						}
						else{
							capturedURL = (currentStep.getCapturedURL() == null || currentStep.getCapturedURL().trim().length() <= 0) ? null
									: currentStep.getCapturedURL();
						}
						
						// A display name that is blank is treated as missing, in the same way.
						String dispName = (currentAction.getDisplayName() == null
								|| currentAction.getDisplayName().trim().length() <= 0) ? null
								: currentAction.getDisplayName();
						if (dispName != null) {
	
							if (capturedURL != null && !capturedURL.trim().equals(eventFiringWebDriver.getCurrentUrl().trim())) {
								currentStep.setAvailability(Boolean.FALSE, 5407);
	
								HashMap<String, String> variables = new HashMap<String, String>();
								variables.put("element", currentAction.getElementIdentifierType() + "="
										+ currentAction.getElementIdentifierValue());
								variables.put("dispName", dispName);
								variables.put("stepName", currentStep.getStepName());
								variables.put("stepUrl", curUrl);
								variables.put("capturedURL", capturedURL);
								currentStep.setErrorVariables(variables);
							} else {
								currentStep.setAvailability(Boolean.FALSE, 5408);
	
								HashMap<String, String> variables = new HashMap<String, String>();
								variables.put("stepName", currentStep.getStepName());
								variables.put("element", currentAction.getElementIdentifierType() + "="
										+ currentAction.getElementIdentifierValue());
								variables.put("stepUrl", curUrl);
								variables.put("dispName", dispName);
								currentStep.setErrorVariables(variables);
							}
						} else if (capturedURL != null
								&& !capturedURL.trim().equals(eventFiringWebDriver.getCurrentUrl().trim())) {
	
							HashMap<String, String> variables = new HashMap<String, String>();
							variables.put("stepName", currentStep.getStepName());
							variables.put("element", currentAction.getElementIdentifierType() + "="
									+ currentAction.getElementIdentifierValue());
							variables.put("stepUrl", curUrl);
							variables.put("capturedURL", capturedURL);
							currentStep.setErrorVariables(variables);
							currentStep.setAvailability(Boolean.FALSE, 5409);						
						}
						else {
							currentStep.setAvailability(Boolean.FALSE, 5410);
	
							HashMap<String, String> variables = new HashMap<String, String>();
							variables.put("stepName", currentStep.getStepName());
							variables.put("element", currentAction.getElementIdentifierType() + "="
									+ currentAction.getElementIdentifierValue());
							variables.put("stepUrl", curUrl);
							currentStep.setErrorVariables(variables);
						}					
					}
				} else if ((t instanceof TimeoutException
						|| t instanceof ElementNotVisibleException
						|| t instanceof SeleniumException)
						&& (t.getMessage().toLowerCase().indexOf("element is not currently visible") != -1
								|| t.getMessage().indexOf("waiting for visibility") != -1)
						|| t.getMessage().toLowerCase().indexOf("arguments[0] is undefined") != -1) {

					// Reached for a timeout, not-visible or Selenium exception whose message
					// mentions visibility. Because && binds tighter than ||, it is also reached
					// for any exception whose message contains "arguments[0] is undefined". The
					// page-load check and the URL and display-name choices follow the element
					// branch.
					realBrowserDriver.waitForPageLoad("1");
					Boolean pretestResponseState = realBrowserDriver.pageResponseState;
					String previousAction = realBrowserDriver.previousAction;
					                  
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " revious action is  " + previousAction);
					if (!pretestResponseState && !previousAction.isEmpty() && previousAction.equals("load_page")) {
						currentStep.setAvailability(Boolean.FALSE, 9004);
						HashMap<String, String> variables = new HashMap<String, String>();
						variables.put("stepUrl", curUrl);
						currentStep.setErrorVariables(variables);
					} else {
						String capturedURL = null;
						if(currentStep.getActions().size() == 1) { // only one action in the step: verify against the previous step's URL
							capturedURL = (currentStep.getPrevStepURL() == null || currentStep.getPrevStepURL().trim().length() <= 0) ? null
									: currentStep.getPrevStepURL();
						}
						else{
							capturedURL = (currentStep.getCapturedURL() == null || currentStep.getCapturedURL().trim().length() <= 0) ? null
									: currentStep.getCapturedURL();
						}
						String dispName = (currentAction.getDisplayName() == null
								|| currentAction.getDisplayName().trim().length() <= 0) ? null
								: currentAction.getDisplayName();
						if (dispName != null) {
							
							// This comparison does not trim, so a trailing space gives a mismatch.
							// The codes here are 5411 to 5414.
							if (capturedURL != null && !capturedURL.equals(eventFiringWebDriver.getCurrentUrl())) {

								currentStep.setAvailability(Boolean.FALSE, 5411);

								HashMap<String, String> variables = new HashMap<String, String>();
								variables.put("element", currentAction.getElementIdentifierType() + "="
										+ currentAction.getElementIdentifierValue());
								variables.put("dispName", dispName);
								variables.put("stepName", currentStep.getStepName());
								variables.put("stepUrl", curUrl);
								variables.put("capturedURL", capturedURL);
								currentStep.setErrorVariables(variables);
							} else {
								currentStep.setAvailability(Boolean.FALSE, 5412);

								HashMap<String, String> variables = new HashMap<String, String>();
								variables.put("stepName", currentStep.getStepName());
								variables.put("element", currentAction.getElementIdentifierType() + "="
										+ currentAction.getElementIdentifierValue());
								variables.put("stepUrl", curUrl);
								variables.put("dispName", dispName);
								currentStep.setErrorVariables(variables);
							}
						}
						else if (capturedURL != null && !capturedURL.equals(eventFiringWebDriver.getCurrentUrl())) {

							currentStep.setAvailability(Boolean.FALSE, 5413);
							HashMap<String, String> variables = new HashMap<String, String>();
							variables.put("stepName", currentStep.getStepName());
							variables.put("element", currentAction.getElementIdentifierType() + "="
									+ currentAction.getElementIdentifierValue());
							variables.put("stepUrl", curUrl);
							variables.put("capturedURL", capturedURL);
							currentStep.setErrorVariables(variables);
						}
						else {
							currentStep.setAvailability(Boolean.FALSE, 5414);

							HashMap<String, String> variables = new HashMap<String, String>();
							variables.put("stepName", currentStep.getStepName());
							variables.put("element", currentAction.getElementIdentifierType() + "="
									+ currentAction.getElementIdentifierValue());
							variables.put("stepUrl", curUrl);
							currentStep.setErrorVariables(variables);
						}
					}
				} else if (t instanceof NoSuchFrameException
						&& t.getMessage().toLowerCase().indexOf("unable to locate frame") != -1
						|| t.getMessage().toLowerCase().equalsIgnoreCase("unable to locate frame")) {
					// Because of operator precedence, a message exactly equal to "unable to locate
					// frame" lands here whatever the exception type. The frame locator is taken
					// from the action's identifier.
					currentStep.setAvailability(Boolean.FALSE, 90024);

					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("frameLocator", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue());
					variables.put("stepName", currentStep.getStepName());
					variables.put("stepUrl", curUrl);
					currentStep.setErrorVariables(variables);
				} else if (t.getMessage().toLowerCase().indexOf("timed out waiting for page load") != -1
						|| t.getMessage().toLowerCase().indexOf("timed out after") != -1) {
					// Special case - Timeout
					try {

						// Browser extension data can override a timeout. If loadstatus is "true"
						// or responsestatus is "ok", the failure is dropped. Any exception while
						// reading it, such as a missing key, is swallowed and the checks below go
						// on.
						HashMap data = realBrowserDriver.getFirefoxExtData();
						if (data.get("loadstatus").equals("true") || data.get("responsestatus").toString().equalsIgnoreCase("ok")) {
							LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "  Ignoring time out error as page loaded successfully ");
							return;
						}
					} catch (Exception e) {
						// extension data unavailable; continue with the timeout checks below
					}

					// if pagetimeout is ignored or not in blank page then ignore
					if (realBrowserDriver.ignorePageLoadTimeout || !isBlankUrl) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Page load time out error ignored ---- returning back to next action");
						return;
					}
					
					// Reached only on a blank page with timeouts not ignored. The extra wait
					// passes "10" instead of "1" before the URL is checked again.
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " going to give extra time for load the page ");
					realBrowserDriver.waitForPageLoad("10");
					if (!eventFiringWebDriver.getCurrentUrl().toLowerCase().matches("about:blank")) { // left about:blank, so the page loaded
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page has been loaded going back to next function");
						return;
					} else {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " page did not load even after trying for extra time ");
						// curUrl here is the previous step's URL, because the page is still
						// about:blank.
						currentStep.setAvailability(Boolean.FALSE, 9004);
						HashMap<String, String> variables = new HashMap<String, String>();
						variables.put("stepUrl", curUrl);
						currentStep.setErrorVariables(variables);
					}
				} else if (t instanceof WebDriverException
						&& t.getMessage().toLowerCase().indexOf("element must be user-editable") != -1) {
					// Code 90025 carries the step name, the element locator and the step URL.
					currentStep.setAvailability(Boolean.FALSE, 90025);

					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepName", currentStep.getStepName());
					variables.put("element", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue());
					variables.put("stepUrl", curUrl);
					currentStep.setErrorVariables(variables);
				}
				
				else if (t instanceof UnhandledAlertException) {
					// The dialog text captured at the top of this call is appended to the element
					// locator.
					currentStep.setAvailability(Boolean.FALSE, 9005);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("element", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue()
							+ "\" Content of model Dialog is \" " + modalError);
					currentStep.setErrorVariables(variables);
				}
				
				
				else if (t instanceof TimeoutException) {
					// A TimeoutException that none of the message checks above caught ends up here
					// as 9006.
					currentStep.setAvailability(Boolean.FALSE, 9006);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("element", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue());
					currentStep.setErrorVariables(variables);
				} else if (t instanceof NoAlertPresentException) {
					currentStep.setAvailability(Boolean.FALSE, 9007);
				} else if (t instanceof StaleElementReferenceException) {
					// A stale element is retried while retryCount is below 5 and returns without
					// shutdown. Example: retryCount 4 retries the action; at 5 the step fails with
					// 9008.
					if (currentAction.getRetryCount() < 5) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " retrying the action " + act + " on StaleElementReferenceException");
						currentAction.retryAction();
						return;
					} else {
						currentStep.setAvailability(Boolean.FALSE, 9008);
						HashMap<String, String> variables = new HashMap<String, String>();
						variables.put("element", currentAction.getElementIdentifierType() + "="
								+ currentAction.getElementIdentifierValue());
						currentStep.setErrorVariables(variables);
					}
				} else if (t instanceof NoSuchWindowException) {
					// The window locator is built from the action's identifier type and value.
					currentStep.setAvailability(Boolean.FALSE, 9009);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("windowName", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue());
					currentStep.setErrorVariables(variables);
				}

				else if (t.getMessage().toLowerCase().indexOf("unable to select window") != -1) {
					// Matched on message text alone, so any exception type whose message names
					// window selection gets 90026.
					currentStep.setAvailability(Boolean.FALSE, 90026);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", curUrl);
					variables.put("stepName", currentStep.getStepName());
					variables.put("windowLocator",currentAction.getElementIdentifierValue());
					currentStep.setErrorVariables(variables);
				} else if (t.getMessage().toLowerCase().equals("script play timeout")) {
					// Exact match after lowercasing: "Script Play Timeout" matches, but the same
					// text with anything added does not.
					currentStep.setAvailability(Boolean.FALSE, 9012);
				} else if (t.getMessage().toLowerCase()
						.equals("access is denied due to invalid credentials")) {
					currentStep.setAvailability(Boolean.FALSE, 5403);
				} else if (t.getMessage().toLowerCase().equals("page not found")) {
					// These network-style branches take the URL straight from the driver, so a
					// blank page is reported as about:blank rather than the previous step's URL.
					currentStep.setAvailability(Boolean.FALSE, 5404);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
					currentStep.setErrorVariables(variables);
				} else if (t.getMessage().toLowerCase().equals("internal server error")) {
					currentStep.setAvailability(Boolean.FALSE, 5405);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
					currentStep.setErrorVariables(variables);
				} else if (t.getMessage().toLowerCase().indexOf("unable to connect") != -1) {
					currentStep.setAvailability(Boolean.FALSE, 5301);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
					currentStep.setErrorVariables(variables);
				} else if (t.getMessage().toLowerCase().indexOf("unable to resolve") != -1) {
					currentStep.setAvailability(Boolean.FALSE, 5306);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
					currentStep.setErrorVariables(variables);
				} 
				else if (t.getMessage().toLowerCase().indexOf("unreachable host ") != -1) {
					// The search text ends with a space, so only messages with a space after
					// "host" match.
					currentStep.setAvailability(Boolean.FALSE, 5314);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
					currentStep.setErrorVariables(variables);
				}
				else if (t.getMessage().toLowerCase().equals("bad request")) {
					// Codes 5406 and 5407 from this part of the chain carry no error variables.
					currentStep.setAvailability(Boolean.FALSE, 5406);
				} else if (t.getMessage().toLowerCase().equals("service unavailable")) {
					// This reuses code 5407, but the skip-step check below does not skip a
					// "service unavailable" failure.
					currentStep.setAvailability(Boolean.FALSE, 5407);
				} else if (t.getMessage().toLowerCase()
							.indexOf("element is disabled and so may not be used for actions") != -1) {
					
					// Code 9017 carries the element locator and the step name, but no URL.
					currentStep.setAvailability(Boolean.FALSE, 9017);
					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("element", currentAction.getElementIdentifierType() + "="
							+ currentAction.getElementIdentifierValue());					
					variables.put("stepName", currentStep.getStepName());					 
					currentStep.setErrorVariables(variables);
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " exception notified while entering the value in text field --> element is disabled and so may not be used for actions");
				}
				else {
					// Fallback for any message not matched above: it logs the full trace, emails
					// an error report to a fixed recipient list and fails the step with 9000.
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "Unhandled Exception while executing " + act + "-"
							+ currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue()
							+ "\n Error trace : \n" + Util.getStackTrace(t));
					RealBrowserUtil.sendErrorReport(
							"[Unhandled Error - " + realBrowserDriver.locId + " ] RBM Error Notification "
									+ realBrowserDriver.monitorID,
							"Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: "
									+ realBrowserDriver.locId + "\n\n" + Util.getStackTrace(t),
							"alerts.one@mail.example,alerts.two@mail.example,alerts.three@mail.example,alerts.four@mail.example");

					currentStep.setAvailability(Boolean.FALSE, 9000);

					HashMap<String, String> variables = new HashMap<String, String>();
					variables.put("stepUrl", curUrl);
					currentStep.setErrorVariables(variables);
				}

				// if the flag isskipstep is enabled, then this should proceed to the next action.
				int errorcode = currentStep.getErrorCode();
				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " just before skipping the step check ");
				if (!currentStep.getAvailability() && realBrowserDriver.isSkipStep
						&& ((errorcode >= 5407) && (errorcode <= 5414))
						&& !t.getMessage().toLowerCase().equals("service unavailable")) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " proceeding to skip action ");
					currentStep.setAvailability(true, 0);
					currentStep.setErrorVariables(null);
					return;
				}


				// A screenshot is saved only for a failed step while currentStatus is 1 and
				// trouble screenshots are enabled. Example name: step 12, location 3, collection
				// time 1000 gives ss_12_3_1000.png under RealBrowser/ScreenShots in eum.home.
				if (!currentStep.getAvailability() && realBrowserDriver.currentStatus == 1
						&& realBrowserDriver.storeTroubleScreenShots) {

					File scrFile = null;
					File destFile = null;
					try {
						scrFile = ((TakesScreenshot) eventFiringWebDriver).getScreenshotAs(OutputType.FILE);
						destFile = new File(System.getProperty("eum.home")
								+ File.separator + "RealBrowser"
								+ File.separator + "ScreenShots"
								+ File.separator + "ss_"
								+ currentStep.getStepId() + "_" 
								+ realBrowserDriver.locId
								+ "_" + realBrowserDriver.collectionTime + ".png");
						FileHandler.copy(scrFile, destFile);
						// The driver's temporary file is removed once the copy is in place.
						FileHandler.delete(scrFile);
						currentStep.setScreenShotPresence(true);
						LOG.log(Level.SEVERE,
								realBrowserDriver.monitorID + " Screen shot saved in " + destFile.getAbsolutePath());
						// The step URL is set again from the underlying driver at the time of the
						// screenshot.
						currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
					} catch (WebDriverException e) {
						
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception is scriptStatus ");
						e.printStackTrace();
						// When the driver cannot capture a screenshot, a JavaScript capture is
						// written to the same path.
						realBrowserDriver.takeScreenshotViaJs(System.getProperty("eum.home")
								+ File.separator + "RealBrowser"
								+ File.separator + "ScreenShots"
								+ File.separator + "ss_"
								+ currentStep.getStepId() + "_" 
								+ realBrowserDriver.locId
								+ "_" + realBrowserDriver.collectionTime + ".png");
					}

				}

				
			} else {
				// Generic branch. With no throwable, the trace is built from the current thread's
				// stack, with frames joined and no separators.
				String trace = "";
				if (t == null) {
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Error Details :\nError Class = null\n"
							+ realBrowserDriver.monitorID + " Error trace : \n");
					for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
						trace += e.toString();
					}
					LOG.log(Level.SEVERE, trace);

				} else {
					trace = Util.getStackTrace(t);
					LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Error Details :\n" + "Error Class = "
							+ t.getClass().getName() + "\n" + realBrowserDriver.monitorID + " Error trace : \n" + trace);
				}
				RealBrowserUtil.sendErrorReport(
						"[Unhandled Error - " + realBrowserDriver.locId + " ] RBM Error Notification "
								+ realBrowserDriver.monitorID,
						"Unhandled Error for monitor: " + realBrowserDriver.monitorID + " Location id: "
								+ realBrowserDriver.locId + "\n\n" + trace,
						"alerts.one@mail.example,alerts.three@mail.example,alerts.two@mail.example,alerts.four@mail.example");

				// The message part prints null when there is no throwable.
				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception while executing " + currentAction.getAction() + "-"
						+ currentAction.getElementIdentifierType() + "-" + currentAction.getElementIdentifierValue()
						+ " HANDLE THIS EXCEPTION PROPERLY " + (t != null ? t.getMessage() : null));

				// This branch always fails the step with 9000, whatever the throwable, and records
				// the driver's current URL.
				currentStep.setAvailability(Boolean.FALSE, 9000);


				HashMap<String, String> variables = new HashMap<String, String>();
				variables.put("stepUrl", eventFiringWebDriver.getCurrentUrl());
				currentStep.setErrorVariables(variables);

				if (!currentStep.getAvailability() && realBrowserDriver.currentStatus == 1
						&& realBrowserDriver.storeTroubleScreenShots) {

					try {
						// The same screenshot naming and JavaScript fallback are used as in the
						// main branch.
						File scrFile = ((TakesScreenshot) eventFiringWebDriver).getScreenshotAs(OutputType.FILE);
						File destFile = new File(System.getProperty("eum.home") + File.separator + "RealBrowser"
								+ File.separator + "ScreenShots" + File.separator + "ss_" + currentStep.getStepId() + "_"
								+ realBrowserDriver.locId + "_" + realBrowserDriver.collectionTime + ".png");
						FileHandler.copy(scrFile, destFile);
						FileHandler.delete(scrFile);
						currentStep.setScreenShotPresence(true);
						LOG.log(Level.SEVERE,
								realBrowserDriver.monitorID + " Screen shot saved in " + destFile.getAbsolutePath());
						currentStep.setStepURL(realBrowserDriver.driver.getCurrentUrl());
					} catch (WebDriverException e) {
						LOG.log(Level.SEVERE, realBrowserDriver.monitorID + "exceptionin else block ");
						realBrowserDriver.takeScreenshotViaJs(System.getProperty("eum.home")
								+ File.separator + "RealBrowser"
								+ File.separator + "ScreenShots"
								+ File.separator + "ss_"
								+ currentStep.getStepId() + "_" 
								+ realBrowserDriver.locId
								+ "_" + realBrowserDriver.collectionTime + ".png");
					}
				}
			}
			// Runs after either branch unless an earlier return was taken. A lost network replaces
			// any code with 2104, clears the variables and sends a network error report.
			if (!NetworkSanityChecker.getInstance().isNetworkAvailable()) {

				LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Network Not available : ");
				currentStep.setAvailability(Boolean.FALSE, 2104);
				currentStep.setErrorVariables(null);

				RealBrowserUtil.sendErrorReport(
						"[Network Error from location - " + realBrowserDriver.locId + " ] RBM Error Notification "
								+ realBrowserDriver.monitorID,
						"Network Error for monitor " + realBrowserDriver.monitorID + " Location id: "
								+ realBrowserDriver.locId + "\n\n",
						"alerts.one@mail.example,alerts.two@mail.example,alerts.three@mail.example,alerts.four@mail.example");
			}

		} catch (Exception e) {
			// Any exception during handling, such as a null message, is logged with its trace and
			// swallowed, so the shutdown below still runs.
			LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " Exception in SCriptStatus-onException : " + e);
			LOG.log(Level.SEVERE, realBrowserDriver.monitorID + " " + Util.getStackTrace(e));
		}

		// Runs on every path that does not return early, including handled failures and errors
		// raised while handling.
		realBrowserDriver.shutDown();
	}

}
