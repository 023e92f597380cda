/*
 * Holds the shared state of a RAID group wizard: the RAID manager, its parameters, an optional
 * geometry builder, the geometry most recently built from it, and a keyed store of data values.
 * Subclasses register keys with put, and pages then read and write them through the typed getters
 * and setDataValue; any key that was never put makes those calls throw IllegalArgumentException.
 * getGeometry stays null until makeGeometry has succeeded at least once with a builder present.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidManager;

import java.util.HashMap;
import java.util.Map;

public abstract class RaidGroupContext
{
  /**
   * One mutable value slot; each subclass decides what value setValueToDefault restores.
   */
  private static abstract class DataItem
  {
    public DataItem(Object value)
    {
      m_value = value;
    }

    public Object getValue()
    {
      return m_value;
    }

    public abstract void setValueToDefault();

    /**
     * Returns the value being replaced, so a caller can compare it or put it back later.
     */
    public Object setValue(Object value)
    {
      Object previousValue = m_value;
      m_value = value;
      return previousValue;
    }

    protected Object m_value;
  }

  /**
   * The default is fixed to the constructor value: after put("x", 4), setDataValue("x", 8) and
   * then setDataValueToDefault("x"), the value is 4 again.
   */
  private static final class ImmutableValueDataItem extends DataItem
  {
    public ImmutableValueDataItem(Object value)
    {
      super(value);
      m_defaultValue = value;
    }

    @Override
    public void setValueToDefault()
    {
      m_value = m_defaultValue;
    }

    private final Object m_defaultValue;
  }

  public RaidGroupContext(
      final RaidManager raidManager,
      final RaidGeometryBuilder geometryBuilder)
  {
    m_parameters = raidManager.getParameters();
    m_raidManager = raidManager;
    this.geometryBuilder = geometryBuilder;
  }

  public RaidGeometryBuilder getGeometryBuilder()
  {
    return this.geometryBuilder;
  }

  /**
   * Without a builder this returns null and leaves the stored geometry as it was; if toGeometry
   * throws, the previous geometry is kept as well.
   */
  public RaidGeometry makeGeometry() throws RaidGeometryException
  {
    RaidGeometry geo = null;
    if (this.geometryBuilder != null)
    {
      geo = this.geometryBuilder.toGeometry();
      this.geometry = geo;
    }
    return geo;
  }

  public RaidGeometry getGeometry()
  {
    return this.geometry;
  }

  /**
   * The cast throws ClassCastException when the stored value has another type, while a stored null
   * is returned as null.
   */
  public Boolean getBooleanDataValue(String key)
  {
    return (Boolean)getDataValue(key);
  }

  public Object getDataValue(String key)
  {
    return getDataItem(key).getValue();
  }

  public Number getNumberDataValue(String key)
  {
    return (Number)getDataValue(key);
  }

  public RaidManager.Parameters getParameters()
  {
    return m_parameters;
  }

  public RaidManager getRaidManager()
  {
    return m_raidManager;
  }

  public String getStringDataValue(String key)
  {
    return (String)getDataValue(key);
  }

  public Object setDataValue(String key, Object value)
  {
    return getDataItem(key).setValue(value);
  }

  public void setDataValueToDefault(String key)
  {
    getDataItem(key).setValueToDefault();
  }

  private final Map<String, DataItem> m_dataItems = new HashMap<String, DataItem>();
  protected final RaidGeometryBuilder geometryBuilder;
  private RaidGeometry geometry = null;
  protected final RaidManager.Parameters m_parameters;
  protected final RaidManager m_raidManager;

  /**
   * Replaces any item already under the key, so the new value also becomes that key's default.
   */
  protected void put(String key, Object value)
  {
    m_dataItems.put(key, new ImmutableValueDataItem(value));
  }

  protected void remove(String key)
  {
    m_dataItems.remove(key);
  }

  /**
   * A key that maps to a null value still has an item here; only a key that is absent from the map
   * triggers the exception.
   */
  private DataItem getDataItem(String key)
  {
    DataItem dataItem = m_dataItems.get(key.toString());

    if (null == dataItem)
    {
      throw new IllegalArgumentException("The data item not found for \"" + key + "\".");
    }

    return dataItem;
  }
}
