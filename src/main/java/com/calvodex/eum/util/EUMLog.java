package com.calvodex.eum.util;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Agent logging over java.util.logging. Every logger (the modules used through log(module, msg)
 * as well as loggers other code takes with Logger.getLogger("URL") and the like) reaches the root
 * logger, where one handler routes each record by logger name to a file under
 * ${eum.home}/logs: module AGENT goes to agentlog0.txt, URL to urllog0.txt, and names holding a
 * dot (class names, libraries) go to defaultlog0.txt. Uses neither ObjectHolder nor Util, so it
 * can run before them.
 */
public class EUMLog {

	private static final String DEFAULT_MODULE = "default";

	/**
	 * The console streams as they were before initializeLog redirected System.out and System.err.
	 */
	private static final PrintStream ORIGINAL_OUT = System.out;
	private static final PrintStream ORIGINAL_ERR = System.err;

	/**
	 * Size limit of one log file in bytes and the number of files kept per module.
	 */
	private static final int FILE_LIMIT = 5 * 1024 * 1024;
	private static final int FILE_COUNT = 5;

	private static volatile boolean handlersInstalled = false;
	private static boolean streamsRedirected = false;
	private static ModuleRouter router = null;

	/**
	 * Sets up file logging and sends System.out and System.err through the "SYSOUT" logger.
	 * Calling it again has no further effect.
	 */
	public static synchronized void initializeLog() {
		installHandlers();
		if (streamsRedirected) {
			return;
		}
		PrintStreamFormatter out = new PrintStreamFormatter(ORIGINAL_OUT);
		out.setLogger(Logger.getLogger("SYSOUT"));
		PrintStreamFormatter err = new PrintStreamFormatter(ORIGINAL_ERR);
		err.setLogger(Logger.getLogger("SYSOUT"));
		System.setOut(out);
		System.setErr(err);
		streamsRedirected = true;
	}

	/**
	 * Logs the message at INFO under module "default".
	 */
	public static void log(String msg) {
		log(DEFAULT_MODULE, msg);
	}

	/**
	 * Logs the message at INFO in the module's log file. A null or empty module means "default".
	 */
	public static void log(String module, String msg) {
		installHandlers();
		if (module == null || module.trim().length() == 0) {
			module = DEFAULT_MODULE;
		}
		Logger.getLogger(module).info(msg);
	}

	/**
	 * Prints the line on the real console, even after System.out has been redirected.
	 */
	public static void consolePrintln(String msg) {
		ORIGINAL_OUT.println(msg);
		ORIGINAL_OUT.flush();
	}

	/**
	 * Returns the logger of the given name, whose records from now on are written to
	 * logs/&lt;fileName&gt;0.txt.
	 */
	public static Logger getnewLogger(String loggerName, String fileName) {
		installHandlers();
		if (loggerName == null || loggerName.trim().length() == 0) {
			loggerName = DEFAULT_MODULE;
		}
		if (router != null && fileName != null && fileName.trim().length() > 0) {
			router.setFileName(loggerName, fileName);
		}
		return Logger.getLogger(loggerName);
	}

	/**
	 * Creates the logs directory and puts the routing handler on the root logger in place of the
	 * console handler, once.
	 */
	private static void installHandlers() {
		if (handlersInstalled) {
			return;
		}
		synchronized (EUMLog.class) {
			if (!handlersInstalled) {
				setUpRootHandler();
				handlersInstalled = true;
			}
		}
	}

	private static void setUpRootHandler() {
		try {
			File dir = new File(getLogDirectory());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Logger root = Logger.getLogger("");
			Handler[] existing = root.getHandlers();
			for (int i = 0; i < existing.length; i++) {
				if (existing[i] instanceof java.util.logging.ConsoleHandler) {
					root.removeHandler(existing[i]);
				}
			}
			router = new ModuleRouter(dir);
			router.setErrorManager(new ConsoleErrorManager());
			root.addHandler(router);
		} catch (Exception e) {
			ORIGINAL_ERR.println("EUMLog : unable to set up log files : " + e);
		}
	}

