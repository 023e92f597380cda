package com.pelravex.hba.vda;

import com.pelravex.vda.RaidGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Decodes the asynchronous events of the RAID firmware and hands them to VdaEventListeners on
 * the thread that delivered them. An event is a byte array in native byte order; byte 0 is the
 * event type:
 * <pre>
 *   1  RAID group changed   byte 1 group status, the VdaGrpInfo status code:
 *                             0 unknown, 1 new, 2 waiting, 3 online, 4 degraded, 5 offline,
 *                             6 deleted, 7 recovery (basic), 8 recovery (extreme)
 *                           byte 2 flags: bit 0 member state change, bit 1 partition change
 *                           byte 3 reserved
 *                           bytes 4-19 group name, ASCII, NUL padded (20 bytes in all)
 *   2  logical unit changed byte 1 events: bit 0 discovered, bit 1 lost, bit 2 passthrough
 *                           byte 2 LUN state, as reported by the firmware
 *                           byte 3 reserved
 *                           bytes 4-5 short, target ID; bytes 6-7 short, LUN (8 bytes in all)
 *   3  disks changed        nothing else (1 byte or more)
 *   4  firmware reset       nothing else (1 byte or more)
 *   5  CacheAssure changed  nothing else (1 byte or more); read by CacheAssureImpl, not here
 * </pre>
 * Shorter or unknown events are logged and dropped.
 */
class VdaEventDispatcher
    implements
        VdaProvider.VdaEventListener
{
    static final byte EVENT_GROUP = 1;
    static final byte EVENT_LUN = 2;
    static final byte EVENT_DISKS = 3;
    static final byte EVENT_RESET = 4;
    static final byte EVENT_NVCACHE = 5;

    private static final int GROUP_EVENT_SIZE = 20;
    private static final int LUN_EVENT_SIZE = 8;
    private static final int NAME_LENGTH = 16;

    /** Receives the decoded firmware events. */
    interface VdaEventListener
    {
        void groupUpdated(RaidGroupState state);

        void disksChanged();

        void firmwareReset();

        void lunChanged(LunState state);
    }

    /** The state of a group as carried by a group event. */
    static final class RaidGroupState
    {
        enum Flags
        {
            MEMBER_STATE_CHANGE,
            PARTITION_CHANGE
        }

        private final String groupName;
        private final RaidGroup.Status status;
        private final Set<Flags> flags;

        RaidGroupState(String groupName, RaidGroup.Status status, Set<Flags> flags)
        {
            this.groupName = groupName;
            this.status = status;
            this.flags = Collections.unmodifiableSet(flags);
        }

        String getGroupName()
        {
            return groupName;
        }

        RaidGroup.Status getGroupStatus()
        {
            return status;
        }

        Set<Flags> getFlags()
        {
            return flags;
        }
    }

    /** A logical unit event. */
    static final class LunState
    {
        enum Event
        {
            DISCOVERED,
            LOST,
            PASSTHROUGH
        }

        private final int target;
        private final int lun;
        private final int state;
        private final Set<Event> events;

        LunState(int target, int lun, int state, Set<Event> events)
        {
            this.target = target;
            this.lun = lun;
            this.state = state;
            this.events = Collections.unmodifiableSet(events);
        }

        int getTarget()
        {
            return target;
        }

        int getLun()
        {
            return lun;
        }

        /**
         * @return the LUN state byte reported by the firmware, 0-255
         */
        int getState()
        {
            return state;
        }

        Set<Event> getEvents()
        {
            return events;
        }
    }

    private final List<VdaEventListener> listeners = new CopyOnWriteArrayList<VdaEventListener>();
    private final Logger logger;

    /**
     * @param cli the CLI whose provider delivers the events
     * @param name the adapter's name, which names the logger
     */
    VdaEventDispatcher(BinaryCLIImpl cli, String name)
    {
        this.logger = Logger.getLogger(VdaEventDispatcher.class.getName() + '.' + name);
    }

    void addVdaListener(VdaEventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void eventReceived(byte[] data)
    {
        if (data.length == 0)
        {
            logger.warning("Empty VDA event dropped");
            return;
        }
        ByteBuffer event = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        switch (data[0])
        {
            case EVENT_GROUP:
                if (data.length < GROUP_EVENT_SIZE)
                {
                    break;
                }
                EnumSet<RaidGroupState.Flags> flags = EnumSet.noneOf(RaidGroupState.Flags.class);
                if ((data[2] & 1) != 0)
                {
                    flags.add(RaidGroupState.Flags.MEMBER_STATE_CHANGE);
                }
                if ((data[2] & 2) != 0)
                {
                    flags.add(RaidGroupState.Flags.PARTITION_CHANGE);
                }
                int end = 4;
                while (end < 4 + NAME_LENGTH && data[end] != 0)
                {
                    end++;
                }
                String name = new String(data, 4, end - 4, StandardCharsets.US_ASCII).trim();
                fireGroupUpdated(new RaidGroupState(name, toStatus(data[1]), flags));
                return;

            case EVENT_LUN:
                if (data.length < LUN_EVENT_SIZE)
                {
                    break;
                }
                EnumSet<LunState.Event> events = EnumSet.noneOf(LunState.Event.class);
                if ((data[1] & 1) != 0)
                {
                    events.add(LunState.Event.DISCOVERED);
                }
                if ((data[1] & 2) != 0)
                {
                    events.add(LunState.Event.LOST);
                }
                if ((data[1] & 4) != 0)
                {
                    events.add(LunState.Event.PASSTHROUGH);
                }
                fireLunChanged(new LunState(event.getShort(4), event.getShort(6), data[2] & 0xFF, events));
                return;

            case EVENT_DISKS:
                fireDisksChanged();
                return;

            case EVENT_RESET:
                fireFirmwareReset();
                return;

            case EVENT_NVCACHE:
                // CacheAssureImpl listens to the provider for these itself.
                return;

            default:
                logger.warning("Unknown VDA event type " + data[0] + " dropped");
                return;
        }
        logger.warning("Short VDA event of type " + data[0] + " and " + data.length + " bytes dropped");
    }

    private void fireGroupUpdated(RaidGroupState state)
    {
        for (VdaEventListener l : listeners)
        {
            l.groupUpdated(state);
        }
    }

    private void fireLunChanged(LunState state)
    {
        for (VdaEventListener l : listeners)
        {
            l.lunChanged(state);
        }
    }

    private void fireDisksChanged()
    {
        for (VdaEventListener l : listeners)
        {
            l.disksChanged();
        }
    }

    private void fireFirmwareReset()
    {
        for (VdaEventListener l : listeners)
        {
            l.firmwareReset();
        }
    }

    private static RaidGroup.Status toStatus(byte status)
    {
        switch (status & 0xFF)
        {
            case 1: return RaidGroup.Status.NEW;
            case 2: return RaidGroup.Status.WAITING;
            case 3: return RaidGroup.Status.ONLINE;
            case 4: return RaidGroup.Status.DEGRADED;
            case 5: return RaidGroup.Status.OFFLINE;
            case 6: return RaidGroup.Status.DELETED;
            case 7: return RaidGroup.Status.RECOVERY_BASIC;
            case 8: return RaidGroup.Status.RECOVERY_EXTREME;
            default: return RaidGroup.Status.UNKNOWN;
        }
    }
}
