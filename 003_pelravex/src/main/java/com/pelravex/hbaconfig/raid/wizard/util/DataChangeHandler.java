package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * This class is a convenience class so that objects implementing <code>DataChangeHandler</code> don't have to override
 * all listeners. Simply override the one overloaded method: <code>dataChanged(EventObject)</code> to handle any event.
 *
 */
public abstract class DataChangeHandler implements DataListener, ActionListener, DocumentListener, PropertyChangeListener, ItemListener, TableModelListener {

	/** The property name for value property changes. */
	public static final String VALUE_PROPERTY = "value";

	/**
	 * Called if an action is performed by the user. <p/>
	 * Subclasses should decide whether to override this method or <code>dataChanged(EventObject)</code>.
	 * When it cares about the firing source, it should override this method.  If, on the other hand, it
	 * doesn't, then it can override <code>dataChanged(EventObject)</code> and receive all events the same way.<p/>
	 * The default implementation forwards events onto this class's dataChanged().
	 * @param e <code>ActionEvent</code> that contains details of the action event.
	 */
	public void actionPerformed(ActionEvent e) {
		// ActionEvent is already an EventObject, so it is passed on unchanged and dataChanged sees
		// the firing component as source.
		this.dataChanged(e);
	}

	/**
	 * Called if an attribute has changed. <p/>
	 * Forwards on to this class's <code>dataChanged(e)</code> with the document as source.
	 * @param e <code>DocumentEvent</code> that contains details of the change.
	 */
	public void changedUpdate(DocumentEvent e) {
		// DocumentEvent is not an EventObject, so a new one is made with the document as source;
		// the kind of edit and its offsets do not reach dataChanged.
		this.dataChanged(new EventObject(e.getDocument()));
	}

	/**
	 * Called when something in the data has changed. <p/>
	 * Override this method to receive notification of all data changes forwarded by the
	 * listener methods of this class.<p/>
	 * @param e <code>EventObject</code> that contains details of the change.
	 */
	public abstract void dataChanged(EventObject e);

	/**
	 * Called if an editable document (ie text component) has changed. <p/>
	 * This method forwards the event to <code>dataChanged</code>, which can be overridden to receive all data
	 * change events.
	 * @param e <code>DocumentEvent</code> that contains details of the change.
	 */
	public void insertUpdate(DocumentEvent e) {
		// Same wrapping as changedUpdate, so dataChanged cannot tell an insert from a removal or
		// an attribute change.
		this.dataChanged(new EventObject(e.getDocument()));
	}

	/**
	 * Called if a data item has changed state from 'not selected' to 'selected' or vice versa. <p/>
	 * Subclasses should decide whether to override this method or <code>dataChanged(EventObject)</code>.
	 * When it cares about the firing source, it should override this method.  If, on the other hand, it
	 * doesn't, then it can override <code>dataChanged(EventObject)</code> and receive all events the same way.<p/>
	 * The default implementation forwards events onto this class's <code>dataChanged</code> method.
	 * @param e <code>ItemEvent</code> that contains details of the change.
	 */
	public void itemStateChanged(ItemEvent e) {
		// Passed unchanged; an override of dataChanged can cast back to ItemEvent to read the
		// selection state.
		this.dataChanged(e);
	}

	/**
	 * Called when a bound property changes. <p/>
	 * The default implementation forwards events onto this class's <code>dataChanged</code> method.
	 * @param evt <code>PropertyChangeEvent</code> that contains details of the change.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Fires for every bound property, not only VALUE_PROPERTY; any filtering by property name
		// is left to dataChanged.
		this.dataChanged(evt);
	}

	/**
	 * Called if an editable document (ie text component) has changed. <p/>
	 * This method forwards the event to <code>dataChanged</code>, which can be overridden to receive all data
	 * change events.
	 * @param e <code>DocumentEvent</code> that contains details of the change.
	 */
	public void removeUpdate(DocumentEvent e) {
		// Wrapped like insertUpdate, so a deletion arrives as a plain EventObject with the
		// document as source.
		this.dataChanged(new EventObject(e.getDocument()));
	}

	/**
	 * Called when the data in a <code>JTable</code> has changed. <p/>
	 * This method forwards the event to <code>dataChanged</code>, which can be overridden to receive all data
	 * change events.
	 * @param e <code>TableModelEvent</code> that contains details of the change.
	 */
	public void tableChanged(TableModelEvent e) {
		// Passed unchanged, so the source is the table model and the changed row and column range
		// stay readable.
		this.dataChanged(e);
	}
}
