/*
 * Copies files and directories within the local file system for callers that expect a transfer
 * service, so upload and download are both a plain copy through Commons IO. The copy takes the
 * whole tree when the source is a directory and a single file otherwise, and is skipped when
 * source and target are equal. Removal deletes quietly, and the existence check asks the local
 * file system directly.
 */
package org.knime.cluster.local;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.knime.cluster.ssh.FileTransferService;

public class LocalFileTransferService implements FileTransferService {

    @Override
    public void upload(final File source, final String target) throws IOException {
        File targetFile = new File(target);
        // File.equals compares path names, not resolved locations, so a relative and an absolute
        // path to the same file still lead to a copy.
        if (!source.equals(targetFile)) {
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, targetFile);
            } else {
                FileUtils.copyFile(source, targetFile);
            }
        }
    }

    @Override
    public void download(final String source, final File target) throws IOException {
        File sourceFile = new File(source);
        if (!target.equals(sourceFile)) {
            if (sourceFile.isDirectory()) {
                FileUtils.copyDirectory(sourceFile, target);
            } else {
                FileUtils.copyFile(sourceFile, target);
            }
        }
    }

    @Override
    public void remove(final String target) throws IOException {
        // deleteQuietly removes a file or a whole directory and swallows errors, so a missing
        // target does not throw.
        FileUtils.deleteQuietly(new File(target));
    }

    @Override
    public boolean exists(final String path) throws IOException {
        return new File(path).exists();
    }

}
