/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: an
 * interactive shell session on a remote host. The bytes go through a transport provider (telnet
 * by default, ssh when setTransportProviderClassName names the ssh one); this class runs the
 * telnet login dialogue, waits for the first shell prompt (getInitialMessage) and sends commands
 * one at a time, reading each answer up to the next prompt (syncSend).
 */
package com.adventnet.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.adventnet.cli.transport.CLITransportProvider;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;

public class CLISession {

	private static final String DEFAULT_TRANSPORT = "com.adventnet.cli.transport.TelnetTransportProviderImpl";
	/** Milliseconds for connecting and for each step of the login. */
	private static final int LOGIN_TIMEOUT = 20000;
	/** A prompt counts once nothing more arrives for this many milliseconds. */
	private static final int QUIET = 150;

	private static boolean debug = false;

	private final Object protocolOptions;
	private final boolean pooling;
	private String transportProviderClassName = DEFAULT_TRANSPORT;
	private int debugLevel = 0;
	private CLITransportProvider transport;
	private OutputStream out;
	private boolean open = false;
	private String initialMessage = "";

	/** Text received and not yet taken; guarded by itself. */
	private final StringBuilder received = new StringBuilder();
	private long lastArrival = 0;
	private boolean ended = false;

	public CLISession(TelnetProtocolOptionsImpl options, boolean pooling) {
		this.protocolOptions = options;
		this.pooling = pooling;
	}

	public CLISession(SshProtocolOptionsImpl options, boolean pooling) {
		this.protocolOptions = options;
		this.pooling = pooling;
	}

	/** Class name of the CLITransportProvider to connect with. */
	public void setTransportProviderClassName(String className) {
		this.transportProviderClassName = className;
	}

	/** Prints the commands sent (and, at debug level 2 or more, the text received) of every session. */
	public static void setDebug(boolean on) {
		debug = on;
	}

	public void setDebugLevel(int level) {
		this.debugLevel = level;
	}

	public CLIResourceManager getResourceManager() {
		return CLIResourceManager.getInstance();
	}

	boolean isPooling() {
		return pooling;
	}

	String getRemoteHost() {
		if (protocolOptions instanceof TelnetProtocolOptionsImpl) {
			return ((TelnetProtocolOptionsImpl) protocolOptions).getRemoteHost();
		}
		if (protocolOptions instanceof SshProtocolOptionsImpl) {
			return ((SshProtocolOptionsImpl) protocolOptions).getRemoteHost();
		}
		return null;
	}

	private String getPrompt() {
		if (protocolOptions instanceof TelnetProtocolOptionsImpl) {
			return ((TelnetProtocolOptionsImpl) protocolOptions).getPrompt();
		}
		return ((SshProtocolOptionsImpl) protocolOptions).getPrompt();
	}

	/**
	 * Connects, logs in and waits for the first shell prompt. ConnectException when the host
	 * cannot be reached, LoginException when it refuses the login or shows no prompt.
	 */
	public synchronized void open() throws ConnectException, LoginException {
		if (protocolOptions == null) {
			throw new ConnectException("No protocol options given");
		}
		CLITransportProvider provider;
		try {
			provider = (CLITransportProvider) Class.forName(transportProviderClassName).newInstance();
		} catch (Exception e) {
			throw new ConnectException("Unusable transport provider " + transportProviderClassName + " : " + e, e);
		}
		CLIResourceManager.getInstance().register(this, getRemoteHost());
		boolean done = false;
		try {
			provider.open(protocolOptions, LOGIN_TIMEOUT);
			transport = provider;
			out = provider.getOutputStream();
			startReader(provider.getInputStream());
			if (protocolOptions instanceof TelnetProtocolOptionsImpl) {
				initialMessage = telnetLogin((TelnetProtocolOptionsImpl) protocolOptions);
			} else {
				initialMessage = await(new String[] { getPrompt() }, false, LOGIN_TIMEOUT);
				if (initialMessage == null) {
					throw new LoginException("No prompt \"" + getPrompt() + "\" from " + getRemoteHost() + " after login; received: " + pending());
				}
			}
			open = true;
			done = true;
		} finally {
			if (!done) {
				close();
			}
		}
	}

	private String telnetLogin(TelnetProtocolOptionsImpl options) throws ConnectException, LoginException {
		String host = options.getRemoteHost();
		if (await(new String[] { options.getLoginPrompt() }, false, LOGIN_TIMEOUT) == null) {
			throw new LoginException("No login prompt from " + host + "; received: " + pending());
		}
		send(options.getLoginName() == null ? "" : options.getLoginName(), false);
		if (await(new String[] { options.getPasswdPrompt() }, false, LOGIN_TIMEOUT) == null) {
			throw new LoginException("No password prompt from " + host + "; received: " + pending());
		}
		send(options.getPassword() == null ? "" : options.getPassword(), true);
		// a refused login ends in the next login prompt
		String text = await(new String[] { options.getPrompt(), options.getLoginPrompt() }, false, LOGIN_TIMEOUT);
		if (text == null) {
			throw new LoginException("No prompt \"" + options.getPrompt() + "\" from " + host + " after login; received: " + pending());
		}
		if (!endsWith(text, options.getPrompt())) {
			throw new LoginException("Login to " + host + " refused: " + text.trim().replaceAll("\\s+", " "));
		}
		return text;
	}

