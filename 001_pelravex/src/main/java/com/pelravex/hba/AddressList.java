package com.pelravex.hba;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

/**
 * {@code AddressList} identifies the "Address Name" of each supported
 * {@link AddressType} for an hba.
 * @see AddressType
 */
public class AddressList {
    
    private final EnumMap<AddressType, Object> addresses;

    AddressList(final EnumMap<AddressType, Object> addresses)
    {
        // The map is cloned so later changes to the caller's map do not alter this list.
        this.addresses = addresses.clone();
    }

    /**
     * Returns a copy of the set of all supported address types.
     */
    public Set<AddressType> getSupportedAddresses()
    {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // needs noneOf.
        return addresses.isEmpty() ? EnumSet.noneOf(AddressType.class) : EnumSet.copyOf(addresses.keySet());
    }

    public Object getAddress(final AddressType type)
    {
        // Returns null for a type this HBA does not report.
        return addresses.get(type);
    }
}
