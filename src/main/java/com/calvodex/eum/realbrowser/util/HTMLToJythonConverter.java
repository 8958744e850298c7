/*
 * Turns a Selenium HTML test case into a Jython playback script plus metadata. The public method
 * parses the HTML, and getChildren walks the node tree, collecting one Properties per row: the
 * base URL from the head link first, then the script name, then one row per command. The private
 * overload walks that list in order, rewrites each command's locator and appends one script call
 * per command. getTarValue, getFormattedCandidates and escapeScriptString shape targets and values
 * for use inside double-quoted script arguments. The result is a Properties holding the script
 * text, base URL, think time, step URL map, error flag and the parsed rows.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.tags.HeadTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;

/**
 * Instances keep no state between calls; each conversion builds its own list, map and script
 * string.
 */
public class HTMLToJythonConverter {

	public static String mod = "RBM";

	/**
	 * Defaults isAddMonitor to false, so element actions use the candidate-based _test_play form.
	 */
	public Properties getJythonScript(String testCaseSource) {
		return getJythonScript(testCaseSource, false);
	}

	/**
	 * Parses a Selenium HTML test case and converts it into a Jython script.
	 *
	 * @param testCaseSource
	 * @param isAddMonitor
	 * @return the script properties, or null if parsing fails
	 */
	public Properties getJythonScript(String testCaseSource, boolean isAddMonitor) {
		try {
			// The parser reads the HTML source string directly; elements() yields the top-level
			// nodes, and each node's child list is then searched recursively.
			Parser parser = new Parser(testCaseSource);
			NodeIterator nodeIter = parser.elements();

			ArrayList<Properties> parsedTestCase = new ArrayList<Properties>();
			// parsing data
			while (nodeIter.hasMoreNodes()) {
				Node node = nodeIter.nextNode();
				NodeList nodeList = node.getChildren();

				// getChildren mutates and returns the same list, so rows accumulate across all
				// top-level nodes in document order; a null child list makes its loop throw, which
				// it catches and logs, adding nothing.
				parsedTestCase = getChildren(nodeList, parsedTestCase);
			}

			// create properties for jython scripts
			Properties props = getJythonScript(parsedTestCase, isAddMonitor);
			// The raw rows are stored next to the script; Properties accepts this non-String value
			// because put is inherited from Hashtable.
			props.put("parsedTestCase", parsedTestCase);
			return props;

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a row without BASE_URL, CN, CT or CV, lands here, and the
			// caller gets null rather than partial properties.
			return null;
		}
	}

	/**
	 * Relies on position: row 0 must carry BASE_URL, row 1 the script name, and every later row a
	 * command with CN, CT and CV; another order throws on the casts and trims.
	 */
	private Properties getJythonScript(ArrayList<Properties> parsedTestCase, boolean isAddMonitor) {
		Properties scriptProps = new Properties();
		HashMap<String, String> stepURLMapper = new HashMap<String, String>();
		boolean errorParsingScript = false;
		String baseURL = "";
		String jythonScript = "";

		// Starts at 10000 and only grows, to the largest numeric CM value of any newStep row.
		int thinkTime = 10000;
		int actionCount = 0;
		// String.matches must match the whole command name against this alternation, so a name
		// such as clickAt is not treated as an element action.
		String byRelatedActions = "click|clickAndWait|doubleClick|doubleClickAndWait|mouseOver|mouseOverAndWait|contextMenu|check|uncheck|focus|type|typeAndWait|select|selectAndWait";

		if (parsedTestCase != null) {
			boolean verifyStatus = false;
			for (int i = 0; i < parsedTestCase.size(); i++) {
				Properties stepProps = parsedTestCase.get(i);
				if (i == 0) {
					baseURL = ((String) stepProps.get("BASE_URL")).trim();
					if (baseURL.endsWith("/")) {
						baseURL = baseURL.substring(0, baseURL.length() - 1);
					}
				} else if (i == 1) {
					EUMLog.log(mod, "CreateRealBrowserTest : Script Name ====> " + stepProps.get("SCRIPT_NAME"));
				} else {
					String cmdName = ((String) stepProps.get("CN")).trim();
					// Backslashes are doubled before quotes are escaped; the reverse order would
					// also double the backslash added for each quote. For example, a"b becomes
					// a\"b.
					String cmdTar = ((String) stepProps.get("CT")).trim().replace("\\", "\\\\").replace("\"", "\\\"");
					String cmdTarCandidates = "";
					if (stepProps.get("CTC") != null) {
						cmdTarCandidates = ((String) stepProps.get("CTC")).trim().replace("\\", "\\\\").replace("\"",
								"\\\"");
					}

					String cmdMisc = "";
					String stepURL = "";
					String displayName = "";
					if (stepProps.get("CM") != null) {
						cmdMisc = (String) stepProps.get("CM");
					}
					if (stepProps.get("SURL") != null) {
						stepURL = (String) stepProps.get("SURL");
					}
					if (stepProps.get("DNAME") != null) {
						displayName = escapeScriptString((String) stepProps.get("DNAME"));
					}
					String cmdVal = ((String) stepProps.get("CV")).trim().replace("\\", "\\\\").replace("\"", "\\\"");
					// The locator type is read from the escaped, not yet rewritten target; unknown
					// prefixes give "".
					String tarValue = getTarValue(cmdTar);

					// wait for the page to load before running the next command
					if ((actionCount == 2 || verifyStatus)
							&& !cmdName.matches("chooseCancelOnNextConfirmation|assertConfirmation|assertAlert|"
									+ "answerOnNextPrompt|assertPrompt|authCredentials")) {
						jythonScript += "wait_for_page_to_load()\n";
						jythonScript += "verify_page_load_status()\n";
						verifyStatus = false;
					}

					if (cmdName.matches(byRelatedActions)) {
						// In monitor mode the target becomes "_by_<type>(\"<value>", so id=q gives
						// _by_id("q; the emitting branch closes the string and the call. An
						// unknown locator type sets the error flag and stops processing every
						// remaining row.
						if (isAddMonitor) {
							if (tarValue == null || tarValue.isEmpty()) {
								EUMLog.log(mod,
										"Error in parsing WebScript. Invalid tarValue - " + tarValue + ". cmdTar = " + cmdTar);
								errorParsingScript = true;
								break;
							} else if (tarValue.equals("xpath")) {
								if (cmdTar.indexOf("xpath=") != -1) {
									// "xpath=//a" loses its prefix, while a bare "//a" is kept
									// whole.
									cmdTar = "_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("xpath=") + 6);
								} else {
									cmdTar = "_by_" + tarValue + "(\"" + cmdTar;
								}
							} else {
								cmdTar = "_by_" + tarValue + "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1);
							}
						} else {
							// Outside monitor mode the recorded target is ignored, and every
							// locator candidate from the CTC column is passed instead.
							cmdTar = "_test_play(\"" + getFormattedCandidates(cmdTarCandidates);
						}
					} else if (cmdName.equals("selectWindow")) {
						if (cmdTar.indexOf("=") != -1) {
							// "name=main" becomes ("main; a target without "=" is used whole.
							cmdTar = "(\"" + cmdTar.substring(cmdTar.indexOf("=") + 1);
						} else {
							cmdTar = "(\"" + cmdTar;
						}
					} else if (cmdName.indexOf("verifyText") != -1) {
						cmdTar = tarValue + "(\"" + cmdTar;
					} else if (!cmdName.equals("open") && !cmdName.equals("openAndWait") && !cmdName.equals("newStep")) {
						// The locator type, usually "" for plain text targets, becomes the prefix,
						// so "Hello" yields ("Hello; open, openAndWait and newStep keep the bare
						// target.
						cmdTar = tarValue + "(\"" + cmdTar;
					}

					if (cmdName.equals("open") || cmdName.equals("openAndWait")) {
						// baseURL is escaped here because it was only trimmed; cmdTar was already
						// escaped.
						jythonScript += "load_page(\"" + escapeScriptString(baseURL) + cmdTar + "\")\n";
					} else if (cmdName.equals("newStep")) {
						actionCount = 0;
						jythonScript += "begin_step(\"" + cmdTar + "\")" + "\n";
						try {
							// The mapping is stored before CM is parsed, so a step keeps its URL
							// even when CM is not a number; keys are the escaped step names.
							stepURLMapper.put(cmdTar, stepURL);
							// A blank or non-numeric CM throws NumberFormatException, which is
							// logged and leaves thinkTime unchanged.
							int newThinkTime = Integer.parseInt(cmdMisc);
							EUMLog.log(mod, "CreateRealBrowserTest : Calculating thinkTime : thinkTime -> " + thinkTime
									+ ", newThinkTime -> " + newThinkTime);
							if (newThinkTime > thinkTime) {
								thinkTime = newThinkTime;
							}
						} catch (Exception e) {
							EUMLog.log(mod, "CreateRealBrowserTest : Exception while calculating thinkTime - " + e);
							EUMLog.log(mod, Util.getStackTrace(e));
						}
					} else if (cmdName.equals("click") || cmdName.equals("clickAndWait")) {
						// Closes the target's open string and call, e.g. click_element_by_id("q",
						// "Search").
						jythonScript += "click_element" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("doubleClick") || cmdName.equals("doubleClickAndWait")) {
						jythonScript += "double_click" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("select") || cmdName.equals("selectAndWait")) {
						// Reads the raw CV, not the escaped cmdVal. "label=Red" gives select_text
						// with "Red"; any other prefix leaves both the command and the value
						// empty.
						String selectProp = stepProps.getProperty("CV");
						String scriptCmd = "";
						String selectVal = "";

						if (selectProp.startsWith("label")) {
							scriptCmd = "select_text" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1);
						} else if (selectProp.startsWith("value")) {
							scriptCmd = "select_value" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1);
						} else if (selectProp.startsWith("index")) {
							scriptCmd = "select_index" + cmdTar;
							selectVal = selectProp.substring(selectProp.indexOf("=") + 1);
						}

						jythonScript += scriptCmd + "\", \"" + escapeScriptString(selectVal) + "\",\"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("mouseOver") || cmdName.equals("mouseOverAndWait")) {
						if (!isAddMonitor) {
							// Without monitor mode, the current actionCount is passed as an extra
							// argument.
							jythonScript += "mouse_over" + cmdTar + "\"," + actionCount + ", \"" + displayName + "\")" + "\n";
						} else {
							jythonScript += "mouse_over" + cmdTar + "\", \"" + displayName + "\")" + "\n";
						}
					} else if (cmdName.equals("contextMenu")) {
						jythonScript += "context_menu" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("check")) {
						jythonScript += "check" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("uncheck")) {
						jythonScript += "uncheck" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("focus")) {
						jythonScript += "focus" + cmdTar + "\", \"" + displayName + "\")" + "\n";
					} else if (cmdName.equals("type") || cmdName.equals("typeAndWait")) {
						// password values are encrypted for RB playback
						if (!cmdMisc.isEmpty() && cmdMisc.equals("isPassword")) {
							Encrypter encrypter = new Encrypter("DES", "<RB_ENCRYPTION_KEY>");
							jythonScript += "set_password" + cmdTar + "\",\"" + encrypter.encrypt(cmdVal) + "\", \"" + displayName
									+ "\")" + "\n";
						} else {
							jythonScript += "set_text" + cmdTar + "\",\"" + cmdVal + "\", \"" + displayName + "\")" + "\n";
						}
					} else if (cmdName.equals("authCredentials")) {
						Encrypter encrypter = new Encrypter("DES", "<RB_ENCRYPTION_KEY>");
						String authLine = "set_auth_credentials" + cmdTar + "\",\"" + cmdVal + "\",\""
								+ encrypter.encrypt(cmdMisc) + "\")" + "\n";
						// The line is prepended, so credentials are set before every earlier line,
						// such as the first load_page; CV stays in clear while CM is encrypted.
						jythonScript = authLine + jythonScript;
					} else if (cmdName.equals("selectFrame")) {
						jythonScript += "select_frame" + cmdTar + "\")" + "\n";
					} else if (cmdName.equals("selectWindow")) {
						String functionName = "select_window";
						// tarValue comes from the target before it was rewritten.
						if (tarValue.equals("name")) {
							functionName += "_by_name";
						} else {
							// any other locator selects the window by title
							functionName += "_by_title";
						}
						jythonScript += functionName + cmdTar + "\")" + "\n";
					} else if (cmdName.equals("close") || cmdName.equals("closeAndWait")) {
						jythonScript += "close_window()\n";
					} else if (cmdName.equals("verifyTextPresent")) {
						jythonScript += "assert_text_present" + cmdTar + "\",\"true\")" + "\n";
					} else if (cmdName.equals("verifyTextNotPresent")) {
						jythonScript += "assert_text_not_present" + cmdTar + "\",\"true\")" + "\n";
					} else if (cmdName.equals("assertTitle")) {
						// No script line is written for assertTitle, but actionCount still
						// advances.
						EUMLog.log(mod, "CreateRealBrowserTest : Assert Tile excluded");
						// alert handling
					} else if (cmdName.equals("chooseCancelOnNextConfirmation")) {
						jythonScript += "set_accept_next_alert(\"false\")\n";
						// At actionCount 2 the page wait would have been due, so this flag defers
						// it to the next command that is not an alert or prompt.
						if (actionCount == 2) {
							verifyStatus = true;
						}
					} else if (cmdName.equals("assertConfirmation")) {
						jythonScript += "assert_confirmation" + cmdTar + "\")" + "\n";
						if (actionCount == 2) {
							verifyStatus = true;
						}
					} else if (cmdName.equals("assertAlert")) {
						jythonScript += "assert_alert" + cmdTar + "\")" + "\n";
						if (actionCount == 2) {
							verifyStatus = true;
						}
					} else if (cmdName.equals("answerOnNextPrompt")) {
						jythonScript += "answer_on_next_prompt" + cmdTar + "\")" + "\n";
						if (actionCount == 2) {
							verifyStatus = true;
						}
					} else if (cmdName.equals("assertPrompt")) {
						jythonScript += "assert_prompt" + cmdTar + "\")" + "\n";
						if (actionCount == 2) {
							verifyStatus = true;
						}
					} else {
						EUMLog.log(mod, "CreateRealBrowserTest : UnIdentified Command ====> " + cmdName);
					}

					// Unrecognised commands are counted too, so they can occupy the position where
					// the wait is inserted.
					actionCount++;
				}
			}
		}

		// Values keep their Java types (Boolean, Integer, HashMap, String), so readers must cast
		// rather than use getProperty.
		scriptProps.put("errorParsingScript", errorParsingScript);
		scriptProps.put("baseURL", baseURL);
		scriptProps.put("thinkTime", thinkTime);
		scriptProps.put("stepURLMapper", stepURLMapper);
		scriptProps.put("jythonScript", jythonScript);

		return scriptProps;
	}

	private static ArrayList<Properties> getChildren(NodeList nodeList, ArrayList<Properties> parsedTestCase) {
		try {
			for (int k = 0; k < nodeList.size(); k++) {
				if (nodeList.elementAt(k) instanceof HeadTag) {
					NodeList nl = ((HeadTag) nodeList.elementAt(k)).getChildren();
					for (int i = 0; i < nl.size(); i++) {
						String txt = nl.elementAt(i).toHtml();
						// Only the first head child whose HTML starts with <link is used; later
						// links are skipped by the break.
						if (txt != null && txt.trim().startsWith("<link")) {
							txt = txt.trim();
							String baseUrl = txt.substring(txt.lastIndexOf("=") + 2, txt.lastIndexOf("\""));
							Properties props = new Properties();
							props.put("BASE_URL", baseUrl);
							parsedTestCase.add(props);
							break;
						}
					}
				} else if (nodeList.elementAt(k) instanceof TableTag) {
					TableTag tag = (TableTag) nodeList.elementAt(k);
					TableRow[] rows = tag.getRows();
					for (int j = 0; j < rows.length; j++) {
						TableRow tr = rows[j];

						Properties props = new Properties();
						TableColumn[] td = tr.getColumns();

						for (int k2 = 0; k2 < td.length; k2++) {
							// In the first row every column overwrites SCRIPT_NAME, so the last
							// column's text wins.
							if (j == 0) {
								props.put("SCRIPT_NAME", td[k2].toPlainTextString());
							} else if (k2 == 0) {
								// Columns after the seventh are ignored, and absent columns leave
								// their keys unset; a missing CN, CT or CV makes the conversion
								// fail later.
								props.put("CN", td[k2].toPlainTextString());
							} else if (k2 == 1) {
								props.put("CT", td[k2].toPlainTextString());
							} else if (k2 == 2) {
								props.put("CV", td[k2].toPlainTextString());
							} else if (k2 == 3) {
								props.put("CTC", td[k2].toPlainTextString());
							} else if (k2 == 4) {
								props.put("CM", td[k2].toPlainTextString());
							} else if (k2 == 5) {
								props.put("SURL", td[k2].toPlainTextString());
							} else if (k2 == 6) {
								props.put("DNAME", td[k2].toPlainTextString());
							}
						}

						parsedTestCase.add(props);
					}
				} else {
					// Nodes other than head and table tags are searched recursively with the same
					// list.
					getChildren(nodeList.elementAt(k).getChildren(), parsedTestCase);
				}
			}
		} catch (Exception e) {
			// An exception stops the walk but keeps any rows already added, so the caller receives
			// a partial list.
			EUMLog.log(mod, Util.getStackTrace(e));
		}

		return parsedTestCase;
	}

	/**
	 * Backslashes are replaced first, so the backslashes added for quotes and line breaks are not
	 * doubled again.
	 */
	private static String escapeScriptString(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String getTarValue(String cmdTar) {
		if (cmdTar != null) {
			cmdTar = cmdTar.trim();
			// Both link= and linktext= map to "linktext"; any other prefix, and null, fall through
			// to "".
			if (cmdTar.startsWith("id=")) {
				return "id";
			} else if (cmdTar.startsWith("name=")) {
				return "name";
			} else if (cmdTar.startsWith("link=") || cmdTar.startsWith("linktext=")) {
				return "linktext";
			} else if (cmdTar.startsWith("css=")) {
				return "css";
			} else if (cmdTar.startsWith("//") || cmdTar.startsWith("xpath=")) {
				return "xpath";
			}
		}
		return "";
	}

	private static String getFormattedCandidates(String candidates) {
		try {
			String id = "";
			String name = "";
			String css = "";
			String linkText = "";
			String xPath = "";
			String[] identifiers = candidates.split("#SEP#");
			for (String identifier : identifiers) {
				// Prefixes are matched on the untrimmed piece, and only "link=" is read, not
				// "linktext=". A later id, name, css or link replaces an earlier one, while every
				// xpath is kept behind a "#XPATH#" marker.
				if (identifier.trim().length() > 0) {
					if (identifier.startsWith("id=")) {
						id = identifier.substring(identifier.indexOf("=") + 1);
					} else if (identifier.startsWith("name=")) {
						name = identifier.substring(identifier.indexOf("=") + 1);
					} else if (identifier.startsWith("css=")) {
						css = identifier.substring(identifier.indexOf("=") + 1);
					} else if (identifier.startsWith("xpath=")) {
						xPath += "#XPATH#" + identifier.substring(identifier.indexOf("=") + 1);
					} else if (identifier.startsWith("link=")) {
						linkText = identifier.substring(identifier.indexOf("=") + 1);
					}
				}
			}

			// Example: "id=q#SEP#xpath=//a#SEP#xpath=//b" gives q","","","#XPATH#//a#XPATH#//b",";
			// the caller supplies the outer quotes, producing
			// _test_play("q","","","#XPATH#//a#XPATH#//b","".
			candidates = id + "\",\"" + name + "\",\"" + css + "\",\"" + xPath + "\",\"" + linkText;
			return candidates;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when the try block threw.
		return null;
	}
}
