package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;

import java.io.IOException;

/**
 * Identifies one mirror set (by index) of the selected RAID groups. It is enabled only when every
 * selected group has that mirror set.
 */
class MirrorIdentButtonModel extends RgIdentButtonModel {
    private static final long serialVersionUID = 1L;

    private final int mirror;

    MirrorIdentButtonModel(RaidManager manager, int mirror) {
        super(manager);
        this.mirror = mirror;
    }

    @Override
    void update() {
        super.update();
        if (isEnabled()) {
            for (RaidGroup group : selected) {
                if (group.getAttributes().getMirrorWidth() <= mirror) {
                    setEnabled(false);
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isIdentifying(RaidGroup group) {
        return group.getAttributes().isIdentifying(mirror);
    }

    @Override
    protected void identify(RaidGroup group, boolean identify) throws IOException {
        manager.identify(group, mirror, identify);
    }
}
