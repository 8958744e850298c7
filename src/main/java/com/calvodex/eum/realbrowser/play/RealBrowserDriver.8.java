package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;

public class RealBrowserDriver {

	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	
	long playStartTime=0;
	long playTimeOut=0;
	
	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	protected WebDriverBackedSelenium webDriverBackedSelenium;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	public String monitorID = "0";
	private long frameTimeOut = 10;
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	private String mainWindowHandle = "";
	// "#SEP#"-separated window candidates collected by WindowExpectation
	private String windowIdentidentifiers = "";
	
	class rbmLock {}
	private class ScriptTimeoutChecker extends TimerTask {			
		RealBrowserDriver driver = null;
		
		public ScriptTimeoutChecker(RealBrowserDriver d) {
			driver = d;
		}
		public void run() {
			long currentTime = System.currentTimeMillis();
			// Fires once elapsed playback time reaches playTimeOut; both fields are read from the
			// driver, so they must be set before this task is scheduled.
			if(currentTime-driver.playStartTime >= driver.playTimeOut){
				LOG.log(Level.SEVERE, monitorID + "  Playback timed out for the monitor.");
				driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
			}
		}
	}
	
	public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
		if(!playOn) return;
		String identifier = null;
		String value = null;
		StepAction action = null;
		Properties candidateProps = null;
		try {
			
			// A valid candidate is searched across all locators; when none is found the step is
			// recorded with the first supplied locator and failed as NoSuchElementException.
			candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
			if(candidateProps != null) {
				identifier = (String) candidateProps.get("identifier");
				value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				setPassword(identifier, value, password, displayName, "");
			} else {
				// This path assumes at least one locator was supplied; getting an identifier from
				// null props would throw into the catch below.
				candidateProps = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				identifier = (String) candidateProps.get("identifier");
				value = (String) candidateProps.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);
				LOG.log(Level.SEVERE, monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {		
			scriptStatus.onException(e, driver);	
		}
	}
	
	public void selectFrameInTestPlay(String id, String name, String src) {
		if(!playOn) return;
		StepAction action = null;
		try	{
			// The top-level handle is remembered before switching into any frame so window
			// selection can return to it.
			if(mainWindowHandle.equals("")) mainWindowHandle = driver.getWindowHandle();
			// A shorter implicit wait is used while scanning frames; setDriverMaxTimeOut below
			// restores it, but an exception skips that restore.
			setDriverTimeoutForFrame(frameTimeOut);
			boolean frameSelected = false;
			List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
			// Both iframe and frame elements are searched, iframes first, so an iframe wins when
			// both share an attribute value.
			iframes.addAll(driver.findElements(By.xpath("//frame")));
			String iframeId, iframeName, iframeSrc;	
			
			if(id!=null && !id.isEmpty())	{			
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
				for(WebElement el: iframes)	{
					iframeId = el.getAttribute("id");
					LOG.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId );
					if(iframeId != null && iframeId .equals(id)) {
						action = new StepAction("set_frame_test_play", "id", id);
						addToStep(action);
						currentStep.setCandidate("id=" + id);
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
						break;
					}
				}
			}
			if(!frameSelected && name!=null && !name.isEmpty())	{
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
				for(WebElement el: iframes)	{
					iframeName = el.getAttribute("name");
					LOG.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + iframeName);
					if(iframeName != null && iframeName.equals(name)) {
						action = new StepAction("set_frame_test_play", "name", name);
						addToStep(action);
						currentStep.setCandidate("name=" + name);
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
						break;
					}
				}
			}
			if(!frameSelected && src!=null && !src.isEmpty())	{
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
				for(WebElement el: iframes)	{
					iframeSrc = el.getAttribute("src");
					LOG.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + iframeSrc);
					// src matches by suffix, so a relative value matches the absolute URL the
					// browser reports.
					if(iframeSrc !=null && iframeSrc.endsWith(src)) {
						action = new StepAction("set_frame_test_play", "src", src);
						addToStep(action);
						currentStep.setCandidate("src=" + src );
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
						break;
					}
				}
			}
			// When no element matched, selection falls back to selectFrame by id, then name; src
			// alone is never retried here.
			if(!frameSelected) {
				if(id!=null && !id.isEmpty()){
					action = new StepAction("set_frame_test_play", "id", id);
					addToStep(action);
					currentStep.setCandidate("id=" + id);
					selectFrame(id,"id");
				}else if(name!=null && !name.isEmpty()){
					action = new StepAction("set_frame_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name);
					selectFrame(name,"name");
				}
			}
			setDriverMaxTimeOut();			
		}
		catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}
	
	public void selectWindowInTestPlay(String name, String title, String index){
		if(!playOn) return;
		StepAction action = null;
		Properties identifierProps = null;
		try	{
			// "mainwindow" and "content" stand for the window captured in mainWindowHandle and
			// skip the wait entirely; if no handle has been captured yet, the switch uses an empty
			// handle.
			if((name != null && !name.isEmpty()) && 
					(name.equals("mainwindow") || name.equals("content"))){
					action = new StepAction("select_window_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name );
					currentStep.setIntelligentPlayCandidates("");
					driver.switchTo().window(mainWindowHandle);
					LOG.log(Level.SEVERE, monitorID + " Setting content Window Success");
					return;
			}		
			
			// On timeout the step still gets a recorded action and candidate so the failure report
			// names what was looked for.
			if(!waitForWindow(name, title, index)) {
				identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
				action = new StepAction("select_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
				addToStep(action);
				currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
				currentStep.setIntelligentPlayCandidates("");
				LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
				return;
			}
			LOG.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
			// Captured after the wait, so the handle is the window that had focus before any
			// switch; later close and select calls return to it.
			if(mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle );
			}
			// Title is preferred over name; index is tried only when neither matches the current
			// window lists.
			if(title!=null && !title.isEmpty() && 
				Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)){
				action = new StepAction("select_window_test_play", "title", title);
				addToStep(action);
				currentStep.setCandidate("title=" + title);
				currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
				webDriverBackedSelenium.selectWindow("title=" + title);
				LOG.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
				return;
			}
			else if(name!=null && !name.isEmpty() && 
					Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)){
					action = new StepAction("select_window_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name );
					currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
					webDriverBackedSelenium.selectWindow("name=" + name);
					LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
					return;
			}
			if(index!=null && !index.isEmpty()) {
				LOG.log(Level.SEVERE, monitorID + " Checking the Window index " + index);
			    Set<String> handleSet= driver.getWindowHandles();			
			    Iterator<String> it=handleSet.iterator();
			    // the index is 1-based over the window handles
			    int counter = Integer.parseInt(index);
			    while(it.hasNext())	{
			        String handle = it.next();			      
			        counter--;			
			        if(counter <= 0) {
						action = new StepAction("select_window_test_play", "index", index);
						addToStep(action);
						currentStep.setCandidate("index=" + index);
						currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
						driver.switchTo().window(handle);	
						LOG.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
						break;
					}
		        }
			}
		} catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}	
	
	public void closeWindowInTestPlay(String name, String title, String index){
		if(!playOn) return;
		StepAction action = null;
		Properties identifierProps = null;
		try	{
			// Closing checks title, then index, then name, unlike selection, and always switches
			// back to mainWindowHandle afterwards because the closed window can no longer host
			// commands.
			if(title!=null && !title.isEmpty() && 
				Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)){
				currentStep.setCandidate("title=" + title);
				currentStep.setIntelligentPlayCandidates("");
				action = new StepAction("close_window_test_play", "title", title);
				addToStep(action);
				webDriverBackedSelenium.selectWindow("title=" + title);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
				return;
			}
			if(index!=null && !index.isEmpty()) {
			    Set<String> handleSet= driver.getWindowHandles();			
			    Iterator<String> it=handleSet.iterator();
			    // the index is 1-based over the window handles
			    int counter = Integer.parseInt(index);
			    while(it.hasNext())	{
			        String handle = it.next();			      
			        counter--;			
			        if(counter <= 0) {
						action = new StepAction("close_window_test_play", "index", index);
						addToStep(action);
						currentStep.setCandidate("index=" + index);
						currentStep.setIntelligentPlayCandidates("");
						driver.switchTo().window(handle);
						driver.close();
						driver.switchTo().window(mainWindowHandle);
						LOG.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
						return;
					}
		        }
			}
			// The main window aliases are excluded so closing never targets the window that every
			// close returns to.
			if(name!=null && !name.isEmpty() && !name.equals("mainwindow") && !name.equals("content") && 
					Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)){
				action = new StepAction("close_window_test_play", "name", name);
				addToStep(action);
				currentStep.setCandidate("name=" + name);
				currentStep.setIntelligentPlayCandidates("");
				webDriverBackedSelenium.selectWindow("name=" + name);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
				return;
			}
			// Reached only when nothing matched; the first non-empty candidate is recorded and
			// reported as a missing window.
			identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
			action = new StepAction("close_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
			addToStep(action);
			currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
			currentStep.setIntelligentPlayCandidates("");
			LOG.log(Level.SEVERE, monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");
			scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
		} catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}
	
	/**
	 * Wait condition polled by waitForWindow: true once a window matches title, then name, then
	 * index, in that order; it also refills windowIdentidentifiers as a side effect.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean>{
		private String name;
		private String title;
		private int index;
		private WebDriverBackedSelenium webDriverBackedSelenium;
		
		public WindowExpectation(String name, String title, String index, WebDriverBackedSelenium webDriverBackedSelenium) {
			this.name = name;
			this.title = title;
			if(index!=null && !index.isEmpty()) this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}
		
		@Override
	    public Boolean apply(WebDriver driver) {	
			boolean windowAvailable = false;
			// Reset on every poll so the candidates reflect only the latest check; the title
			// branch assigns rather than appends because it runs first.
			windowIdentidentifiers = "";
			try {				
				List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
				List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());
				if(title!=null && !title.isEmpty() && windowTitles.contains(title)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with title = " + title + " - Success");
					windowIdentidentifiers = "#SEP#title="+title;
					windowAvailable = true;
				}
				if(!windowAvailable && name!=null && !name.isEmpty() && windowNames.contains(name)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with name = " + name + " - Success");
					windowIdentidentifiers += "#SEP#name="+name;
					windowAvailable = true;
				}
				// The index test passes when either list has at least index windows; an absent or
				// empty index leaves it 0, so this branch then always succeeds once title and name
				// have failed.
				if(!windowAvailable && (windowNames.size()>=index || windowTitles.size()>=index)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with index = " + index + " - Success");
					windowIdentidentifiers += "#SEP#index="+index;
					windowAvailable = true;
				}				
				if(!windowIdentidentifiers.isEmpty()) {
					LOG.log(Level.SEVERE, monitorID + " window identifiers are  = " + windowIdentidentifiers);				
					// A trailing separator closes the list, e.g. title "Home" gives
					// "#SEP#title=Home#SEP#"; nothing is appended when no window matched, so the
					// field stays empty.
					windowIdentidentifiers += "#SEP#";
				}
			} catch(Exception e) {			
				// Errors while listing windows are logged and read as "not yet available", so the
				// wait keeps polling instead of failing.
				LOG.log(Level.SEVERE, monitorID + " Exception while waiting for windows - " + e + "\n" + Util.getStackTrace(e));
			}
			return windowAvailable;
	    }
	};
}
