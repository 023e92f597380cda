/*
 * Builds human-readable, comma-separated text about a device, either as a listing of its current
 * values or as the changes between an old and a new set of its attributes. Each private enum
 * constant knows how to render one labelled value (appendCurrentValue), and most also know how to
 * report one change (compare). The public static methods walk the enum constants in declaration
 * order and collect their output into one StringBuilder. Every entry passes through append, which
 * puts ", " between entries, and changed values are formatted through appendDifferences with
 * RaidExaminer.DIFF_FORMAT. Block-device sections are added only when the device is a BlockDevice.
 */
package com.pelravex.attomgtd.raid;

import com.pelravex.attomgtd.snmp.CapacityFormat;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.SectorScanData;

import java.text.NumberFormat;
import java.util.Set;

/**
 * Utility class for describing device information.
 */
class DeviceExaminer {
	
	/**
	 * Shared by every call. CAPACITY_FORMAT renders the block size and capacity entries, and
	 * NUM_FORMAT renders the sector scan counts with the default locale's grouping, so 1234 may
	 * print as "1,234".
	 */
	private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();
	private static final NumberFormat NUM_FORMAT = NumberFormat.getInstance();
	
	static {
		// Static initializers run in textual order, so this runs after CAPACITY_FORMAT is assigned
		// and before any enum constant formats with it. It fixes the magnitude used for block size
		// and capacity text to bytes.
		CAPACITY_FORMAT.setMagnitude(CapacityFormat.Magnitude.BYTES);
	}

	//don't allow instantiation.
	private DeviceExaminer() {
	}
	
