/*
 * Joins the flash chips of two AttoHBA devices that share a token into one flash, so an image is
 * checked against, and written to, both chips. Linkers are registered per PCI vendor, device and
 * subsystem ID; a linker supplies each device's shared token and its ordinal, 0 for the primary
 * and 1 for the secondary. A listener registered with the host manager fills a per-host, per-token
 * instance's device slots as devices connect and empties them as they disconnect. initDelegate
 * stores each chip's own DefaultFlash in f1 or f2, and every flash operation here is routed to
 * those delegates.
 */
package com.pelravex.hba.flash;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.ChannelLinker;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.system.Host;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.Flash;
import com.pelravex.system.device.FlashException;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.system.event.DeviceEvent;
import com.pelravex.system.event.DeviceListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.HostManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

public class DualFlash extends DefaultFlash
{
	/**
	 * Listens for host and device connections in order to attach devices to, and detach
	 * them from, the shared flash instances.
	 *
	 * @see #deviceConnected(DeviceEvent)
	 * @see #deviceDisconnected(DeviceEvent)
	 */
	private static final class UpdateListener implements HostListener, DeviceListener
	{
		/**
		 * Device events are only tracked for hosts whose connection has been seen here.
		 */
		public void hostConnected(final HostEvent e)
		{
			e.getHost().addDeviceListener(this);
		}

		public void hostDisconnected(final HostEvent e)
		{
			final Host host = e.getHost();
			host.removeDeviceListener(this);
			// Drops every shared instance of the departing host, whatever devices are still
			// attached to it.
			for (final Iterator iter = INSTANCES.keySet().iterator(); iter.hasNext();)
			{
				if (host.equals(((TokenDecorator)iter.next()).host))
					iter.remove();
			}
		}

		public void deviceConnected(final DeviceEvent de)
		{
			if (de.getDevice() instanceof AttoHBA) DualFlash.deviceConnected(de);
		}

		public void deviceDisconnected(final DeviceEvent de)
		{
			if (de.getDevice() instanceof AttoHBA) DualFlash.deviceDisconnected(de);
		}
	}

	/**
	 * Map key pairing a linker's token with its host, so equal tokens on different hosts give
	 * separate instances.
	 */
	private static final class TokenDecorator
	{
		final Object token;
		final Host host;

		TokenDecorator(final Host host, final Object token)
		{
			this.host = host;
			this.token = token;
		}

		/**
		 * Hashes the token alone; this stays consistent with equals, since equal keys always have
		 * equal tokens.
		 */
		public int hashCode()
		{
			return token.hashCode();
		}

		public boolean equals(final Object o)
		{
			if (o instanceof TokenDecorator)
			{
				final TokenDecorator td = (TokenDecorator)o;
				return host.equals(td.host) && token.equals(td.token);
			}
			return false;
		}
	}

	/**
	 * The listener is created and registered once, when the class is initialized.
	 */
	static
	{
		HostManager.getInstance().addHostListener(new UpdateListener());
	}

	/**
	 * A duplicate registration keeps the first linker and only logs the attempt.
	 */
	public static void registerLinker(final int vid, final int did, final int ssid, final ChannelLinker c)
	{
		if (LINKERS.putIfAbsent(getLinkerToken(vid, did, ssid), c) != null)
		{
			LOG.log(Level.SEVERE, "Linker already registered for dual flash", new FlashException());
		}
	}

	/**
	 * Throws ClassCastException if the device is not a PciDevice.
	 */
	public static DualFlash initDelegate(final AttoHBA device, final DefaultFlash delegate)
	 throws FlashException
	{
		final PciDevice pci = (PciDevice)device;
		final ChannelLinker cl = getLinker(pci);
		if (cl != null)
		{
			final DualFlash flash = createIfAbsent(cl, pci);
			// Ordinal 0 fills the primary delegate and 1 the secondary; any other ordinal is
			// rejected.
			switch (cl.getDeviceOrdinal(pci))
			{
				case 0:
					if (flash != null) flash.f1 = delegate;
					else throw new FlashException("Unable to create composite flash for primary chip");
					break;
				case 1:
					if (flash != null) flash.f2 = delegate;
					else throw new FlashException("Unable to create composite flash for secondary chip");
					break;
				default:
					throw new FlashException("Unexpected device structure for " + device.getName());
			}
			return flash;
		}
		else throw new FlashException(device.getName() + " is not registered for composite " +
		 "flash access");
	}

