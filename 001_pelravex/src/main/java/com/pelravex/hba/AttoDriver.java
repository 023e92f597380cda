package com.pelravex.hba;

import com.pelravex.system.device.DeviceDriver;

import java.io.IOException;

/**
 * This class represents the Attodriver hardware interface (ioctl).
 * 
 */
public class AttoDriver extends DeviceDriver
{
    /* ********************************************** */
    /* **************** Class Members ************* */
    /* ********************************************** */

   static
   {
      // Loaded once at class initialization. A missing library fails there with
      // UnsatisfiedLinkError, before any native call.
      System.loadLibrary("AttoHBA");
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
    protected MpIoctlProvider newMpIoctlProvider(final String driverName, final String location)
    {
        return new MpIoctlProvider(driverName, location);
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
