package com.pelravex.version;

/**
 * Provides extra information on an item. The additional information is
 * primarily for formal identification and acknowledgement.
 */
public interface VersionableEx extends Versionable
{
    /**
     * Returns the copyright with which the product is protected. 
     * @return Copyright of the product.
     */
    public String getCopyright();

    /**
     * Returns the company that owns or produced the product. 
     * @return The company that owns or produced the product.
     */
    public String getCompanyName();

    /**
     * Returns the build number of the product.
     * @return Build number of the product. 
     */
    public String getBuildNumber();

    /**
     * Gets a long description of the product.
     * @return Long description of the product. 
     */
    public String getDescription();

    /**
     * Gets the original name of the file. If the file has been renamed then
     * the original name can be used to identify the file back to its original
     * package or project. 
     * @return The original name of the file.
     */
    public String getOriginalName();

    /**
     * Gets the name of the product to which the object belongs.
     * @return The name of the product to which the object belongs.
     */
    public String getProductName();

    /**
     * Gets the version of the product to which the object belongs.
     * @return Version of the product to which the object belongs.
     */
    public String getProductVersion();
}
