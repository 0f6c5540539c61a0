package org.knime.cluster.ssh;

import java.io.File;
import java.io.IOException;

/**
 * File operations on the remote side. Remote paths are plain strings resolved there, while local
 * ends are java.io.File objects.
 */
public interface FileTransferService {

	/**
	 * Uploads a local file to a specific destination
	 */
	public void upload(final File localFile, final String remoteDestination)
			throws IOException;

	/**
	 * Downloads a file to a specific local destination
	 */
	public void download(final String remoteFile, final File localDestination)
			throws IOException;

	/**
	 * Removes a specific file/folder on the remote system. Removes
	 * subfolders/files as well.
	 */
	public void remove(final String remoteFile) throws IOException;

	/**
	 * Checks if the given file exists on the remote system
	 */
	public boolean exists(final String remoteFile) throws IOException;
}
