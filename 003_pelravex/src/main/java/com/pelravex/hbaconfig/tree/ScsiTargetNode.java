/*
 * Tree node for a SCSI target, sorted by bus and then target ID, labelled by device name for
 * ATTO-vendor devices and by product ID otherwise. A multipathed target gets a selected multipath
 * tab and an icon that follows its path set's status, which NodeHandler redraws through
 * nodeChanged on each path event.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.MultipathTabPanel;
import com.pelravex.system.device.Device;
import com.pelravex.system.device.scsi.ScsiTarget;

import javax.swing.ImageIcon;

public class ScsiTargetNode extends CustomNode implements Comparable<ScsiTargetNode> {
    
    public static final ImageIcon SINGLE_PATH_ICON =
    	ImageCache.getScsiDeviceIcon();
    
    private static final ImageIcon MULTIPATHED_OK_ICON =
    	ImageCache.getGreenLightIcon();
    private static final ImageIcon MULTIPATHED_WARN_ICON =
    	ImageCache.getYellowLightIcon();
    private static final ImageIcon MULTIPATHED_FAIL_ICON =
    	ImageCache.getRedLightIcon();

    protected final ScsiTarget target;
    protected final MultipathedTarget mpTarget;

    private final NodeHandler handler;
    
    public ScsiTargetNode(ScsiTarget target, NodeHandler handler) {
        super(target, SINGLE_PATH_ICON);
        this.target = target;
        this.handler = handler;
        if (target instanceof MultipathedTarget) {
            mpTarget = (MultipathedTarget) target;
            panels.add(MultipathTabPanel.constructPanel(mpTarget.getPathSet()));
            super.setSelectedTab(panels.size() - 1);
        } else {
            mpTarget = null;
        }
    }

    /**
     * Bus number decides first and target ID breaks ties; each difference is reduced to 1 or -1.
     */
    public final int compareTo(ScsiTargetNode node) throws ClassCastException {
        ScsiTarget.Properties tst = target.getProperties();
        ScsiTarget.Properties ost = node.target.getProperties();
        int bDiff = tst.getBusNumber() - ost.getBusNumber();
        int tDiff = tst.getTargetID() - ost.getTargetID();
        if (bDiff != 0)
            return bDiff > 0 ? 1 : -1;
        else if (tDiff != 0)
            return tDiff > 0 ? 1 : -1;
        else
            return 0;
    }


	/**
	 * A path set with one path or none keeps the single-path icon; with two or more, ONLINE is
	 * green, OFFLINE red and any other status yellow. A multipathed target with no path set is
	 * red.
	 */
	@Override
	public ImageIcon getIconImage() {
		if (mpTarget != null) {
			DataPathSet ps = mpTarget.getPathSet();
			if (ps != null) {
				if (ps.getPaths().size() <= 1)
					return super.getIconImage();
				DataPathSet.Status status = ps.getAttributes().getStatus();
				if (status == DataPathSet.Status.ONLINE)
					return MULTIPATHED_OK_ICON;
				else if (status != DataPathSet.Status.OFFLINE)
					return MULTIPATHED_WARN_ICON;
			}
			return MULTIPATHED_FAIL_ICON;
		}
		return super.getIconImage();
	}

	@Override
	public NodeHandler getHandler() {
		return handler;
	}
	
	@Override
	public String toString() {
		// The name is read only when the target is also a Device and its vendor ID is exactly
		// ATTO.
		if (target instanceof Device) {
			if ("ATTO".equals(target.getProperties().getVendorID())) {
				return ((Device) target).getName();
			}
		}
		return target.getProperties().getProductID();
	}
	
}
