/*
 * Rewrites browser playback script files so that a step whose element lookup failed uses a
 * replacement locator, sends plain-text error mails over SMTPS, and expands "${random(...)}" and
 * "${time(...)}" placeholders into concrete values. updateRealBrowserScript reads the whole file
 * into memory, applies each property set in list order, with each pass working on the previous
 * pass's output, then writes the result back over the same file; a failure while reading, writing
 * or in between deletes the file. checkFunction is the entry point for placeholders:
 * getDollorMethods cuts out the braced text and setMethodValues dispatches on its name to
 * getRandomNumber or getCurrentTime. All members are static and share only the logger and the
 * fallback date pattern.
 */
package com.calvodex.eum.realbrowser.util;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class RealBrowserUtil {
	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	/**
	 * Fallback pattern used by getCurrentTime when applying the offsets or the caller's pattern
	 * throws, so a bad pattern still yields today's date.
	 */
	private static String standardDateFormat = "yyyy-MM-dd";

	/**
	 * monitorId only appears in log messages. When updateIntelligentPlayCandidatesStatus is false,
	 * the update_intelligent_play_candidates("true") marker is written as the first line of the
	 * output file; when true, no marker is written.
	 */
	@SuppressWarnings({ "unused", "null" })
	public static void updateRealBrowserScript(String monitorId,
			String scriptFileName,
			ArrayList<Properties> updateScriptPropsList, boolean updateIntelligentPlayCandidatesStatus) {
		try {
			StringBuffer fileContent = new StringBuffer();
			FileInputStream fstream = null;
			BufferedReader br = null;
			try {
				// Every line read gets a "\n" appended, so the split on "\n" further down recovers
				// the same lines.
				fstream = new FileInputStream(scriptFileName);
				while (fstream.available() != 0) {
					br = new BufferedReader(new InputStreamReader(fstream, Charset.forName("UTF-8")));
					String line = "";
					while ((line = br.readLine()) != null) {
						fileContent.append(line).append("\n");
					}
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "RealBrowserUtil - updateRealBrowserScript("
						+ monitorId + "-" + scriptFileName + ") : Exception occured while reading file for parsing - "
						+ e);
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
				// A read failure deletes the script, but execution still continues to the rewrite
				// and write steps with whatever content was collected.
				new File(scriptFileName).delete();
			} finally {
				try {
					if (fstream != null) {
						fstream.close();
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, Util.getStackTrace(e));
				}
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, Util.getStackTrace(e));
				}
			}
			// fileContent is replaced at the end of each pass, so a later property set sees the
			// edits made by earlier ones. A null list or a null failedAction or
			// failedIdentifierType throws NullPointerException, which the outer handler catches,
			// and the file is then deleted.
			for (Properties updateScriptProps : updateScriptPropsList) {
				String stepId = updateScriptProps.getProperty("stepId");
				String failedAction = updateScriptProps.getProperty("failedAction");// type
																					// of
																					// failed
																					// action
				String failedIdentifierType = updateScriptProps.getProperty("failedIdentifierType");// identifier_type
				String failedIdentifierValue = updateScriptProps.getProperty("failedIdentifierValue");// identifier_value
				String newId = updateScriptProps.getProperty("id");// newID
				// Blank values count as absent, so they can never be chosen as a replacement
				// locator below.
				if (newId != null && newId.trim().length() == 0) {
					newId = null;
				}
				String newName = updateScriptProps.getProperty("name");// newName
				if (newName != null && newName.trim().length() == 0) {
					newName = null;
				}
				String newCss = updateScriptProps.getProperty("css");// newCss
				if (newCss != null && newCss.trim().length() == 0) {
					newCss = null;
				}
				String newLinktext = updateScriptProps.getProperty("linktext");// newLinktext
				if (newLinktext != null && newLinktext.trim().length() == 0) {
					newLinktext = null;
				}
				String newXpath = updateScriptProps.getProperty("xpath");// newXpath
				if (newXpath != null && newXpath.trim().length() == 0) {
					newXpath = null;
				}
				String intelligentPlayCandidates = null;
				// Read with get and cast rather than getProperty, so a non-String value throws
				// ClassCastException into the outer handler.
				if (updateScriptProps.get("intelligentPlayCandidates") != null) {
					intelligentPlayCandidates = (String) updateScriptProps
							.get("intelligentPlayCandidates");
				}
						
				// Maps the reported action name to the script's command prefix. Any action not
				// listed is used as it is.
				if (failedAction.equals("click_element")) {
					failedAction = "click_element_by_";
				}else if (failedAction.equals("double_click")) {
					failedAction = "double_click_by_";
				}else if (failedAction.equals("mouseOver")) {
					failedAction = "mouse_over_by_";
				}else if (failedAction.equals("showContextMenu")) {
					failedAction = "context_menu_by_";
				}else if (failedAction.equals("checkElement")) {
					failedAction = "check_by_";
				}else if (failedAction.equals("uncheckElement")) {
					failedAction = "uncheck_by_";
				}else if (failedAction.equals("focus")) {
					failedAction = "focus_by_";
				}else if (failedAction.equals("set_text")) {
					failedAction = "set_text_by_";
				}else if (failedAction.equals("typeKeys")) {
					failedAction = "type_keys_by_";
				}else if (failedAction.equals("set_password")) {
					failedAction = "set_password_by_";
				}

				// The opening quote is left unclosed so that it works as a prefix match: action
				// click_element, type id, value login gives click_element_by_id("login". An
				// unrecognized type leaves this empty, and every line starts with the empty
				// string.
				String failedcommand = "";
				if (failedIdentifierType.equals("id")) {
					failedcommand = failedAction + "id(\""
							+ failedIdentifierValue + "\"";
				} else if (failedIdentifierType.equals("name")) {
					failedcommand = failedAction + "name(\""
							+ failedIdentifierValue + "\"";
				} else if (failedIdentifierType.equals("linktext")) {
					failedcommand = failedAction + "linktext(\""
							+ failedIdentifierValue + "\"";
				} else if (failedIdentifierType.equals("css")) {
					failedcommand = failedAction + "css(\""
							+ failedIdentifierValue + "\"";
				} else if (failedIdentifierType.equals("xpath")) {
					failedcommand = failedAction + "xpath(\""
							+ failedIdentifierValue + "\"";
				}

				StringBuffer scriptContent = new StringBuffer();
				boolean updateCurrentStep = false;
				// Lines from the marker prefix check below are tested one at a time; the flag set
				// by the matching begin_step stays on until a line in that step is rewritten.
				String[] lines = fileContent.toString().split("\n");
				for (String line : lines) {
					// The marker line is dropped on every pass and is only added back at write
					// time. If the list is empty, no pass runs, so existing markers stay and
					// another one may be prepended.
					if (!line.equals("update_intelligent_play_candidates(\"true\")")) {
						// The closing quote after stepId makes the match exact: step "1" matches
						// begin_step("1" but not begin_step("10".
						if (line.startsWith("begin_step(\"" + stepId + "\"")) {
							updateCurrentStep = true;
						}
						// Only the first line in the step that starts with failedcommand is
						// rewritten. Clearing the flag makes every later line, including repeats,
						// copy through unchanged. If no new identifier is available, the line is
						// kept as it is.
						if (updateCurrentStep && line.startsWith(failedcommand)) {
							updateCurrentStep = false;
							// The failed identifier type is tried first, then the others in the
							// order id, name, css, linktext, xpath. For example, a failed css
							// lookup with only a new name and xpath supplied picks name.
							String identifierTypeToBeUpdated = null;// new
																	// identifier_type
																	// to be
																	// updated
							String identifierValueToBeUpdated = null;// new
																		// identifier_value
																		// to be
																		// updated
							if (failedIdentifierType.equals("id")) {
								if (newId != null) {
									identifierTypeToBeUpdated = "id";
									identifierValueToBeUpdated = newId;
								} else if (newName != null) {
									identifierTypeToBeUpdated = "name";
									identifierValueToBeUpdated = newName;
								} else if (newCss != null) {
									identifierTypeToBeUpdated = "css";
									identifierValueToBeUpdated = newCss;
								} else if (newLinktext != null) {
									identifierTypeToBeUpdated = "linktext";
									identifierValueToBeUpdated = newLinktext;
								} else if (newXpath != null) {
									identifierTypeToBeUpdated = "xpath";
									identifierValueToBeUpdated = newXpath;
								}
							} else if (failedIdentifierType.equals("name")) {
								if (newName != null) {
									identifierTypeToBeUpdated = "name";
									identifierValueToBeUpdated = newName;
								} else if (newId != null) {
									identifierTypeToBeUpdated = "id";
									identifierValueToBeUpdated = newId;
								} else if (newCss != null) {
									identifierTypeToBeUpdated = "css";
									identifierValueToBeUpdated = newCss;
								} else if (newLinktext != null) {
									identifierTypeToBeUpdated = "linktext";
									identifierValueToBeUpdated = newLinktext;
								} else if (newXpath != null) {
									identifierTypeToBeUpdated = "xpath";
									identifierValueToBeUpdated = newXpath;
								}
							} else if (failedIdentifierType.equals("css")) {
								if (newCss != null) {
									identifierTypeToBeUpdated = "css";
									identifierValueToBeUpdated = newCss;
								} else if (newId != null) {
									identifierTypeToBeUpdated = "id";
									identifierValueToBeUpdated = newId;
								} else if (newName != null) {
									identifierTypeToBeUpdated = "name";
									identifierValueToBeUpdated = newName;
								} else if (newLinktext != null) {
									identifierTypeToBeUpdated = "linktext";
									identifierValueToBeUpdated = newLinktext;
								} else if (newXpath != null) {
									identifierTypeToBeUpdated = "xpath";
									identifierValueToBeUpdated = newXpath;
								}
							} else if (failedIdentifierType.equals("linktext")) {
								if (newLinktext != null) {
									identifierTypeToBeUpdated = "linktext";
									identifierValueToBeUpdated = newLinktext;
								} else if (newId != null) {
									identifierTypeToBeUpdated = "id";
									identifierValueToBeUpdated = newId;
								} else if (newName != null) {
									identifierTypeToBeUpdated = "name";
									identifierValueToBeUpdated = newName;
								} else if (newCss != null) {
									identifierTypeToBeUpdated = "css";
									identifierValueToBeUpdated = newCss;
								} else if (newXpath != null) {
									identifierTypeToBeUpdated = "xpath";
									identifierValueToBeUpdated = newXpath;
								}
							} else if (failedIdentifierType.equals("xpath")) {
								if (newXpath != null) {
									identifierTypeToBeUpdated = "xpath";
									identifierValueToBeUpdated = newXpath;
								} else if (newId != null) {
									identifierTypeToBeUpdated = "id";
									identifierValueToBeUpdated = newId;
								} else if (newName != null) {
									identifierTypeToBeUpdated = "name";
									identifierValueToBeUpdated = newName;
								} else if (newCss != null) {
									identifierTypeToBeUpdated = "css";
									identifierValueToBeUpdated = newCss;
								} else if (newLinktext != null) {
									identifierTypeToBeUpdated = "linktext";
									identifierValueToBeUpdated = newLinktext;
								}
							}
							// Backslashes are escaped before quotes, so the backslashes added for
							// quotes are not doubled: a"b\c becomes a\"b\\c.
							if(identifierTypeToBeUpdated != null && identifierValueToBeUpdated != null && intelligentPlayCandidates != null){
								identifierValueToBeUpdated = identifierValueToBeUpdated.trim()
										.replace("\\", "\\\\").replace("\"", "\\\"");
								intelligentPlayCandidates = intelligentPlayCandidates.trim()
										.replace("\\", "\\\\").replace("\"", "\\\"");
								// Keeps the text between the old locator and the first "#SEP# in
								// the line, drops everything from there on, and closes with the
								// escaped candidates in quotes. A line without "#SEP# makes
								// substring throw StringIndexOutOfBoundsException, which the outer
								// handler catches by deleting the file.
								scriptContent.append(failedAction
										+ identifierTypeToBeUpdated
										+ "(\""
										+ identifierValueToBeUpdated
										+ "\""
										+ line.substring(line.indexOf(failedcommand)
												+ failedcommand.length(), line.indexOf("\"#SEP#")))
										.append("\"").append(intelligentPlayCandidates).append("\")\n");
							}else if (identifierTypeToBeUpdated != null && identifierValueToBeUpdated != null) {
								// Without candidates, everything after the old locator, including
								// any old candidate text, is copied unchanged behind the new one.
								identifierValueToBeUpdated = identifierValueToBeUpdated.trim().replace("\\",
										"\\\\").replace("\"", "\\\"");
								scriptContent
										.append(failedAction
												+ identifierTypeToBeUpdated
												+ "(\""
												+ identifierValueToBeUpdated
												+ "\""
												+ line.substring(line.indexOf(failedcommand)
														+ failedcommand.length())).append("\n");
							} else {
								scriptContent.append(line).append("\n");
							}
						} else {
							scriptContent.append(line).append("\n");
						}
					}
				}
				// This pass's output becomes the input for the next property set.
				fileContent = new StringBuffer(scriptContent);
			}
			Writer fileWritter = null;
			try {
				// Overwrites the original file in UTF-8, the same encoding used for reading.
				fileWritter = new OutputStreamWriter(new FileOutputStream(new File(scriptFileName)), Charset.forName("UTF-8"));
				if(!updateIntelligentPlayCandidatesStatus){
					fileWritter.write("update_intelligent_play_candidates(\"true\")\n" + fileContent.toString());
				}else{
					fileWritter.write(fileContent.toString());
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, "RealBrowserUtil - updateRealBrowserScript("
						+ monitorId
						+ "-"
						+ scriptFileName
						+ ") : Exception occured while writing file to local disk "
						+ e);
				LOG.log(Level.SEVERE, Util.getStackTrace(e));
				// A write failure deletes the partly written file rather than leaving it.
				new File(scriptFileName).delete();
			} finally {
				try {
					if (fileWritter != null) {
						fileWritter.close();
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, Util.getStackTrace(e));
				}
			}
		} catch (Exception e) {
			// Catches anything the inner handlers did not, such as the NullPointerException or
			// ClassCastException noted above. The script is deleted so no half-processed version
			// remains.
			LOG.log(Level.SEVERE,
					"RealBrowserUtil - updateRealBrowserScript("
							+ scriptFileName + ") : Exception occured - " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			new File(scriptFileName).delete();
		}
	}

	/**
	 * Failures are only logged and never reach the caller. toEmailIds is a comma-separated list of
	 * addresses.
	 */
	public static void sendErrorReport(String subject, String content,
			String toEmailIds) {
		try {
			LOG.log(Level.SEVERE, "Sending Error mail with subject : "
					+ subject + ", to : " + toEmailIds + ", with Content : "
					+ content);
			// Keys use the mail.smtps prefix because JavaMail reads mail.<protocol>.* settings for
			// the smtps transport requested below. Timeouts are in milliseconds.
			Properties mailProps = new Properties();
			mailProps.put("mail.smtps.host", "smtp.zoho.com");
			mailProps.put("mail.smtps.port", 465);
			mailProps.put("mail.smtps.timeout", 30000);
			mailProps.put("mail.smtps.connectiontimeout", 30000);
			mailProps.put("mail.smtps.auth", "true");
			mailProps.put("mail.smtps.user", "smtp.zoho.com");
			mailProps.put("mail.smtps.starttls.enable", "true");
			mailProps.put("mail.smtps.socketFactory.port", "465");
			mailProps.put("mail.smtps.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			mailProps.put("mail.smtps.socketFactory.fallback", "false");
			mailProps.setProperty("mail.smtps.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			Session mailSession = Session.getInstance(mailProps);
			Transport transport = mailSession.getTransport("smtps");
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			message.setContent(content, "text/plain");
			message.setFrom(new InternetAddress("error.reporter@mailer.example"));
			// The split does no trimming; an address that InternetAddress rejects throws, so no
			// mail is sent to anyone.
			for (String emails : toEmailIds.split(",")) {
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(emails));
			}
			// Host, port and credentials are given explicitly to connect rather than being taken
			// from the session properties.
			transport.connect("smtp.zoho.com", 465, "error.reporter@mailer.example",
					"YOUR_SMTP_PASSWORD");
			transport.sendMessage(message,
					message.getRecipients(Message.RecipientType.TO));
			transport.close();
			LOG.log(Level.SEVERE, "Error Mail Sent successfully sucessfully");
		} catch (Exception e) {
			LOG.log(Level.SEVERE,
					"Exception occured while sending error mail :" + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
		}
	}
	
	/**
	 * Only values beginning with "${random" or "${time" are expanded; anything else is returned
	 * unchanged. A null value throws NullPointerException.
	 */
	public static String checkFunction(String value){
		if (value.startsWith("${random") || value.startsWith("${time")) {
			value = getDollorMethods(value);
		}
		return value;
	}

	private static String getDollorMethods(String value) {
		// Takes the text from just after "$" through the first "}": ${random(1,5)} becomes
		// {random(1,5)}. Any text after that brace is dropped.
		String varMethod = value.substring(1, value.indexOf("}") + 1);
		String dynamicValues = setMethodValues(varMethod);
		return dynamicValues;
	}

	private static String setMethodValues(String method) {
		// The name is the text between "{" and the first "(". The argument is the text from after
		// that "(" up to the last two characters, dropping ")}": {random(1,5)} gives random and
		// 1,5.
		String methodName = method.substring(1, method.indexOf("("));
		String replaceableValue = "";
		String methodValue = method.substring(method.indexOf("(") + 1,
				method.length() - 2);
		if (methodName.equalsIgnoreCase("random")) {
			replaceableValue = getRandomNumber(methodValue);
		} else if (methodName.equalsIgnoreCase("time")) {
			replaceableValue = getCurrentTime(methodValue);
		}else{
			// Unrecognized names come back as the braced text without the "$": ${randomly(1)}
			// returns {randomly(1)}.
			return method;
		}
		return replaceableValue;
	}

	private static String getRandomNumber(String values) {
		// Both bounds are inclusive: 1,5 gives nextInt(5) + 1, so a value from 1 to 5. A missing
		// or non-numeric bound, including one with a space such as " 5", throws to the caller. If
		// the upper bound is less than the lower, nextInt gets a bound of zero or less and throws
		// IllegalArgumentException.
		String[] numbers = values.split(",");
		int lowernumber = Integer.parseInt(numbers[0]);
		int uppernumber = Integer.parseInt(numbers[1]);
		Random r = new Random();
		int numb = r.nextInt((uppernumber - lowernumber) + 1) + lowernumber;
		return String.valueOf(numb);
	}
	
	private static String getCurrentTime(String dateFormat) {
		String customValues = null;
		int customDate = 0;
		int customMonth = 0;
		int customYear = 0;
		String time = null;
		// The argument has the form pattern)#(offsets. For ${time(dd/MM/yyyy)#(2d,1m)} it arrives
		// as dd/MM/yyyy)#(2d,1m. Without a "#", tokens[1] throws and the exception is printed;
		// dateFormat was already set, so only customValues stays null.
		String[] tokens = dateFormat.split("#");
		try {
			dateFormat = tokens[0].trim();
			customValues = tokens[1].trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		Date todayDate = calendar.getTime();
		if (customValues != null) {
			// Removes the ")" left at the end of the pattern and everything up to "(" in the
			// offsets, giving dd/MM/yyyy and 2d,1m.
			dateFormat = dateFormat.substring(0, dateFormat.length() - 1);
			customValues = customValues.substring(
					customValues.indexOf("(") + 1, customValues.length());
			LOG.log(Level.SEVERE, "dateFormat after split : " + dateFormat);
			LOG.log(Level.SEVERE, "customValues after split : " + customValues);
			StringTokenizer dateTokenizer = new StringTokenizer(customValues,
					",");
			while (dateTokenizer.hasMoreTokens()) {
				String currentToken = dateTokenizer.nextToken().toLowerCase()
						.trim();
				// The letters are checked in the order y, m, d, and only the number before the
				// letter is parsed, so 2d sets a two-day offset. A later token for the same unit
				// replaces an earlier one, and a token without any of the three letters is
				// ignored. A non-numeric prefix throws NumberFormatException, which is not caught
				// here.
				if (currentToken.contains("y")) {
					customYear = Integer.parseInt(currentToken.split("y")[0]);
				} else if (currentToken.contains("m")) {
					customMonth = Integer.parseInt(currentToken.split("m")[0]);
				} else if (currentToken.contains("d")) {
					customDate = Integer.parseInt(currentToken.split("d")[0]);
				}
			}
		}
		LOG.log(Level.SEVERE, "customDate in getCurrentTime : " + customDate);
		LOG.log(Level.SEVERE, "customMonth in getCurrentTime : " + customMonth);
		LOG.log(Level.SEVERE, "customYear in getCurrentTime : " + customYear);
		try {
			// Days are added before months, and that order matters at month ends: in a non-leap
			// year, 30 January plus 1d and 1m gives 31 January, then 28 February.
			calendar.add(Calendar.DAY_OF_MONTH, customDate);
			calendar.add(Calendar.MONTH, customMonth);
			calendar.add(Calendar.YEAR, customYear);
			todayDate = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);
			time = format.format(todayDate);
		} catch (Exception e) {
			todayDate = Calendar.getInstance().getTime();
			SimpleDateFormat format = new SimpleDateFormat(standardDateFormat);
			time = format.format(todayDate);
		}
		LOG.log(Level.SEVERE, "WSMDataCollector.getCurrentTime : Final Date is : " + time);
		return time;
	}

}
