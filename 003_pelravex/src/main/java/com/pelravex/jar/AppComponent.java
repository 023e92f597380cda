/*
 * Holds a component's name, version text and date as serializable metadata, where the full
 * constructor requires a name and the version text is turned into a VersionNumber only when it is
 * asked for.
 */
package com.pelravex.jar;

import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.io.Serializable;
import java.util.Date;

/** Application component information. */
public class AppComponent implements Serializable, Versionable
{
  private static final long serialVersionUID = 3063766248599753988L;

  public static final String LOCATION = "VersionInfo/";

  private String name;
  private String version;
  private Date date;

  /**
   * Creates new component metadata object.
   */
  public AppComponent()
  {
    name = null;
    version = null;
    date = null;
  }

  /**
   * Creates new component metadata object.
   */
  public AppComponent(String name, String version, Date date)
  {
    // Only the name is checked, so version and date may be null.
    if (null == name)
    {
      throw new NullPointerException("name must be specified for this component.");
    }

    this.name = name;
    this.version = version;
    this.date = date;
  }

  public String getName()
  {
    return name;
  }

  public VersionNumber getVersion()
  {
    try
    {
      // The text is parsed again on each call, and any failure is printed and returned as null, so
      // callers must handle a null version.
      return VersionNumber.createVersionNumber(version);
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }

    return null;
  }

  public Date getDate()
  {
    return date;
  }
}
