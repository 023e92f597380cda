/*
 * Extends the parent driver with buzzer and CacheAssure sensors and moves the VDA provider and
 * RAID manager to the _6GB types. Each sensor is built on first request from the CLI that getCli
 * returns and the shared EXECUTOR, then kept in a field. CacheAssure also needs the vda adapter,
 * which getCli assigns.
 */
package com.pelravex.hba;

import com.pelravex.hba.vda.BinaryCLIImpl;
import com.pelravex.hba.vda.BuzzerImpl;
import com.pelravex.hba.vda.CacheAssureImpl;
import com.pelravex.hba.vda.VdaProvider;
import com.pelravex.hba.vda.VdaRaidManager;
import com.pelravex.system.SystemObject;
import com.pelravex.system.device.DeviceDriver;
import com.pelravex.system.device.pci.PciDevice;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.sensor.Buzzer;
import com.pelravex.vda.sensor.BuzzerSupport;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureSupport;
import com.pelravex.vda.sensor.SensorUnavailableException;

import java.io.IOException;

class ExpressSasRaid2 extends ExpressSasRaid implements BuzzerSupport, CacheAssureSupport {
	private Buzzer buzzer;
	private CacheAssure cacheAssure;

	protected ExpressSasRaid2(PciDevice parent, SystemObject.Handle handle, DeviceDriver.Properties properties) {
		super(parent, handle, properties);
	}

	/**
	 * The field is read once into a local; on a miss the buzzer is built, and an IOException from
	 * getCli becomes SensorUnavailableException while the field stays null, so the next call tries
	 * again.
	 */
	public Buzzer getBuzzer() throws SensorUnavailableException {
		Buzzer buzzer = this.buzzer;

		if (buzzer == null) {
			try {
				buzzer = BuzzerImpl.newInstance((BinaryCLIImpl) getCli(), EXECUTOR);
			} catch (IOException ioe) {
				throw new SensorUnavailableException("Internal error", ioe);
			}
			this.buzzer = buzzer;
		}

		return buzzer;
	}

	public CacheAssure getCacheAssureSensor() throws SensorUnavailableException {
		CacheAssure cacheAssure = this.cacheAssure;

		if (cacheAssure == null) {
			try {
				// getCli must run first because it assigns vda, which the next line reads.
				BinaryCLIImpl cli = (BinaryCLIImpl) getCli();
				cacheAssure = CacheAssureImpl.newInstance(vda, cli, EXECUTOR);
			} catch (IOException ioe) {
				throw new SensorUnavailableException("Internal error", ioe);
			}
			this.cacheAssure = cacheAssure;
		}

		return cacheAssure;
	}

	@Override
	RaidManager createRaidManager() throws IOException {
		return VdaRaidManager.newInstance((BinaryCLIImpl) getCli(), VdaRaidManager.AdapterType._6GB, EXECUTOR);
	}

	@Override
	VdaProvider.Type getProviderType() {
		return VdaProvider.Type._6GB;
	}
}
