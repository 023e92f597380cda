/*
 * Immutable pair of a SuperCap state and an NvCache state. The constructor throws a
 * NullPointerException naming the field if either is null, so neither getter ever returns null.
 */
package com.pelravex.vda.sensor;

public final class CacheAssureData {
	private final CacheAssure.SuperCap supercap;
	private final CacheAssure.NvCache nvcache;


	public CacheAssureData(CacheAssure.SuperCap supercap, CacheAssure.NvCache nvcache) {
		if (supercap == null) {
			throw new NullPointerException("supercap");
		}
		if (nvcache == null) {
			throw new NullPointerException("nvcache");
		}

		this.supercap = supercap;
		this.nvcache = nvcache;
	}

	public CacheAssure.SuperCap getSuperCap() {
		return supercap;
	}

	public CacheAssure.NvCache getNvCache() {
		return nvcache;
	}
}
