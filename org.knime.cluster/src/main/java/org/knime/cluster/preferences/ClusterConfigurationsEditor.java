/*
 * A preference field editor that lists cluster configurations in a table of name and integration
 * type, with Add, Copy, Edit and Remove buttons; a double-click also edits. It works on a
 * repository object fetched on load, and changes reach the global store only when doStore hands
 * that object to setRepository. Add and Edit open the Swing configuration dialog. Its Ok callback
 * writes the result into the working repository and then schedules a table refresh on the SWT
 * display thread. Copy and Remove change the working repository directly and refresh at once.
 */
package org.knime.cluster.preferences;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.ClusterFactoryRepository;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;

public class ClusterConfigurationsEditor extends FieldEditor {

    private static final NodeLogger LOGGER =
        NodeLogger.getLogger(ClusterConfigurationsEditor.class);

    /**
     * Working repository, null until doLoad or doLoadDefault runs; the button handlers and
     * refillConnections all read it.
     */
    private ClusterConfigurationRepository m_configRepo;
    private Table m_configurations;
    private Button m_add;
    private Button m_copy;
    private Button m_edit;
    private Button m_remove;
    private Composite m_buttons;

    /**
     * Creates a field editor.
     *
     * @param name the name of the preference this field editor works on
     * @param labelText the label text of the field editor
     * @param parent the parent of the field editor's control
     */
    public ClusterConfigurationsEditor(final String name, final String labelText,
        final Composite parent) {
        super(name, labelText, parent);
    }

    /**
     * The layout is fixed in doFillIntoGrid, so the column count is ignored.
     */
    @Override
    protected void adjustForNumColumns(final int numColumns) {
        //do nothing
    }

