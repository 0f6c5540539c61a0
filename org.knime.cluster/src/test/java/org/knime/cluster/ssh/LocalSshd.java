package org.knime.cluster.ssh;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.knime.core.util.KnimeEncryption;

/** The private sshd that .ci/sshd runs on 127.0.0.1:22, and SSH settings for it; tests skip without it. */
final class LocalSshd {

    static final Path DIR = Path.of(System.getProperty("cluster.ssh.dir", "/tmp/cluster-ssh"));

    static void assumeRunning() {
        Assumptions.assumeTrue(Files.exists(DIR.resolve("id_rsa")), "no " + DIR + "/id_rsa: run .ci/sshd first");
    }

    /** @return root@localhost with the key file */
    static SshConfiguration root() {
        final SshConfiguration config = localhost("root");
        config.setUseKeyFile(true);
        config.setKeyFile(DIR.resolve("id_rsa").toString());
        return config;
    }

    /** @return clustertest@localhost with the given password, or with its real one for null */
    static SshConfiguration testUser(final String password) throws Exception {
        final SshConfiguration config = localhost("clustertest");
        final String pw = password != null ? password : Files.readString(DIR.resolve("password")).trim();
        config.setUsePassword(true);
        config.setEncryptedPassword(KnimeEncryption.encrypt(pw.toCharArray()));
        return config;
    }

    private static SshConfiguration localhost(final String user) {
        final SshConfiguration config = new SshConfiguration();
        config.setUser(user);
        config.setHost("localhost");
        return config;
    }
}
