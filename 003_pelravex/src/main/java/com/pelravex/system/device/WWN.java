/*
 * Contract for an identifier that exposes its raw bytes and redeclares equals and hashCode.
 */
package com.pelravex.system.device;

public interface WWN
{
 byte[] toBytes();

 boolean equals(Object o);

 int hashCode();
}
