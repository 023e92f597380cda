/*
 * Swing table model with one row per block device in the inherited items list. Its columns are the
 * Column constants, each supplying a header, a class and a cell value. The DeviceManager
 * constructor registers a listener, created through EventQueueTrampoline.newInstance as a
 * BlockDeviceListener. That listener adds non-passthrough devices, removes devices, and fires cell
 * or row updates for devices already listed. Devices with an enclosure slot are inserted in the
 * position given by EnclosureSlotOrder, and all others are appended.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.EnclosableDevice;
import com.pelravex.vda.EnclosureDevice;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.SasDevice;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;

import java.util.Collections;
import java.util.Comparator;

public class BlockDeviceTableModel extends ListTableModel<BlockDevice> {
    /**
     * Declaration order is the column order, because the model indexes columns by ordinal.
     * Reordering the constants moves the columns and changes the USAGE index used for usage-change
     * events.
     */
    public enum Column { NAME {
                             public String toString() { return "Name"; }
                             public Class<?> getColumnClass() { return String.class; }
                             public String getValue(BlockDevice blkdev) {
                                 return blkdev.getName();
                             }
                         },
                         VENDOR {
                             public String toString() { return "Vendor"; }
                             public Class<?> getColumnClass() { return String.class; }
                             public String getValue(BlockDevice blkdev) {
                                 return blkdev.getVendor();
                             }
                         },
                         ADDRESS {
                             public String toString() { return "Address"; }
                             public Class<?> getColumnClass() { return Device.Address.class; }
                             public Device.Address getValue(BlockDevice blkdev) {
                                 return blkdev.getAddress();
                             }
                         },
                         USAGE {
                             public String toString() { return "Usage"; }
                             public Class<?> getColumnClass() { return BlockDevice.Usage.class; }
                             public BlockDevice.Usage getValue(BlockDevice blkdev) {
                                 return blkdev.getUsage();
                             }
                         },
                         CAPACITY {
                             public String toString() { return "Capacity"; }
                             public Class<?> getColumnClass() { return Number.class; }
                             public Number getValue(BlockDevice blkdev) {
                                 return blkdev.getCapacity();
                             }
                         },
                         STATUS {
                             public String toString() { return "Status"; }
                             public Class<?> getColumnClass() { return Device.Status.class; }
                             public Object getValue(BlockDevice blkdev) {
                                 return blkdev.getStatus();
                             }
                         },
                         DEVICE {
                             public String toString() { return "Device"; }
                             public Class<?> getColumnClass() { return Device.class; }
                             public Object getValue(BlockDevice blkdev) {
                                 return blkdev;
                             }
                         },
                         SES_SLOT {
                             public String toString() { return "SES Slot"; }
                             public Class<?> getColumnClass() { return Number.class; }
                             public Object getValue(BlockDevice blkdev) {
                                 // Yields null for devices that are not enclosable or have no
                                 // slot.
                                 EnclosureDevice.Slot slot = null;
                                 if (blkdev instanceof EnclosableDevice) {
                                     slot = ((EnclosableDevice) blkdev).getEnclosureSlot();
                                     if (slot != null) return slot.getValue();
                                 }
                                 return null;
                             }
                         };
        public abstract String toString();
        public abstract Class<?> getColumnClass();
        public abstract Object getValue(BlockDevice blkdev);
    };

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final Column[] COLUMNS = Column.values();

    public BlockDeviceTableModel() {}

    public BlockDeviceTableModel(DeviceManager manager) {
        Object trampoline = EventQueueTrampoline.newInstance(new BlockDeviceAdapter() {
            public void deviceAdded(BlockDeviceEvent bde) {
                BlockDevice blkdev = bde.getDevice();
                // Passthrough devices are filtered only here, so they never get a row.
                if (!(blkdev instanceof PassthruDevice)) BlockDeviceTableModel.this.deviceAdded(blkdev);
            }

            public void deviceRemoved(BlockDeviceEvent bde) {
                BlockDeviceTableModel.this.remove(bde.getDevice());
            }

            public void deviceUsageChanged(BlockDeviceUsageChangeEvent bduce) {
                int row = BlockDeviceTableModel.this.indexOf(bduce.getDevice());
                // A usage change repaints just the USAGE cell, while a property change repaints
                // the whole row.
                int col = Column.USAGE.ordinal();
                // indexOf gives a negative row for devices that are not listed, such as
                // passthrough devices, and those events are ignored.
                if (row >= 0) BlockDeviceTableModel.this.fireTableCellUpdated(row, col);
            }

            public void devicePropertiesChanged(BlockDevicePropertyEvent bdpe) {
                int row = BlockDeviceTableModel.this.indexOf(bdpe.getDevice());
                if (row >= 0) BlockDeviceTableModel.this.fireTableRowsUpdated(row, row);
            }
        }, BlockDeviceListener.class);
        manager.addBlockDeviceListener((BlockDeviceListener) trampoline);
    }

    public Object getValueAt(int row, int col) {
        // The row selects the device from items and the column selects the Column that extracts
        // the value.
        return COLUMNS[col].getValue(items.get(row));
    }

    public Class<?> getColumnClass(int col) {
        return COLUMNS[col].getColumnClass();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int col) {
        return COLUMNS[col].toString();
    }

    private static EnclosureSlotOrder SLOT_ORDER = new EnclosureSlotOrder();

    private void deviceAdded(BlockDevice dev) {
        if (dev instanceof EnclosableDevice) {
            EnclosureDevice.Slot slot = ((EnclosableDevice) dev).getEnclosureSlot();
            if (slot != null) {
                // The binary search relies on items already being in SLOT_ORDER, which holds while
                // rows arrive only through this method, since slotless devices are appended and
                // the comparator ranks them last. For example, with slots 2, 5 and a slotless
                // device, a new slot 3 gives -2, and -(-2)-1 = 1 inserts it between 2 and 5. An
                // exact match inserts at the matching index.
                int index = Collections.binarySearch(items, dev, SLOT_ORDER);
                if (index < 0) index = -index - 1;
                add(index, dev);
                return;
            }
        }
        add(dev);
    }

    /**
     * Orders slotted devices before slotless ones. Devices in different enclosures are ordered by
     * the enclosures' SAS device-port bytes, and devices in the same enclosure by slot value.
     */
    private static class EnclosureSlotOrder implements Comparator<BlockDevice> {
        public int compare(BlockDevice one, BlockDevice two) {
            EnclosureDevice.Slot slotA = null;
            EnclosureDevice.Slot slotB = null;
            if (one instanceof EnclosableDevice) {
                slotA = ((EnclosableDevice) one).getEnclosureSlot();
            }
            if (two instanceof EnclosableDevice) {
                slotB = ((EnclosableDevice) two).getEnclosureSlot();
            }
            if (slotA == null && slotB == null) {
                return 0;
            }
            else if (slotA == null) {
                return 1;
            }
            else if (slotB == null) {
                return -1;
            }
            else {
                EnclosureDevice encA = slotA.getEnclosure();
                EnclosureDevice encB = slotB.getEnclosure();
                // Reference comparison, so two enclosure objects with the same address still count
                // as different.
                if (encA != encB) {
                    Device.Address addrA = encA.getAddress();
                    Device.Address addrB = encB.getAddress();
                    if (addrA instanceof SasDevice.Address && addrB instanceof SasDevice.Address) {
                        byte[] wwnOne = ((SasDevice.Address) addrA).getDevPort().getData();
                        byte[] wwnTwo = ((SasDevice.Address) addrB).getDevPort().getData();
                        for (int i = 0; i < wwnOne.length; ++i) {
                            if (wwnOne[i] != wwnTwo[i])
                                return (wwnOne[i] & 0xFF) - (wwnTwo[i] & 0xFF);
                        }
                        return 0;
                    }
                    // Enclosures whose addresses are not both SAS addresses compare as equal, so
                    // the binary search alone decides their relative position.
                    return 0;
                }
                // Within one enclosure, slot 3 against slot 7 gives -4, which places slot 3 first.
                return slotA.getValue() - slotB.getValue();
            }
        }
    }
}
