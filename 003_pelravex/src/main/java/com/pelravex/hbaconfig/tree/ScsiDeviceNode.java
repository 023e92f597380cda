/*
 * Tree node for a SCSI logical unit that picks its icon by device kind and adds tabs: a multipath
 * tab when its virtual parent is a multipathed target holding a path set for it, and an SES tab
 * for enclosure services devices. Both its sort order and its label depend on whether that path
 * set exists.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.MultipathTabPanel;
import com.pelravex.hbaconfig.ses.SesPanel;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.scsi.ScsiDevice;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.device.scsi.ScsiProcessorDevice;
import com.pelravex.system.device.scsi.ScsiTarget;
import com.pelravex.system.device.storage.StorageDevice;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ScsiDeviceNode extends DeviceNode<ScsiDeviceNode> {
	
	public static final ImageIcon STORAGE_ICON = ImageCache.getDisksIcon();

	public static final ImageIcon SCSI_PROCESSOR_ICON = ImageCache.getScsiProcessorIcon();
	public static final ImageIcon SCSI_BASIC_ICON = ImageCache.getScsiDeviceIcon();
	
	private final ScsiDevice userObject;
	private String tostring = null;
	private DataPathSet pathSet;
	
	ScsiDeviceNode(ScsiDevice device, NodeHandler handler) {
		super(device, getDeviceIcon(device), handler);
		userObject = device;
		Device parent = device.getVirtualParent();
		if (parent instanceof MultipathedTarget) {
			MultipathedTarget mpTarget = (MultipathedTarget) parent;
			pathSet = mpTarget.getPathSet(device);
			
			if (pathSet != null) {
		        panels.add(MultipathTabPanel.constructPanel(pathSet));
		        // The multipath tab stays selected even when an SES tab is appended after it.
		        super.setSelectedTab(panels.size() - 1);
			}
		} else
			pathSet = null;
		if (device instanceof ScsiEnclosureServicesDevice) {
			JPanel sesPanel = new SesPanel((ScsiEnclosureServicesDevice) device);
			panels.add(new ContainerTabPanel("SES", "SES status", sesPanel));
		}
	}
	
	/**
	 * With path sets on both nodes, order by path-set LUN; with neither, by bus, then target ID,
	 * then LUN, each difference reduced to 1 or -1. In a mixed pair the node with a path set sorts
	 * after, so a LUN 0 with a path set follows a bus 5 device without one.
	 */
	public final int compareTo(ScsiDeviceNode other) throws ClassCastException {
		if (other.pathSet != null && pathSet != null) {
		    int diff = pathSet.getLun() - other.pathSet.getLun();
		    if (diff != 0)
		        return diff > 0 ? 1 : -1;
		    return 0;
		} else if (other.pathSet == null && pathSet == null) {
		    ScsiDevice osd = other.userObject;
		    ScsiDevice tsd = this.userObject;
            int bDiff = tsd.properties.getBusNumber() -
                osd.properties.getBusNumber();
            long tDiff = tsd.properties.getTargetID() -
                osd.properties.getTargetID();
            long lDiff = tsd.properties.getLun() -
                osd.properties.getLun();
            if (bDiff != 0)
                return bDiff > 0 ? 1 : -1;
            else if (tDiff != 0)
                return tDiff > 0 ? 1 : -1;
            else if (lDiff != 0)
                return lDiff > 0 ? 1 : -1;
            else
                return 0;
		} else {
	        return pathSet != null ? 1 : -1;
		}
	}
	
	private static ImageIcon getDeviceIcon(ScsiDevice device) {
		// Processor devices are checked before storage devices; anything else gets the basic icon.
		if (device instanceof ScsiProcessorDevice)
			return SCSI_PROCESSOR_ICON;
		else if (device instanceof StorageDevice)
			return STORAGE_ICON;
		else
			return SCSI_BASIC_ICON;
	}
	
	/**
	 * Computed once and cached, so the node needs a parent when first called. Under a SCSI target
	 * it reads 'LUN n'; a multipathed parent without a path set gives -1 and shows 'LUN ??'.
	 */
	@Override
	public String toString() {
		if (tostring == null) {
			Object parent = ((CustomNode) getParent()).getUserObject();
			if (parent instanceof ScsiTarget) {
				int lun;
				if (parent instanceof MultipathedTarget)
					if (pathSet != null)
						lun = pathSet.getLun();
					else
						lun = -1;
				else
					lun = (int) userObject.properties.getLun();
				
				tostring = "LUN " + (lun >= 0 ? Integer.toString(lun) : "??");
			} else {
				tostring = super.toString();
			}
		}
		return tostring;
	}
	
}