	/**
	 * Flash instance for the primary chip.
	 */
	private volatile DefaultFlash f1;

	/**
	 * Flash instance for the secondary chip.
	 */
	private volatile DefaultFlash f2;

	/**
	 * The devices attached to this flash, indexed by their channel ordinal.
	 */
	private final AtomicReferenceArray<AttoHBA> devices;

	/**
	 * Uses the superclass constructor that leaves the channel, file service and image type null,
	 * which is why each flash operation here is overridden to use the delegates.
	 */
	private DualFlash(final AttoHBA device)
	{
		super(((Device)device).getOperatingSystem(), device.getCompatibleID());
		this.devices = new AtomicReferenceArray(2);
	}

	/**
	 * Triggers the lazy flash init of the device in the given slot.
	 */
	private void initDevice(final int ordinal) throws FlashException
	{
		final AttoHBA device = devices.get(ordinal);
		if (device == null) throw new FlashException("A flash chip device is not attached");
		// The returned flash is discarded; the call is made only for its side effects.
		device.getFlash();
	}

	/**
	 * Tests if this flash is accessible.
	 */
	public boolean isAccessible()
	{
		// Any empty device slot throws from initDevice, which is caught below so the result is
		// false rather than an exception.
		try
		{
			/* Check lazy init.*/
			initDevice(0);
			initDevice(1);

			/* f1, f2 should be initialized with initDelegate */
			final Flash f1 = this.f1;
			final Flash f2 = this.f2;
			return (f1 != null && f1.isAccessible()) && (f2 != null && f2.isAccessible());
		}
		catch (final FlashException fe)
		{
			LOG.log(Level.WARNING, "The flash is not accessible for one of the channels", fe);
			return false;
		}
	}

	/**
	 * Returns the version of the firmware stored in flash memory.
	 *
	 * @return the version of one of the installed flashes.
	 * @throws FlashException if an error occurred reading the flash.
	 */
	public String getVersion() throws FlashException
	{
		// Returns the primary's version if it is set, otherwise the secondary's, or null when
		// neither is.
		Flash flash = f1;
		if (flash != null) return flash.getVersion();

		flash = f2;
		if (flash != null) return flash.getVersion();
		return null;
	}

	/**
	 * Both chips must accept the image; the primary is checked first and a missing delegate
	 * throws.
	 */
	protected void checkExtracted(final FlashData data) throws FlashException
	{
		/**
		 * Check lazy init.
		 */
		initDevice(0);
		initDevice(1);

		DefaultFlash flash = f1;
		if (flash != null)
		{
			flash.checkExtracted(data);
			flash = f2;
			if (flash != null)
			{
				flash.checkExtracted(data);
			}
			else throw new FlashException("The secondary flash chip is inaccessible");
		}
		else throw new FlashException("The primary flash chip is inaccessible");
	}

	/**
	 * Only the primary is initialized and used, since the one transferred file is then written to
	 * both chips.
	 */
	protected RemoteFile transferFile(final URL url) throws IOException
	{
		/**
		 * Check lazy init. for primary chip.
		 */
		initDevice(0);

		/* f1 should be initialized with initDelegate */
		final DefaultFlash primary = f1;
		if (primary != null)
		{
			return primary.transferFile(url);
		}
		else throw new FlashException("The primary flash chip is inaccessible");
	}

	/**
	 * Both delegates are checked before anything is written, so a missing secondary never leaves
	 * the primary updated alone; an error writing the primary still stops before the secondary.
	 */
	protected void write(final RemoteFile file) throws FlashException
	{
		/* check lazy inits. */
		initDevice(0);
		initDevice(1);

		/* f1, f2 should be initialized with initDelegate */
		final DefaultFlash primary = f1;
		final DefaultFlash secondary = f2;

		if (primary != null)
		{
			if (secondary != null)
			{
				primary.write(file);
				secondary.write(file);
			}
			else throw new FlashException("The secondary flash chip is inaccessible");
		}
		else throw new FlashException("The primary flash chip is inaccessible");
	}

	/**
	 * The registered linkers, keyed by vendor, device and subsystem ID.
	 */
	private static final ConcurrentMap<Long, ChannelLinker> LINKERS;