	/** What the host printed from the start of the login up to and including the first shell prompt. */
	public String getInitialMessage() {
		return initialMessage;
	}

	/**
	 * Sends the message's data as one line and reads the answer up to the message's prompt
	 * (without commandEcho the echoed line is cut, keeping its line break; without promptEcho the
	 * closing prompt is cut). IOException when no prompt comes within the request timeout.
	 */
	public CLIMessage syncSend(CLIMessage message) throws IOException {
		if (!open) {
			throw new IOException("The CLI session is not open");
		}
		String command = message.getData() == null ? "" : message.getData();
		String prompt = message.getCLIPrompt();
		if (prompt == null || rtrim(prompt).length() == 0) {
			prompt = getPrompt();
		}
		synchronized (received) {
			received.setLength(0);
		}
		try {
			send(command, false);
		} catch (ConnectException e) {
			throw new IOException(e.getMessage(), e);
		}
		String text = await(new String[] { prompt }, true, message.getRequestTimeout());
		if (text == null) {
			throw new IOException((ended ? "Connection closed" : "No prompt \"" + prompt.trim() + "\" within " + message.getRequestTimeout() + " ms")
					+ " after \"" + command + "\"; received: " + pending());
		}
		if (!message.isCommandEcho()) {
			int nl = text.indexOf('\n');
			text = text.substring(nl > 0 && text.charAt(nl - 1) == '\r' ? nl - 1 : nl);
		}
		if (!message.isPromptEcho()) {
			String t = rtrim(text);
			text = t.substring(0, t.length() - rtrim(prompt).length());
		}
		CLIMessage answer = new CLIMessage(text);
		answer.setCLIPrompt(prompt);
		return answer;
	}

	public void close() {
		CLITransportProvider t;
		synchronized (this) {
			t = transport;
			transport = null;
			open = false;
		}
		if (t != null) {
			t.close();
		}
		CLIResourceManager.getInstance().unregister(this);
	}

	private void send(String line, boolean secret) throws ConnectException {
		try {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new ConnectException("Cannot send to " + getRemoteHost() + " : " + e, e);
		}
		if (debug) {
			System.out.println("[CLISession " + getRemoteHost() + "] sent: " + (secret ? "********" : line));
		}
	}

	private void startReader(final InputStream in) {
		Thread reader = new Thread("CLISession reader " + getRemoteHost()) {
			public void run() {
				char[] buf = new char[8192];
				try {
					Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
					for (int n; (n = r.read(buf)) >= 0;) {
						synchronized (received) {
							received.append(buf, 0, n);
							lastArrival = System.currentTimeMillis();
							received.notifyAll();
						}
						if (debug && debugLevel >= 2) {
							System.out.print(new String(buf, 0, n));
						}
					}
				} catch (IOException e) {
					// connection closed
				} finally {
					synchronized (received) {
						ended = true;
						received.notifyAll();
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits until the text received and not yet taken ends (trailing blanks aside) with one of the
	 * markers and then nothing more arrives for QUIET ms, and takes it. With afterLine only the
	 * text after the first line break counts (the echoed command). Null when the time runs out or
	 * the connection ends first.
	 */
	private String await(String[] markers, boolean afterLine, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (received) {
			try {
				while (true) {
					long now = System.currentTimeMillis();
					if (matches(received.toString(), markers, afterLine)) {
						long quietLeft = lastArrival + QUIET - now;
						if (quietLeft <= 0 || ended || now >= end) {
							String text = received.toString();
							received.setLength(0);
							return text;
						}
						received.wait(quietLeft);
					} else if (ended || now >= end) {
						return null;
					} else {
						received.wait(end - now);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	private String pending() {
		synchronized (received) {
			return received.toString().trim();
		}
	}

	private static boolean matches(String text, String[] markers, boolean afterLine) {
		if (afterLine) {
			int nl = text.indexOf('\n');
			if (nl < 0) {
				return false;
			}
			text = text.substring(nl + 1);
		}
		for (String marker : markers) {
			if (marker != null && endsWith(text, marker)) {
				return true;
			}
		}
		return false;
	}

	/** True when text ends with the marker, trailing blanks of both aside; an empty marker matches any text. */
	private static boolean endsWith(String text, String marker) {
		String t = rtrim(text);
		String m = rtrim(marker);
		return m.length() == 0 ? t.length() > 0 : t.endsWith(m);
	}

	private static String rtrim(String s) {
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}
}
