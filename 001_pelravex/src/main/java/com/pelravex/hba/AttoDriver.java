package com.pelravex.hba;

import com.pelravex.service.host.BasicIoctlService;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.remote.AsyncIoctlChannel;
import com.pelravex.system.remote.AsyncIoctlTask;

import java.io.IOException;

/**
 * This class represents the Attodriver hardware interface (ioctl). The drivers of a remote host
 * reach it through the host's ioctl service; those of the local host through the native library.
 * 
 */
public class AttoDriver extends DeviceDriver
{
    /* ********************************************** */
    /* **************** Class Members ************* */
    /* ********************************************** */

   static
   {
      // Only the server loads the native library, and only where sysfs is not used (Linux 2.6
      // and later). A missing library is reported, and native calls then fail with
      // UnsatisfiedLinkError.
      OperatingSystem os = OperatingSystem.getInstance();
      if (!(os.isLinux() && os.getValue() >= OperatingSystem.LINUX_26) && Boolean.getBoolean("com.pelravex.system.server"))
         try
         {
            System.loadLibrary("AttoHBA");
         }
         catch (UnsatisfiedLinkError ule)
         {
            System.err.println("Unable to load AttoHBA library.");
            ule.printStackTrace();
         }
   } 

   /****************************************/
   /* Constructor                          */
   /****************************************/
   protected AttoDriver(final Properties properties,
                        final long     handle,
                        final String   auxiliaryID,
                        final String   identifier)
   {
      super(properties, handle, auxiliaryID, identifier);
   }

   protected AttoDriver(final Device parent,
                        final SystemObject.Handle handle,
                        final Properties properties)
   {
      super(parent, handle, properties);
   }

   /* ********************************************** */
   /* **************** Object Methods ************** */
   /* ********************************************** */
                                                          
    /****************************************/
    /* Native Method Prototypes             */
    /****************************************/
    private synchronized native long Open(int iRamSize) throws IOException;
                                  
    private native void Close(long hDriver);

    /**
     * executeImpl ignores this return value. Status is read from the command buffer afterwards.
     */
    private native int ExecuteMpCmd(long hDriver, byte[] ioctl) throws IOException;
    
    /**
     * Returns the version of the Java HBA interface.
     */
    private static native String GetModuleVersion();
    private static native String GetModuleTime();
    private static native String GetModuleDate();

    /**
     * Advanced use only.
     * 
     * Allows construction of your own MpIoctlProvider.
     * 
     * @param driverName
     * @param location
     * @return 
     */
    protected AbstractIoctlProvider newMpIoctlProvider(final String driverName, final String location)
    {
        // A remote host offers the ioctl service; the local host has none.
        BasicIoctlService service = getHost().getService(BasicIoctlService.class);
        if ( service != null )
        {
            return new RemoteIoctlProvider(service.openMpChannel((int) getHandle()),
                                           getClass().getName() + ".MpIoctlProvider");
        }
        return new MpIoctlProvider(driverName, location);
    }

    /**
     * Runs the ioctls through a channel of a host's ioctl service. The channel needs no lock of
     * its own; it carries one ioctl at a time for this provider.
     */
    public static class RemoteIoctlProvider extends AbstractIoctlProvider
    {
        private final AsyncIoctlChannel channel;
        /** The name the provider logs under. */
        private final String name;

        public RemoteIoctlProvider(final AsyncIoctlChannel channel, final String name)
        {
            if ( channel == null )
            {
                throw new NullPointerException("channel");
            }
            this.channel = channel;
            this.name = name;
        }

        @Override
        protected Object lockImpl(int size)
        {
            return channel;
        }

        @Override
        protected void unlockImpl(Object lock)
        {
        }

        @Override
        protected void executeImpl(Object lock, HwIoctl ioctl) throws IOException
        {
            // The answer fills the ioctl's own buffer, where the status check reads it.
            AsyncIoctlTask task = channel.asyncIoctl(ioctl.getBytes());
            channel.asyncComplete(task);
        }

        @Override
        public boolean isAccessible()
        {
            return channel.isAccessible();
        }

        @Override
        String getClassName()
        {
            return name != null ? name : super.getClassName();
        }
    }
    
    /**
     * Inner class, so each provider is bound to its AttoDriver and uses that driver's native
     * methods and isDead state.
     */
    protected final class MpIoctlProvider extends AbstractIoctlProvider
    {
        MpIoctlProvider(final String driverName, final String location)
        {
            super(driverName, location);
        }

        @Override
        protected Object lockImpl(int size) throws IOException
        {
            long lock = Open(size);
            
            // A zero handle from Open means the open failed. It must not be stored as a held lock.
            if ( lock == 0 )
            {
                throw new IOException("The device driver could not be opened");
            }
            
            return new Long(lock);
        }

        @Override
        protected void unlockImpl(Object lock)
        {
            // The handle was boxed as a Long by lockImpl and is unboxed here for the native call.
            Close((Long)lock);
        }

        @Override
        protected void executeImpl(Object lock, HwIoctl ioctl) throws IOException
        {
            // The backing array is passed so the driver writes results in place, which the status
            // check and response dump read. array() throws for direct or read-only buffers.
            ExecuteMpCmd((Long)lock, ioctl.getBytes().array());
        }

        @Override
        public boolean isAccessible()
        {
            // The provider stays accessible until its driver is marked dead.
            return !isDead();
        }
    }
}
