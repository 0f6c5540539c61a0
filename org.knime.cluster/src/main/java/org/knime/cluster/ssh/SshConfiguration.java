/*
 * Holds the settings for an SSH login, moves them to and from a KNIME config, and opens a
 * connection from them. load reads all six keys, and save checks the values before writing them
 * back. openConnection hands this object to SshConnection, which reads the host, user and
 * credentials while connecting. The settings must therefore be set or loaded before openConnection
 * is called.
 */
package org.knime.cluster.ssh;

import java.io.IOException;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.config.ConfigWO;

public class SshConfiguration {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(SshConfiguration.class);

	private static final String CFG_USER = "user";

	private static final String CFG_HOST = "host";

	private static final String CFG_USE_KEYFILE = "useKeyFile";

	private static final String CFG_KEYFILE = "keyFile";

	private static final String CFG_USE_PASSWORD = "usePassword";

	private static final String CFG_PASSWORD = "password";

	private String m_user = "";

	private String m_host = "";

	private boolean m_useKeyFile = false;

	private String m_keyFile = "";

	private boolean m_usePassword = false;

	/**
	 * Kept in encrypted form; SshConnection decrypts it only when the server asks for a password.
	 */
	private String m_encryptedPassword = "";

	public SshConfiguration() {

	}

	/**
	 * Creates an ssh connection and opens it.
	 *
	 * @throws IllegalStateException if the host cannot be reached or refuses the login
	 */
	public SshConnection openConnection() {
		// The constructor already connects once to count the permitted parallel sessions and
		// closes that link again; the next call opens the connection that is returned.
		SshConnection connection = new SshConnection(this);
		try {
			connection.establishConnection();
			LOGGER.debug("Connection to ssh host established");
		} catch (IOException e) {
			// A failed connection is closed again, and the caller gets the failure instead of it.
			try {
				connection.close();
			} catch (IOException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw new IllegalStateException("Connection to ssh host failed: " + e.getMessage(), e);
		}
		return connection;
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(final String user) {
		m_user = user;
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(final String host) {
		m_host = host;
	}

	public boolean useKeyFile() {
		return m_useKeyFile;
	}

	public void setUseKeyFile(final boolean useKeyFile) {
		m_useKeyFile = useKeyFile;
	}

	public String getKeyFile() {
		return m_keyFile;
	}

	public void setKeyFile(final String keyFile) {
		m_keyFile = keyFile;
	}

	public boolean usePassword() {
		return m_usePassword;
	}

	public void setUsePassword(final boolean usePassword) {
		m_usePassword = usePassword;
	}

	public String getEncryptedPassword() {
		return m_encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		m_encryptedPassword = encryptedPassword;
	}

	/**
	 * User and host are read without a fallback, while the two flags fall back to false and the
	 * key file and password to an empty string.
	 */
	public void load(final ConfigRO config) throws InvalidSettingsException {
		m_user = config.getString(CFG_USER);
		m_host = config.getString(CFG_HOST);
		m_useKeyFile = config.getBoolean(CFG_USE_KEYFILE, false);
		m_keyFile = config.getString(CFG_KEYFILE, "");
		m_usePassword = config.getBoolean(CFG_USE_PASSWORD, false);
		m_encryptedPassword = config.getString(CFG_PASSWORD, "");
	}

	public void save(final ConfigWO config) throws InvalidSettingsException {
		// The check runs before any key is written, so invalid settings leave the config
		// untouched.
		checkIfSettingsAreValid();

		config.addString(CFG_USER, m_user);
		config.addString(CFG_HOST, m_host);
		config.addBoolean(CFG_USE_KEYFILE, m_useKeyFile);
		config.addString(CFG_KEYFILE, m_keyFile);
		config.addBoolean(CFG_USE_PASSWORD, m_usePassword);
		config.addString(CFG_PASSWORD, m_encryptedPassword);
	}

	public final void checkIfSettingsAreValid() throws InvalidSettingsException {
		// Collects every problem instead of stopping at the first: with user and host both blank
		// the message is "No valid user set" and "No valid host set" on two lines, and trim
		// removes the leading newline.
		String message = "";
		if ((m_user == null) || m_user.trim().isEmpty()) {
			message += "\nNo valid user set";
		}
		if ((m_host == null) || m_host.trim().isEmpty()) {
			message += "\nNo valid host set";
		}
		// The key file and password are only checked when their flag is on, so a blank value is
		// accepted while that method is off.
		if (m_useKeyFile) {
			if (m_keyFile.trim().isEmpty()) {
				message += "\nNo valid key file chosen";
			}
		}
		if (m_usePassword) {
			if (m_encryptedPassword.trim().isEmpty()) {
				message += "\nNo valid password set";
			}
		}
		message = message.trim();
		if (!message.isEmpty()) {
			throw new InvalidSettingsException(message);
		}
	}

}