	/**
	 * Enumeration of changable {@link Device} properties.
	 */
	private enum DeviceProperties {
		/**
		 * These constants have no compare method, so getDifferences never reports them. Only
		 * getDetailedDescription (all of them) and getBasicDescription (name and serial) render
		 * them.
		 */
		DEVICE_ID("Device ID") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				// Each constant builds one "label: value" entry on its own builder and lets
				// DeviceExaminer.append add the separator, so entries join the same way whatever
				// their order.
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getDeviceID());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		DEVICE_NAME("Product") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getName());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		REVISION("Revision") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getRevision());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		SERIAL_NUMBER("Serial Number") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				String serial = device.getSerialNumber();
				
				// An empty serial is shown as "Not Available" instead of a bare "Serial Number: ".
				// A null serial would fail on length() before this check.
				if(serial.length() == 0) {
					serial = "Not Available";
				}
				
				sb.append(description).append(": ").append(serial);
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		STATUS("Status") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getStatus());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		TYPE("Type") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getType());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		VENDOR("Vendor") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				String vendor = device.getSerialNumber();
				
				if(vendor.length() == 0) {
					vendor = "Not Available";
				}
				
				sb.append(description).append(": ").append(vendor);
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		};
		
		/**
		 * The label that prefixes the entry, for example "Product" in "Product: <name>".
		 */
		protected final String description;
		
		private DeviceProperties(String description) {
			this.description = description;
		}
		
		/**
		 * Appends exactly one "label: value" entry for this property to toAppendTo.
		 */
		public abstract void appendCurrentValue(StringBuilder toAppendTo, Device device);
	}
	
	/**
	 * Enumeration the changable {@link Device.Attributes}.
	 */
	private enum DeviceAttributes {
		/**
		 * The address is listed by getDetailedDescription, but because compare is empty it never
		 * shows up in getDifferences output.
		 */
		SAS_ADDRESS("SAS Address") {
			@Override
			public void compare(StringBuilder toAppendTo, Device.Attributes oldAttrs, Device.Attributes newAttrs) {
				//the address is never compared
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getAttributes().getAddress());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		LINK_SPEED("Link Speed") {
			@Override
			public void compare(StringBuilder toAppendTo, Device.Attributes oldAttrs, Device.Attributes newAttrs) {
				// Uses equals on the old value, so a null old link speed would throw here. When
				// the values differ, the entry becomes the DIFF_FORMAT text built from the label,
				// the old value and the new value.
				if(!oldAttrs.getLinkSpeed().equals(newAttrs.getLinkSpeed())) {
					appendDifferences(toAppendTo, description, oldAttrs.getLinkSpeed(), newAttrs.getLinkSpeed());
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getAttributes().getLinkSpeed());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		FEATURES("Features") {
			@Override
			public void compare(StringBuilder toAppendTo, Device.Attributes oldAttrs, Device.Attributes newAttrs) {
				// Changed features are gathered on a local builder first, so the "Features: [...]"
				// wrapper is written only when at least one feature changed.
				StringBuilder sb = new StringBuilder(1024);
				
				Set<Device.Feature> oldFeatures = oldAttrs.getEnabledFeatures();
				Set<Device.Feature> newFeatures = newAttrs.getEnabledFeatures();
				
				//check all possible features for changes
				for(Device.Feature f : Device.Feature.values()) {
					if(oldFeatures.contains(f) && !newFeatures.contains(f)) {
						DeviceExaminer.append(sb, f + " -> (OFF)");
						
					} else if(!oldFeatures.contains(f) && newFeatures.contains(f)) {
						DeviceExaminer.append(sb, f + " -> (ON)");
					}
				}
				
				//there were differences
				if(sb.length() > 0) {
					// With the example above, the result is "Features: [<a> -> (OFF), <c> ->
					// (ON)]", placed after a ", " if toAppendTo already holds text.
					DeviceExaminer.append(toAppendTo, description + ": [" + sb.toString() + "]");
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, Device device) {
				StringBuilder sb = new StringBuilder(1024);
				Set<Device.Feature> features = device.getAttributes().getEnabledFeatures();
				
				//list all enabled features
				for(Device.Feature f : features) {
					DeviceExaminer.append(sb, f.toString());
				}
				
				// Always appended, even when no feature is enabled, which gives "Features: []".
				DeviceExaminer.append(toAppendTo, description + ": [" + sb.toString() + "]");
			}
		};
		
		protected String description;
		
		private DeviceAttributes(String description) {
			this.description = description;
		}
		
		/**
		 * Appends an entry only when the value differs between the two attribute sets, and leaves
		 * toAppendTo untouched otherwise.
		 */
		public abstract void compare(StringBuilder toAppendTo, Device.Attributes oldAttrs, Device.Attributes newAttrs);
		
		public abstract void appendCurrentValue(StringBuilder toAppendTo, Device device);
	}
	
	/**
	 * Enumeration of changable {@link BlockDevice} properties.
	 */
	private enum BlockDeviceProperties {
		/**
		 * Rendered only by getDetailedDescription. There is no compare method, so a change of ID
		 * is never reported.
		 */
		BLOCK_DEV_ID("Block Device ID") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, BlockDevice device) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(device.getBlockDevID());
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		};
		
		protected final String description;
		
		private BlockDeviceProperties(String description) {
			this.description = description;
		}

		/**
		 * Appends the current value to the {@code toAppendTo} {@link StringBuilder}.
		 * @param device - The block device to get the value from.
		 */
		public abstract void appendCurrentValue(StringBuilder toAppendTo, BlockDevice device);
	}
	
	/**
	 * Enumeration the changable {@link BlockDevice.Attributes}.
	 */
	private enum BlockDeviceAttributes {
		BLOCK_SIZE("Block Size") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, BlockDevice.Attributes attrs) {
				StringBuilder sb = new StringBuilder(512);
				// The int block size is boxed so that CAPACITY_FORMAT can format it as an object,
				// using the byte magnitude set in the static block.
				sb.append(description).append(": ").append(CAPACITY_FORMAT.format(Integer.valueOf(attrs.getBlockSize())));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
			
			@Override
			public void compare(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				// The block sizes are compared as primitives with !=. The formatted strings are
				// built only when the sizes differ.
				if(oldAttrs.getBlockSize() != newAttrs.getBlockSize()) {
					appendDifferences(toAppendTo, description, 
							CAPACITY_FORMAT.format(Integer.valueOf(oldAttrs.getBlockSize())), 
							CAPACITY_FORMAT.format(Integer.valueOf(newAttrs.getBlockSize())));
				}
			}
			
			// getDifferences calls compare, not this method, for every constant except
			// SECTOR_SCAN_DATA, so this empty body is never the path that reports a block size
			// change.
			@Override
			public void compareIgnoreOperation(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				//do nothing special
			}
		},
		
		CAPACITY("Capacity") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, BlockDevice.Attributes attrs) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(CAPACITY_FORMAT.format(attrs.getCapacity()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
			
			@Override
			public void compare(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				// Capacity is compared with equals, so a null old capacity would throw. Otherwise
				// both values are formatted in bytes for the difference text.
				if(!oldAttrs.getCapacity().equals(newAttrs.getCapacity())) {
					appendDifferences(toAppendTo, description, 
							CAPACITY_FORMAT.format(oldAttrs.getCapacity()), 
							CAPACITY_FORMAT.format(newAttrs.getCapacity()));
				}
			}
			
			@Override
			public void compareIgnoreOperation(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				//do nothing special
			}
		},
		
		SECTOR_SCAN_DATA("Sector Scan Data") {
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, BlockDevice.Attributes attrs) {
				SectorScanData data = attrs.getSectorScanData();
				
				// A device without sector scan data contributes no entry at all, not even an empty
				// "Sector Scan Data: []".
				if(data == null) {
					return; //do nothing
				}
				
				StringBuilder sb = new StringBuilder(1024);
				
				// Each SectorScanInfo constant appends to the shared builder in declaration order.
				// RAID_OPERATION adds nothing when there is no operation.
				for(SectorScanInfo ssi : SectorScanInfo.values()) {
					ssi.appendCurrentValue(sb, data);
				}
				
				DeviceExaminer.append(toAppendTo, description + ": [" + sb.toString() + "]");
			}
			
			@Override
			public void compare(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				SectorScanData oldData = oldAttrs.getSectorScanData();
				SectorScanData newData = newAttrs.getSectorScanData();
				
				// If either side lacks scan data, nothing is reported, so scan data appearing or
				// disappearing between snapshots produces no difference text.
				if(oldData == null || newData == null) {
					return; //do nothing because no data available
				}

				StringBuilder sb = new StringBuilder(1024);
				// temp collects the per-field changes. sb is used only to wrap them as "Sector
				// Scan Data: [...]" once temp shows that something changed.
				StringBuilder temp = new StringBuilder(1024);
				
				for(SectorScanInfo ssi : SectorScanInfo.values()) {
					ssi.compare(temp, oldData, newData);
				}
				
				//there were differences
				if(temp.length() != 0) {
					sb.append(description).append(": [").append(temp.toString()).append("]");
					DeviceExaminer.append(toAppendTo, sb.toString());
				}
			}
			
			@Override
			public void compareIgnoreOperation(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs) {
				SectorScanData oldData = oldAttrs.getSectorScanData();
				SectorScanData newData = newAttrs.getSectorScanData();
				
				if(oldData == null || newData == null) {
					return; //do nothing because no data available
				}

				StringBuilder sb = new StringBuilder(1024);
				StringBuilder temp = new StringBuilder(1024);
				
				for(SectorScanInfo ssi : SectorScanInfo.values()) {
					// Identical to compare except that RAID_OPERATION is skipped, so count changes
					// are still reported while operation type, state or progress changes are
					// ignored.
					if(ssi != SectorScanInfo.RAID_OPERATION) {
						ssi.compare(temp, oldData, newData);
					}
				}
				
				//there were differences
				if(temp.length() != 0) {
					sb.append(description).append(": [").append(temp.toString()).append("]");
					DeviceExaminer.append(toAppendTo, sb.toString());
				}
			}
		};
		
		protected String description;
		
		private BlockDeviceAttributes(String description) {
			this.description = description;
		}
		
		/**
		 * Appends the current value to the {@code toAppendTo} {@link StringBuilder}.
		 * @param attrs - The attributes to get the value from.
		 */
		public abstract void appendCurrentValue(StringBuilder toAppendTo, BlockDevice.Attributes attrs);
		
		/**
		 * Compares and appends the differences to the {@code toAppendTo} {@link StringBuilder}.
		 * @param toAppendTo
		 * @param oldAttrs - The old attributes to get the old value from.
		 * @param newAttrs - The new attributes to get the new value from.
		 */
		public abstract void compare(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs);
		
		/**
		 * Compares and appends the differences to the {@code toAppendTo} {@link StringBuilder},
		 * ignoring the operation.
		 * @param toAppendTo
		 * @param oldAttrs - The old attributes to get the old value from.
		 * @param newAttrs - The new attributes to get the new value from.
		 */
		public abstract void compareIgnoreOperation(StringBuilder toAppendTo, BlockDevice.Attributes oldAttrs, BlockDevice.Attributes newAttrs);
	}
	
	/**
	 * Enumeration of the changable {@link SectorScanData}.
	 */
	private enum SectorScanInfo {
		/**
		 * Each count is read as an object and compared with equals, so a null old count would
		 * throw. Values are formatted with NUM_FORMAT on both paths.
		 */
		CURRENT_ERROR_COUNT("Current Error Count") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				if(!oldData.getCurrentErrorCount().equals(newData.getCurrentErrorCount())) {
					appendDifferences(toAppendTo, description, 
							NUM_FORMAT.format(oldData.getCurrentErrorCount()), 
							NUM_FORMAT.format(newData.getCurrentErrorCount()));
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(NUM_FORMAT.format(data.getCurrentErrorCount()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		CURRENT_RECOVERED_COUNT("Current Recovered Count") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				if(!oldData.getCurrentRecoveredCount().equals(newData.getCurrentRecoveredCount())) {
					appendDifferences(toAppendTo, description, 
							NUM_FORMAT.format(oldData.getCurrentRecoveredCount()), 
							NUM_FORMAT.format(newData.getCurrentRecoveredCount()));
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(NUM_FORMAT.format(data.getCurrentRecoveredCount()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		TOTAL_ERROR_COUNT("Total Error Count") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				if(!oldData.getTotalErrorCount().equals(newData.getTotalErrorCount())) {
					appendDifferences(toAppendTo, description, 
							NUM_FORMAT.format(oldData.getTotalErrorCount()), 
							NUM_FORMAT.format(newData.getTotalErrorCount()));
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(NUM_FORMAT.format(data.getTotalErrorCount()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		TOTAL_RECOVERED_COUNT("Total Recovered Count") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				if(!oldData.getTotalRecoveredCount().equals(newData.getTotalRecoveredCount())) {
					appendDifferences(toAppendTo, description, 
							NUM_FORMAT.format(oldData.getTotalRecoveredCount()), 
							NUM_FORMAT.format(newData.getTotalRecoveredCount()));
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(NUM_FORMAT.format(data.getTotalRecoveredCount()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		SCAN_COUNT("Scan Count") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				if(!oldData.getScanCount().equals(newData.getScanCount())) {
					appendDifferences(toAppendTo, description, 
							NUM_FORMAT.format(oldData.getScanCount()), 
							NUM_FORMAT.format(newData.getScanCount()));
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				StringBuilder sb = new StringBuilder(512);
				sb.append(description).append(": ").append(NUM_FORMAT.format(data.getScanCount()));
				DeviceExaminer.append(toAppendTo, sb.toString());
			}
		},
		RAID_OPERATION("RAID Operation") {
			@Override
			public void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData) {
				RaidOperation oldOp = oldData.getOperation();
				RaidOperation newOp = newData.getOperation();
				
				//nothing to compare
				if(oldOp == null && newOp == null) {
					// With no operation on either side there is nothing to report. If only one
					// side is null, the null is passed on to RaidExaminer.getRaidOperationChanges.
					return;
				}
				
				String opChanges = RaidExaminer.getRaidOperationChanges(oldOp, newOp);
				
				// An empty result from RaidExaminer means no change. Otherwise its text is
				// appended as it is, without a "RAID Operation" label.
				if(!"".equals(opChanges)) {
					append(toAppendTo, opChanges);
				}
			}
			
			@Override
			public void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data) {
				RaidOperation raidOp = data.getOperation();
				
				// With no current operation, the sector scan listing simply omits this entry.
				if(raidOp == null) {
					return;
				}
				
				StringBuilder sb = new StringBuilder(512);
				// Produces, for example, "RAID Operation: [Type: <type>, Status: <state>,
				// Progress: <progress>]". Note that the "Status" label shows getState().
				sb.append(description).append(": [")
						.append("Type: ").append(raidOp.getType()).append(", ")
						.append("Status: ").append(raidOp.getState()).append(", ")
						.append("Progress: ").append(raidOp.getProgress()).append("]");
				append(toAppendTo, sb.toString());
			}
		};
		
		protected String description;
		
		private SectorScanInfo(String description) {
			this.description = description;
		}
		
		/**
		 * Appends the current value to the {@code toAppendTo} {@link StringBuilder}.
		 * @param data - The sector scan data to get the value from.
		 */
		public abstract void appendCurrentValue(StringBuilder toAppendTo, SectorScanData data);
		
		/**
		 * Compares and appends the differences to the {@code toAppendTo} {@link StringBuilder}.
		 * @param toAppendTo
		 * @param oldData - The old sector scan data to get the old value from.
		 * @param newData - The new sector scan data to get the new value from.
		 */
		public abstract void compare(StringBuilder toAppendTo, SectorScanData oldData, SectorScanData newData);
	}
	
	/**
	 * Gets the basic description for the device.
	 * @param device - The device to get the description for.
	 * @return The basic description for the device.
	 */
	public static String getBasicDescription(Device device) {
		// A null device is rejected before any rendering starts, instead of failing partway
		// through a getter.
		if(device == null) { throw new IllegalArgumentException("The device cannot be null"); }
		
		StringBuilder sb = new StringBuilder(1024);
		// Only three entries are used, so the result reads "Product: <name>, Serial Number:
		// <serial or Not Available>, Link Speed: <speed>".
		DeviceProperties.DEVICE_NAME.appendCurrentValue(sb, device);
		DeviceProperties.SERIAL_NUMBER.appendCurrentValue(sb, device);
		DeviceAttributes.LINK_SPEED.appendCurrentValue(sb, device);
		return sb.toString();
	}
	
	/**
	 * Gets the detailed description for the device.
	 * @param device - The device to get the information from.
	 * @return A textual description of all devices properties and attributes.
	 */
	public static String getDetailedDescription(Device device) {
		if(device == null) { throw new IllegalArgumentException("The device cannot be null"); }
		
		StringBuilder sb = new StringBuilder(1024);
		
		// The output order is fixed: all DeviceProperties, then all DeviceAttributes, then, for
		// block devices, the block properties followed by the block attributes, each in
		// declaration order.
		for(DeviceProperties dp : DeviceProperties.values()) {
			dp.appendCurrentValue(sb, device);
		}
		
		for(DeviceAttributes da : DeviceAttributes.values()) {
			da.appendCurrentValue(sb, device);
		}
		
		if(device instanceof BlockDevice) {
			for(BlockDeviceProperties bdp : BlockDeviceProperties.values()) {
				bdp.appendCurrentValue(sb, (BlockDevice)device);
			}
			
			for(BlockDeviceAttributes bda : BlockDeviceAttributes.values()) {
				// The block device's getAttributes() result must be a BlockDevice.Attributes; any
				// other type makes this cast throw ClassCastException.
				bda.appendCurrentValue(sb, (BlockDevice.Attributes)device.getAttributes());
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets the differences between the two sets of attributes.
	 * @param oldAttrs - The first set of attributes to compare.
	 * @param newAttrs - The second set of attributes to compare.
	 * @return A textual description of all differences between the two sets of attributes.
	 */
	public static String getDifferences(Device.Attributes oldAttrs, Device.Attributes newAttrs, Device device, boolean ignoreRaidOperation) {
		// Both attribute sets and the device are required. The device is used only to decide,
		// through instanceof, whether the block-device comparisons apply.
		if(oldAttrs == null || newAttrs == null) { throw new IllegalArgumentException("The attributes cannot be null"); }
		if(device == null) { throw new IllegalArgumentException("The device cannot be null"); }
		
		StringBuilder sb = new StringBuilder(512);
		
		// Runs for every device type. When nothing has changed, no entry is written and the method
		// returns an empty string.
		for(DeviceAttributes da : DeviceAttributes.values()) {
			da.compare(sb, oldAttrs, newAttrs);
		}
		
		// When the device is a BlockDevice, both attribute objects are cast to
		// BlockDevice.Attributes, so the caller must pass block attributes in that case.
		if(device instanceof BlockDevice) {
			for(BlockDeviceAttributes bda : BlockDeviceAttributes.values()) {
				// ignoreRaidOperation matters only for sector scan data. The other block
				// attributes have empty compareIgnoreOperation bodies, so they always go through
				// compare to have their changes reported.
				if(bda == BlockDeviceAttributes.SECTOR_SCAN_DATA) {
					if(ignoreRaidOperation) {
						bda.compareIgnoreOperation(sb, (BlockDevice.Attributes)oldAttrs, (BlockDevice.Attributes)newAttrs);
					} else {
						bda.compare(sb, (BlockDevice.Attributes)oldAttrs, (BlockDevice.Attributes)newAttrs);
					}
					
				} else {
					bda.compare(sb, (BlockDevice.Attributes)oldAttrs, (BlockDevice.Attributes)newAttrs);
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Packs the label, old value and new value into an Object array in that order for
	 * RaidExaminer.DIFF_FORMAT, and adds the formatted text as one entry.
	 */
	private static void appendDifferences(StringBuilder buffer, Object attribute, Object oldValue, Object newValue) {
		Object[] args = new Object[] { attribute, oldValue, newValue };
		append(buffer, RaidExaminer.DIFF_FORMAT.format(args));
	}
	
	/**
	 * Adds ", " only when the buffer already holds text, so the first entry has no leading
	 * separator. For example, an empty buffer plus "A: 1" gives "A: 1", and then adding "B: 2"
	 * gives "A: 1, B: 2". Nested builders reuse this rule for the items inside brackets.
	 */
	private static final void append(StringBuilder buffer, String s) {
		if(buffer.length() != 0) { buffer.append(", "); }
		buffer.append(s);
	}
}
