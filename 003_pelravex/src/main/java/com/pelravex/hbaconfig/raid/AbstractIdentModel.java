/*
 * Toggle-button model that switches identification on or off for every element in a shared
 * selection set, through the subclass hooks identify and isIdentifying. setSelected(Set) replaces
 * the set and derives the pressed state without calling identify. setSelected(boolean), which the
 * button drives, calls identify on each element. The button is enabled only while the set is
 * non-empty and the model is accessible, and update(E) resynchronises after a single element
 * changes.
 */
package com.pelravex.hbaconfig.raid;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JToggleButton;

abstract class AbstractIdentModel<E> extends JToggleButton.ToggleButtonModel {
    private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");

    final Set<E> selected = new HashSet<E>();
    private boolean accessible = false;

    public void setSelected(Set<E> selected) {
        if (selected == null) {
            selected = Collections.emptySet();
            // A null argument is treated as an empty selection.
            this.selected.clear();
        }
        else {
            // retainAll followed by the add loop replaces the contents while keeping the same set
            // instance.
            this.selected.retainAll(selected);
        }

        // False for an empty set; for {a, b} with only a identifying, the loop ends with false.
        boolean identOn = !selected.isEmpty();
        for (E e : selected) {
            this.selected.add(e);
            identOn &= isIdentifying(e);
        }
        // Calls the superclass directly so that the state is only reflected, without triggering
        // identify calls.
        super.setSelected(identOn);
        update();
    }

    @Override
    public void setSelected(boolean b) {
        try {
            for (E e : selected) identify(e, b);
            super.setSelected(b);
        }
        catch (IOException ioe) {
            String msg = String.format("Unable to %s identification of the "
                                       + "selected objects: %s",
                                       (b ? "start" : "end"), ioe.getMessage());
            STATUS.log(Level.SEVERE, msg, ioe);
        }
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        boolean changed = this.accessible != accessible;
        this.accessible = accessible;
        // Recomputes the enabled state only when the flag actually flips.
        if (changed) update();
    }

    void update() {
        super.setEnabled(!selected.isEmpty() && accessible);
    }

    protected void update(E changed) {
        if (selected.contains(changed)) {
            boolean wasSelected = super.isSelected();
            boolean identifying = isIdentifying(changed);
            // Turning on needs every selected element to be identifying, while one element
            // stopping is enough to turn the button off. In the other cases the element's own
            // state is kept.
            if (identifying && !wasSelected) {
                for (E e : selected) {
                    identifying &= isIdentifying(e);
                }
            }
            else if (!identifying && wasSelected) {
                identifying = false;
            }
            super.setSelected(identifying);
            update();
        }
    }

    protected abstract boolean isIdentifying(E element);

    protected abstract void identify(E element, boolean identify) throws IOException;
}
