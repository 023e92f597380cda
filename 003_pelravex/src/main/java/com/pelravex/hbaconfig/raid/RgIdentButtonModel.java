/*
 * Keeps an identify toggle for RAID groups in step with the groups. The listener registered in the
 * constructor passes each reconfigured group to update. isIdentifying reads the current state from
 * the group's attributes, and identify asks the manager to start or stop identifying.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

import java.io.IOException;

/**
 * Identifies the members of the selected RAID groups; follows the groups' changes.
 */
class RgIdentButtonModel extends AbstractIdentModel<RaidGroup> {
    private static final long serialVersionUID = 1L;

    protected final RaidManager manager;

    RgIdentButtonModel(RaidManager manager) {
        this.manager = manager;
        // The adapter is wrapped by EventQueueTrampoline.newInstance as a RaidGroupListener before
        // it is registered; only groupReconfigured is overridden.
        manager.addRaidGroupListener(EventQueueTrampoline.newInstance(new RaidGroupAdapter() {
            public void groupReconfigured(RaidGroupPropertyEvent e) {
                update(e.getGroup());
            }
        }, RaidGroupListener.class));
    }

    protected boolean isIdentifying(RaidGroup group) {
        return group.getAttributes().isIdentifying();
    }

    protected void identify(RaidGroup group, boolean identify) throws IOException {
        manager.identify(group, identify);
    }
}
