/*
 * Stand-in for the outside CLI library (com.adventnet.cli), which no registry serves: the ssh
 * transport, handing on to JSch (com.github.mwiede:jsch): password or private key login, then an
 * interactive shell on a "dumb" pseudo terminal.
 */
package com.adventnet.cli.transport.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.adventnet.cli.transport.CLITransportProvider;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class SshTransportProviderImpl implements CLITransportProvider {

	private Session session;
	private ChannelShell channel;
	private InputStream in;
	private OutputStream out;

	public void open(Object protocolOptions, int timeout) throws ConnectException, LoginException {
		if (!(protocolOptions instanceof SshProtocolOptionsImpl)) {
			throw new ConnectException("The ssh transport needs SshProtocolOptionsImpl, not " + protocolOptions);
		}
		SshProtocolOptionsImpl options = (SshProtocolOptionsImpl) protocolOptions;
		String target = options.getLoginName() + "@" + options.getRemoteHost() + ":" + options.getRemotePort();
		JSch jsch = new JSch();
		if (options.getPrivateKeyFile() != null) {
			try {
				jsch.addIdentity(options.getPrivateKeyFile().getAbsolutePath());
			} catch (JSchException e) {
				throw new LoginException("Unusable private key " + options.getPrivateKeyFile() + " : " + e.getMessage(), e);
			}
		}
		try {
			session = jsch.getSession(options.getLoginName(), options.getRemoteHost(), options.getRemotePort());
			// the agent keeps no known-hosts file, so host keys are taken as offered
			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", "publickey,password");
			if (options.getPassword() != null) {
				session.setPassword(options.getPassword());
			}
			session.connect(timeout);
		} catch (JSchException e) {
			close();
			// JSch reports a refused login as "Auth fail ...", "Auth cancel ..." or "Auth partial ..."
			if (e.getMessage() != null && e.getMessage().startsWith("Auth")) {
				throw new LoginException("Login to " + target + " refused: " + e.getMessage(), e);
			}
			throw new ConnectException("Cannot connect to " + target + " : " + e.getMessage(), e);
		}
		try {
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPtyType("dumb", COLUMNS, ROWS, 0, 0);
			in = channel.getInputStream();
			out = channel.getOutputStream();
			channel.connect(timeout);
		} catch (JSchException | IOException e) {
			close();
			throw new ConnectException("No shell on " + target + " : " + e.getMessage(), e);
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		if (channel != null) {
			channel.disconnect();
		}
		if (session != null) {
			session.disconnect();
		}
	}
}
