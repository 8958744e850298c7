/*
 * Stand-in for the outside JSErrorCollector library (net.jsourcerer.webdriver.jserrorcollector),
 * which no registry serves: reads the JavaScript errors of the current page from
 * window.JSErrorCollector_errors when a page or extension collects them there, else from the
 * SEVERE script-error entries of the browser log. No Firefox extension is added.
 */
package net.jsourcerer.webdriver.jserrorcollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;

public class JavaScriptError {

	// browser log message of a script error: "<source> <line>:<column> <message>", line and column
	// counted from 0; resource load failures ("<url> - Failed to load resource...") do not match
	private static final Pattern LOG_MESSAGE = Pattern.compile("^(\\S+) (\\d+)(?::\\d+)? (.*)$", Pattern.DOTALL);

	private final String errorMessage;
	private final String sourceName;
	private final int lineNumber;

	JavaScriptError(String errorMessage, String sourceName, int lineNumber) {
		this.errorMessage = errorMessage;
		this.sourceName = sourceName;
		this.lineNumber = lineNumber;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * The collector extension is not available; the profile is left as it is.
	 */
	public static void addExtension(FirefoxProfile profile) throws IOException {
	}

	public static List<JavaScriptError> readErrors(WebDriver driver) {
		List<JavaScriptError> errors = new ArrayList<JavaScriptError>();
		Object collected = null;
		try {
			collected = ((JavascriptExecutor) driver).executeScript(
					"return window.JSErrorCollector_errors ? window.JSErrorCollector_errors.pump() : null;");
		} catch (Exception e) {
			collected = null;
		}
		if (collected instanceof List) {
			for (Object o : (List<?>) collected) {
				if (o instanceof Map) {
					Map<?, ?> m = (Map<?, ?>) o;
					errors.add(new JavaScriptError(String.valueOf(m.get("errorMessage")), String.valueOf(m.get("sourceName")),
							toInt(m.get("lineNumber"))));
				}
			}
			return errors;
		}
		for (LogEntry entry : driver.manage().logs().get(LogType.BROWSER)) {
			if (!"SEVERE".equals(entry.getLevel().getName())) {
				continue;
			}
			Matcher m = LOG_MESSAGE.matcher(entry.getMessage());
			if (m.matches()) {
				errors.add(new JavaScriptError(m.group(3), m.group(1), Integer.parseInt(m.group(2)) + 1));
			}
		}
		return errors;
	}

	private static int toInt(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return errorMessage + " [" + sourceName + ":" + lineNumber + "]";
	}
}
