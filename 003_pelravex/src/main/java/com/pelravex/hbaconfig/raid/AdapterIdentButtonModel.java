/*
 * Turns identification of the controller on and off through its Identifiable device manager, with
 * the check mark showing its state. setSelected sends the command before it moves the mark, while
 * sync only reads the state back.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.hba.vda.Identifiable;
import com.pelravex.vda.DeviceManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identifies the controller itself; its device manager must be {@link Identifiable}. It needs no
 * selection: it is enabled while accessible.
 */
class AdapterIdentButtonModel extends AbstractIdentModel<Void> {
    private static final long serialVersionUID = 1L;
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    private final Identifiable adapter;

    AdapterIdentButtonModel(DeviceManager manager) {
        // Throws ClassCastException at construction if the manager is not Identifiable.
        this.adapter = (Identifiable)manager;
    }

    /**
     * Takes the check mark from the controller's state.
     */
    void sync() {
        // Calls the superclass directly, because this class's setSelected would send an identify
        // command instead of only showing the state.
        super.setSelected(adapter.isIdentifying());
    }

    @Override
    void update() {
        setEnabled(isAccessible());
    }

    @Override
    public void setSelected(boolean b) {
        try {
            adapter.identify(b);
            // Reached only when identify did not throw, so a failed command leaves the check mark
            // as it was.
            super.setSelected(b);
        }
        catch (IOException ioe) {
            STATUS.log(Level.SEVERE, String.format("Unable to %s identification of the controller: %s",
                                                   (b ? "start" : "end"), ioe.getMessage()), ioe);
        }
    }

    protected boolean isIdentifying(Void element) {
        return adapter.isIdentifying();
    }

    protected void identify(Void element, boolean identify) throws IOException {
        adapter.identify(identify);
    }
}
