package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.system.Host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * Diagnostics run on the server, and the resulting support archive is copied into a local file.
 */
class RemoteDiagnosticServiceImpl implements DiagnosticService {

	private final ProtocolProvider provider;
	private final Host host;

	RemoteDiagnosticServiceImpl(Host host, ProtocolProvider provider) {
		this.provider = provider;
		this.host = host;
	}

	@Override
	public Host getHost() {
		return host;
	}

	@Override
	public void runDiagnostics(File dst) throws IOException, CfgdException {
		// The diagnostics package is generated on the server and then
		// copied back into the local destination file.
		FileChannel fc = openOutputFile(dst);

		RemoteFile rf = null;
		try {
			// Start collecting the diagnostic info on the server
			DefaultTask<CfgdDiagInfoCmd> task =
				DefaultTask.runDiagnostics((short)0);
			CfgdDiagInfoCmd cmd = provider.execute(task).getCommand();

			// Open the generated archive on the server
			rf = new RemoteFileImpl(
				provider, 
				RemoteFile.Location.SUPPORT_ARCHIVE,
				cmd.getFilename(),
				true, 
				false, 
				cmd.getTransferSize(), 
				cmd.getFileSize(), 
				cmd.getArchiveId()
			);
			RemoteFileServiceImpl.copyToLocal(rf, fc);
		} finally {
			// Close failures are swallowed so they do not replace an exception thrown by the copy.
			try {
				if (rf != null) {
					rf.close();
				}
			} catch (IOException ioe) {}
			try {
				fc.close();
			} catch (IOException ioe) {}
		}
	}

	@Override
	public void runLocalScript(File script, File dst) throws IOException {
		throw new IOException("not implemented");
	}

	private static FileChannel openOutputFile(File dst) throws IOException {
		boolean created = !dst.exists();

		// Permit creation of the file if it doesn't exist.
		FileChannel fc = new RandomAccessFile(dst, "rw").getChannel();
		try {
			// Discard any existing content of the file.
			return fc.truncate(0);
		} catch (IOException ioe) {
			try {
				fc.close();
			} catch (IOException ex) {}

			// Only a file this call created is deleted. An existing file is left in place,
			// possibly untruncated.
			if (created) {
				dst.delete();
			}
			throw ioe;
		}
	}
}