    @Override
    protected void doFillIntoGrid(final Composite parent, final int numColumns) {
        // SINGLE selection is what lets the handlers read only the first selected item.
        m_configurations =
                new Table(parent, SWT.BORDER | SWT.SINGLE);
        TableColumn tc1 = new TableColumn(m_configurations,
                SWT.CENTER);
        TableColumn tc2 = new TableColumn(m_configurations,
                SWT.CENTER);
        tc1.setText("Name");
        tc2.setText("Type");
        tc1.setWidth(200);
        tc2.setWidth(200);
        // This one GridData object is set on the table and on all four buttons.
        GridData fillData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        m_configurations.setLayoutData(fillData);

        m_buttons = new Composite(parent, SWT.NONE);
        GridLayout vertical = new GridLayout();
        vertical.horizontalSpacing = 1;
        vertical.verticalSpacing = 1;
        vertical.numColumns = 1;
        m_buttons.setLayout(vertical);

        m_configurations.setHeaderVisible(true);

        m_add = new Button(m_buttons, SWT.BORDER);
        m_add.setText("Add");
        m_add.setLayoutData(fillData);
        m_add.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Without an integration factory there is nothing to build a configuration from,
                // so an error box is shown instead.
                if (ClusterFactoryRepository.numberOfFactories() < 1) {
                    String message = "There is no cluster integration installed.\n"
                            + "Can not create a cluster configuration.";
                    MessageDialog dialog = new MessageDialog(parent.getShell(),
                        "No cluster integration installed", null, message,
                        MessageDialog.ERROR, new String[] {"OK"}, 0);
                    dialog.open();
                } else {
                    // 1. select the cluster integration
                    final String[] integrationPointer = new String[1];
                    // The selection dialog writes the chosen integration name into this
                    // one-element array, used as an out parameter; because open blocks, the value
                    // is ready when open returns.
                    ClusterIntegrationSelectionDialog dialog =
                            new ClusterIntegrationSelectionDialog(parent.getShell(),
                            integrationPointer);
                    dialog.setBlockOnOpen(true);
                    int returnCode = dialog.open();

                    // On cancel the array is not read and no configuration is created.
                    if (returnCode == MessageDialog.OK) {
                        String integration = integrationPointer[0];

                        // 2. open Dialog
                        final ClusterConfiguration configuration =
                                ClusterFactoryRepository.factoryOf(integration)
                                .createClusterConfiguration();
                        // The display is captured here because onOk runs on the Swing thread,
                        // while the SWT table may only be touched on its own UI thread, hence the
                        // asyncExec below.
                        final Display display = parent.getDisplay();
                        final Runnable onOk = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // The new configuration goes only into the working repository;
                                    // if it is rejected, the error is logged and the refresh still
                                    // runs.
                                    m_configRepo.add(configuration);
                                } catch (InvalidSettingsException e) {
                                    LOGGER.error("Cluster configuration dialog returned an invalid configuration", e);
                                }

                                display.asyncExec(new Runnable() {

                                    @Override
                                    public void run() {
                                        refillConnections();
                                    }
                                });
                            }
                        };
                        // Constructing the dialog also shows it; no reference is kept, so onOk is
                        // the only way a result comes back here.
                        new ClusterConfigurationDialog2(configuration, onOk, parent.getShell().getBounds());



                    }

                }
            }
        });
        m_copy = new Button(m_buttons, SWT.BORDER);
        m_copy.setText("Copy");
        m_copy.setLayoutData(fillData);
        m_copy.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                copy(parent);
            }
        });

        m_edit = new Button(m_buttons, SWT.BORDER);
        m_edit.setText("Edit");
        m_edit.setLayoutData(fillData);
        m_edit.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                edit(parent);
            }
        });

        m_remove = new Button(m_buttons, SWT.BORDER);
        m_remove.setText("Remove");
        m_remove.setLayoutData(fillData);
        m_remove.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // The table allows only single selection. Column 0 holds the name, which is the
                // repository key. Without a selection there is nothing to remove.
                if (m_configurations.getSelectionCount() == 0) {
                    return;
                }
                String name = m_configurations.getSelection()[0].getText(0);
                m_configRepo.remove(name);
                refillConnections();
            }
        });


        Composite buffer = new Composite(m_buttons, SWT.NONE);
        buffer.setSize(1, 600);

        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                m_configurations.dispose();
                m_buttons.dispose();
                m_add.dispose();
                m_edit.dispose();
                m_remove.dispose();
            }
        });

        // Only double-click is handled, and it follows the same path as the Edit button.
        m_configurations.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(final MouseEvent e) {
            }

            @Override
            public void mouseDown(final MouseEvent e) {
            }

            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                edit(parent);
            }
        });
    }

    /**
     * Opens the dialog on the configuration fetched by the selected name and keeps the original
     * name so that onOk can tell whether it was renamed.
     */
    private void edit(final Composite parent) {
        TableItem[] selection = m_configurations.getSelection();
        if (selection.length == 0) {
            return;
        }
        final String name = selection[0].getText(0);
        final ClusterConfiguration configuration = m_configRepo.getConfigurationCopy(name);
        final Display display = parent.getDisplay();
        final Runnable onOk = new Runnable() {

            @Override
            public void run() {
                // The old entry is removed only after the add succeeded, and only if the
                // configuration was renamed, so a rejected add keeps the old entry.
                try {
                    m_configRepo.add(configuration);
                    // Renaming "a" to "b" adds "b" and then removes "a"; if the name is still "a",
                    // nothing is removed.
                    if (!name.equals(configuration.getName())) {
                        m_configRepo.remove(name);
                    }
                } catch (InvalidSettingsException e) {
                    LOGGER.error("Cluster configuration dialog returned an invalid configuration", e);
                }

                display.asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        refillConnections();
                    }
                });
            }
        };
        new ClusterConfigurationDialog2(configuration, onOk, parent.getShell().getBounds());
    }

    /**
     * Adds a duplicate of the selected configuration under the first free name of the form
     * name(n), starting at n = 2. For example, copying "cfg" while "cfg(2)" exists gives "cfg(3)".
     */
    private void copy(final Composite parent) {

        TableItem[] selection = m_configurations.getSelection();
        if (selection.length == 0) {
            return;
        }
        String name = selection[0].getText(0);
        ClusterConfiguration configuration = m_configRepo.getConfigurationCopy(name);
        List<String> existingNames = m_configRepo.getConfigurationNames();

        int i = 1;
        String newName;
        do {
            i++;
            newName = name + "(" + i + ")";
        } while (existingNames.contains(newName));
        configuration.setName(newName);

        try {
            m_configRepo.add(configuration);
        } catch (InvalidSettingsException e) {
            //would never happen because name is valid
        }
        refillConnections();
    }


    @Override
    protected void doLoad() {
        // Loading and loading defaults do the same thing: fetch the repository again and redraw,
        // which replaces the working object and any edits made in it.
        m_configRepo = ClusterConfigurationRepository.getRepositoryCopy();
        refillConnections();
    }

    @Override
    protected void doLoadDefault() {
        m_configRepo = ClusterConfigurationRepository.getRepositoryCopy();
        refillConnections();
    }

    @Override
    protected void doStore() {
        try {
            // Failures are logged rather than thrown, so doStore itself never raises
            // InvalidSettingsException.
            ClusterConfigurationRepository.setRepository(m_configRepo);
        } catch (InvalidSettingsException e) {
            LOGGER.error("Could not store changes to cluster configurations", e);
        }
    }

    @Override
    public int getNumberOfControls() {
        // The table and the button column are the two controls placed into the grid.
        return 2;
    }

    /**
     * Rebuilds the table in the order of getConfigurationNames, one row of name and integration
     * type per configuration.
     */
    public void refillConnections() {
        // A configuration dialog may still end after the page and its table are gone.
        if (m_configurations.isDisposed()) {
            return;
        }
        // Clearing first keeps rows from piling up across refreshes.
        m_configurations.removeAll();
        List<String> names = m_configRepo.getConfigurationNames();
        for (String name : names) {
            String type =
                    m_configRepo.getConfiguration(name).getIntegrationName();
            TableItem item = new TableItem(m_configurations, SWT.NONE);
            item.setText(new String[] {name, type});
        }
    }

}
