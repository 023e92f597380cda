/*
 * Persists multipath path-set and path commands to a zip file and replays them to a device
 * provider. A single instance holds the file location and a list of path-set entries, each keeping
 * its own paths; setPathSet, setPath and removePathSet edit that list, and save writes it out as
 * one zip directory per path set. The initialize method reads every entry back, locks the provider
 * with room for the largest one, sends each command in order, and finally sends one more command
 * whose failure is thrown. On Windows the nested provider routes lock, execute and unlock to the
 * native open, executeMpCmd and close methods.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.AbstractIoctlProvider;
import com.pelravex.hba.IoctlProvider;
import com.pelravex.system.OperatingSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class Configuration
{
	private static final Logger LOGGER = Logger.getLogger("com.pelravex.hba.mp.Configuration");
	private static final Configuration INSTANCE;

	/**
	 * The library is loaded before INSTANCE is built, so the native methods used by
	 * WinIoctlProvider can link.
	 */
	static
	{
		if(OperatingSystem.getInstance().isWindows())
			System.loadLibrary("AttoHBA");

		INSTANCE = new Configuration();		
	}

	private final List<PathSetConfiguration> sets = new ArrayList<PathSetConfiguration>();
	/**
	 * Null only on Windows when the common application data property is unset, in which case save
	 * throws FileNotFoundException.
	 */
	private final File file;

	private Configuration()
	{
		if(OperatingSystem.getInstance().isWindows())
		{
			String dir = System.getProperty("com.pelravex.shell.CSIDL_COMMON_APPDATA");
			if(dir != null)
			{
				File attoCfgDir = new File(dir, "ATTO Technology");
				// Folder creation failures are only logged; the later createNewFile call or save
				// then reports the problem.
				if(!attoCfgDir.exists() && !attoCfgDir.mkdir())
					LOGGER.warning("Unable to create the persistent storage folder at: " + attoCfgDir.getAbsolutePath() + ".");
				attoCfgDir = new File(attoCfgDir, "Config Tool");
				if(!attoCfgDir.exists() && !attoCfgDir.mkdir())
					LOGGER.warning("Unable to create the persistent storage folder at: " + attoCfgDir.getAbsolutePath() + ".");
				file = new File(attoCfgDir, "mpcfg.bin");
				if(!file.exists())
					try
					{
						if(!file.createNewFile())
							LOGGER.warning("The multipathing file cannot be created as " + file.getAbsolutePath() + ".");
					}
					catch(IOException ioe)
					{
						LOGGER.log(Level.WARNING, "The multipathing file cannot be created.", ioe);
					}
			}
			else
			{
				LOGGER.warning("The common APPDATA folder cannot be found.  Persistent multipathing information will not be available.");
				file = null;
			}
		}
		else
			file = new File("/etc/mpcfg.bin");
	}

	public static Configuration getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Returns false when the file could not be read, or when a stored command failed with an
	 * IOException; the remaining commands and the final command are still sent. A failing final
	 * command is thrown rather than reported through the result.
	 */
	public synchronized boolean initialize(MpIoctlSupport support) throws IOException
	{
		IoctlProvider provider = support.getMpProvider();

		List<ByteBuffer> commands = new LinkedList<ByteBuffer>();
		int size = 0;
		boolean status = true;
		try
		{
			// A zero-length file is what save leaves when no path sets exist, so it is treated
			// like a missing file.
			if(file != null && file.exists() && file.length() != 0)
			{
				ZipFile zip = new ZipFile(file, ZipFile.OPEN_READ);
				try
				{
					size = readFile(zip, commands);
				}
				finally
				{
					zip.close();
				}

				if(commands.size() == 0)
					LOGGER.info("No multipath configuration was saved for " + support.getName());
			}
			else
				LOGGER.info("No multipath configuration found for " + support.getName());
		}
		catch(IOException ioe)
		{
			LOGGER.log(Level.WARNING, "An error occurred reading the multipath configuration while initializing " + support.getName(), ioe);
			status = false;
		}

		// The lock size is the largest stored entry: entries of 40 and 120 bytes give 120, and no
		// file gives 0. The finally block releases the lock even if a command throws.
		provider.lock(size);
		int i = 0;
		try
		{
			for(; i < commands.size(); i++)
			{
				MultipathIoctl ioctl = new MultipathIoctl(commands.get(i));
				try
				{
					provider.execute(ioctl);
					// Replayed commands accept status 0 or 9, while the final command accepts only
					// 0.
					if(ioctl.getMpStatus() != 0 && ioctl.getMpStatus() != 9)
						throw new MultipathException(ioctl.getMpStatus());
				}
				catch(IOException ioe)
				{
					LOGGER.log(Level.WARNING, "Encountered an error sending persistent command " + (i + 1) + " to " + support.getName(), ioe);
					status = false;
				}
			}

			MultipathIoctl ioctl = new MultipathIoctl((byte)7, MpIoctlPathSet.class, 0, 0);
			provider.execute(ioctl);
			byte err = ioctl.getMpStatus();
			if(err != 0)
				throw new MultipathException(err);
		}
		finally
		{
			provider.unlock();
		}

		return status;
	}

	/**
	 * With no path sets, the file is truncated to zero length rather than written as an empty zip.
	 */
	synchronized void save() throws IOException
	{
		if(this.file == null)
			throw new FileNotFoundException("The configuration will not persist after rebooting because the configuration file cannot be found");
		if(sets.size() == 0)
		{
			RandomAccessFile file = new RandomAccessFile(this.file, "rw");
			try
			{
				file.setLength(0);
			}
			finally
			{
				file.close();
			}

			return;
		}

		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(this.file));
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.setLevel(Deflater.BEST_COMPRESSION);

		try
		{
			for(PathSetConfiguration set : sets)
				set.save(zos);

			zos.finish();
		}
		finally
		{
			zos.close();
		}
	}

	/**
	 * After the write loop, position equals limit, so flip returns position to zero with the limit
	 * unchanged, and the same buffer can be stored again on a later save.
	 */
	private static void storeCommand(ZipOutputStream zos, MultipathIoctl ioctl, String name) throws IOException
	{
		ByteBuffer bytes = ioctl.getBytes();
		zos.putNextEntry(new ZipEntry(name));
		WritableByteChannel sink = Channels.newChannel(zos);
		while(bytes.hasRemaining())
			sink.write(bytes);
		bytes.flip();
		zos.closeEntry();
	}

	/**
	 * Path sets are keyed by identifier bytes and LUN. A match replaces the stored command but
	 * keeps its paths; otherwise a new entry is appended.
	 */
	synchronized void setPathSet(MultipathIoctl pathSet)
	{
		MpIoctlPathSet ps = pathSet.asPathSet();
		int idx = findPathSet(ps.getIdentifier(), ps.getLun());
		if(idx == -1)
			sets.add(new PathSetConfiguration(pathSet));
		else
			sets.get(idx).pathSet = pathSet;
	}

	/**
	 * The path's set id and LUN must match a stored path set's identifier and LUN, so the path set
	 * has to be registered first.
	 */
	synchronized void setPath(MultipathIoctl path)
	{
		MpIoctlPath p = path.asPath();
		int idx = findPathSet(p.getPathSetId(), p.getLun());
		if(idx == -1)
			throw new IllegalArgumentException("No path set for path from " + path.asPath().getCtrlInfo().getPortName() +
					" to " + path.asPath().getPortName());

		sets.get(idx).setPath(path);
	}

	synchronized void removePathSet(MultipathIoctl pathSet)
	{
		MpIoctlPathSet ps = pathSet.asPathSet();
		int idx = findPathSet(ps.getIdentifier(), ps.getLun());
		if(idx != -1)
			sets.remove(idx);
	}

	private int findPathSet(byte[] identifier, int lun)
	{
		for(int i = 0; i < sets.size(); i++)
		{
			PathSetConfiguration config = sets.get(i);
			if(config.pathSet.asPathSet().getLun() == lun &&
				Arrays.equals(identifier, config.pathSet.asPathSet().getIdentifier()))
				return i;
		}

		return -1;
	}

	/**
	 * Reads each non-directory entry fully into its own buffer, flipped for reading. It returns
	 * the largest entry size for use as the lock size. A stream that ends before its buffer is
	 * full raises an IOException.
	 */
	private static int readFile(ZipFile source, List<? super ByteBuffer> commands) throws IOException
	{
		int maxSize = 0;

		Enumeration e = source.entries();
		while(e.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry)e.nextElement();
			if(entry.isDirectory())
				continue;

			int size = (int)entry.getSize();
			ByteBuffer cmd = ByteBuffer.allocate(size);
			ReadableByteChannel src = Channels.newChannel(source.getInputStream(entry));
			int ret = 0;
			while(ret != -1 && cmd.hasRemaining())
				ret = src.read(cmd);
			src.close();

			if(ret == -1)
				throw new IOException("truncated config file");

			commands.add((ByteBuffer)cmd.flip());
			maxSize = Math.max(maxSize, size);
		}

		return maxSize;
	}

	private static final class PathSetConfiguration
	{
		private MultipathIoctl pathSet;
		private final List<MultipathIoctl> paths = new ArrayList<MultipathIoctl>();

		PathSetConfiguration(MultipathIoctl pathSet)
		{
			this.pathSet = pathSet;
		}

		/**
		 * Paths match on LUN, identifier and controller port name, so saving a path again from the
		 * same port replaces it in place.
		 */
		void setPath(MultipathIoctl path)
		{
			MpIoctlPath mpPath = path.asPath();
			for(int i = 0; i < paths.size(); i++)
			{
				MpIoctlPath op = paths.get(i).asPath();
				MpIoctlCtrlInfo oci = op.getCtrlInfo();
				if(mpPath.getLun() == op.getLun() &&
					Arrays.equals(mpPath.getIdentifier(), op.getIdentifier()) &&
					mpPath.getCtrlInfo().getPortName().equals(oci.getPortName()))
				{
					paths.set(i, path);
					return;
				}
			}
			paths.add(path);
		}

		/**
		 * The PathSet entry is written before the paths. Because zip entries are read back in
		 * write order, initialize replays each set before its paths.
		 */
		void save(ZipOutputStream out) throws IOException
		{
			String directory = getName(pathSet.asPathSet());

			storeCommand(out, pathSet, directory + "/PathSet");
			for(MultipathIoctl ioctl : paths)
				storeCommand(out, ioctl, directory + "/" + getName(ioctl.asPath()));
		}

		private static String getName(MpIoctlPathSet ps)
		{
			StringBuffer str = new StringBuffer(512);
			str.append(ps.getProductID()).append("  ");
			str = toString(str, ps.getIdentifier()).append(", ");
			return str.append(ps.getLun()).toString();
		}

		private static String getName(MpIoctlPath path)
		{
			StringBuffer str = new StringBuffer(512);
			str.append(path.getCtrlInfo().getPortName()).append(" to ");
			str = toString(str, path.getIdentifier()).append(", ");
			return str.append(path.getLun()).toString();
		}

		/**
		 * Renders bytes as unpadded lowercase hex, so the bytes 0x0a and 0xff become {a:ff}.
		 */
		private static StringBuffer toString(StringBuffer str, byte[] id)
		{
			str.append("{");
			for(int i = 0; i < id.length; i++)
			{
				str.append(Integer.toHexString(id[i] & 0xff));
				if(i < id.length - 1)
					str.append(':');
				else
					str.append('}');
			}

			return str;
		}
	}

	/**
	 * Wraps a native device handle in WinIoctlProvider, runs initialize and logs the outcome; an
	 * IOException is logged instead of propagated.
	 */
	private static void initialize(long devHandle)
	{
		Logger logger = Logger.getLogger("com.pelravex.management.server.ManagementServer");
		try
		{
			if(INSTANCE.initialize(new WinIoctlProvider(devHandle)))
				logger.log(Level.INFO, "Successfully sent all initialization commands to the MultiPath Director.");
			else
				logger.log(Level.WARNING, "One or more initialization commands were not sent to the MultiPath Director.");
		}
		catch(IOException ioe)
		{
			logger.log(Level.WARNING, "An error prevented the initialization of the  MultiPath Director.", ioe);
		}
	}

	private static native long open(long handle, int size) throws IOException;
	private static native int executeMpCmd(long handle, byte[] command) throws IOException;
	private static native void close(long handle);

	private static class WinIoctlProvider extends AbstractIoctlProvider implements MpIoctlSupport
	{
		private final long devHandle;

		WinIoctlProvider(long devHandle)
		{
			this.devHandle = devHandle;
		}

		public String getName()
		{
			return "MultiPath Director";
		}

		/**
		 * A LinkageError from the native open is turned into an IOException, so callers handle it
		 * like any other device error.
		 */
		protected Object lockImpl(int size) throws IOException
		{
			try
			{
				return Configuration.open(devHandle, size);
			}
			catch(LinkageError le)
			{
				IOException ioe = new IOException("The native library does not support multipathing");
				ioe.initCause(le);
				throw ioe;
			}
		}

		/**
		 * The lock is the Long handle returned by lockImpl, and the command is passed as its
		 * buffer's backing array.
		 */
		protected void executeImpl(Object lock, IoctlProvider.HwIoctl ioctl) throws IOException
		{
			Configuration.executeMpCmd((Long)lock, ioctl.getBytes().array());
		}

		protected void unlockImpl(Object lock)
		{
			Configuration.close((Long)lock);
		}

		public boolean isAccessible()
		{
			return true;
		}

		public IoctlProvider getMpProvider()
		{
			return this;
		}

		public void addMpEventListener(com.pelravex.hba.mp.MpIoctlSupport.EventListener l)
		{
		}

		public void removeMpEventListener(com.pelravex.hba.mp.MpIoctlSupport.EventListener l)
		{
		}
	}
}
