/*
 * Drives the cluster preference page in a real SWT shell, so a display is needed. It seeds the
 * stored repository with a single SSH executor configuration named grid. It presses the page's
 * buttons by their text through synthetic selection events and checks the table rows after each
 * press. After performOk the repository is read again, which shows that copy and remove reach the
 * stored preferences, along with the copied executable path.
 */
package org.knime.cluster.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.knime.cluster.ClusterConfiguration;
import org.knime.cluster.ClusterConfigurationRepository;
import org.knime.cluster.ClusterFactoryRepository;

import host.HostPlatform;

/** The preference page's buttons on the stored configurations. */
class ClusterPreferencePageTest {

    @Test
    void copyThenRemoveIsStoredAndReloaded() throws Exception {
        HostPlatform.start(new File("target/workspace"));
        final ClusterConfiguration grid =
            ClusterFactoryRepository.factoryOf("SSH Executor").createClusterConfiguration();
        grid.setName("grid");
        grid.setKnimeExecutablePath("/opt/knime/knime");
        grid.setWorkflowDirectoryPath("/tmp");
        final ClusterConfigurationRepository stored = ClusterConfigurationRepository.getRepositoryCopy();
        // Empties the copy before adding grid, so the table starts with exactly one row whatever
        // earlier runs stored.
        stored.getConfigurationNames().forEach(stored::remove);
        stored.add(grid);
        ClusterConfigurationRepository.setRepository(stored);

        final Display display = new Display();
        try {
            final Shell shell = new Shell(display);
            final ClusterPreferencePage page = new ClusterPreferencePage();
            page.createControl(shell);
            // The first Table in the page's control tree is taken as the configuration list.
            final Table table = controls(shell).filter(Table.class::isInstance).map(Table.class::cast).findFirst()
                .orElseThrow();
            // without a selection the buttons do nothing
            for (final String button : List.of("Copy", "Edit", "Remove")) {
                press(shell, button);
            }
            assertEquals(List.of("grid"), names(table));
            table.setSelection(0);
            press(shell, "Copy");
            // The copy is named grid(2) because grid is already taken.
            assertEquals(List.of("grid", "grid(2)"), names(table));
            // Selecting row 0 again targets the original grid, so removing it leaves only the
            // copy.
            table.setSelection(0);
            press(shell, "Remove");
            assertEquals(List.of("grid(2)"), names(table));
            // performOk stores the page's field editor; the reload after the display is gone
            // checks what was written.
            page.performOk();
            shell.dispose();
        } finally {
            display.dispose();
        }

        // A fresh copy taken after the page is disposed reflects the stored state, not the page's
        // table.
        final ClusterConfigurationRepository reloaded = ClusterConfigurationRepository.getRepositoryCopy();
        assertEquals(List.of("grid(2)"), reloaded.getConfigurationNames());
        // The copy keeps the source's executable path, so Copy duplicates the settings and not
        // only the name.
        assertEquals("/opt/knime/knime", reloaded.getConfiguration("grid(2)").getKnimeExecutablePath());
    }

    private static void press(final Shell shell, final String text) {
        // notifyListeners sends a selection event directly rather than simulating a click; the
        // first button whose text matches is used.
        controls(shell).filter(c -> c instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow()
            .notifyListeners(SWT.Selection, new Event());
    }

    private static List<String> names(final Table table) {
        // Column 0 holds the configuration name.
        return Arrays.stream(table.getItems()).map(i -> i.getText(0)).toList();
    }

    private static Stream<Control> controls(final Control c) {
        // Walks depth first, parent before its children, like SwingTree does for Swing components.
        return c instanceof Composite p
            ? Stream.concat(Stream.of(c), Arrays.stream(p.getChildren()).flatMap(ClusterPreferencePageTest::controls))
            : Stream.of(c);
    }
}
