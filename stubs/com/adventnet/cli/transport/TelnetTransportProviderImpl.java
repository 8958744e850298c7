/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: the telnet
 * transport, handing on to commons-net's TelnetClient with a "dumb" terminal. The login dialogue
 * itself is run by CLISession over the streams.
 */
package com.adventnet.cli.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

public class TelnetTransportProviderImpl implements CLITransportProvider {

	private TelnetClient client;

	public void open(Object protocolOptions, int timeout) throws ConnectException, LoginException {
		if (!(protocolOptions instanceof TelnetProtocolOptionsImpl)) {
			throw new ConnectException("The telnet transport needs TelnetProtocolOptionsImpl, not " + protocolOptions);
		}
		TelnetProtocolOptionsImpl options = (TelnetProtocolOptionsImpl) protocolOptions;
		client = new TelnetClient("dumb");
		try {
			client.addOptionHandler(new TerminalTypeOptionHandler("dumb", false, false, true, false));
			client.addOptionHandler(new EchoOptionHandler(false, false, false, true));
			client.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
			client.addOptionHandler(new WindowSizeOptionHandler(COLUMNS, ROWS, true, false, true, false));
		} catch (Exception e) {
			throw new ConnectException("Telnet options not accepted: " + e.getMessage(), e);
		}
		client.setConnectTimeout(timeout);
		try {
			client.connect(options.getRemoteHost(), options.getRemotePort());
		} catch (IOException e) {
			throw new ConnectException("Cannot connect to " + options.getRemoteHost() + ":" + options.getRemotePort() + " : " + e, e);
		}
	}

	public InputStream getInputStream() {
		return client.getInputStream();
	}

	public OutputStream getOutputStream() {
		return client.getOutputStream();
	}

	public void close() {
		try {
			if (client != null && client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
			// already gone
		}
	}
}
