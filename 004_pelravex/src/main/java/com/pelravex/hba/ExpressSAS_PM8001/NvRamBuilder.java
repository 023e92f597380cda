/*
 * Collects NVRAM options for one driver through chainable setters, then hands them to SashaNvRam
 * in create(). Unset fields keep their defaults: LED control, link-down timeout and powerCenter
 * are off, LED options and muxing are null, and there are four PHY speeds from AUTO to 1.5 Gb.
 * Each create() call builds a new SashaNvRam from the current field values, so the builder can be
 * reused.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

import java.util.EnumSet;

public class NvRamBuilder {

	private final AttoHBADriver driver;
	private boolean ledCtrl = false;
	private EnumSet<SasNvRam.VirtualSesMode> ledOpts;
	private SasNvRam.PhyMuxing[] muxing = null;
	private boolean linkDownTo = false;
	private boolean powerCenter = false;
	private SasNvRam.PhySpeed[] speed = {
		SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._6_0GB,
		SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB
	};

	public NvRamBuilder(AttoHBADriver driver) {
		this.driver = driver;
	}

	public NvRamBuilder enableLedCtrl(boolean enabled) {
		this.ledCtrl = enabled;
		return this;
	}

	/**
	 * Every setLedOptions overload replaces the previous set rather than adding to it. EnumSet.of
	 * drops duplicates, so passing one mode twice leaves a single entry.
	 */
	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first) {
		this.ledOpts = EnumSet.of(first);
		return this;
	}

	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first, SasNvRam.VirtualSesMode second) {
		this.ledOpts = EnumSet.of(first,second);
		return this;
	}

	public NvRamBuilder setLedOptions(SasNvRam.VirtualSesMode first, SasNvRam.VirtualSesMode second,
			SasNvRam.VirtualSesMode third) {
		this.ledOpts = EnumSet.of(first,second,third);
		return this;
	}

	/**
	 * The varargs array is cloned, so later changes to the caller's array do not reach the
	 * builder. Calling with no arguments stores an empty array, not null.
	 */
	public NvRamBuilder enableMuxing(SasNvRam.PhyMuxing... muxing) {
		this.muxing = muxing.clone();
		return this;
	}

	public NvRamBuilder setPhySpeeds(SasNvRam.PhySpeed... speed) {
		this.speed = speed.clone();
		return this;
	}

	/** Enables the link down timeout.
	 *
	 * @param enable true to enable the timeout, false to disable it
	 * @return this NvRamBuilder
	 */
	public NvRamBuilder enableLinkDownTimeout(boolean enable) {
		this.linkDownTo = enable;
		return this;
	}

	/** Enables PowerCenter control.
	 *
	 * @param enable true to enable power center, false to disable it
	 * @return this NvRamBuilder
	 */
	public NvRamBuilder enablePowerCenterCtrl(boolean enable) {
		this.powerCenter = enable;
		return this;
	}

	public SashaNvRam create() throws NvRamException {
		// The arrays and the LED set are passed as held; this call makes no further copy.
		return new SashaNvRam(driver,ledCtrl,muxing,speed,linkDownTo,ledOpts,powerCenter);
	}

}
