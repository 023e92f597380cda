package com.pelravex.version;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * Describes a versionable element with a name and version.
 */
class VersionableImpl implements Versionable, Serializable
{
  protected final String name;
  protected final VersionNumber version;
  protected final Date date;

  /**
   * Changing this value makes instances serialized with the old value unreadable.
   */
  static final long serialVersionUID = -7149576960623579601L;

  /**
   * Creates a VersionableImpl using the specified elements. The name must be
   * set. The date can be null.
   * @param name Name of element or module.
   * @param version Version number of element or module.
   * @param date Date created.
   * @throws java.text.ParseException Thrown if the version value could
   *         not be parsed into valid version data.
   */
  public VersionableImpl(String name, String version, Date date)
    throws ParseException
  {
    if(name == null)
      throw new NullPointerException("The name can't be null.");
    this.name = name;
    // A ParseException propagates from here, so no instance exists with an unparsable version.
    this.version = VersionNumber.createVersionNumber(version);
    this.date = date;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public VersionNumber getVersion()
  {
    return version;
  }

  @Override
  public Date getDate()
  {
    return date;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality uses only the name and the date; the version is not compared. Two null dates count
    // as equal, but a null date never equals a set date.
    if (o instanceof VersionableImpl) {
      VersionableImpl ver = (VersionableImpl) o;
      if (ver.date == null && date == null) {
        return ver.name.equals(name);
      }
      else if (ver.date != null && date != null) {
        return (ver.name.equals(name) && ver.date.equals(date));
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // Hashing only the name stays consistent with equals, because equal instances always share a
    // name.
    return name.hashCode();
  }

  /**
   * Return a string describing this versionable element.
   * @return String describing this versionable element.
   */
  @Override
  public String toString()
  {
    String str = null;

    str = ((""+"Name:      ")+getName()+"");
    str = (""+(str)+new String("\n"));

    str = (""+(str)+(""+(""+("Version:   ")+getVersion()+"")+"")+"");
    str = (""+(str)+new String("\n"));

    // A null date is printed as the text null.
    str = (""+(str)+(""+("Date:      ")+getDate()));

    return str;
  }
}
