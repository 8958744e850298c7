package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.sf.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class RealBrowserDriver {
   protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private boolean isSetPasswordByTypeKeys = false;
    private boolean isElementVisible  = false;

    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    protected Actions actions;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    private boolean  clickViaJs = false;
    public String monitorID = "0";
    private boolean isScreenShotDc;
    
    private boolean isTestPlayBack;

	private boolean updateScriptFromIntelligentPlay = false;
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
    private boolean updateScriptInScreenShotDc = false;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    private boolean retryAction = false;
    private boolean isIntelligentPlay = false;

    public void startIntelligentPlay(String action,String failedIdentifierType,String failedIdentifierValue) {
		LOG.log(Level.SEVERE, monitorID+" Intelligent play took over for action \""+action+"\" for failed Identifier - \""+failedIdentifierType+"\" and failed identifier Value - \""+failedIdentifierValue+"\"");
		setDriverMiniTimeOut();
		Long intelligentPlayStartTime = System.currentTimeMillis();
		isIntelligentPlay = true;
    	String identifier = failedIdentifierType,value = failedIdentifierValue;
    	try {
	    	StepAction currentAction = scriptStatus.getCurrentAction();
	    	currentAction.setIntelligentPlayProgress(true);
	    	JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();
		    if(availableCandidates != null){
				Properties validCandidates = findValidCandidate(action,availableCandidates.getString("id"),availableCandidates.getString("name"),availableCandidates.getString("css"),availableCandidates.getString("xpath"),availableCandidates.getString("link"));
				if(validCandidates != null && validCandidates.get("webelement") != null ){
					identifier = validCandidates.getProperty("identifier");
					value = validCandidates.getProperty("value");
					LOG.log(Level.SEVERE, monitorID+" New candidates found in intelligent play - "+identifier+" - "+value);
					Properties updateScriptProps = new Properties();
					updateScriptProps.put("stepId",(currentStep.getStepId()).toString());
					updateScriptProps.put("failedAction",action);
					updateScriptProps.put("failedIdentifierType", failedIdentifierType);
					updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
					updateScriptProps.put(identifier, value);
					if(isScreenShotDc && updateScriptInScreenShotDc){
						HashMap scriptIdentifiedCandidates =  getFirefoxElementProperties(identifier, value);
						String newId = scriptIdentifiedCandidates.get("id")!=null?((String)scriptIdentifiedCandidates.get("id")).replaceAll("\n", ""):"";
						String newName = scriptIdentifiedCandidates.get("name")!=null?((String)scriptIdentifiedCandidates.get("name")).replaceAll("\n", ""):"";
						String newLinkText = scriptIdentifiedCandidates.get("linktext")!=null?((String)scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", ""):"";
						String newCSS = scriptIdentifiedCandidates.get("css")!=null?((String)scriptIdentifiedCandidates.get("css")).replaceAll("\n", ""):"";
						String newXpath = scriptIdentifiedCandidates.get("xpath")!=null?((String)scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", ""):"";
						Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);
						if(validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()){
							String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
							updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
						}else{
							newId = availableCandidates.getString("id");
							newName = availableCandidates.getString("name");
							newLinkText = availableCandidates.getString("link");
							newCSS = availableCandidates.getString("css");
							newXpath = availableCandidates.getString("xpath");
							String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId , newName , newCSS , newXpath , newLinkText, null, null);
							updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
						}
					}
					
					if((isScreenShotDc && updateScriptInScreenShotDc)  || !identifier.equals(failedIdentifierType) || !value.equals(failedIdentifierValue)){
						updateScriptPropsList.add(updateScriptProps);
						updateScriptFromIntelligentPlay = true; 
					}else if(identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)){
						LOG.log(Level.SEVERE, monitorID+" Intelligent play : failed Candidates and new candidates are same. No updation required.");
					}
				}
		    }
			String displayName = currentAction.getDisplayName();
			currentStep.addIntelligentPlayTime(System.currentTimeMillis()-intelligentPlayStartTime);
			if(action.equals("click_element")){
		    	clickElement(identifier, value, displayName, "");
		    }else if(action.equals("double_click")){
		    	doubleClickElement(identifier, value, displayName, "");
		    }else if(action.equals("mouseOver")){
		    	mouseOver(identifier, value, displayName, "");
		    }else if(action.equals("showContextMenu")){
		    	showContextMenu(identifier, value, displayName, "");
		    }else if(action.equals("checkElement")){
		    	checkElement(identifier, value, displayName, "");
		    }else if(action.equals("uncheckElement")){
		    	uncheckElement(identifier, value, displayName, "");
			}else if (action.equals("focus")){
				focus(identifier, value, displayName, "");
			}else if(action.equals("set_text")){
				setText(identifier, value, currentAction.getValue(), displayName, "");
			}else if(action.equals("set_password")){
				setPassword(identifier, value, currentAction.getValue(), displayName, "");
			}
		    
    	} catch (Exception e) {
    		LOG.log(Level.SEVERE, monitorID+" Exception notified in intelligent play - "+e);
    		LOG.log(Level.SEVERE, monitorID+Util.getStackTrace(e));
    		scriptStatus.onException(e, driver);
		}
    	finally{
    		isIntelligentPlay = false;
    		setDriverMaxTimeOut();
    	}
	}
    public void waitForElementToDisappear(String identifier, String value) { 
        By by = null;
        try {
            LOG.log(Level.SEVERE, monitorID+" WaitForElementToDisappear of " + identifier + "=" + value);
            if (!playOn) {
                return;
            }
            beginThinkTime();
            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            addToStep(action);
            action.setBy(by);
            WebDriverWait wait = new WebDriverWait(driver, 5);
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while waitForElementToDisappear of " + by.toString()+ " " + identifier + "=" + value + " is  :::::: " + e.getMessage());
        }              
    }

    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }

        beginThinkTime();
        StepAction action = null;
        By by = null;
        try {			
        	if(!isIntelligentPlay){
        	    String actionName =  isTestPlayBack?"click_element_test_play":"click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName,identifier,value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {                
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(!clickViaJs && (isElementVisible || action.isRetryRequired())){
                	element.click(); 
                	LOG.log(Level.SEVERE, monitorID+" clickElement - " + identifier + " - " + value + " : Success"); 
                }else{               	
                    JavascriptExecutor executor = driver;
                    executor.executeScript("arguments[0].click();", element);
                    LOG.log(Level.SEVERE, monitorID+" proceeding click with JavaScript - " + identifier + " - " + value + " : Success "+" clickViaJs "+clickViaJs+" isElement Visible "+isElementVisible); 
                    clickViaJs = false;
                    isElementVisible = true;
                }
            } 
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while clickElement of " + by.toString()+ " " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));            
            scriptStatus.onException(e, driver);
        }
    }
    //Check whether the element is a file input
    public boolean checkFileType(WebElement element){
        String elementType = element.getAttribute("type");
        Pattern pattern = Pattern.compile(elementType , Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher("file");
        if(matcher.find()){
            return true;
        }
        return false;
    }

    public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();

		if(Boolean.getBoolean("isAPM")) {
            LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text);
            text = RealBrowserUtil.checkFunction(text);
            LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text + " : Success");
        }
             StepAction action = null;
        try {
        	if(!isIntelligentPlay){
        		String actionName = isTestPlayBack?"set_text_test_play":"set_text";
                action = new StepAction(actionName, identifier, value, text);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName, identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(!checkFileType(element)){
                    element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                    element.sendKeys(text);
                    element.sendKeys(Keys.TAB);
                    fireEvent(identifier, value, "change", displayName);
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : Success");
                }else{
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : its file type so cant enter the value");	
                }
            }
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while setText of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction action = null;      
        try {        	
            if(!isIntelligentPlay){
            	String actionName = isTestPlayBack?"set_password_test_play":"set_password";
                action = new StepAction(actionName, identifier, value, password);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName, identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	 By by = getIdentifier(identifier, value);
             action.setBy(by);           
            final Encrypter encrypter = new Encrypter("DES","ENCRYPTION_KEY");
            WebElement element = null;
            if (waitForElementPresence(by)) {
                if (!isSetPasswordByTypeKeys) {                  
                	element = driver.findElement(by);
                	waitForElementVisibility(by);
                	element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                	element.sendKeys(encrypter.decrypt(password)); 
                	element.sendKeys(Keys.TAB);
                	fireEvent(identifier, value, "change", displayName);
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : Success");
            } else {
                    webDriverBackedSelenium.typeKeys(getLocator(identifier, value), encrypter.decrypt(password));
                    LOG.log(Level.SEVERE, monitorID+" using typeKeys for password field ");
                    isSetPasswordByTypeKeys = false;	
            }
           }    
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while setPassword of " + identifier+ "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {        
        if (!playOn) {
            return;
        }     
        beginThinkTime();
        StepAction action = null;
        try {
        	if(!isIntelligentPlay){
        		String actionName = isTestPlayBack?"select_item_test_play":"select_item";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName,identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) { 
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(type.equals("index"))
                {
                    int index = Integer.parseInt(typeVal);
                    new Select(element).selectByIndex(index);  
                }
                else if(type.equals("value"))
                {
                    new Select(element).selectByValue(typeVal);
                }
                else if (type.equals("text"))
                {
                    new Select(element).selectByVisibleText(typeVal);
                }                 
            }            
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    public void clearSelection(String identifier, String value, String displayName) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction action = null;       
        try {
        	if(!retryAction){
                action = new StepAction("clear_selection", identifier, value);
                action.setDisplayName(displayName);
                addToStep(action);
            }else{
            	retryAction = false; 
        		action = scriptStatus.getCurrentAction(); 
            }
            By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
			    element = driver.findElement(by);
			    waitForElementVisibility(by);
			    new Select(element).deselectAll();   
			}         
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }finally{
        	if(scriptStatus.getCurrentAction().isRetryRequired()){
        		retryAction = true;
        		clearSelection(identifier, value, displayName);
        	}
        }
    }
    
    public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try{ 
        	if(!isIntelligentPlay){
        	    String actionName = isTestPlayBack?"doubleClick_element_test_play":"double_click";
            	stepAction = new StepAction(actionName, identifier, value);
            	stepAction.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
	            addToStep(stepAction);
	            if(updateScriptInScreenShotDc && isScreenShotDc){
	                startIntelligentPlay(actionName,identifier, value);
	                return;
	            }
        	}else{
        		stepAction = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
        	stepAction.setBy(by);
        	WebElement element = null;
            if (waitForElementPresence(by)) { 
                element = driver.findElement(by);
                waitForElementVisibility(by);
                this.actions.doubleClick(element);
                this.actions.perform();
            }
            LOG.log(Level.SEVERE, monitorID+" doubleClickElement - " + identifier + " - " + value + " : Success");
      
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while doubleClick of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }  
    }
     
    public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates){
		if (!playOn) {
		    return;
		}
		beginThinkTime();
        StepAction stepAction = null;
		try{ 
			if(!isIntelligentPlay){
			    String actionName = isTestPlayBack?"mouse_over_test_play":"mouseOver";
	        	stepAction = new StepAction(actionName, identifier, value);
	        	stepAction.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
	        	addToStep(stepAction);
	            if(updateScriptInScreenShotDc && isScreenShotDc){
	                startIntelligentPlay(actionName,identifier, value);
	                return;
	            }
			}else{
				stepAction = scriptStatus.getCurrentAction();
			}
			By by = getIdentifier(identifier, value);
        	stepAction.setBy(by);
	        WebElement element = null;
	        if (waitForElementPresence(by)) { 
	            element = driver.findElement(by);
	            waitForElementVisibility(by);
	            actions.moveToElement(element).build().perform();
	          } 
	        LOG.log(Level.SEVERE, monitorID+" mouseOver - " + identifier + " - " + value + " : Success");
		  }catch (Exception e) {
		} 
	}
}
