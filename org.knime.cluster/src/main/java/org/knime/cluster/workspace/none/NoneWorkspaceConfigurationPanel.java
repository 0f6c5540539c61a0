package org.knime.cluster.workspace.none;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The UI for editing the none workspace configuration.
 *
 */
public class NoneWorkspaceConfigurationPanel extends JPanel {

    private NoneWorkspaceConfiguration config = null;

    private JTextField m_workspaceName = null;

    private static final long serialVersionUID = 1305108162112859931L;

    /**
     * Creates the panel and loads the values from the given configuration.
     *
     * @param config The configuration to edit.
     */
    NoneWorkspaceConfigurationPanel(NoneWorkspaceConfiguration config) {
        this.config = config;

        Color borderColor = new Color(150,150,150);
        m_workspaceName = new JTextField();
        m_workspaceName.setBorder(new LineBorder(borderColor));

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets = new Insets(5,5,5,5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        // The label column gets no extra width; the text field in the next column takes all of it.
        gbc.weightx = 0;

        // Common section
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(new JLabel("Workspace Directory:"), gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        add(m_workspaceName, gbc);

        // Every insert or removal writes the full text into the configuration at once; there is no
        // separate apply step. changedUpdate reports only attribute changes, so it is left empty.
        m_workspaceName.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void removeUpdate (DocumentEvent e) { workspaceNameChanged(); }
            @Override public void insertUpdate (DocumentEvent e) { workspaceNameChanged(); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });

        // Loading runs after the listener is attached, so setText fires it and writes the loaded
        // name back to the configuration.
        load();
    }

    /**
     * Loads the settings from the configuration.
     */
    private void load() {
        m_workspaceName.setText(config.getWorkspaceName());
    }

    /**
     * Update the config when the workspace name changes.
     */
    void workspaceNameChanged() {
        // The text is stored exactly as typed, so an empty field gives an empty name.
        config.setWorkspaceName(m_workspaceName.getText());
    }
}
