package com.pelravex.hba;

import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.BuzzerImpl;
import com.pelravex.hba.vda.CacheAssureImpl;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;

/** Driver for the ATTO ExpressSAS RAID2 device. */
class ExpressSasRaid2 extends ExpressSasRaid
                          implements BuzzerSupport,
                                     CacheAssureSupport
{
    /** The local buzzer instance. */
    private Buzzer buzzer;

    /** The local Cache Assure instance. */
    private CacheAssure cacheAssure;

    /** Create a new instance via the ExpressSasRaid.Factory.
     * @param properties the properties of this device driver
     * @param handle the native handle used by this driver.
     * @param auxiliaryID an opaque string parameter issued to the factory.
     * @param identifier a nonce opaque identifier for this device.
     */
    protected ExpressSasRaid2(DeviceDriver.Properties properties,
                               long handle, String auxiliaryID, String identifier)
    {
        // All setup is inherited. This class differs only in its extra sensors and the 6GB RAID
        // manager.
        super(properties, handle, auxiliaryID, identifier);
    }
    
    /**
     * No lock is held, so concurrent first calls may each build a buzzer; the one stored last is
     * kept.
     */
    public Buzzer getBuzzer()
        throws SensorUnavailableException
    {
        // Create a local instance to prevent unnecessary synchronization
        Buzzer buzzer = this.buzzer;

        if (buzzer == null) {
            try {
                // A failure to obtain the CLI is surfaced as SensorUnavailableException.
                buzzer = BuzzerImpl.newInstance((BinaryCLIImpl)getCli(),
                                                EXECUTOR);
            } catch (IOException ioe) {
                throw new SensorUnavailableException("Internal error", ioe);
            }

            this.buzzer = buzzer;
        }

        return buzzer;
    }

    public CacheAssure getCacheAssureSensor()
        throws SensorUnavailableException
    {
        // Create a local instance to prevent unnecessary synchronization
        CacheAssure cacheAssure = this.cacheAssure;

        if (cacheAssure == null) {
            try {
                // getCli also assigns vda, so it must run before vda is passed to CacheAssureImpl.
                BinaryCLIImpl cli = (BinaryCLIImpl)getCli();
                cacheAssure = CacheAssureImpl.newInstance(vda, cli, EXECUTOR);
            } catch (IOException ioe) {
                String msg = ioe.getMessage();

                // An IOException without a message falls back to its toString so the sensor error
                // always carries text.
                if (msg == null)
                    msg = ioe.toString();

                throw new SensorUnavailableException(msg, ioe);
            }

            this.cacheAssure = cacheAssure;
        }

        return cacheAssure;
    }

    /** {@inheritDoc} */
    RaidManager createRaidManager()
        throws IOException
    {
        // Same as the parent except for the adapter type, _6GB instead of _3GB.
        return VdaRaidManager.newInstance((BinaryCLIImpl)getCli(),
                                          VdaRaidManager.AdapterType._6GB,
                                          EXECUTOR);
    }
}

// vim:sw=4:ts=4:et:
