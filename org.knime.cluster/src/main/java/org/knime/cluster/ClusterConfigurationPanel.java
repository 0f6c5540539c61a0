/*
 * Swing form that edits a ClusterConfiguration in place. The constructor builds the components and
 * lays them out as label and field rows in a two-column GridBagLayout. Optional rows depend on the
 * configuration's runtime type: VM arguments appear only for ClusterConfiguration3, and a
 * workspace-type selector appears only for ClusterConfiguration2; otherwise a workflow-directory
 * row takes its place. The constructor ends by calling load(), which fills the fields and then
 * syncs the enabled states and the workspace section. save() writes every field back, builds a new
 * SshConfiguration with an encrypted password, and validates. m_workspaceConfiguration carries the
 * chosen workspace settings between selector changes and save().
 */
package org.knime.cluster;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

import org.knime.cluster.api.WorkspaceConfiguration;
import org.knime.cluster.ssh.SshConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.KnimeEncryption;

@SuppressWarnings("javadoc")
public class ClusterConfigurationPanel extends JPanel {

    private static final long serialVersionUID = 3852511765027936198L;

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ClusterConfigurationPanel.class);

    /**
     * Both the data source and the save target; its interface level also decides which optional
     * rows the form contains.
     */
    private final ClusterConfiguration m_configuration;

    private final JTextField m_name;

    /**
     * Holds the workspace factory names, and is left empty when the configuration is not a
     * ClusterConfiguration2.
     */
    private final JComboBox<String> m_workspaceType;

    private final JComboBox<ConnectionType> m_connectionType;

    private final JTextField m_ssh_user;

    private final JTextField m_ssh_host;

    private final JCheckBox m_ssh_useKeyFile;

    private final JTextField m_ssh_keyFile;

    private final JCheckBox m_ssh_usePassword;

    private final JPasswordField m_ssh_password;

    /**
     * The SSH labels are fields so that typeChanged and the checkbox listeners can grey them out
     * together with their inputs.
     */
    private final JLabel m_ssh_userLabel = new JLabel("SSH Username");

    private final JLabel m_ssh_hostLabel = new JLabel("SSH Host");

    private final JLabel m_ssh_keyFileLabel = new JLabel("SSH Key file location");

    private final JLabel m_ssh_passwordLabel = new JLabel("SSH Password");

    private final JTextField m_workflowDirectory;

    private final JTextField m_knimeExecutablePath;

    private final JTextField m_knimeArguments;

    /**
     * Laid out, loaded and saved only for ClusterConfiguration3.
     */
    private final JTextField m_vmargs;

    private final JTextArea m_preScript;

    private final JTextArea m_postScript;

    /* These components are required because the user might
    * switch to a different workspace type and the page might
    * contain some configuration for those. */
    private final JPanel m_workspacePanelContainer = new JPanel(new GridBagLayout());

    /**
     * Workspace settings currently being edited. load() takes them from the configuration, and
     * workspaceManagerChanged replaces them with fresh settings whenever the selected type name
     * differs from their integration name. save() passes this value on as is, even when it is
     * null.
     */
    private WorkspaceConfiguration m_workspaceConfiguration = null;

    /**
     * Added to the form only when the configuration is not a ClusterConfiguration2. The directory
     * text is still loaded and saved in both cases, so a value that is not shown round-trips
     * unchanged.
     */
    private final JPanel m_workflowDirPanel = new JPanel(new GridBagLayout());

    /* GUI component for the workspace fragment. Only shown when the
    * selected workspace type provides a configuration panel. */
    private final JCheckBox m_copyKnimeToWorkspace = new JCheckBox("Copy KNIME to workspace");

    private final JButton m_testConnection = new JButton("Test connection");

    /**
     * Order matters: components are created first, then laid out, then listeners are attached, and
     * load() runs last so that every component it touches already exists.
     */
    public ClusterConfigurationPanel(final ClusterConfiguration configuration) {
        m_configuration = configuration;

        final var borderColor = new Color(150, 150, 150);
        m_name = new JTextField();
        m_name.setColumns(30);
        m_name.setBorder(new LineBorder(borderColor));

        m_connectionType = new JComboBox<>();
        m_connectionType.setModel(new DefaultComboBoxModel<>(ConnectionType.values()));
        m_connectionType.setBorder(new LineBorder(borderColor));

        m_ssh_user = new JTextField();
        m_ssh_user.setBorder(new LineBorder(borderColor));

        m_ssh_host = new JTextField();
        m_ssh_host.setBorder(new LineBorder(borderColor));

        m_ssh_useKeyFile = new JCheckBox("Use key file");
        m_ssh_useKeyFile.setBorder(new LineBorder(borderColor));

        m_ssh_keyFile = new JTextField();
        m_ssh_keyFile.setBorder(new LineBorder(borderColor));

        m_ssh_usePassword = new JCheckBox("Use password");
        m_ssh_usePassword.setBorder(new LineBorder(borderColor));

        m_ssh_password = new JPasswordField();
        m_ssh_password.setBorder(new LineBorder(borderColor));

        // The test uses the SSH values currently typed in the form, not the values saved in the
        // configuration.
        m_testConnection.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                openTestConnectionDialog();
            }
        });

        m_workflowDirectory = new JTextField();
        m_workflowDirectory.setBorder(new LineBorder(borderColor));

        m_knimeExecutablePath = new JTextField();
        m_knimeExecutablePath.setBorder(new LineBorder(borderColor));

        m_knimeArguments = new JTextField();
        m_knimeArguments.setBorder(new LineBorder(borderColor));

        m_vmargs = new JTextField();
        m_vmargs.setBorder(new LineBorder(borderColor));

        m_preScript = new JTextArea(3, 30);
        m_preScript.setBorder(new LineBorder(borderColor));

        m_postScript = new JTextArea(3, 30);
        m_postScript.setBorder(new LineBorder(borderColor));

        m_workspaceType = new JComboBox<>();
        List<String> factoryNames;
        // Workspace types are offered only to configurations that can store a
        // WorkspaceConfiguration; other configurations get an empty list.
        if (m_configuration instanceof ClusterConfiguration2) {
            factoryNames = WorkspaceFactoryRepository.getWorkspaceFactoryNames();
        } else {
            factoryNames = new ArrayList<String>(0);
        }
        // Copies the names into an array, because the DefaultComboBoxModel constructor used here
        // takes an array.
        var workspaceManagers = new String[factoryNames.size()];
        for (var i = 0; i < workspaceManagers.length; i++) {
            workspaceManagers[i] = factoryNames.get(i);
        }
        m_workspaceType.setModel(new DefaultComboBoxModel<String>(workspaceManagers));
        m_workspaceType.setBorder(new LineBorder(borderColor));
        // Registered before load(), so the programmatic selection made there can already rebuild
        // the workspace section; load() also calls workspaceManagerChanged explicitly afterwards.
        m_workspaceType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                workspaceManagerChanged();
            }
        });

        // The single gbc is reused row after row: gridy is incremented for each new row, column 0
        // holds labels with weightx 0, and column 1 holds fields with weightx 1, so only the
        // fields widen.
        setLayout(new GridBagLayout());

        final var gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        this.add(new JLabel("Configuration Name"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_name, gbc);

        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        // The negative bottom inset pulls the separator's titled line closer to the row below it;
        // it is reset to 5 for the following rows.
        gbc.insets.bottom = -10;
        this.add(createSeparator("Submit Client"), gbc);

        gbc.gridy += 1;
        gbc.insets.bottom = 5;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        this.add(new JLabel("Connection Type"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_connectionType, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_userLabel, gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_ssh_user, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_hostLabel, gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_ssh_host, gbc);
        gbc.gridy += 1;
        gbc.insets.bottom = 5;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_useKeyFile, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_keyFileLabel, gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_ssh_keyFile, gbc);
        gbc.gridy += 1;
        gbc.insets.bottom = 5;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_usePassword, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(m_ssh_passwordLabel, gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_ssh_password, gbc);
        gbc.weightx = 0;
        gbc.gridy += 1;
        // The button spans both columns and is right-aligned at its natural size; anchor and fill
        // are restored afterwards so that later rows stretch again.
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        this.add(m_testConnection, gbc);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;

        // Separate constraints, because m_workflowDirPanel has its own grid that starts at 0,0.
        final var gbc2 = new GridBagConstraints();
        gbc2.insets = new Insets(5, 5, 5, 5);
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.weightx = 0;
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        m_workflowDirPanel.add(new JLabel("Workflow Directory"), gbc2);
        gbc2.gridx += 1;
        gbc2.weightx = 1;
        m_workflowDirPanel.add(m_workflowDirectory, gbc2);

        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.bottom = -10;
        this.add(createSeparator("KNIME Execution"), gbc);
        gbc.gridy += 1;
        gbc.insets.bottom = 5;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        this.add(new JLabel("KNIME Executable"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_knimeExecutablePath, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(new JLabel("KNIME Arguments"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_knimeArguments, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        // gridy is advanced only inside this branch, so configurations without VM arguments get no
        // empty row.
        if (m_configuration instanceof ClusterConfiguration3) {
            this.add(new JLabel("Java VM Arguments"), gbc);
            gbc.gridx += 1;
            gbc.weightx = 1;
            this.add(m_vmargs, gbc);
            gbc.gridy += 1;
            gbc.gridx = 0;
            gbc.weightx = 0;
        }
        this.add(new JLabel("Pre-Script"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_preScript, gbc);
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        this.add(new JLabel("Post-Script"), gbc);
        gbc.gridx += 1;
        gbc.weightx = 1;
        this.add(m_postScript, gbc);

        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.bottom = -10;
        this.add(createSeparator("Workspace Manager"), gbc);

        if (m_configuration instanceof ClusterConfiguration2) {
            gbc.gridy += 1;
            gbc.insets.bottom = 5;
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            this.add(new JLabel("Type"), gbc);
            gbc.gridx += 1;
            gbc.weightx = 1;
            this.add(m_workspaceType, gbc);

            // The fully transparent colour (alpha 0) lets the parent's background show through.
            m_workspacePanelContainer.setBackground(new Color(0, 0, 0, 0));

            gbc.gridy += 1;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.insets.bottom = -10;
            // Zero outer insets, because the nested panel's rows carry their own 5-pixel insets
            // and so line up with this panel's rows.
            gbc.insets = new Insets(0, 0, 0, 0);
            this.add(m_workspacePanelContainer, gbc);
            gbc.insets = new Insets(5, 5, 5, 5);
        } else {
            gbc.gridy += 1;
            gbc.weightx = 0;
            gbc.gridy += 1;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.insets.bottom = -10;
            gbc.insets = new Insets(0, 0, 0, 0);
            this.add(m_workflowDirPanel, gbc);
            gbc.insets = new Insets(5, 5, 5, 5);
        }

        // A null result means the integration has no extra settings, and then neither its
        // separator nor the panel is added.
        final var specificPanel = m_configuration.createConfigurationPanel();
        if (specificPanel != null) {
            specificPanel.setBackground(new Color(0, 0, 0, 0));
            gbc.gridy += 1;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.insets.bottom = -10;
            this.add(createSeparator(m_configuration.getIntegrationName()), gbc);
            gbc.gridy += 1;
            gbc.insets = new Insets(0, 0, 0, 0);
            // weighty 1 makes the integration panel take the free vertical space.
            gbc.weighty = 1;
            this.add(specificPanel, gbc);
        }

        // Dummy panel to fill up the rest of the space.
        gbc.gridy += 1;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        // Double.MIN_NORMAL is a tiny positive weight. With an integration panel present (weighty
        // 1), this filler gets almost no space; without one, it is the only row with vertical
        // weight, so it absorbs the remaining height and keeps the rows at the top.
        gbc.weighty = Double.MIN_NORMAL;
        gbc.weightx = Double.MIN_NORMAL;
        final var jp = new JPanel();
        jp.setBackground(new Color(0, 0, 0, 0));
        this.add(jp, gbc);

        m_connectionType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                typeChanged();
            }
        });
        m_ssh_useKeyFile.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Only the checkbox is consulted here; typeChanged additionally disables these
                // components for a LOCAL connection.
                m_ssh_keyFile.setEnabled(m_ssh_useKeyFile.isSelected());
                m_ssh_keyFileLabel.setEnabled(m_ssh_useKeyFile.isSelected());
            }
        });
        m_ssh_usePassword.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                m_ssh_password.setEnabled(m_ssh_usePassword.isSelected());
                m_ssh_passwordLabel.setEnabled(m_ssh_usePassword.isSelected());
            }
        });
        // Runs last, so its setSelectedItem calls can already reach the registered listeners and
        // every row exists.
        load();
    }

    /**
     * Rebuilds the workspace section below the type selector. The existing settings are kept only
     * while the selected name equals their integration name. For example, switching from a loaded
     * type to another one and back yields freshly created settings, and the earlier edits are
     * lost.
     */
    private void workspaceManagerChanged() {
        if (m_configuration instanceof ClusterConfiguration2) {
            m_workspacePanelContainer.removeAll();

            JPanel panel = null;
            if (m_workspaceConfiguration == null
                || !m_workspaceType.getSelectedItem().equals(m_workspaceConfiguration.getIntegrationName())) {
                // The factory is looked up by the selected display name, the same string that is
                // compared against getIntegrationName().
                m_workspaceConfiguration = WorkspaceFactoryRepository
                    .factoryOf(m_workspaceType.getSelectedItem().toString()).createWorkspaceConfiguration();
            }
            if (m_configuration instanceof ClusterConfiguration2) {
                panel = m_workspaceConfiguration.createConfigurationPanel();
            }
            if (panel != null) {
                panel.setBackground(new Color(0, 0, 0, 0));

                final var gbc = new GridBagConstraints();
                gbc.insets = new Insets(5, 5, 5, 5);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.weightx = 1;
                gbc.gridy = 0;
                gbc.gridx = 0;
                gbc.gridwidth = 2;
                // The copy checkbox appears only when the selected type supplies a panel, but
                // save() applies its state whenever any workspace settings exist.
                m_workspacePanelContainer.add(m_copyKnimeToWorkspace, gbc);
                gbc.gridy += 1;
                gbc.insets.bottom = -10;
                gbc.insets = new Insets(0, 0, 0, 0);
                gbc.weighty = 1;
                m_workspacePanelContainer.add(panel, gbc);
            }
            // Needed because components were swapped after the form may already be on screen;
            // without these calls the old section would stay visible.
            revalidate();
            repaint();
        }
    }

    /**
     * Copies the configuration into the fields, then derives the dependent UI state.
     */
    private void load() {
        m_name.setText(m_configuration.getName());
        m_connectionType.setSelectedItem(m_configuration.getConnectionType());
        m_workflowDirectory.setText(m_configuration.getWorkflowDirectoryPath());
        m_knimeExecutablePath.setText(m_configuration.getKnimeExecutablePath());
        m_knimeArguments.setText(m_configuration.getKnimeArguments());
        m_preScript.setText(m_configuration.getPreScript());
        m_postScript.setText(m_configuration.getPostScript());

        if (m_configuration instanceof ClusterConfiguration2) {
            // Assigned before the selector is set below, so any workspaceManagerChanged call
            // triggered by that selection sees matching names and keeps these loaded settings
            // instead of creating new ones.
            m_workspaceConfiguration = ((ClusterConfiguration2)m_configuration).getWorkspaceConfiguration();
            if (m_workspaceConfiguration == null) {
                // Selects the "None" entry when no workspace settings are stored.
                m_workspaceType.setSelectedItem("None");
            } else {
                m_workspaceType.setSelectedItem(m_workspaceConfiguration.getIntegrationName());
                m_copyKnimeToWorkspace.setSelected(m_workspaceConfiguration.getCopyKnimeToWorkspace());
            }
        }

        if (m_configuration instanceof ClusterConfiguration3) {
            m_vmargs.setText(((ClusterConfiguration3)m_configuration).getVMArguments());
        }

        // Runs before typeChanged, so the enabled states are computed from the loaded key-file and
        // password checkboxes.
        loadSshConfiguration();

        typeChanged();
        workspaceManagerChanged();
    }

    private void loadSshConfiguration() {
        final var config = m_configuration.getSshConfiguration();
        m_ssh_user.setText(config.getUser());
        m_ssh_host.setText(config.getHost());
        m_ssh_useKeyFile.setSelected(config.useKeyFile());
        m_ssh_keyFile.setText(config.getKeyFile());
        m_ssh_usePassword.setSelected(config.usePassword());
        final var encryptedPassword = config.getEncryptedPassword();
        // Decrypts only a non-empty stored value; if decryption fails, the error is logged and the
        // password field stays empty.
        if (!encryptedPassword.isEmpty()) {
            try {
                m_ssh_password.setText(KnimeEncryption.decrypt(encryptedPassword));
            } catch (final Exception e) {
                LOGGER.error("Decryption of the saved password failed.", e);
            }
        }
    }

    /**
     * Writes every field into the configuration, then validates. An InvalidSettingsException from
     * validation propagates, but the setters have already changed the configuration by then.
     */
    public void save() throws InvalidSettingsException {
        m_configuration.setName(m_name.getText());
        m_configuration.setConnectionType((ConnectionType)m_connectionType.getSelectedItem());
        m_configuration.setWorkflowDirectoryPath(m_workflowDirectory.getText());
        m_configuration.setKnimeExecutablePath(m_knimeExecutablePath.getText());
        m_configuration.setKnimeArguments(m_knimeArguments.getText());
        m_configuration.setPreScript(m_preScript.getText());
        m_configuration.setPostScript(m_postScript.getText());

        if (m_configuration instanceof ClusterConfiguration2) {
            // A null value is passed on below as is; by the read-only interface's contract, null
            // means no workspace manager.
            if (m_workspaceConfiguration != null) {
                m_workspaceConfiguration.setCopyKnimeToWorkspace(m_copyKnimeToWorkspace.isSelected());
            }
            ((ClusterConfiguration2)m_configuration).setWorkspaceConfiguration(m_workspaceConfiguration);
        }

        if (m_configuration instanceof ClusterConfiguration3) {
            ((ClusterConfiguration3)m_configuration).setVMArguments(m_vmargs.getText());
        }

        // Set last, directly before validation, so the check sees the new SSH settings.
        m_configuration.setSshConfiguration(createSshConfiguration());
        m_configuration.checkIfSettingsAreValid();
    }

    /**
     * Builds a new SshConfiguration from the current field values, used both by save() and by the
     * connection test. The password is encrypted even when "Use password" is unchecked; if
     * encryption fails, the error is logged and the configuration is returned without a password.
     */
    private SshConfiguration createSshConfiguration() throws InvalidSettingsException {
        final var config = new SshConfiguration();
        config.setUser(m_ssh_user.getText());
        config.setHost(m_ssh_host.getText());
        config.setUseKeyFile(m_ssh_useKeyFile.isSelected());
        config.setKeyFile(m_ssh_keyFile.getText());
        config.setUsePassword(m_ssh_usePassword.isSelected());
        try {
            final var encryptedPassword = KnimeEncryption.encrypt(m_ssh_password.getPassword());
            config.setEncryptedPassword(encryptedPassword);
        } catch (final Exception e) {
            LOGGER.error("Encryption of password failed.", e);
        }
        return config;
    }

    /**
     * Returns an empty transparent panel whose only visible part is a top line with the text
     * centred in it, used as a section heading.
     */
    private JPanel createSeparator(final String text) {
        final var mb = new MatteBorder(1, 0, 0, 0, Color.BLACK);
        final var tb = new TitledBorder(mb, text, TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION);
        final var panel = new JPanel();
        panel.setBorder(tb);
        panel.setBackground(new Color(0, 0, 0, 0));
        return panel;
    }

    /**
     * For a LOCAL connection, every SSH component and the test button are disabled. Otherwise the
     * key-file and password inputs are enabled only when their checkbox is also ticked; for
     * example, a non-local connection with "Use key file" unticked leaves the key-file row greyed
     * out.
     */
    private void typeChanged() {
        final var isLocal = m_connectionType.getSelectedItem() == ConnectionType.LOCAL;
        m_ssh_user.setEnabled(!isLocal);
        m_ssh_host.setEnabled(!isLocal);
        m_ssh_useKeyFile.setEnabled(!isLocal);
        m_ssh_keyFile.setEnabled(!isLocal && m_ssh_useKeyFile.isSelected());
        m_ssh_usePassword.setEnabled(!isLocal);
        m_ssh_password.setEnabled(!isLocal && m_ssh_usePassword.isSelected());
        m_ssh_userLabel.setEnabled(!isLocal);
        m_ssh_hostLabel.setEnabled(!isLocal);
        m_ssh_keyFileLabel.setEnabled(!isLocal && m_ssh_useKeyFile.isSelected());
        m_ssh_passwordLabel.setEnabled(!isLocal && m_ssh_usePassword.isSelected());
        m_testConnection.setEnabled(!isLocal);
    }

    private void openTestConnectionDialog() {
        try {
            // Requires the form's root to be a JDialog whose parent is a Frame, which the dialog
            // uses as its owner. If building the SSH configuration throws
            // InvalidSettingsException, no dialog opens.
            new TestConnectionDialog(createSshConfiguration())
                .open((Frame)((JDialog)SwingUtilities.getRoot(this)).getParent());
        } catch (final InvalidSettingsException e) {
        }
    }

}
