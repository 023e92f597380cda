/*
 * Identifies the selected devices through the device manager's identify call and reads each
 * device's identification state from its attributes. A block device listener, wrapped so that it
 * runs on the event dispatch thread, passes every drive whose properties change to update.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;

import java.io.IOException;

/**
 * Identifies the selected devices (drives or enclosures) through their device manager; follows
 * the drives' property changes.
 */
class DevIdentButtonModel extends AbstractIdentModel<Device> {
    private static final long serialVersionUID = 1L;

    private final DeviceManager manager;

    DevIdentButtonModel(DeviceManager manager) {
        this.manager = manager;
        manager.addBlockDeviceListener(EventQueueTrampoline.newInstance(new BlockDeviceAdapter() {
            public void devicePropertiesChanged(BlockDevicePropertyEvent e) {
                update(e.getDevice());
            }
        }, BlockDeviceListener.class));
    }

    protected boolean isIdentifying(Device device) {
        return device.getAttributes().isIdentifying();
    }

    protected void identify(Device device, boolean identify) throws IOException {
        // An IOException from the manager is passed on to the caller.
        manager.identify(device, identify);
    }
}
