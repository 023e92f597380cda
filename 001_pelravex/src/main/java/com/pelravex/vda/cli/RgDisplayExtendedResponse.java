package com.pelravex.vda.cli;

/**
 * Adds layout and rebuild detail to each group row of RgDisplayResponse.
 */
public interface RgDisplayExtendedResponse extends RgDisplayResponse {

  /**
   * Gets the mirror width of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The mirror width of the group.
   */
  int getMirrorWidth(int index);

  /**
   * Gets the span depth of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The span depth of the group.
   */
  int getSpanDepth(int index);

  /**
   * Gets the stripe width of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The stripe width of the group.
   */
  int getStripeWidth(int index);

  /**
   * Same index bound as the other accessors. Any non-null result is a shared RebuildType constant,
   * because its constructor is private.
   */
  RebuildType getRebuildType(int index);

  /**
   * Gets the rebuild progress of the group at the given index.
   * @param index An integer with a non-negative value less than
   *   {@link #getGroupCount()}.
   * @return The rebuild progress as a percentage.
   */
  int getRebuildProgress(int index);
}
