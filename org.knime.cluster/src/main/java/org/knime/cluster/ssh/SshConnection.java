/*
 * Owns one SSH client, authenticates it from an SshConfiguration and shares it with one command
 * executor and one file transfer service. A semaphore limits how many sessions these run at once.
 * The constructor connects once to probe how many sessions the server allows and sizes the
 * semaphore by that count. establishConnection then opens the connection used for work. The
 * executor and the transfer service keep the client that is current when first requested, so they
 * should be requested after establishConnection and before close.
 */
package org.knime.cluster.ssh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.keyprovider.FileKeyProvider;
import net.schmizz.sshj.userauth.keyprovider.OpenSSHKeyFile;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.AuthPublickey;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.KnimeEncryption;

public class SshConnection {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(SshConnection.class);

	private SSHClient m_sshClient;

	private SshCommandExecutor m_commandExecutor;

	private SshFileTransferService m_fileTransferService;

	private final SshConfiguration m_configuration;

	private final Semaphore m_semaphore;

	/**
	 * Every release is delayed by this many milliseconds, so the next waiting caller starts at
	 * least that long after the previous session closed.
	 */
	private static final int MILLISECONDS_BEFORE_RELEASE = 100;

	protected SshConnection(final SshConfiguration configuration) {
		m_configuration = configuration;
		// Stays 1 if connecting or probing throws an IOException, so work then runs one session at
		// a time.
		int allowedParallelSessions = 1;
		try {
			establishConnection();
			allowedParallelSessions = testNumberOfAllowedParallelSessions(m_sshClient);
			close();
		} catch (IOException e) {
			// ignore and continue with the number of sessions known so far
		}
		// Shared by the executor and the transfer service; each of their operations holds one
		// permit for as long as its session or SFTP client is open.
		m_semaphore = new Semaphore(allowedParallelSessions) {
			private static final long serialVersionUID = -6269833416247889633L;

			@Override
			public void release() {
				// wait a little bit before actually releasing the permit
				try {
					Thread.sleep(MILLISECONDS_BEFORE_RELEASE);
				} catch (InterruptedException e) {
				}
				super.release();
			}
			@Override
			public void release(int permits) {
				// wait a little bit before actually releasing the permits
				try {
					Thread.sleep(MILLISECONDS_BEFORE_RELEASE);
				} catch (InterruptedException e) {
				}
				super.release(permits);
			}
		};
	}

	/**
	 * Test how many sessions can be opened in parallel.
	 */
	private static int testNumberOfAllowedParallelSessions(
			final SSHClient sshClient) {
		// Opens sessions until the server refuses one or 100 are open. A server that allows ten
		// fails on the eleventh start, giving a count of ten. All probe sessions are closed again
		// before returning.
		int i = 0;
		List<Session> openSessions = new ArrayList<>();
		try {
			while (i < 100) {
				openSessions.add(sshClient.startSession());
				i++;
			}
		} catch (ConnectionException | TransportException e) {
		}
		int sessions = openSessions.size();
		for (Session session : openSessions) {
			try {
				session.close();
			} catch (TransportException | ConnectionException e) {
			}
		}
		LOGGER.debug("Detected number of allowed SSH sessions: " + sessions);
		return sessions;
	}

	public SshCommandExecutor createCommandExecutor() {
		// Created once and cached, so later calls return the same executor, bound to the client of
		// the first call.
		if (m_commandExecutor == null) {
			m_commandExecutor = new SshCommandExecutor(m_sshClient, m_semaphore);
		}
		return m_commandExecutor;
	}

	public SshFileTransferService createFileTransferService() {
		if (m_fileTransferService == null) {
			m_fileTransferService = new SshFileTransferService(m_sshClient,
					m_semaphore);
		}
		return m_fileTransferService;
	}

	protected void establishConnection() throws IOException {
		// A new client replaces any earlier one; known host entries are loaded before connecting
		// so the server's host key can be checked, and compression is switched on only after
		// authentication.
		m_sshClient = new SSHClient();
		m_sshClient.loadKnownHosts();
		m_sshClient.connect(m_configuration.getHost());
		Vector<AuthMethod> authMethods = createAuthMethods();
		m_sshClient.auth(m_configuration.getUser(), authMethods);
		m_sshClient.useCompression();
	}

	public void close() throws IOException {
		LOGGER.debug("Close called.");
		if (m_sshClient != null) {
			m_sshClient.disconnect();
			m_sshClient = null;
		}
	}

	private Vector<AuthMethod> createAuthMethods() {
		// Public key authentication is added before password authentication, and with neither
		// option set the list is empty.
		Vector<AuthMethod> authMethods = new Vector<>();
		if (m_configuration.useKeyFile()) {
			FileKeyProvider key = new OpenSSHKeyFile();
			key.init(new File(m_configuration.getKeyFile()));
			authMethods.add(new AuthPublickey(key));
		}
		if (m_configuration.usePassword()) {
			AuthPassword authPassword = new AuthPassword(new PasswordFinder() {
				@Override
				public char[] reqPassword(Resource<?> resource) {
					try {
						// The password is decrypted only when the server asks for it; a failed
						// decryption is logged and null is returned as the password.
						return KnimeEncryption.decrypt(
								m_configuration.getEncryptedPassword())
								.toCharArray();
					} catch (Exception e) {
						LOGGER.error("Decryption of password failde.", e);
						return null;
					}
				}

				@Override
				public boolean shouldRetry(Resource<?> resource) {
					// Retry is not supported
					return false;
				}
			});
			authMethods.add(authPassword);
		}

		return authMethods;
	}

}
