package com.pelravex.attomgtd.raid;

import com.pelravex.attomgtd.snmp.CapacityFormat;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidGroup.Attributes;
import com.pelravex.vda.RaidGroup.Feature;
import com.pelravex.vda.RaidGroup.Status;
import com.pelravex.vda.RaidOperation;

import java.text.Format;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Static helpers that turn RAID group attributes and RAID operation changes into readable,
 * comma-separated log text.
 */
public class RaidExaminer
{
    static final String DIFF_DELIMITER = ", ";
    /**
     * Pattern for one changed attribute, e.g. "Mirror Count: 1 -> 2". Numeric arguments get locale
     * grouping, so 1234 prints as "1,234" in an English locale.
     */
    static final Format DIFF_FORMAT = new MessageFormat("{0}: {1} -> {2}");

    /**
     * The KB formatter is used for interleave; the plain formatter is used for block size and
     * capacity. Their magnitudes are set in the static block below.
     */
    private static final CapacityFormat CAPACITY_KB_FORMAT = CapacityFormat.getInstance();
    private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

    /**
     * Progress step used by isProgressSignificant. With old progress 37, the next report is due at
     * 40; with old progress 40, it is due at 50.
     */
    private static final int PROGRESS_INTERVAL = 10;

    static
    {
        CAPACITY_KB_FORMAT.setMagnitude(CapacityFormat.Magnitude.KB);
        CAPACITY_FORMAT.setMagnitude(CapacityFormat.Magnitude.BYTES);
    }

    private RaidExaminer()
    {
        // Prevent instantiation, static class
    }

