/*
 * Merges the group, member and partition listener interfaces into one type for a single handler.
 */
package com.pelravex.management.server.handlers;

import com.pelravex.vda.event.PartitionListener;
import com.pelravex.vda.event.RaidGroupListener;
import com.pelravex.vda.event.RaidMemberListener;

public interface RaidEventHandler extends RaidGroupListener, RaidMemberListener, PartitionListener
{
}
