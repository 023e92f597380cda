package com.pelravex.wizard.basic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides support for the {@link BasicWizardContext} interface. It
 * maintains hidden information and gives subclasses the ability to control its
 * settings.
 */
public abstract class AbstractBasicContext implements BasicWizardContext {

	/**
	 * Each value lives in a DataItem that also knows how to restore its own default. Each single
	 * map call is synchronized.
	 */
	private final Map<String, DataItem> values = Collections.synchronizedMap(new HashMap<String, DataItem>());

	/**
	 * Subclasses supply setValueToDefault. The default value is captured by the anonymous subclass
	 * rather than stored in a field.
	 */
	private static abstract class DataItem {
		protected Object m_value;

		public DataItem(Object value) {
			m_value = value;
		}

		/**
		 * @see com.pelravex.wizard.basic.BasicWizardContext#getValue(java.lang.String)
		 */
		public Object getValue() {
			return m_value;
		}

		/**
		 * @see com.pelravex.wizard.basic.BasicWizardContext#setValue(java.lang.String,
		 *      Object)
		 */
		public Object setValue(Object value) {
			Object previousValue = m_value;
			m_value = value;

			return previousValue;
		}

		/**
		 * Resets the value back to its default value. Each subclass will
		 * override and implement this method.
		 */
		public abstract void setValueToDefault();
	}

	protected AbstractBasicContext() {
	}

	/**
	 * This method gets back the value associated with the key passed in. If no
	 * data item has been associated with the key, then the null constant is
	 * returned.
	 * 
	 * @return The data associated with the key passed in or null if no data is
	 *         associated.
	 * @throws IllegalArgumentException
	 *             This exception is thrown if the key value is null or empty.
	 */
	@Override
	public Object getValue(String key) {
		// Null and empty keys are both rejected. A key that has no item yet yields null rather
		// than an exception.
		if (key != null && !key.equals("")) {
			DataItem item = values.get(key);
			return item != null ? item.getValue() : null;
		}
		else {
			throw new IllegalArgumentException("The key value cannot be null.");
		}
	}

	/**
	 * This method sets the default value associated with the key passed in. If
	 * no data item has been associated with the key, then it is built for you
	 * and placed in the internal map. Subclasses use this method to set default
	 * values when performing their initialization processing.
	 * 
	 * @param key
	 *            The key value used to associated the data item with.
	 * @param defaultValue
	 *            The default value for the data item.
	 * @throws IllegalArgumentException
	 *             This exception is thrown if the key value is null or empty.
	 */
	protected void setDefaultValue(String key, Object defaultValue) {
		if (key != null && !key.equals("")) {
			// An existing item keeps its current value; only the default it resets to is replaced.
			DataItem oldItem = values.get(key);
			if (oldItem != null) {
				DataItem newItem = new DataItem(oldItem.getValue()) {

					@Override
					public void setValueToDefault() {
						// This is DataItem's own setter, so a reset changes only this item's
						// value.
						setValue(defaultValue);
					}
				};
				values.remove(key);
				values.put(key, newItem);
			}
			else {
				// A new key starts out holding its default.
				DataItem newItem = new DataItem(defaultValue) {

					@Override
					public void setValueToDefault() {
						setValue(defaultValue);
					}
				};
				values.put(key, newItem);
			}
		}
		else
			throw new IllegalArgumentException("The key value cannot be null.");
	}

	/**
	 * This method sets the value associated with the key passed in. If no data
	 * item has been associated with the key, then it is built for you and
	 * placed in the internal map. This method is used by subclasses that need
	 * finer control over the settings for any one value.
	 * 
	 * @param key
	 *            The key value used to associated the data item with.
	 * @param value
	 *            The value for the data item.
	 */
	@Override
	public void setValue(String key, Object value) {
		if (key != null && !key.equals("")) {
			DataItem item = values.get(key);
			if (item != null) {
				item.setValue(value);
			}
			else {
				// The first value set for an unknown key also becomes its default, so a later
				// reset restores that first value.
				item = new DataItem(value) {

					@Override
					public void setValueToDefault() {
						// This resolves to DataItem.setValue on this item, not to the context's
						// setValue(String, Object).
						setValue(value);
					}
				};
				values.put(key, item);
			}
		}
		else
			throw new IllegalArgumentException("The key value cannot be null.");
	}

	/**
	 * Resets the value of the key parameter back to its default value. This
	 * method is called by subclasses to reset a single value in the data item
	 * map.
	 * 
	 * @param key
	 *            The key value to look up the data item in the map.
	 */
	protected void setValueToDefault(String key) {
		if (key != null && !key.equals("")) {
			values.get(key).setValueToDefault();
		}
		else
			throw new IllegalArgumentException("The key value cannot be null.");
	}
}