    /**
     * Used to control and localize the actual Raid attribute differences
     */
    private enum RaidFeatures
    {
        /**
         * Constant order is output order. Both getRaidAttributeChanges and getRaidGroupAttributes
         * walk values() in this order.
         */
        BLOCK_SIZE("Block Size")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getBlockSize() != newAttrs.getBlockSize())
                {
                    appendDifferences(toAppendTo, description, CAPACITY_FORMAT.format(oldAttrs.getBlockSize()), CAPACITY_FORMAT.format(newAttrs.getBlockSize()));
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(CAPACITY_FORMAT.format(rg.getAttributes().getBlockSize()));
                append(toAppendTo, sb.toString());
            }
        },
        CAPACITY("Capacity")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                // Capacity is compared with equals rather than !=, so the old capacity must be
                // non-null here.
                if (!oldAttrs.getCapacity().equals(newAttrs.getCapacity()))
                {
                    appendDifferences(toAppendTo, description, CAPACITY_FORMAT.format(oldAttrs.getCapacity()), CAPACITY_FORMAT.format(newAttrs.getCapacity()));
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                String formattedNumber = CAPACITY_FORMAT.format(rg.getAttributes().getCapacity());
                sb.append(description).append(": ").append(formattedNumber);
                append(toAppendTo, sb.toString());
            }
        },
        INTERLEAVE("Interleave")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getInterleave() != newAttrs.getInterleave())
                {
                    appendDifferences(toAppendTo, description, CAPACITY_KB_FORMAT.format(oldAttrs.getInterleave()), CAPACITY_KB_FORMAT.format(newAttrs.getInterleave()));
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                String formattedNumber = CAPACITY_KB_FORMAT.format(rg.getAttributes().getInterleave());
                sb.append(description).append(": ").append(formattedNumber);
                append(toAppendTo, sb.toString());
            }
        },
        MIRROR_COUNT("Mirror Count")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getMirrorWidth() != newAttrs.getMirrorWidth())
                {
                    appendDifferences(toAppendTo, description, oldAttrs.getMirrorWidth(), newAttrs.getMirrorWidth());
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getMirrorWidth());
                append(toAppendTo, sb.toString());
            }
        },
        PREFETCH("Prefetch")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getPrefetchValue() != newAttrs.getPrefetchValue())
                {
                    appendDifferences(toAppendTo, description, oldAttrs.getPrefetchValue(), newAttrs.getPrefetchValue());
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getPrefetchValue());
                append(toAppendTo, sb.toString());
            }
        },
        SPAN_DEPTH("Span Depth")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getSpanDepth() != newAttrs.getSpanDepth())
                {
                    appendDifferences(toAppendTo, description, oldAttrs.getSpanDepth(), newAttrs.getSpanDepth());
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getSpanDepth());
                append(toAppendTo, sb.toString());
            }
        },
        /**
         * Status changes are never reported as attribute differences, but the current status still
         * appears in getRaidGroupAttributes.
         */
        STATUS("Status")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                // Purposely blank
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getStatus());
                append(toAppendTo, sb.toString());
            }
        },
        STRIPE_WIDTH("Stripe Width")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getStripeWidth() != newAttrs.getStripeWidth())
                {
                    appendDifferences(toAppendTo, description, oldAttrs.getStripeWidth(), newAttrs.getStripeWidth());
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getStripeWidth());
                append(toAppendTo, sb.toString());
            }
        },
        TYPE("Type")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                if (oldAttrs.getType() != newAttrs.getType())
                {
                    appendDifferences(toAppendTo, description, oldAttrs.getType(), newAttrs.getType());
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                sb.append(description).append(": ").append(rg.getAttributes().getType());
                append(toAppendTo, sb.toString());
            }
        },
        FEATURE_BITS("Features")
        {
            @Override
            public void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs)
            {
                // Each side is copied twice because retainAll below changes the set. The first
                // pair is cut down to the speed-read mask and the second to the rebuild-priority
                // mask. EnumSet.copyOf throws IllegalArgumentException for an empty collection
                // that is not itself an EnumSet.
                EnumSet<Feature> oldCache = EnumSet.copyOf(oldAttrs.getEnabledFeatures());
                EnumSet<Feature> oldCache2 = EnumSet.copyOf(oldCache);
                EnumSet<Feature> newCache = EnumSet.copyOf(newAttrs.getEnabledFeatures());
                EnumSet<Feature> newCache2 = EnumSet.copyOf(newCache);

                // If there are differences merge the changes together
                if (!oldCache.equals(newCache))
                {
                    boolean isOn;
                    StringBuilder temp = new StringBuilder(1024);
                    temp.append("Features: [");

                    // Marks the position just after "Features: [". The delimiter goes in only once
                    // an entry has been written, and the check before the closing bracket tells
                    // whether anything was written at all.
                    int bufferLength = temp.length();

                    Set<Feature> speedRead = Feature.getSpeedReadMask();
                    Set<Feature> rebuildPriority = Feature.getRebuildPriorityMask();

                    // Simply check the boolean features first, anything that's not a bias value
                    for (Feature f : Feature.values())
                    {
                        // Only plain on/off features are handled here. Speed-read and
                        // rebuild-priority members are reported below as a single value change.
                        if (!speedRead.contains(f) && !rebuildPriority.contains(f))
                        {
                            isOn = newCache.contains(f);

                            // True only when the feature was switched on or off between the two
                            // snapshots.
                            if (isOn ^ oldCache.contains(f)) // XOR
                            {
                                if (temp.length() != bufferLength)
                                {
                                    temp.append(DIFF_DELIMITER);
                                }

                                temp.append(f.toString()).append(" -> ").append(isOn ? "(ON)" : "(OFF)");
                            }
                        }
                    }

                    // No feature masks overlap so if they intersect then the differences are a feature bias value
                    oldCache.retainAll(speedRead);
                    newCache.retainAll(speedRead);

                    // Each side is treated as holding at most one speed-read value; only its first
                    // element is reported.
                    if (!oldCache.equals(newCache)) // Log speed read differences
                    {
                        isOn = !newCache.isEmpty();
                        
                        // True when exactly one side has a speed-read value, so the change is
                        // reported as that value turning ON or OFF.
                        if (isOn ^ !oldCache.isEmpty())
                        {
                            Object val = null;
                            
                            if (!isOn)
                            {
                                val = oldCache.iterator().next();
                            }
                            else
                            {
                                val = newCache.iterator().next();
                            }

                            if (temp.length() != bufferLength)
                            {
                                temp.append(DIFF_DELIMITER);
                            }

                            temp.append(val).append(" -> ").append(isOn ? "ON" : "OFF");
                        }
                        else // Only the value differs
                        {
                            if (temp.length() != bufferLength)
                            {
                                temp.append(DIFF_DELIMITER);
                            }

                            // Both sides are non-empty here, because the sets differ and neither
                            // side is empty.
                            temp.append(oldCache.toArray()[0].toString()).append(" -> ").append(newCache.toArray()[0].toString());
                        }
                    }

                    oldCache2.retainAll(rebuildPriority);
                    newCache2.retainAll(rebuildPriority);

                    // When these differ, both sides must hold a rebuild-priority value. An empty
                    // side makes toArray()[0] throw.
                    if (!oldCache2.equals(newCache2))
                    {
                        if (temp.length() != bufferLength)
                        {
                            temp.append(DIFF_DELIMITER);
                        }

                        temp.append(oldCache2.toArray()[0].toString()).append(" -> ").append(newCache2.toArray()[0].toString());
                    }

                    temp.append("]");

                    // If only "]" was added, nothing reportable changed and the whole "Features"
                    // entry is dropped.
                    if (temp.length() != bufferLength + 1) // Adding the closing ']' char
                    {
                        append(toAppendTo, temp.toString());
                    }
                }
            }

            @Override
            public void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg)
            {
                StringBuilder sb = new StringBuilder(512);
                // Produces "Features: [A, B]". The opening part takes a leading delimiter from the
                // caller's buffer, the names are joined in sb, and "]" is appended directly.
                append(toAppendTo, "Features: [");

                for (Feature f : rg.getAttributes().getEnabledFeatures())
                {
                    append(sb, f.toString());
                }

                toAppendTo.append(sb.toString()).append("]");
            }
        };

        protected String description;

        private RaidFeatures(String description)
        {
            this.description = description;
        }

        /**
         * Compares the old and new attributes and appends the changes to the {@code StringBuilder}
         * 
         * @param toAppendTo The buffer to append the change to
         * @param oldAttrs The old Raid group attributes
         * @param newAttrs The new Raid group attributes
         */
        public abstract void compare(StringBuilder toAppendTo, Attributes oldAttrs, Attributes newAttrs);

        /**
         * Appends the current value for the Raid feature to the buffer parameter
         * 
         * @param toAppendTo The buffer to append the value to
         * @param rg The Raid group used to retrieve the current value
         */
        public abstract void appendCurrentValue(StringBuilder toAppendTo, RaidGroup rg);

        /**
         * Appends the Raid attribute differences to the buffer in the following format:
         * 
         * {attribute}: {oldValue} -> {newValue}
         * 
         * @param buffer Buffer to append the differences to
         * @param attribute Name of attribute
         * @param oldValue Old value
         * @param newValue New value
         */
        private static void appendDifferences(StringBuilder buffer, Object attribute, Object oldValue, Object newValue)
        {
            Object[] args = { attribute, oldValue, newValue };
            append(buffer, DIFF_FORMAT.format(args));
        }

        /**
         * Appends the string to the buffer using the difference delimiter, {@link #DIFF_DELIMITER}.
         * If the length of {@code buffer} is not zero then the delimiter is first appended then the
         * string.
         * 
         * @param buffer The buffer the string is appended to 
         * @param s The string to append
         */
        private static void append(StringBuilder buffer, String s)
        {
            // The delimiter goes only between entries, so a result never starts with ", ".
            if (buffer.length() != 0)
            {
                buffer.append(DIFF_DELIMITER);
            }

            buffer.append(s);
        }
    }

    /**
     * Used to localize Raid operation state values found in {@link RaidOperation}
     */
    public enum RaidOperationState
    {
        STARTED("Started"),
        STOPPED("Stopped"),
        COMPLETE("Complete"),
        IN_PROGRESS("In Progress"),
        FAULTED("Faulted"),
        RESTARTED("Restarted");

        private final String description;

        private RaidOperationState(String description)
        {
            this.description = description;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }

    /**
     * Returns the differences between the old and new {@link Attributes raid attributes}
     * 
     * @param oldAttrs The old raid group attributes
     * @param newAttrs The new raid group attributes
     * 
     * @return The difference between the attributes
     * 
     * @throws IllegalArgumentException If attrs parameters are null
     */
    public static String getRaidAttributeChanges(Attributes oldAttrs, Attributes newAttrs)
    {
        if (oldAttrs == null || newAttrs == null)
        {
            throw new IllegalArgumentException("The attributes parameters cannot be null");
        }

        StringBuilder buffer = new StringBuilder(1024);

        for (RaidFeatures feature : RaidFeatures.values())
        {
            feature.compare(buffer, oldAttrs, newAttrs);
        }

        return buffer.toString();
    }

    /**
     * Returns the difference between the old and new raid operation and a translated raid operation state
     * 
     * @param oldOp The old raid operation
     * @param newOp The new raid operation
     * 
     * @throws IllegalArgumentException If both parameters are null
     * 
     * @return The differences between the raid operations or an empty string if the changes are not significant
     */
    public static String getRaidOperationChanges(RaidOperation oldOp, RaidOperation newOp)
    {
        // One side may be null: a null old operation means it just appeared, and a null new
        // operation means it ended.
        if (oldOp == null && newOp == null)
        {
            throw new IllegalArgumentException("Both operation arguments cannot be null");
        }

        if (isProgressSignificant(oldOp, newOp))
        {
            StringBuilder buffer = new StringBuilder(512);
            // When the operation has ended, its last known state is used for type, reason and
            // progress.
            RaidOperation op = (newOp != null) ? newOp : oldOp;
            RaidOperationState state = getRaidOperationState(oldOp, newOp);

            buffer.append("Type: ").append(op.getType()).append(DIFF_DELIMITER).append("Status: ").append(state.toString());

            // The underlying operation state is shown as the reason only when the state maps to
            // STOPPED.
            if (state == RaidOperationState.STOPPED)
            {
                buffer.append(DIFF_DELIMITER).append("Reason: ").append(op.getState());
            }

            // Progress is left out once the operation is complete.
            if (state != RaidOperationState.COMPLETE)
            {
                buffer.append(DIFF_DELIMITER).append("Progress: ").append(op.getProgress()).append("%");
            }

            return buffer.toString();
        }
        else // Change isn't significant
        {
            return "";
        }
    }

    /**
     * Returns a {@link RaidOperationState RaidOperationState enum} value depending on the old and new
     * {@link RaidOperation RaidOperation parameters}.
     * This method requires that one of the parameters is non-null.
     * 
     * @param oldOp The old RaidOperation
     * @param newOp The new RaidOperation
     * 
     * @throws IllegalArgumentException If both arguments are null
     * 
     * @return A RaidOperationState value that describes the changes in the arguments
     */
    public static RaidOperationState getRaidOperationState(RaidOperation oldOp, RaidOperation newOp)
    {
        if (oldOp == null && newOp == null)
        {
            throw new IllegalArgumentException("Both RaidOperation's cannot be null");
        }

        // A vanished operation counts as COMPLETE whatever its last state was.
        if (newOp == null)
        {
            return RaidOperationState.COMPLETE;
        }
        else if (newOp.equalsIgnoreActions(oldOp))
        {
            return RaidOperationState.IN_PROGRESS;
        }
        else
        {
            switch (newOp.getState())
            {
                // OK after HALTED or INTERRUPTED is a restart. OK after OK with other differences
                // is still in progress. OK after any other state, or with no old operation, is a
                // start.
                case OK:
                    if (oldOp == null)
                    {
                        return RaidOperationState.STARTED;
                    }
                    else // Simplify the logged description, verify the old state
                    {
                        switch (oldOp.getState())
                        {
                            case OK:
                                return RaidOperationState.IN_PROGRESS;
                            case HALTED:
                            case INTERRUPTED:
                                return RaidOperationState.RESTARTED;
                            default:
                                return RaidOperationState.STARTED;
                        }
                    }
                case FAULTED:
                    return RaidOperationState.FAULTED;
                // Any new state other than OK or FAULTED counts as STOPPED, and its reason is
                // printed by getRaidOperationChanges.
                default:
                    return RaidOperationState.STOPPED;
            }
        }
    }

    /**
     * Lists every attribute's current value in enum order. rg must be non-null.
     */
    public static String getRaidGroupAttributes(RaidGroup rg)
    {
        StringBuilder buffer = new StringBuilder(4096);
        
        for (RaidFeatures rf : RaidFeatures.values())
        {
            rf.appendCurrentValue(buffer, rg);
        }

        return buffer.toString();
    }

    /**
     * Returns an appropriate logging {@link Level} value for the {@link RaidOperation raidOperation} parameter
     * 
     * @param op The Raid operation, may be null
     * 
     * @return An appropriate logging level for the operation
     */
    public static Level getLoggingLevel(RaidOperation op)
    {
        // A missing operation is logged as a warning.
        if (op == null)
        {
            return Level.WARNING;
        }
        else
        {
            switch (op.getState())
            {
                case HALTED:
                case INTERRUPTED:
                    return Level.WARNING;
                case FAULTED:
                case UNKNOWN:
                    return Level.SEVERE;
                default:
                    return Level.INFO;
            }
        }
    }

    /**
     * Returns an appropriate logging level for the Raid group status
     * 
     * @param status The Raid group status
     * 
     * @return The logging level for the status
     */
    public static Level getLoggingLevel(Status status)
    {
        // status must be non-null; switching on null throws NullPointerException.
        switch (status)
        {
            case OFFLINE:
                return Level.SEVERE;
            case DEGRADED:
            case NEW:
                return Level.WARNING;
            default:
                return Level.INFO;
        }
    }

    /**
     * Returns true if the old and new operations differ significantly. The change is
     * significant if either parameter is null, if the operation states differ, or if the
     * new operation's progress has reached the next {@link #PROGRESS_INTERVAL} step above
     * the old operation's progress.
     * 
     * @param oldOp The old raid operation
     * @param newOp The new raid operation
     * 
     * @return true if the differences are significant
     */
    private static boolean isProgressSignificant(RaidOperation oldOp, RaidOperation newOp)
    {
        // The appearance or disappearance of an operation is always significant.
        if (oldOp == null | newOp == null)
        {
            return true;
        }
        else if ((oldOp != null && newOp != null) && oldOp.getState() != newOp.getState())
        {
            return true;
        }
        else
        {
            // Rounds old progress up to the next multiple of PROGRESS_INTERVAL strictly above it:
            // (37 + 10) / 10 * 10 = 40, and (40 + 10) / 10 * 10 = 50.
            int sigValue = ((oldOp.getProgress() + PROGRESS_INTERVAL) / PROGRESS_INTERVAL) * PROGRESS_INTERVAL;
            return (newOp.getProgress() >= sigValue);
        }
    }

}
