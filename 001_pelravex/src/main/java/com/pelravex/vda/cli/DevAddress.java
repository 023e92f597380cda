package com.pelravex.vda.cli;

/**
 * An address has either the Fibre or the Sas shape, and callers test for the subinterface to read
 * its fields.
 */
public interface DevAddress {

    interface Fibre extends DevAddress {

        byte[] getPortName();

        byte[] getNodeName();

        int getBus();

        int getLun();
    }

    interface Sas extends DevAddress {

        /**
         * @return the sas address of the target device
         */
        byte[] getDevPort();

        /**
         * @return the sas address of the source port (on the HBA)
         */
        byte[] getHbaPort();

        int getLun();
    }
}
