/*
 * Response backed by the command output text.
 */
package com.pelravex.vda.cli;

class ResponseImpl implements Response {

  protected final String response;

  ResponseImpl(String response) {
    if (response == null) {
      throw new IllegalArgumentException("null response");
    }
    // Because the text is trimmed here, equals, hashCode and toString all see the same text, so "
    // OK\n" equals "OK".
    this.response = response.trim();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof ResponseImpl) {
      return response.equals(((ResponseImpl)o).response);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return response.hashCode();
  }

  @Override
  public final String toString() {
    return response;
  }
}
