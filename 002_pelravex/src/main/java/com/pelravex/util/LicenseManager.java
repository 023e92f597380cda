package com.pelravex.util;

import java.io.Serializable;

/**
 * Checks an authorization code for one product.  The company and the
 * serial number are set first; isValid then judges the code against
 * them and the product key.
 *
 * How a code is derived from the product key, company and serial
 * number is not known to this class, so isValid refuses every code.
 */
public class LicenseManager
{
    private final String productKey;
    private String company;
    private String serialNumber;

    /**
     * @param productKey the key of the product being installed.
     */
    public LicenseManager(String productKey)
    {
        this.productKey = productKey;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * Tells whether the authorization code was issued for the product
     * key, company and serial number of this manager.
     *
     * @param authorizationCode the code entered by the user.
     * @return false for every code: the way a code is verified is not
     *         known, so none can be accepted.
     */
    public boolean isValid(String authorizationCode)
    {
        return false;
    }

    /**
     * The contents of a registration file, which is a Java serialization
     * stream holding one License.  Its fields may only use classes that
     * the registration reader accepts (java.lang, java.util, primitive
     * arrays and LicenseManager's own classes).
     */
    public static class License implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String product;
        private final String customer;
        private final String company;
        private final String serial;
        private final String authorization;

        License(String product, String customer, String company, String serial, String authorization)
        {
            this.product = product;
            this.customer = customer;
            this.company = company;
            this.serial = serial;
            this.authorization = authorization;
        }

        /** @return the product key the registration was issued for. */
        public String getProduct()
        {
            return product;
        }

        public String getCustomer()
        {
            return customer;
        }

        public String getCompany()
        {
            return company;
        }

        public String getSerial()
        {
            return serial;
        }

        public String getAuthorization()
        {
            return authorization;
        }
    }
}
