/*
 * Checks that checkIfSettingsAreValid collects all problems of an SSH executor configuration into
 * one exception, one per line, instead of stopping at the first.
 */
package org.knime.cluster.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.knime.cluster.ssh.executor.SshExecutorConfiguration;
import org.knime.cluster.util.ConnectionType;
import org.knime.core.node.InvalidSettingsException;

/** Validation of the common configuration settings. */
class AbstractClusterConfigurationTest {

    @Test
    void everyProblemIsReportedAtOnce() {
        // Name, host and KNIME executable are left unset while user and workflow directory are
        // set, so exactly those three problems are expected, in this order.
        final SshExecutorConfiguration configuration = new SshExecutorConfiguration();
        configuration.setConnectionType(ConnectionType.SSH);
        configuration.getSshConfiguration().setUser("user");
        configuration.setWorkflowDirectoryPath("/tmp");
        final InvalidSettingsException e =
            assertThrows(InvalidSettingsException.class, configuration::checkIfSettingsAreValid);
        assertEquals("No valid configuration name set\nNo valid host set\nNo valid KNIME executable set",
            e.getMessage());
    }
}
