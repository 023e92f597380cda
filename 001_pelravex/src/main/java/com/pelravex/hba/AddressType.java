package com.pelravex.hba;

/**
 * Defines the type of address for an HBA.
 */
public enum AddressType
{

   PORT_NAME("Port Name"),
   NODE_NAME("Node Name"),
   SAS_ADDRESS("SAS Address"),
   CURRENT_MAC_ADDR("MAC Address"),
   PERM_MAC_ADDR("Perm MAC Address");

   /**
    * Display label returned by toString. Use name() for the constant identifier.
    */
   private final String string;

   AddressType(final String string)
   {
      this.string = string;
   }

   /**
    * Returns the human readable value of the address type
    */
   public String toString()
   {
      return string;
   }
}
