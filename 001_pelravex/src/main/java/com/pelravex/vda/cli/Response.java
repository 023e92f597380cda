/*
 * Common type of command results, with equality, hashing and text redeclared.
 */
package com.pelravex.vda.cli;

public interface Response {

  boolean equals(Object o);

  int hashCode();

  String toString();
}
