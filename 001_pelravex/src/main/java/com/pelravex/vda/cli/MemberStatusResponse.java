/*
 * Read-only view of per-member status in a response, with members addressed by integer index.
 */
package com.pelravex.vda.cli;

public interface MemberStatusResponse extends Response {

  int getMemberCount();

  MemberState getMemberState(int member);

  RebuildType getMemberRebuildType(int member);

  RebuildStatus getMemberRebuildStatus(int member);

  int getMemberRebuildProgress(int member);
}
