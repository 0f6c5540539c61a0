/*
 * Lets the user pick which installed cluster integration a new configuration should use, from a
 * read-only combo of factory names. The choice is written into the caller's one-element array: it
 * is preset to the first name when the dialog area is built and overwritten on each combo
 * selection. After OK, the array therefore holds the name the combo shows, even if the user never
 * touched it.
 */
package org.knime.cluster.preferences;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.knime.cluster.ClusterFactoryRepository;

public class ClusterIntegrationSelectionDialog extends Dialog {
    private Combo m_integrations;
    /**
     * Owned by the caller, who reads index 0 after open returns.
     */
    private final String[] m_integrationPointer;


    public ClusterIntegrationSelectionDialog(final Shell parentShell, final String[] integrationPointer) {
        super(parentShell);
        m_integrationPointer = integrationPointer;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        m_integrations = new Combo(container, SWT.READ_ONLY);
        m_integrations.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        List<String> integrationNames = ClusterFactoryRepository.getClusterFactoryNames();
        m_integrations.setItems(integrationNames.toArray(new String[integrationNames.size()]));
        // get(0) needs a non-empty name list; the Add handler checks the factory count before it
        // opens this dialog.
        m_integrations.setText(integrationNames.get(0));
        m_integrationPointer[0] = integrationNames.get(0);
        m_integrations.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                m_integrationPointer[0]
                        = m_integrations.getText();
            }
        });

        // Disposes the container and combo together with the parent.
        parent.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                container.dispose();
                m_integrations.dispose();
            }
        });

        return container;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add Cluster Configuration");
    }

    @Override
    protected Point getInitialSize() {
        // A fixed starting size, enough for one combo row plus the dialog buttons.
        return new Point(350, 130);
    }




}
