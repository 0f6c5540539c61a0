/*
 * A preference page with a single editor for the cluster configurations, kept in the plug-in's
 * preference store under the key clusterConfigurations.
 */
package org.knime.cluster.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.cluster.Activator;

/**
 * The preference page listing the cluster configurations.
 */
public class ClusterPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /** Creates the page. */
    public ClusterPreferencePage() {
        super(GRID);
        // Activator.getDefault() is null until the plug-in has started, so the page can only be
        // created after start.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Cluster configurations");
    }

    @Override
    protected void createFieldEditors() {
        addField(new ClusterConfigurationsEditor("clusterConfigurations", "Cluster configurations", getFieldEditorParent()));
    }

    @Override
    public void init(final IWorkbench workbench) {
        // nothing to initialize
    }
}
