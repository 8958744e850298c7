package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

	protected final static Logger LOG = Constants.REALBROWSER_LOGS;
	protected EventFiringWebDriver driver;
	private ScriptStatus scriptStatus = new ScriptStatus(this);
	public String monitorID = "0";
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;

	public int moverseqno = 0;

	/**
	 * Builds a list of every non-empty locator, each as "key=value", with #SEP# before the first
	 * and after each entry. With id "a" and css "b" the result is "#SEP#id=a#SEP#css=b#SEP#". If
	 * every input is empty, only "#SEP#" is returned.
	 */
	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link,
													 String title, String index) {

		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

		try {

			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
			}

			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
			}

			// Link is placed before css here, while getFirstAvailableCandidate tries css before
			// link, so the list order is not the fallback order.
			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
			}

			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
			}

			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
			}

			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
			}

			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
			}

		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));

		}

		return intelligentPlayCandidates.toString();

	}

	// For each xpath, tries indexed variants [2]..[size] and keeps the first displayed match
	private Properties findPreciseXPath(HashMap<String,Integer> xpaths) {
		Properties candidateProps = new Properties();
		
		StringBuffer intelligentXPath = new StringBuffer();
		
		Set<String> set = xpaths.keySet();

	    Iterator<String> it = set.iterator();
	    while(it.hasNext())
	    {	
			String xpath = it.next().toString();
			LOG.log(Level.SEVERE,monitorID + " Find Precise XPATH for " + xpath);
			int size =xpaths.get(xpath);
		
			// Starts at 1 so the first variant tried is [2]; the bare xpath without an index is
			// never tested here. With size 4 the variants are [2], [3] and [4].
			for (int i = 1; i < size; i++) {
				String newXPath = xpath+ "["+(i+1)+"]";
				By by = getIdentifier("xpath",newXPath);
				WebElement webElement = checkForElementPresence(by);
				// A missing indexed variant is skipped rather than ending the loop, so later
				// indexes for the same xpath are still tried.
				if(webElement==null)
				{
					LOG.log(Level.SEVERE,monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
					continue;
				}
				if(webElement.isDisplayed())
				{	
					// Only the first displayed match across all xpaths becomes the candidate;
					// later matches are still recorded in intelligentXPath but never replace it.
					if(!candidateProps.containsKey("webelement")) {
							candidateProps.put("identifier","xpath");
							candidateProps.put("value", newXPath);
							candidateProps.put("webelement", webElement);
					}
						// Every displayed match is appended with a trailing #XPATH# separator, one
						// per xpath key, so the result reads like "a[2]#XPATH#b[3]#XPATH#".
						intelligentXPath.append(newXPath).append("#XPATH#");
					break;
				}
			}
		
		}
		// The intelligentXPath key is present only when at least one variant was displayed; an
		// empty map of xpaths yields empty Properties, not null.
		if(intelligentXPath.length()>0)
		candidateProps.put("intelligentXPath",intelligentXPath.toString());
		return candidateProps;
	}
	
	/**
	 * Picks a single locator by fixed priority: id, name, css, link, title, index, then xpath.
	 * Whitespace-only values count as absent, unlike getFormattedIntelliPlayCandidates, which
	 * keeps them.
	 */
	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link,
														 String title, String index) {

		try{

			Properties firstAvailableCandidate = new Properties();

			if (id != null && id.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "id");
				firstAvailableCandidate.put("value", id);
			} else if (name != null && name.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "name");
				firstAvailableCandidate.put("value", name);
			} else if (css != null && css.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "css");
				firstAvailableCandidate.put("value", css);
			} else if (link != null && link.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "linktext");
				firstAvailableCandidate.put("value", link);
			} else if (title != null && title.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "title");
				firstAvailableCandidate.put("value", title);
			} else if (index != null && index.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "index");
				firstAvailableCandidate.put("value", index);
			} else if (xpath != null && xpath.trim().length() > 0) {

				// The xpath argument may hold several xpaths joined by #XPATH#; the first
				// non-blank one is used.
				String[] xpaths = xpath.split("#XPATH#");

				for (String availableXpath : xpaths) {
					if(availableXpath.trim().length() > 0) {
						firstAvailableCandidate.put("identifier","xpath");
						firstAvailableCandidate.put("value",availableXpath);
						break;
					}
				}

			}

			// When every argument is null or blank the result is empty Properties, and the callers
			// then build "null=null" as the candidate.
			return firstAvailableCandidate;

		} catch (Exception e){

			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));

		}

		// Reached only after an exception; callers read from the result without a null check, so
		// this null would raise inside their try and reach scriptStatus.onException.
		return null;

	}


	/**
	 * Records an action on the current step without touching the browser; the else branches use it
	 * so a failed lookup still leaves a recorded action before the exception is reported.
	 */
	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
			
		StepAction action = null;

		action = new StepAction(actionName, identifier, value);
		action.setDisplayName(displayName);

		addToStep(action);
	}

	/**
	 * Each *InTestPlay method follows the same pattern: when findValidCandidate returns a locator,
	 * the step records it and the real action runs; when it returns null, the step records the
	 * first available locator and all candidates, and a NoSuchElementException is handed to
	 * scriptStatus instead of being thrown.
	 */
	public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		
		// When playback has been switched off, the call does nothing and the step is left
		// unchanged.
		if(!playOn)
			return;
		
		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");

				// The step's candidate is set before the action runs, so it is already recorded if
				// the action then fails.
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				clickElement(identifier, value, displayName, "");

			} else {

				// Title and index are passed as null because these callers only receive id, name,
				// css, xpath and link.
				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);

				// The failure is reported through scriptStatus instead of being thrown, so the
				// caller returns normally and the exception is not propagated.
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				doubleClickElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				// The fallback records the action as click_element, not double_click, even though
				// the lookup asked for double_click.
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link,int seqNo, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;
		// The sequence number is stored on the driver before the lookup, so it is already set
		// whatever the outcome.
		moverseqno = seqNo;
		try {

			Properties candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");

				mouseOver(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				// The fallback action name here is mouse_over_test_play, which differs from the
				// mouse_over name passed to findValidCandidate.
				setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		} finally {

			// Runs on every path. The local action is never assigned in this method, so it is
			// always null when it reaches removeFromStep.
			removeFromStep(action);

		}

	}

	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				showContextMenu(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("context_menu", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				checkElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("check_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				uncheckElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				// Unlike most sibling methods, this fallback records no action via
				// setActionInTestPlay before reporting the failure.
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));

				LOG.log(Level.SEVERE, monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("focus", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				focus(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				// As with uncheck, no action is recorded on the fallback path here before the
				// failure is reported.
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));

				LOG.log(Level.SEVERE, monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type,
			String typeVal, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// The type and typeVal arguments are used only on the success path; the fallback
				// records the action without them.
				selectItem(identifier, value, type, typeVal, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("select_item", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setText test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// The text to enter is passed only to setText; the fallback action recorded below
				// does not carry it.
				setText(identifier, value, text, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys,
			String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				// The keys are passed only to typeKeys; the fallback records the action without
				// them.
				typeKeys(identifier, value, keys, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("type_keys", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

}