	private static String getLogDirectory() {
		String home = System.getProperty("eum.home");
		if (home == null || home.trim().length() == 0) {
			home = ".";
		}
		return home + File.separator + "logs";
	}

	/**
	 * Turns a logger or file name into a plain file name part: letters, digits, '_' and '-'.
	 */
	private static String toFilePart(String name) {
		StringBuilder sb = new StringBuilder();
		String trimmed = name.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			char c = trimmed.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append('_');
			}
		}
		return sb.toString();
	}

	/**
	 * Root handler that keeps one FileHandler per log file and hands each record to the file of
	 * its logger name.
	 */
	private static class ModuleRouter extends Handler {

		private final File dir;
		private final HashMap<String, String> loggerFiles = new HashMap<String, String>();
		private final HashMap<String, FileHandler> fileHandlers = new HashMap<String, FileHandler>();
		private final Formatter formatter = new LineFormatter();

		ModuleRouter(File dir) {
			this.dir = dir;
		}

		synchronized void setFileName(String loggerName, String fileName) {
			loggerFiles.put(loggerName, toFilePart(fileName));
		}

		@Override
		public void publish(LogRecord record) {
			if (record == null || !isLoggable(record)) {
				return;
			}
			FileHandler handler = null;
			try {
				handler = getHandler(record.getLoggerName());
			} catch (Exception e) {
				reportError("Unable to open log file for " + record.getLoggerName(), e, ErrorManager.OPEN_FAILURE);
				return;
			}
			handler.publish(record);
			handler.flush();
		}

		private synchronized FileHandler getHandler(String loggerName) throws Exception {
			String file = loggerName == null ? null : loggerFiles.get(loggerName);
			if (file == null) {
				if (loggerName == null || loggerName.trim().length() == 0 || loggerName.indexOf('.') != -1) {
					file = DEFAULT_MODULE + "log";
				} else {
					file = toFilePart(loggerName).toLowerCase(Locale.ENGLISH) + "log";
				}
			}
			FileHandler handler = fileHandlers.get(file);
			if (handler == null) {
				String pattern = new File(dir, file + "%g.txt").getAbsolutePath();
				handler = new FileHandler(pattern, FILE_LIMIT, FILE_COUNT, true);
				handler.setFormatter(formatter);
				handler.setErrorManager(new ConsoleErrorManager());
				handler.setEncoding("UTF-8");
				fileHandlers.put(file, handler);
			}
			return handler;
		}

		@Override
		public synchronized void flush() {
			for (FileHandler handler : fileHandlers.values()) {
				handler.flush();
			}
		}

		@Override
		public synchronized void close() {
			for (FileHandler handler : fileHandlers.values()) {
				handler.close();
			}
			fileHandlers.clear();
		}
	}

	/**
	 * One line per record: time, level, logger name, thread id and message, followed by the stack
	 * trace when the record carries one.
	 */
	private static class LineFormatter extends Formatter {
		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", record.getMillis()));
			sb.append(" [").append(record.getLevel().getName()).append("]");
			sb.append(" [").append(record.getLoggerName()).append("]");
			sb.append(" [").append(record.getThreadID()).append("] ");
			sb.append(formatMessage(record));
			sb.append(System.getProperty("line.separator"));
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.flush();
				sb.append(sw.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * Reports handler failures on the original error stream, so a failing log file cannot loop
	 * back into the redirected System.err.
	 */
	private static class ConsoleErrorManager extends ErrorManager {
		@Override
		public synchronized void error(String msg, Exception ex, int code) {
			ORIGINAL_ERR.println("EUMLog : logging failure (" + code + ") : " + msg + (ex == null ? "" : " : " + ex));
		}
	}
}
