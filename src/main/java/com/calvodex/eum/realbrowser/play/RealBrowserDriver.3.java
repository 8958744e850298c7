package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {
	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	public LocalStorageJS ls = null;
	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	protected Actions actions;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	public boolean pageLoadState = false, pageResponseState = false,
			pageRenderStatus = false;
	public HashMap ffData = null;
	public String monitorID = "0";
	private boolean storeHTML;
	private long frameTimeOut = 10;
	private long thinkStartTime = -1;
	private int pageLoadTimeout = 30;// page load timeout default is 30sec;
	private Long implicitWaitTimeOut = 15l;// implicit wait default is 15sec
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	private boolean acceptNextAlert = true;
	private String textForNextPrompt = "";
	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";
	int xResolution = 1024, yResolution = 768;// default resolution

	/**
	 * Wraps the raw driver in Selenium-backed and event-firing drivers and registers scriptStatus
	 * as listener, so driver events and exceptions reach the script status; the window is placed
	 * at the origin at the configured resolution, 1024x768 by default.
	 */
	private void initDriverObjects(String url) {
		LOG.log(Level.SEVERE, monitorID + " implicitWaitTimeOut is "
				+ implicitWaitTimeOut);
		webDriverBackedSelenium = new WebDriverBackedSelenium(webDriver, url);
		driver = new EventFiringWebDriver(
				webDriverBackedSelenium.getWrappedDriver());
		driver.manage().window().setPosition(new Point(0, 0));
		driver.manage().window()
				.setSize(new Dimension(xResolution, yResolution));
		driver.manage().timeouts()
				.implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		driver.manage().timeouts()
				.pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);
		this.driver.register(scriptStatus);
		actions = new Actions(driver);
		ls = new LocalStorageJS(driver);

	}

	/**
	 * Every public action returns at once when playOn is false, so a run that has been stopped
	 * ignores the rest of the script.
	 */
	public void close() {
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If closing the browser throws, the emergency shutdown is used instead so the session
			// is still torn down.
			emergencyShutDown();
		}
	}

	public void pause(String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			// timeOut is read as milliseconds; a value that is not a number throws and is only
			// printed, so the pause is skipped.
			Thread.sleep(Integer.parseInt(timeOut));
			stepAction.end();
			LOG.log(Level.SEVERE, monitorID + " pause - " + timeOut
					+ " : Success");

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public void selectPopUp(String popUpId) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.selectPopUp(popUpId);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while selectPopup of " + popUpId
					+ " is - " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void waitForPageLoad(String ErrorWarningThreshold) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID
					+ " Waiting for the page to load completely Timeout : "
					+ pageLoadTimeout);
			// The condition polls the browser extension data on every try and succeeds only on
			// loadstatus "true"; response and render flags are stored on the fields as side
			// effects for the caller to read later.
			ExpectedCondition<Boolean> pageLoad = new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver driver) {
					String loadStatus = "false";
					String statusCode = "false";
					String renderStatus = "false";
					// Missing keys fall back to "false", so an extension that has not reported yet
					// counts as not loaded rather than causing an error.
					HashMap passArrlist = getFirefoxExtData();// extension data
					ffData = passArrlist;
					if (passArrlist.containsKey("loadstatus")) {
						loadStatus = passArrlist.get("loadstatus").toString();
					}
					if (passArrlist.containsKey("responsestatus")) {
						statusCode = passArrlist.get("responsestatus")
								.toString();
					}
					if (passArrlist.containsKey("pagerender")) {
						renderStatus = passArrlist.get("pagerender").toString();
					}
					pageLoadState = loadStatus.equals("true");
					pageResponseState = statusCode.equals("OK");
					pageRenderStatus = renderStatus.equals("true");
					if (pageLoadState && pageResponseState
							&& !pageRenderStatus) {
						LOG.log(Level.SEVERE, monitorID + " window log is - "
								+ ffData.get("windowlogs").toString());
					}
					LOG.log(Level.SEVERE, monitorID + " PageLoadState="
							+ pageLoadState + ",  PageResponseState="
							+ pageResponseState + ", PageRenderStatus="
							+ pageRenderStatus);
					return pageLoadState;
				}
			};
			// A non-empty threshold replaces the configured page load timeout for this wait only;
			// a value that is not an integer throws NumberFormatException, which is caught below
			// and logged as a failed wait.
			int waitTimeOut = pageLoadTimeout;
			if ((ErrorWarningThreshold != null)
					&& !ErrorWarningThreshold.isEmpty()) {
				waitTimeOut = Integer.parseInt(ErrorWarningThreshold);
				LOG.log(Level.SEVERE, monitorID + " setting the wait extra time "
						+ waitTimeOut);
			}
			WebDriverWait wait = new WebDriverWait(driver, waitTimeOut);
			try {
				wait.until(pageLoad);
			} catch (Throwable error) {
				// On timeout, a page whose response status was OK is treated as loaded even if the
				// load flag never turned true; only a missing OK response is logged as a real
				// timeout.
				if (!pageResponseState) {
					LOG.log(Level.SEVERE, monitorID + " window logs is  - "
							+ ffData.get("windowlogs").toString());
					LOG.log(Level.SEVERE, monitorID
							+ " Timeout waiting for Page Load Request to complete."
							+ error.getMessage());
					error.printStackTrace();
				} else {
					pageLoadState = true;
				}
			}
			LOG.log(Level.SEVERE, monitorID + " waitForPageLoad timeout  = "
					+ pageLoadTimeout + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " waitForPageLoad timeout "
					+ pageLoadTimeout + " : Failed");
		}

	}

	public void waitForFrameLoad(String frameAdderss, String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.waitForFrameToLoad(frameAdderss, timeOut);
			LOG.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout  = "
					+ timeOut + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout "
					+ timeOut + " : Failed");
		}

	}

	public void assertTitle(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertTitle = new StepAction("Assert Title", param);
			addToStep(assertTitle);
			assertTitle.start();
			String CurrentPageTitle = webDriverBackedSelenium.getTitle();
			// On a title mismatch the step is marked unavailable with code 9001 and playback is
			// shut down; the step action is ended before recording the URL so its timing excludes
			// the error handling.
			if (!CurrentPageTitle.equals(param)) {
				assertTitle.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", param);
				errorVariables.put("title_found", CurrentPageTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, 9001);
				LOG.log(Level.SEVERE, monitorID
						+ " Title Assertion Failed, Asserted Title = " + param
						+ " : CurrentTitle - " + CurrentPageTitle);
				shutDown();
			}
			assertTitle.end();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertTitle of " + param
					+ " is :::::: " + getExceptionMessage(e));
		}

	}

	public void assertTextPresent(String value, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(value, true, Boolean.parseBoolean(continueOnFailure));

	}

	public void assertTextNotPresent(String value, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(value, false, Boolean.parseBoolean(continueOnFailure));
	}

	public void assertText(String value, boolean option,
			boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertText;
			if (option) {
				assertText = new StepAction("Assert text present", value);
			} else {
				assertText = new StepAction("Assert text not present", value);
			}

			addToStep(assertText);
			assertText.start();
			// Each entry of the value is compiled as a case-insensitive regular expression, so
			// regex metacharacters in the asserted text act as pattern syntax rather than literal
			// characters.
			ArrayList<String> textCollection = getStrings(value);
			boolean contentStatus = false;
			String htmlText = webDriverBackedSelenium.getHtmlSource();
			String matchedContent = "";
			Boolean copyFrameList = false;
			List<WebElement> frameList = null;
			for (String text : textCollection) {
				LOG.log(Level.SEVERE, monitorID
						+ " string going for content match is " + text);
				Pattern pt = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
				Matcher mt = pt.matcher(htmlText);
				matchedContent = text;
				if (mt.find()) {
					contentStatus = true;
					break;
				}
				/*********** to capture all frames **********/
				if (!copyFrameList) {
					setDriverTimeoutForFrame(frameTimeOut);
					frameList = driver.findElements(By.xpath("//iframe"));
					frameList.addAll(driver.findElements(By.xpath("//frame")));
					copyFrameList = true;
				}
				/**************** to iterate over frames **************/
				if (!contentStatus) {
					for (WebElement e : frameList) {
						driver.switchTo().frame(e);
						String frameText = webDriverBackedSelenium
								.getHtmlSource();
						// Switching back to the default content after reading each frame keeps the
						// next switchTo().frame call relative to the top document, since the frame
						// elements were found there.
						driver.switchTo().defaultContent();
						pt = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
						mt = pt.matcher(frameText);
						if (mt.find()) {
							contentStatus = true;
							break;
						}
					}
				}
				if (contentStatus) {
					break;
				}
			}
			// For "not present" the match result is inverted here, so from this point on
			// contentStatus means "assertion passed" for both modes.
			if (!option) {
				contentStatus = !contentStatus;
			}

			if (!option) {
				currentStep.setUnAvailabileTextStatus(contentStatus, value);
			}
			LOG.log(Level.SEVERE, monitorID
					+ " get UnAvailable text status "
					+ currentStep.getAvailableTextStatus());

			// to check availability text
			if (!contentStatus) {
				// Only the first failing step is recorded; later failures leave
				// contentCheckFailedStep as it is, so the availability strings below are captured
				// for that first step alone.
				if (contentCheckFailedStep == null) {
					if (storeHTML) {
						htmlContent = driver.getPageSource();
						// re-check the text against the full page source
						if (option) {
							Pattern pattern = Pattern.compile(matchedContent,
									Pattern.CASE_INSENSITIVE);
							Matcher match = pattern.matcher(htmlContent);
							if (match.find()) {
								contentStatus = true;
							}
							currentStep.setAvailabileTextStatus(contentStatus,
									value);
						}
					}

					if (!contentStatus) {
						contentCheckFailedStep = currentStep.getStepId();
						LOG.log(Level.SEVERE, monitorID
								+ " content check failed step "
								+ contentCheckFailedStep);
					}

				}
				if (option) {
					currentStep.setAvailabileTextStatus(contentStatus, value);
				}
				// The availability and unavailability texts are copied only when the current step
				// is the one recorded as the first content failure.
				if (contentCheckFailedStep != null
						&& (contentCheckFailedStep
								.equals(currentStep.getStepId()))) {// the current step is the failed step
					LOG.log(Level.SEVERE, monitorID + "Entering in if block");
					if (!(currentStep.getAvailableText() == null)) {
						availabilityString = currentStep.getAvailableText();
					}
					if (!(currentStep.getUnavailableText() == null)) {
						unAvailabilityString = currentStep.getUnavailableText();
					}

				}
			}

			// Restores the normal driver timeout lowered for the frame search; the catch block
			// does the same so an exception does not leave the short timeout in place.
			setDriverMaxTimeOut();
			assertText.end();
			currentStep.addAssertionTime(assertText.getStepTime());
			if (!contentStatus) {
				// Status 2 marks a failure that lets playback continue, status 0 a failure that
				// stops it; the early return skips shutDown.
				if (continueOnFailure) {
					if (option) {
						currentStep.setTextToBepresentStatus(2);
					} else {
						currentStep.setTextNotToBepresentStatus(2);
					}
					return;
				} else {
					if (option) {
						currentStep.setTextToBepresentStatus(0);
					} else {
						currentStep.setTextNotToBepresentStatus(0);
					}
				}
				LOG.log(Level.SEVERE, monitorID
						+ "  Assert Text Failed ... stopping the playback");
				shutDown();
			}
		} catch (Exception e) {
			setDriverMaxTimeOut();
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertText " + option + "="
					+ value + " is :::::: " + getExceptionMessage(e)
					+ "  exception class is ====>" + e.getClass());

		}

	}

	public void acceptNextAlert(String param) {
		if (!playOn) {
			return;
		}
		LOG.log(Level.SEVERE, monitorID + " acceptNextAlert : status =====> "
				+ param);
		acceptNextAlert = Boolean.parseBoolean(param);
	}

	public void assertConfirmation(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertConfirmation", param,
					"");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID
					+ " assertConfirmation : query ==> " + param
					+ " ,alert text ==> " + alertText);
			// Texts are compared after trimming; when they differ the alert is left open and
			// nothing is reported.
			if (param.trim().equals(alertText.trim())) {
				if (acceptNextAlert) {
					alert.accept();
					LOG.log(Level.SEVERE, monitorID
							+ " assertConfirmation : alertAccepted");
				} else {
					alert.dismiss();
					LOG.log(Level.SEVERE, monitorID
							+ " assertConfirmation : alertDismissed");
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertConfirmation " + param
					+ " is :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
			return;
		} finally {
			// The accept/dismiss choice applies to one confirmation only; it resets to accept
			// whatever the outcome.
			acceptNextAlert = true;
		}

	}

	public void assertAlert(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertAlert", param, "");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID + " assertAlert : query ==> "
					+ param + " ,alert text ==> " + alertText);
			if (param.trim().equals(alertText.trim())) {
				alert.accept();
				LOG.log(Level.SEVERE, monitorID + " assertAlert : alertAccepted");
			}
		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertAlert " + param
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void setTextForNextPrompt(String param) {
		textForNextPrompt = param;
	}

	public String getAlert() {
		String m = "";
		try {
			m = driver.switchTo().alert().getText();
			LOG.log(Level.SEVERE, monitorID + " in get alert methode i got the alert"+m);
			// The alert is looked up a second time to accept it; if none is open the exception is
			// logged and an empty string is returned.
			driver.switchTo().alert().accept();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " in get alert catch block");
		}
		return m;
	}

	public void assertPrompt(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertPrompt", param, "");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID + " assertPrompt : query ==> "
					+ param + " ,alert text ==> " + alertText);
			if (param.trim().equals(alertText.trim())) {
				alert.sendKeys(textForNextPrompt);
				alert.accept();
				LOG.log(Level.SEVERE, monitorID + " assertPrompt : Message \""
						+ textForNextPrompt + "\" sent");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertPrompt " + param
					+ " is :::::: " + getExceptionMessage(e));
			e.printStackTrace();
			scriptStatus.onException(e, driver);
			return;
		} finally {
			// The prompt reply is used once and cleared, so a later prompt without a new
			// setTextForNextPrompt sends an empty string.
			textForNextPrompt = "";
		}

	}

	/***************** utilities starts here ********************/

	public void beginThinkTime() {
		// Only the first call starts the think timer; repeated calls keep the earlier start while
		// it is not -1.
		if (thinkStartTime == -1) {
			thinkStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Unknown locator types return null rather than throwing.
	 */
	public By getIdentifier(String locatorType, String value) {
		if (!playOn) {
			return null;
		}
		try {
			By elementAndroid = null;
			if (locatorType.equals("id")) {
				elementAndroid = By.id(value);

			} else if (locatorType.equals("name")) {
				elementAndroid = By.name(value);
			} else if (locatorType.equals("css")) {
				elementAndroid = By.cssSelector(value);
			} else if (locatorType.equals("linktext")) {
				elementAndroid = By.linkText(value);
			} else if (locatorType.equals("partiallinktext")) {
				elementAndroid = By.partialLinkText(value);
			} else if (locatorType.equals("xpath")) {
				elementAndroid = By.xpath(value);
			}
			return elementAndroid;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while getIdentifier " + locatorType
					+ "=" + value + " is  :::::: " + getExceptionMessage(e));
			return null;
		}
	}

	/**
	 * Unknown types, including partiallinktext, return the value with no prefix; linktext maps to
	 * the "link=" prefix used by Selenium locators.
	 */
	public String getLocator(String locatorType, String value) {
		try {
			if (locatorType.equals("id")) {
				value = "id=" + value;
			} else if (locatorType.equals("name")) {
				value = "name=" + value;
			} else if (locatorType.equals("linktext")) {
				value = "link=" + value;
			} else if (locatorType.equals("css")) {
				value = "css=" + value;
			} else if (locatorType.equals("xpath")) {
				value = "xpath=" + value;
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while getLocator " + locatorType
					+ "=" + value + " is  :::::: " + getExceptionMessage(e));
		}

		return value;
	}

	/**
	 * Alternates red and the original background three times, about 120 ms in total at 20 ms per
	 * change, and ends on the original colour.
	 */
	public static void flash(WebElement element, WebDriver driver) {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		String bgcolor = element.getCssValue("backgroundColor");
		for (int i = 0; i < 3; i++) {
			changeColor("rgb(200,0,0)", element, js);
			changeColor(bgcolor, element, js);
		}
	}

	public static void changeColor(String color, WebElement element,
			JavascriptExecutor js) {
		// The colour is spliced into the script inside single quotes, so a colour string holding a
		// quote would break the script.
		js.executeScript(
				"arguments[0].style.backgroundColor = '" + color + "'",
				element);

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

}
