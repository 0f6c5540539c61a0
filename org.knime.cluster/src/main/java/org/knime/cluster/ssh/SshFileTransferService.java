/*
 * Moves files between the local and the remote system over SFTP on a shared SSH client. Each
 * operation acquires one permit of the semaphore it shares with the command executor and opens its
 * own SFTP client. It closes that client and releases the permit in finally blocks, so a failure
 * still frees both. An interrupted wait for a permit becomes an IOException.
 */
package org.knime.cluster.ssh;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;

public class SshFileTransferService implements FileTransferService {

	private final SSHClient m_sshClient;

	private final Semaphore m_semaphore;

	public SshFileTransferService(final SSHClient sshClient,
			final Semaphore semaphore) {
		m_sshClient = sshClient;
		m_semaphore = semaphore;
	}

	@Override
	public void upload(final File localFile, final String remoteDestination)
			throws IOException {
		// The permit is acquired before the try, so an interrupted wait throws without releasing a
		// permit that was never taken.
		try {
			m_semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		try {
			SFTPClient sftp = m_sshClient.newSFTPClient();
			try {
				sftp.put(new FileSystemFile(localFile), remoteDestination);
			} finally {
				sftp.close();
			}
		} finally {
			m_semaphore.release();
		}
	}

	@Override
	public void download(final String remoteFile, final File localDestination)
			throws IOException {
		try {
			m_semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		try {
			SFTPClient sftp = m_sshClient.newSFTPClient();
			try {
				sftp.get(remoteFile, new FileSystemFile(localDestination));
			} finally {
				sftp.close();
			}
		} finally {
			m_semaphore.release();
		}

	}

	@Override
	public void remove(final String remoteFile) throws IOException {
		try {
			m_semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		try {
			SFTPClient sftp = m_sshClient.newSFTPClient();
			try {
				removeRecursively(remoteFile, sftp);
			} finally {
				sftp.close();
			}
		} finally {
			m_semaphore.release();
		}
	}

	@Override
	public boolean exists(final String remoteFile) throws IOException {
		try {
			m_semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		try {
			SFTPClient sftp = m_sshClient.newSFTPClient();
			try {
				// statExistence yields null for a missing path, and the method then returns false
				// after the client is closed and the permit released.
				if (sftp.statExistence(remoteFile) != null) {
					return true;
				}
			} finally {
				sftp.close();
			}
		} finally {
			m_semaphore.release();
		}
		return false;
	}

	private void removeRecursively(final String file,
			final SFTPClient sftpClient) throws IOException {
		// A missing path fails here with an IOException before anything is removed. A link is
		// not followed, so a link to a directory is removed as a file and its target stays.
		FileAttributes fileAttributes = sftpClient.lstat(file);
		// A directory's entries are removed depth-first before rmdir, so the directory is empty
		// when it is removed.
		if (fileAttributes.getType() == FileMode.Type.DIRECTORY) {
			List<RemoteResourceInfo> folderContent = sftpClient.ls(file);
			for (RemoteResourceInfo currentFile : folderContent) {
				removeRecursively(currentFile.getPath(), sftpClient);
			}

			sftpClient.rmdir(file);
		} else {
			sftpClient.rm(file);
		}
	}

}
