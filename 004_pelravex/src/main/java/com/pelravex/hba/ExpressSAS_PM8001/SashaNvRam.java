/*
 * Answers NVRAM capability queries from values fixed at construction, on top of
 * ExpressSasHba.CommonNvRam. NvRamBuilder uses the full constructor. The shorter constructors fill
 * in no muxing, no LED options, timeout and powerCenter off, and the four-speed list. Phy-indexed
 * queries ignore the index, except supportsPhySpeed, which checks it against the fixed count of
 * 16.
 */
package com.pelravex.hba.ExpressSAS_PM8001;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.ExpressSasHba;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.SasNvRam;

import java.util.EnumSet;
import java.util.Set;

class SashaNvRam extends ExpressSasHba.CommonNvRam {

	private final boolean ledCtrl;
	private final SasNvRam.PhyMuxing[] muxing;
	private final SasNvRam.PhySpeed[] speed;
	private final EnumSet<SasNvRam.VirtualSesMode> led;
	private final boolean linkDownTo;
	private final boolean powerCenter;

	SashaNvRam(AttoHBADriver driver) throws NvRamException {
		this(driver,false);
	}

	SashaNvRam(AttoHBADriver driver, boolean ledCtrl) throws NvRamException {
		// Passes a fresh four-speed array, the same defaults NvRamBuilder starts with.
		this(driver,ledCtrl,null,new SasNvRam.PhySpeed[] {
			SasNvRam.PhySpeed.AUTO, SasNvRam.PhySpeed._6_0GB,
			SasNvRam.PhySpeed._3_0GB, SasNvRam.PhySpeed._1_5GB
			},false,null,false);
	}

	SashaNvRam(
			AttoHBADriver driver, boolean ledCtrl, SasNvRam.PhyMuxing[] muxing,
			SasNvRam.PhySpeed[] speed, boolean linkDownTo,
			EnumSet<SasNvRam.VirtualSesMode> led, boolean powerCenter) throws NvRamException {
		super(driver);
		this.ledCtrl = ledCtrl;
		// These values are stored without copying; the array and set getters below hand out clones
		// instead.
		this.muxing = muxing;
		this.speed = speed;
		this.led = led;
		this.linkDownTo = linkDownTo;
		this.powerCenter = powerCenter;
	}

	@Override
	public int getPhyCount() {
		return 16;
	}

	@Override
	public boolean supportsPhyMuxing(int phy) {
		return false;
	}

	@Override
	public SasNvRam.PhyMuxing[] getPhyMuxingOptions(int phy) {
		// Every phy index gets the same copy, or null when no muxing was configured.
		if (this.muxing != null) {
			return this.muxing.clone();
		} else {
			return null;
		}
	}

	@Override
	public SasNvRam.PhySpeed[] getPhySpeedOptions(int phy) {
		return this.speed.clone();
	}

	@Override
	public boolean supportsPhySpeed(int phy) {
		// Holds only when a speed array exists and the phy number is below 16: phy 15 gives true
		// and phy 16 gives false.
		return this.speed != null && phy < getPhyCount();
	}

	@Override
	public boolean supportsVirtualSesMode() {
		return this.ledCtrl;
	}

	@Override
	public Set<SasNvRam.VirtualSesMode> getVirtualSesModeOptions() {
		// Without configured options, this defers to the CommonNvRam result.
		if (this.led != null) {
			return this.led.clone();
		} else {
			return super.getVirtualSesModeOptions();
		}
	}

	@Override
	public boolean supportsLinkDownTimeout() {
		return this.linkDownTo;
	}

	@Override
	public boolean supportsPowerCenterProEnabled() {
		return this.powerCenter;
	}

}