	/**
	 * Shared flash instances keyed by host and token.
	 */
	private static final ConcurrentMap<TokenDecorator, DualFlash> INSTANCES;

	/**
	 * Returns null when there is no linker or the device has no shared token.
	 */
	private static DualFlash createIfAbsent(final ChannelLinker cl, final PciDevice pci)
	{
		if (cl != null)
		{
			final Object token = cl.getSharedToken(pci);
			if (token != null)
			{
				final TokenDecorator decoratedToken = new TokenDecorator(pci.getHost(), token);
				// A new instance is built on each call, but putIfAbsent keeps the first one
				// stored, so every device with the same key gets the same instance.
				final DualFlash flash = new DualFlash((AttoHBA)pci);
				final DualFlash original = INSTANCES.putIfAbsent(decoratedToken, flash);
				return original != null ? original : flash;
			}
		}
		return null;
	}

	/**
	 * Attaches the connected device to its shared flash instance.
	 */
	private static void deviceConnected(final DeviceEvent de)
	{
		final PciDevice pci = (PciDevice)de.getDevice();
		final ChannelLinker cl = getLinker(pci);
		if (cl != null)
		{
			final DualFlash flash = createIfAbsent(cl, pci);
			if (flash == null) return;
			final int ordinal = cl.getDeviceOrdinal(pci);
			// Fills the slot only if it is empty; an occupied slot keeps its device and the clash
			// is logged with the PCI bus, device and function.
			if (!flash.devices.compareAndSet(ordinal, null, (AttoHBA)pci))
			{
				final PciDevice.Properties p = pci.properties;
				LOG.severe(
					String.format("Unable to attach device %d to flash at %d:%02x.%d",
						ordinal, p.getBusNumber(), p.getDeviceNumber(), p.getFunctionNumber()));
			}
		}
	}

	/**
	 * Detaches the disconnected device from its shared flash instance, removing the
	 * instance once no device remains attached.
	 */
	private static void deviceDisconnected(final DeviceEvent de)
	{
		final PciDevice pci = (PciDevice)de.getDevice();
		final ChannelLinker cl = getLinker(pci);
		if (cl != null)
		{
			Object token = cl.getSharedToken(pci);
			if (token != null)
			{
				token = new TokenDecorator(pci.getHost(), token);
				final DualFlash flash = INSTANCES.get(token);
				if (flash == null) return;
				final int ordinal = cl.getDeviceOrdinal(pci);
				// Clears the slot only if it holds this same device object.
				if (!flash.devices.compareAndSet(ordinal, (AttoHBA)pci, null))
				{
					final PciDevice.Properties p = pci.properties;
					LOG.severe(
						String.format("Unable to detach device %d from flash at %d:%02x.%d",
							ordinal, p.getBusNumber(), p.getDeviceNumber(), p.getFunctionNumber()));
				}
				// The instance is forgotten once neither slot holds a device, so a later
				// connection creates a fresh one.
				if (flash.devices.get(0) == null &&
				 flash.devices.get(1) == null)
				{
					INSTANCES.remove(token);
				}
			}
		}
	}

	/**
	 * Returns the linker registered for the device's PCI IDs, or <code>null</code>.
	 */
	private static ChannelLinker getLinker(final PciDevice device)
	{
		final PciDevice.Properties pci = device.properties;
		final int vid = pci.getVendorID();
		final int did = pci.getDeviceID();
		final int ssid = pci.getSubSystemID();
		return LINKERS.get(getLinkerToken(vid, did, ssid));
	}

	/**
	 * Packs the low 16 bits of each ID into one long: vendor 0x1234, device 0x5678, subsystem
	 * 0x9ABC give 0x0000123456789ABC.
	 */
	private static Long getLinkerToken(final int vid, final int did, final int ssid)
	{
		long val = (0xffffL & (long)vid) << 32;
		val |= (0xffffL & (long)did) << 16;
		return val |= 0xffffL & (long)ssid;
	}

	/**
	 * Any attempt to serialize an instance fails here.
	 */
	private void writeObject(final ObjectOutputStream oos) throws IOException
	{
		throw new NotSerializableException();
	}

	/**
	 * Static blocks run in textual order, so the listener above is registered before these maps
	 * are created.
	 */
	static
	{
		LINKERS = new ConcurrentHashMap();
		INSTANCES = new ConcurrentHashMap();
	}
}
