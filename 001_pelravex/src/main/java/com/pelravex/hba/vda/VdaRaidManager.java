/*
 * Builds a RaidManager for a VDA host adapter that talks to firmware through a BinaryCLIImpl and
 * keeps an in-memory model of RAID groups, members, partitions and LUNs in step with it. The
 * factory wraps the concrete manager in a dynamic proxy whose handler also carries the executor,
 * and hands that proxy back to the manager so groups report it as their owner. Most operations on
 * groups send a command through the CLI and then resync the model from fresh group, member or
 * partition info; when the CLI throws ExternalModificationException, the disk inventory is
 * reloaded and the step is retried or resynced. Firmware events from the CLI's event dispatcher
 * (group updates, disk changes, firmware reset, LUN changes) drive the same refresh paths, and a
 * group whose operation runs in the OK state gets a periodic GroupRefreshTask until that operation
 * stops. Limits and defaults for new groups come from VdaParameters, or from NvRamParameters when
 * the firmware supplies NVRAM defaults.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.AbstractRaidManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidLun;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.RaidMember;
import com.pelravex.vda.RaidOperation;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.event.BlockDeviceAdapter;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;
import com.pelravex.vda.event.DeviceAdapter;
import com.pelravex.vda.event.DevicePropertyEvent;
import com.pelravex.vda.event.RaidGroupAdapter;
import com.pelravex.vda.event.RaidGroupEvent;
import com.pelravex.vda.event.RaidGroupPropertyEvent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Exposes only the factory and AdapterType publicly; the manager behaviour lives in the private
 * nested VdaEventRaidManager and the types it contains.
 */
public final class VdaRaidManager {

    /**
     * Adapter generation passed on to VdaParameters. There, _6GB narrows the interleave list to 64
     * KiB through 1 MiB, and any other value allows 8 KiB through 1 MiB.
     */
    public enum AdapterType {
        _3GB,
        _6GB
    }

    /**
     * Builds the delegate, wraps it in a RaidManager proxy whose handler also carries the
     * executor, then stores the proxy back into the delegate as source. Callers must use the
     * returned proxy: checkGroup and checkPartition compare a group's manager to source by
     * identity, and VdaRaidGroup copies source as its manager, so a group's manager is the proxy
     * and never the raw delegate.
     */
    public static RaidManager newInstance(BinaryCLIImpl cli, AdapterType type, VdaTaskExecutor executor) {
        // The version value is not kept here; the constructor and the parameter objects each read
        // it again from the CLI.
        cli.getVersion();
        VdaEventRaidManager delegate = new VdaEventRaidManager(cli, type, executor);
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(delegate, executor);
        // The proxy implements only RaidManager, and every call on it goes to
        // SynchronizedDelegateHandler, which holds the delegate.
        Object proxy =
            Proxy.newProxyInstance(h.getClass().getClassLoader(), new Class<?>[] { RaidManager.class }, h);
        RaidManager manager = (RaidManager) proxy;
        // Set last, after the proxy exists; until this assignment source is null, and the
        // ownership checks and getExecutor depend on this field.
        delegate.source = manager;
        return manager;
    }

    /**
     * Concrete manager: translates each RaidManager call into CLI commands and keeps
     * AbstractRaidManager's group map in step. Callers reach it only through the proxy built in
     * newInstance, while firmware events reach it directly through the listener registered in
     * probe.
     */
    private static class VdaEventRaidManager extends AbstractRaidManager {

        private final BinaryCLIImpl cli;
        /**
         * The proxy from newInstance. It is compared by identity in checkGroup and checkPartition,
         * copied into each VdaRaidGroup as its manager, and unwrapped by getExecutor to find the
         * executor.
         */
        private RaidManager source;
        /**
         * The base class's device manager narrowed to the VDA type, so inventory refresh, sync and
         * identify calls need no cast.
         */
        protected final VdaDeviceManager deviceManager;
        /**
         * Null on firmware below the scheduling threshold; getScheduler and probe both test for
         * that.
         */
        protected final VdaTaskScheduler taskScheduler;

        /**
         * Shared scheduler used by installProbeTask to run the periodic GroupRefreshTask for
         * groups with a running operation.
         */
        private ScheduledExecutor scheduler = ScheduledExecutor.getInstance();
        private final Logger logger;

        /**
         * Kept only to pass on to VdaParameters and NvRamParameters when getParameters builds
         * them.
         */
        private final AdapterType type;

        private VdaEventRaidManager(final BinaryCLIImpl cli, AdapterType type, VdaTaskExecutor executor) {
            super(VdaDeviceManager.newInstance(cli, executor));
            if (cli == null) {
                throw new NullPointerException();
            }
            this.cli = cli;
            this.deviceManager = (VdaDeviceManager) super.deviceManager;
            this.logger = super.logger;
            this.type = type;
            // Firmware at or above this version gets a task scheduler; older firmware leaves the
            // field null.
            if (cli.getVersion() >= 858665520) {
                this.taskScheduler = VdaTaskScheduler.newInstance(deviceManager, cli, executor);
            } else {
                this.taskScheduler = null;
            }
            // Stops a group's periodic refresh when the group is deleted or when its operation
            // stops running in the OK state; starting a refresh is left to VdaRaidGroup.update.
            addRaidGroupListener(new RaidGroupAdapter() {

                @Override
                public void groupDeleted(RaidGroupEvent e) {
                    cancel((VdaRaidGroup) e.getGroup());
                }

                @Override
                public void groupReconfigured(RaidGroupPropertyEvent rgpe) {
                    RaidGroup group = rgpe.getGroup();
                    RaidOperation newOp = group.getAttributes().getOperation();
                    RaidOperation oldOp = rgpe.getPreviousState().getOperation();
                    // Example: a rebuild that was OK and is now HALTED, or has vanished so newOp
                    // is null, gives wasWorking true and isWorking false, so the probe is
                    // cancelled; the reverse transition does nothing here.
                    boolean wasWorking = oldOp != null && oldOp.getState() == RaidOperation.State.OK;
                    boolean isWorking = newOp != null && newOp.getState() == RaidOperation.State.OK;
                    if (wasWorking && !isWorking) {
                        cancel((VdaRaidGroup) group);
                    }
                }

                private void cancel(VdaRaidGroup group) {
                    System.err.println("-->> Cleaning up task for " + group.getName());
                    if (group.probe != null) {
                        // cancel(false) does not interrupt a refresh already in progress. Clearing
                        // the field afterwards makes GroupRefreshTask.call return early on its
                        // next run and lets update install a fresh probe later.
                        group.probe.cancel(false);
                        group.probe = null;
                    }
                }
            });
            // Forwards device attribute changes so that a mirror set's group-level identify flag
            // can follow its disks' identify flags.
            super.deviceManager.addDeviceListener(new DeviceAdapter() {
                @Override public void devicePropertiesChanged(DevicePropertyEvent e) {
                    VdaEventRaidManager.this.devicePropertiesChanged(e);
                }
            });
            // Runs again from firmwareReset; whether it does anything depends on a system property
            // checked inside fixFirmwareTime.
            fixFirmwareTime();
        }

        /**
         * {@inheritDoc}
         */
        @Override public RaidManager.Parameters getParameters() {
            // Firmware at or above this version can report NVRAM defaults, wrapped in
            // NvRamParameters. If reading them throws IOException, or the firmware is older, the
            // method falls through to built-in VdaParameters. A new object is built on each call.
            int version = cli.getVersion();
            if (version >= 858665008) {
                try {
                    return new NvRamParameters(cli.getNvRamDefaults(), this, version);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Could not retrieve default parameters from the firmware for this reason: "+e.getMessage());
                }
            } else {
                logger.log(Level.WARNING, "The version of firmware does not support the retrieval of the default parameters."
                            + "  Now returning built-in defaults.");
            }
            // Failed to retrieve values, so init with defaults.
            return new VdaParameters(this, type, cli.getVersion());
        }

        @Override public DeviceManager getDeviceManager() {
            // Returns the device manager's proxy rather than the manager itself; VdaRaidGroup
            // keeps this proxy to resolve device IDs.
            return deviceManager.getProxy();
        }

        /**
         * True until the first probe call; getAndSet makes only one caller see true, even when two
         * threads race on the first call, so the firmware event listener is registered once.
         */
        private final AtomicBoolean initialProbe = new AtomicBoolean(true);
        /**
         * Public entry for a full probe. The first call also registers the firmware event
         * listener; every call then rescans disks through probe(true).
         */
        public void probe() throws IOException {
            if (initialProbe.getAndSet(false)) {
                cli.getEventDispatcher().addVdaListener(new VdaEventDispatcher.VdaEventListener() {
                    @Override public void groupUpdated(VdaEventDispatcher.RaidGroupState state) {
                        VdaEventRaidManager.this.groupUpdated(state);
                    }
                    @Override public void disksChanged() {
                        VdaEventRaidManager.this.disksChanged();
                    }
                    @Override public void firmwareReset() {
                        VdaEventRaidManager.this.firmwareReset();
                    }
                    @Override public void lunChanged(VdaEventDispatcher.LunState state) {
                        VdaEventRaidManager.this.lunChanged(state);
                    }
                });
            }

            probe(true);

        }

        /**
         * Full resync in a fixed order: optional firmware device scan, inventory reload, all group
         * info, group reconciliation, then partitions for every known group. An
         * ExternalModificationException restarts the sequence without the device scan. After such
         * a restart the outer call still reaches the schedule refresh, because its own rescanDisks
         * is still true; callers passing false, such as expressSetup, skip the scheduler refresh.
         */
        protected void probe(boolean rescanDisks) throws IOException {
            try {
                if (rescanDisks) {
                    cli.deviceScan();
                }
                VdaDevInfo devices[] = deviceManager.refreshDeviceInventory();
                VdaGrpInfo groups[] = cli.getAllGroupInfo();
                updateAllGroups(groups, devices);

                // Runs after updateAllGroups, so groups it just created are included and groups it
                // removed are not.
                for (RaidGroup group : this.groups.values()) {
                    refreshPartitions((VdaRaidGroup) group);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "State change during probe (" + eme.getMessage() + "), restarting...");
                probe(false);
            }

            if (rescanDisks && taskScheduler != null) {
                taskScheduler.refreshSchedule();
            }
        }

        @Override public void save() throws IOException {
            // deleteGroup and autoMap call this after their changes so the firmware keeps them.
            cli.saveConfiguration();
        }

        @Override public TaskScheduler getScheduler() {
            // Hands out the scheduler's proxy, or null when the firmware was too old for a
            // scheduler to be built.
            return (taskScheduler == null) ? null : taskScheduler.getProxy();
        }

        @Override public void expressSetup(RaidGroup.Type type) throws IOException {
            // The firmware builds the groups itself, so a probe without a disk rescan is enough to
            // bring them into the model.
            cli.createQuickRaid(type);
            probe(false);
        }

        /**
         * {@inheritDoc}
         */
        @Override public RaidGroup createGroup(String name, RaidGroup.Type type, int interleave,
                Set<BlockDevice> devs) throws IOException
        {
            // Convenience form: the type becomes the RAID_TYPE argument and every other argument
            // is left absent, so a mirrored type fails here with the missing mirror count error,
            // and no block size, feature set or initialization is passed on.
            Map<RaidManager.Argument, Object> args = new HashMap<RaidManager.Argument, Object>();
            args.put(RaidManager.Argument.RAID_TYPE, type);
            return createGroup(name, interleave, devs, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override public RaidGroup createGroup(String name, int interleave, Set<BlockDevice> devs,
                Map<RaidManager.Argument, ?> args) throws IOException
        {
            // Derives the geometry from the arguments and the device count, fills a VdaGrpInfo,
            // and hands off to the private createGroup, which creates, populates and commits the
            // group. RAID_TYPE is required; MIRROR_COUNT is required only for mirrored types.
            Object val = args.get(RaidManager.Argument.RAID_TYPE);
            if (!(val instanceof RaidGroup.Type)) {
                throw new IllegalArgumentException("The RAID type is missing");
            }
            RaidGroup.Type type = (RaidGroup.Type) val;
            int mirrors = 1, spans = 1, stripes = 1;
            if (type.isMirrored()) {
                val = args.get(RaidManager.Argument.MIRROR_COUNT);
                if (!(val instanceof Number)) {
                    throw new IllegalArgumentException("The mirror count is missing");
                }
                // MIRROR_COUNT counts extra copies, so the stored mirror width is one more: a
                // count of 1 gives width 2, while 0 or a negative count gives a width below 2 and
                // is rejected.
                mirrors = ((Number) val).intValue() + 1;
                if (mirrors < 2) {
                    throw new IllegalArgumentException("Invalid mirror count: " + (mirrors - 1));
                }
            }
            // The devices left after dividing by the mirror width set one dimension: stripes for a
            // striped type, spans otherwise. Example: a striped mirrored type with 4 devices and
            // width 2 gets 2 stripes and 1 span; a type neither mirrored nor striped with 3
            // devices gets 3 spans. The division truncates, but every device is still passed on to
            // addMembers.
            if (type.isStriped()) {
                stripes = devs.size() / mirrors;
            } else {
                spans = devs.size() / mirrors;
            }
            // Optional; when absent no block size is set on the request. A value that is not a
            // Number fails the cast with ClassCastException.
            Number blockSize = (Number) args.get(RaidManager.Argument.BLOCK_SIZE);

            VdaGrpInfo grpInfo = new VdaGrpInfo(name);
            grpInfo.setType(type);
            grpInfo.setInterleave(interleave);
            if (blockSize != null) {
                grpInfo.setBlockSize(blockSize.intValue());
            }
            grpInfo.setSpanDepth(spans);
            grpInfo.setStripeWidth(stripes);
            grpInfo.setMirrorWidth(mirrors);
            RaidManager.Argument arg = RaidManager.Argument.FEATURE_SET;
            @SuppressWarnings("unchecked")
            Set<RaidGroup.Feature> feats = (Set<RaidGroup.Feature>) args.get(arg);
            grpInfo.setFeaturesWithoutMask(feats);

            // Only firmware below this version, and only when the oem system property is set, gets
            // a prefetch value written into the create request.
            if (cli.getVersion() < 858665008
                    && System.getProperty("com.pelravex.hbaconfig.oem") != null)
            {
                grpInfo.setPrefetch((byte) 0x03);
            }

            return createGroup(grpInfo, devs, args);
        }

        @Override public void deleteGroup(RaidGroup group) throws IOException {
            // Order matters: the firmware delete runs first, then removeGroup drops the group from
            // the model and resyncs its former member devices, and only then is the configuration
            // saved. A failing delete command leaves the model untouched.
            checkGroup(group);

            cli.rgDelete(group);
            removeGroup(group);
            save();
        }

        /**
         * {@inheritDoc}
         */
        @Override public void addCapacity(RaidGroup group, Set<BlockDevice> devs, Map<RaidManager.Argument, ?> args)
                    throws IOException
        {
            // Adds devices without changing the RAID type, since the expansion mode is computed
            // with the current type as the target. mirrors starts as the current copy count (width
            // minus one) and is replaced only by a Number stored under MIRROR_COUNT.
            checkGroup(group);
            if (!group.isValid()) {
                throw new IllegalArgumentException();
            }

            int mirrors = group.getAttributes().getMirrorWidth() - 1;
            if (args.containsKey(RaidManager.Argument.MIRROR_COUNT)) {
                Object val = args.get(RaidManager.Argument.MIRROR_COUNT);
                if (val instanceof Number) {
                    mirrors = ((Number) val).intValue();
                }
            }
            RaidGroup.Type type = group.getAttributes().getType();
            // Example for RAID1 with width 2: with no MIRROR_COUNT, mirrors is 1, width 2 is not
            // exceeded, and the mode is JBOD, adding a span; with MIRROR_COUNT 2 the mode is
            // RAID1, adding a mirror copy. A null mode means the type cannot grow.
            RaidGroup.Type mode = getExpansionMode(group, type, mirrors);
            if (mode == null) {
                throw new IOException("Adding capacity to " + type + " groups is not supported");
            }

            VdaRaidGroup vdaGroup = (VdaRaidGroup) group;
            // Same three steps as migrate: tell the firmware which dimension grows, attach the new
            // members in firmware and model, then commit and resync.
            cli.rgAddStorage(group, mode);
            addMembers(vdaGroup, devs);
            commit(vdaGroup, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override public void migrate(RaidGroup group, Set<BlockDevice> devs, Map<RaidManager.Argument, ?> args)
                    throws IOException
        {
            // Changes the RAID type by adding devices. The target type is required, but the mirror
            // count is fixed at the current one, so a MIRROR_COUNT argument has no effect here;
            // allowed pairs are those for which getExpansionMode returns a mode.
            checkGroup(group);
            if (!group.isValid()) {
                throw new IllegalArgumentException();
            }

            Object val = args.get(RaidManager.Argument.RAID_TYPE);
            if (!(val instanceof RaidGroup.Type)) {
                throw new IllegalArgumentException("The destination type is missing");
            }
            RaidGroup.Type newType = (RaidGroup.Type) val;

            int mirrors = group.getAttributes().getMirrorWidth() - 1;
            RaidGroup.Type mode = getExpansionMode(group, newType, mirrors);
            if (mode == null) {
                throw new IOException("Migrating from " + group.getAttributes().getType() +
                                        " to " + newType + " is not supported");
            }

            VdaRaidGroup vdaGroup = (VdaRaidGroup) group;
            cli.rgAddStorage(group, mode);
            addMembers(vdaGroup, devs);
            commit(vdaGroup, args);
        }

        /**
         * {@inheritDoc}
         */
        @Override public void rebuild(RaidGroup group) throws IOException {
            // An invalid group is ignored without error. After the firmware starts the rebuild the
            // group is resynced; on ExternalModificationException the inventory is reloaded and
            // the whole rebuild is tried again.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            try {
                cli.rebuild(group);
                refresh((VdaRaidGroup) group);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "starting rebuild on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                refreshDiskInventory();
                rebuild(group);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void rebuild(RaidMember member, BlockDevice device) throws IOException {
            // Replaces one member with the given device. The old device is captured before the
            // command so it can be resynced once the firmware has moved the member to the new
            // device.
            RaidGroup group = member.getGroup();
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            VdaGrpInfo grpInfo = null;
            try {
                BlockDevice oldDevice = member.getDevice();
                grpInfo = cli.rebuild(member, device);
                if (oldDevice != null) {
                    deviceManager.sync(cli.getDeviceInfo(oldDevice));
                }
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                        + "starting member replacement on \"" + group.getName() + "\".  "
                        + "Reprobing.", eme);
                VdaDevInfo[] devs = refreshDiskInventory();
                // grpInfo tells how far the attempt got: null means the rebuild command itself was
                // interrupted, so it is retried; non-null means the firmware accepted it and only
                // the resync failed, so the group is reread against the fresh inventory instead of
                // sending the command twice.
                if (grpInfo == null) {
                    rebuild(member, device);
                } else {
                    refresh((VdaRaidGroup) group, devs);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void startOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            // Only REBUILD and ERASE have dedicated start paths followed by a resync. Write
            // pattern, conversion and both initialization types are refused. Any other type goes
            // through newStartOperation, which resyncs on its own, hence the early return.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            switch (op) {
            case REBUILD:
                rebuild(group);
                break;
            case ERASE:
                cli.rgErase(group);
                break;
            case WRITE_PATTERN:
                throw new IOException("Starting a write pattern is not supported");
            case CONVERT:
                throw new IOException("Conversion cannot be started directly");
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                throw new IOException("Initialization cannot be started directly");
            default:
                newStartOperation(group, op);
                return;
            }
            refresh((VdaRaidGroup) group);
        }

        /**
         * {@inheritDoc}
         */
        @Override public void haltOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            // Each listed type has its own halt command followed by a resync; any other type uses
            // the generic pause command, which resyncs by itself, so the method returns early.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            switch (op) {
            case REBUILD:
                cli.rgHaltRebuild(group);
                break;
            case ERASE:
                cli.rgHaltErase(group);
                break;
            case WRITE_PATTERN:
                cli.rgHaltWritePattern(group);
                break;
            case CONVERT:
                cli.rgHaltConversion(group);
                break;
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                cli.rgHaltInitialization(group);
                break;
            default:
                newHaltOperation(group, op);
                return;
            }
            refresh((VdaRaidGroup) group);
        }

        /**
         * {@inheritDoc}
         */
        @Override public void resumeOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            // Same shape as haltOp: a dedicated resume command per listed type, and the generic
            // resume with its own resync for the rest.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            switch (op) {
            case REBUILD:
                cli.rgResumeRebuild(group);
                break;
            case ERASE:
                cli.rgResumeErase(group);
                break;
            case WRITE_PATTERN:
                cli.rgResumeWritePattern(group);
                break;
            case CONVERT:
                cli.rgResumeConversion(group);
                break;
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                cli.rgResumeIntialization(group);
                break;
            default:
                newResumeOperation(group, op);
                return;
            }
            refresh((VdaRaidGroup) group);
        }

        /**
         * {@inheritDoc}
         */
        @Override public void cancelOp(RaidGroup group, RaidOperation.Type op) throws IOException {
            // The cancel command may or may not return fresh group info; when it does, only member
            // info is queried, otherwise the group is reread by name. On external modification the
            // inventory is reloaded and the cancel itself is sent again.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            try {
                VdaGrpInfo grpInfo = cli.cancel(group, op);
                if (grpInfo != null) {
                    refresh((VdaRaidGroup) group, grpInfo);
                } else {
                    // no group info was returned, so query it
                    refresh((VdaRaidGroup) group);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "cancelling " + op + " on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                refreshDiskInventory();
                cancelOp(group, op);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void setFeatures(RaidGroup group, Set<RaidGroup.Feature> features,
                Map<RaidManager.Argument, ?> args) throws IOException
        {
            // Same retry rule as rebuild(member, device): the command is resent only when it had
            // not yet returned group info; otherwise the group is just resynced.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.setFeatures(group, features, args);
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "setting features on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if (grpInfo == null) {
                    setFeatures(group, features, args);
                } else {
                    refresh((VdaRaidGroup) group, devices);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void identify(RaidGroup group, boolean on) throws IOException {
            // Identifies the whole group through one firmware command, with the same retry rule as
            // setFeatures.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.identify(group, on);
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "identifying \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if (grpInfo == null) {
                    identify(group, on);
                } else {
                    refresh((VdaRaidGroup) group, devices);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void identify(RaidGroup group, int mirror, boolean on) throws IOException {
            // mirror is zero-based while messages show it one-based: asking for mirror 2 on a
            // width-2 group reports that mirror set 3 does not exist. A negative index passes the
            // width check but matches no member, so it ends in the none-present error.
            checkGroup(group);
            if (!group.isValid()) {
                return;
            }

            RaidGroup.Attributes attrs = group.getAttributes();
            if (mirror >= attrs.getMirrorWidth()) {
                throw new IOException("Mirror set " + (mirror + 1) + " does not exist on " + group.getName());
            }

            /*
             * Identify each present disk of the mirror set individually.
             */
            boolean present = false;
            for (RaidMember m : group.getMembers()) {
                BlockDevice dev = m.getDevice();
                if (dev != null && VdaRaidGroup.VdaRaidMember.getMirrorSet(m) == mirror) {
                    present = true;
                    // Only the disks are told to identify here; the group's per-set flag follows
                    // later from the device property events handled in devicePropertiesChanged.
                    deviceManager.identify(dev, on);
                }
            }
            if (!present) {
                throw new IOException("None of the disks in mirror set " + (mirror + 1)
                                      + " are present");
            }
        }

        /*
         ***************** Protected Methods *************************
         */

        @Override protected void checkGroup(RaidGroup group) throws IllegalArgumentException {
            // Identity, not equality: a group passes only if its manager is exactly the proxy
            // stored in source, so groups of another manager are rejected, as is a group built
            // while source was still null.
            if (group.getManager() != source) {
                throw new IllegalArgumentException("The RAID group is not controlled by " +
                                                   "this manager");
            }
        }

        /**
         * Same identity test, applied to the partition's group.
         */
        @Override protected void checkPartition(Partition partition) throws IllegalArgumentException {
            if (partition.getGroup().getManager() != source) {
                throw new IllegalArgumentException("The partition is not controlled by " +
                                                   "this manager");
            }
        }

        /*
         ********************* Private Methods ********************
         */

        private VdaRaidGroup createGroup(VdaGrpInfo vdaGrpInfo, Set<BlockDevice> devs,
                Map<RaidManager.Argument, ?> args) throws IOException
        {
            // Create, add members, then commit. If commit did not start an initialization and the
            // new group comes back degraded with a parity type, a rebuild starts at once. A
            // failure rereading partitions is only logged, so the caller still gets the created
            // group.
            VdaRaidGroup group = createGroup(vdaGrpInfo);
            addMembers(group, devs);
            boolean initializing = commit(group, args);
            RaidGroup.Attributes attrs = group.getAttributes();
            if (!initializing && attrs.getStatus() == RaidGroup.Status.DEGRADED
                    && attrs.getType().hasParity())
            {
                rebuild(group);
            }
            try {
                refreshPartitions(group);
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Unable to resync partitions after creating " + group.getName(), ioe);
            }
            return group;
        }

        /**
         * Registers the group in the model only after the firmware created it; on external
         * modification the same request is sent again after an inventory reload.
         */
        private VdaRaidGroup createGroup(VdaGrpInfo create) throws IOException {
            try {
                VdaGrpInfo result = cli.rgCreate(create);
                VdaRaidGroup group = new VdaRaidGroup(this, result);
                addGroup(group);
                return group;
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "Modification detected during group create.  Reprobing.", eme);
                refreshDiskInventory();
                return createGroup(create);
            }
        }

        /**
         * Firmware first, model second, so the model gains members only after the command
         * succeeded; on external modification both steps are repeated.
         */
        private void addMembers(VdaRaidGroup vdaGroup, Set<BlockDevice> devs) throws IOException {
            try {
                cli.rgAddMembers(vdaGroup, devs);
                vdaGroup.addMembers(devs.toArray(new BlockDevice[devs.size()]));
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "adding members to \"" + vdaGroup.getName() + "\".  "
                            + "Reprobing.", eme);
                refreshDiskInventory();
                addMembers(vdaGroup, devs);
            }
        }

        /*
         * Returns whether initialization was started.
         */
        private boolean commit(VdaRaidGroup group, Map<RaidManager.Argument, ?> args) throws IOException {
            // INITIALIZATION may be absent, in which case null is passed to the commit command. A
            // failure syncing state after a successful commit is logged and not rethrown, so the
            // return value still reflects the commit. Example: committed info whose rebuild type
            // is set yields true; null committed info yields false.
            VdaGrpInfo committed = null;
            RaidGroup.Initialization init = (RaidGroup.Initialization) args.get(RaidManager.Argument.INITIALIZATION);
            try {
                committed = cli.rgCommit(group, init);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "committing \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                refreshDiskInventory();
                return commit(group, args);
            }

            try {
                // refreshAll handles a null commit result by rereading the group by name.
                refreshAll(group, committed);
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "An exception occurred syncing the state "
                            + "after committing \"" + group.getName() + "\".", ioe);
            }

            return committed != null && committed.getRebuildType() != null;
        }

        /**
         * Registers a group the model has not seen. With members null the member info is queried
         * from the CLI; otherwise the given inventory is used. When the lookup itself hits an
         * external modification, the call restarts with a fresh inventory, so that restart takes
         * the inventory branch.
         */
        private void scanNew(String groupName, VdaDevInfo[] members) throws IOException {
            VdaRaidGroup group = null;
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.getGroupInfo(groupName);
                group = new VdaRaidGroup(this, grpInfo);
                addGroup(group);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "resyncing the state of \"" + groupName + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                scanNew(groupName, devices);
                return;
            }

            try {
                if (members == null) {
                    refresh(group, grpInfo);
                } else {
                    group.update(grpInfo, members);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "resyncing the state of \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                refresh(group, devices);
            }
        }

        /**
         * Generic start for operation types without a dedicated command, with the retry rule used
         * by setFeatures: resend only if the command had not returned group info, otherwise just
         * resync.
         */
        private void newStartOperation(RaidGroup group, RaidOperation.Type op) throws IOException {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.start(group, op);
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "starting the " + op + " on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if (grpInfo == null) {
                    newStartOperation(group, op);
                } else {
                    refresh((VdaRaidGroup) group, devices);
                }
            }
        }

        /**
         * Generic pause for haltOp's default case; same retry rule as newStartOperation.
         */
        private void newHaltOperation(RaidGroup group, RaidOperation.Type op) throws IOException {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.pause(group, op);
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "halting the " + op + " on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if (grpInfo == null) {
                    newHaltOperation(group, op);
                } else {
                    refresh((VdaRaidGroup) group, devices);
                }
            }
        }

        /**
         * Generic resume for resumeOp's default case; same retry rule as newStartOperation.
         */
        private void newResumeOperation(RaidGroup group, RaidOperation.Type op) throws IOException {
            VdaGrpInfo grpInfo = null;
            try {
                grpInfo = cli.resume(group, op);
                refresh((VdaRaidGroup) group, grpInfo);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "resuming the " + op + " on \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                if (grpInfo == null) {
                    newResumeOperation(group, op);
                } else {
                    refresh((VdaRaidGroup) group, devices);
                }
            }
        }

        /**
         * Rereads the group by name, then its member info. If that is interrupted, the fallback
         * rereads by name against the full inventory and keeps retrying until it gets through.
         */
        private void refresh(VdaRaidGroup group) throws IOException {
            try {
                refresh(group, cli.getGroupInfo(group.getName()));
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "resyncing the state of \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                refresh(group, devices);
            }
        }

        /**
         * Uses a full inventory array as member info instead of querying this group's members.
         * Each external modification reloads the inventory and tries again.
         */
        private void refresh(VdaRaidGroup group, VdaDevInfo[] devices) throws IOException {
            try {
                group.update(cli.getGroupInfo(group.getName()), devices);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "resyncing the state of \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                devices = refreshDiskInventory();
                refresh(group, devices);
            }
        }

        /**
         * Member info is pushed into the device manager before group.update, so device objects
         * carry current state by the time members are bound to them. ExternalModificationException
         * is left to the caller, whose fallback is one of the other refresh forms.
         */
        private void refresh(VdaRaidGroup group, VdaGrpInfo grpInfo) throws IOException,
                ExternalModificationException
        {
            VdaDevInfo[] members = cli.getAllMemberInfo(grpInfo);
            deviceManager.sync(members);
            group.update(grpInfo, members);
        }

        /**
         * Reconciles every group against fresh group info; an external modification reloads the
         * inventory and starts over.
         */
        private void refreshAllGroups(VdaDevInfo[] devices) throws IOException {
            try {
                updateAllGroups(cli.getAllGroupInfo(), devices);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "reprobing the RAID groups.  Reprobing.", eme);
                devices = refreshDiskInventory();
                refreshAllGroups(devices);
            }
        }

        /**
         * Resyncs one group, using grpInfo when given and querying by name when it is null, then
         * rereads the group's partitions.
         */
        private void refreshAll(VdaRaidGroup group, VdaGrpInfo grpInfo) throws IOException {
            try {
                if (grpInfo == null) {
                    refresh(group);
                } else {
                    refresh(group, grpInfo);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                        + "resyncing the state of \"" + group.getName() + "\".  "
                        + "Reprobing.", eme);
                VdaDevInfo[] devices = refreshDiskInventory();
                refresh(group, devices);
            }
            refreshPartitions(group);
        }

        /**
         * Backing devices are gathered before the base class drops the group, while its members
         * can still be read, and each is then resynced from the firmware. Failures are logged
         * rather than thrown. Returns a freshly loaded inventory only when an external
         * modification forced a full reload, null otherwise; disksChanged swaps that array in for
         * its stale one.
         */
        private VdaDevInfo[] removeGroup(RaidGroup group) {
            List<BlockDevice> backing = new ArrayList<BlockDevice>();
            for (RaidMember member : group.getMembers()) {
                BlockDevice dev = member.getDevice();
                if (dev != null) {
                    backing.add(dev);
                }
            }
            super.removeGroup(group.getName());
            try {
                for (BlockDevice dev : backing) {
                    deviceManager.sync(cli.getDeviceInfo(dev));
                }
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Unable to refresh device after removing "
                            + "\"" + group.getName() + "\"", ioe);
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "updating old members of \"" + group.getName() + "\".  "
                            + "Reprobing.", eme);
                try {
                    return refreshDiskInventory();
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Unable to refresh device after clearing \"" + group.getName() + "\"", ioe);
                }
            }

            return null;
        }

        /*
         ******************** Hot Spares *******************
         */

        @Override public Set<BlockDevice> getHotSpares() {
            // Answered from the device manager's bookkeeping, not by a firmware query.
            return deviceManager.getHotSpares();
        }

        /**
         * Marks devices as hot spares in the model only after the firmware accepted the whole set;
         * on external modification the whole set is sent again.
         */
        @Override public void addHotSpares(Set<BlockDevice> devs) throws IOException {
            try {
                cli.addHotSpares(devs);
                for (BlockDevice dev : devs) {
                    VdaDeviceManager.markHotSpare(dev, null);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "adding to the hot spare pool.  Reprobing.", eme);
                refreshDiskInventory();
                addHotSpares(devs);
            }
        }

        @Override public void removeHotSpares(Set<BlockDevice> devs) throws IOException {
            // Every device must already be a hot spare; an empty set passes the check.
            if (!getHotSpares().containsAll(devs)) {
                throw new IllegalArgumentException("Only hot spare devices can be removed");
            }
            removeHotSparesImpl(devs);
        }

        /**
         * Same pattern as addHotSpares, but the devices return to the unallocated state.
         */
        private void removeHotSparesImpl(Set<BlockDevice> devs) throws IOException {
            try {
                cli.removeHotSpares(devs);
                for (BlockDevice dev : devs) {
                    VdaDeviceManager.markUnallocated(dev);
                }
            } catch (ExternalModificationException eme) {
                logger.log(Level.WARNING, "An external modification was detected while "
                            + "removing hot spares.  Reprobing.", eme);
                refreshDiskInventory();
                removeHotSparesImpl(devs);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override public void removeAllHotSpares() throws IOException {
            // Clears the firmware pool, then marks as unallocated each device the model still
            // lists as a hot spare.
            cli.removeAllHotSpares();
            for (BlockDevice dev : getHotSpares()) {
                VdaDeviceManager.markUnallocated(dev);
            }
        }

        /*
         ****************** Partitions *************************
         */

        @Override public void mergePartition(Partition partition, int count) throws IOException {
            // Merging is not offered; the ownership check still runs first, so a foreign partition
            // gets IllegalArgumentException instead of IOException.
            checkPartition(partition);
            throw new IOException("Unsupported operation");
        }

        @Override public Partition splitPartition(Partition partition, long capacity) throws IOException {
            // After the firmware split the partitions are reread, and the new one is taken as the
            // entry directly after the original, located with indexOf in the fresh list.
            checkPartition(partition);

            RaidGroup group = partition.getGroup();
            cli.splitPartition(partition, capacity);
            refreshPartitions(group);
            List<? extends Partition> partitions = group.getPartitions();
            return partitions.get(partitions.indexOf(partition) + 1);
        }

        @Override public List<Partition> splitPartition(Partition partition, int count) throws IOException {
            // Returns entries after the original in the fresh list. Example: count 3 with the
            // original at index 0 gives start 1 and subList(1, 3), which holds the entries at
            // indexes 1 and 2.
            checkPartition(partition);

            RaidGroup group = partition.getGroup();
            cli.splitPartition(partition, count);
            refreshPartitions(partition.getGroup());
            List<? extends Partition> partitions = group.getPartitions();
            int start = partitions.indexOf(partition) + 1;
            return new ArrayList<Partition>(partitions.subList(start, start + count - 1));
        }

        /**
         * Overload chosen for callers whose static type is RaidGroup, such as the split methods;
         * it wraps failures so the caller learns that the partition command itself went through.
         * Calls with a VdaRaidGroup static type bind to the unwrapped overload below.
         */
        private void refreshPartitions(RaidGroup group) throws IOException {
            try {
                refreshPartitions((VdaRaidGroup) group);
            } catch (IOException ioe) {
                IOException e = new IOException("The partition operation on \""
                        + group.getName() + "\" succeeded, but an error occurred " +
                        "updating the application state.");
                e.initCause(ioe);
                throw e;
            }
        }

        /**
         * Replaces the group's partition list with what the firmware reports and brings each LUN
         * mapping in line.
         */
        private void refreshPartitions(VdaRaidGroup group) throws IOException {
            group.update(cli.getAllPartitionInfo(group));
        }

        /**
         * The firmware chooses the mappings; the configuration is saved before the model's
         * partitions are reread, and a failure rereading any group stops the loop with an
         * IOException.
         */
        @Override public void autoMap() throws IOException {
            cli.autoMap();
            save();

            for (RaidGroup group : groups.values()) {
                refreshPartitions((VdaRaidGroup) group);
            }
        }

        @Override public RaidLun map(Partition partition, int target, int lun) throws IOException {
            // An invalid partition yields null with no command sent; otherwise the model records
            // the mapping only after the firmware command succeeded.
            checkPartition(partition);
            if (!partition.isValid()) {
                return null;
            }

            cli.map(partition, target, lun);
            return ((VdaRaidGroup.VdaPartition) partition).map(target, lun);
        }

        @Override public void unmap(RaidLun lun) throws IOException {
            // One specific firmware error code from the unmap command is tolerated and the model
            // is unmapped anyway; any other VdaException propagates and leaves the model mapped.
            Partition p = lun.getPartition();
            if (!lun.isValid()) {
                return;
            }
            try {
                cli.unmap(p);
            } catch (VdaException ve) {
                if (ve.getCode() != 0xFFFFFF9e) {
                    throw ve;
                }
            }
            ((VdaRaidGroup.VdaPartition) p).unmap();
        }

        /**
         * Whole-group and global unmapping are refused; LUNs are unmapped one at a time through
         * unmap(RaidLun).
         */
        @Override public void unmap(RaidGroup group) throws IOException {
            throw new IOException("Unsupported operation");
        }

        @Override public void unmapAll() throws IOException {
            throw new IOException("Unsupported operation");
        }

        /*
         ***************** Device Management ****************
         */

        @Override protected void markUnallocated(BlockDevice device) {
            // Base-class hook routed to VdaDeviceManager's static helper, the same one the hot
            // spare methods use.
            VdaDeviceManager.markUnallocated(device);
        }

        /**
         * Reconciles the model with the firmware list by name: matched groups are updated, unknown
         * names become new groups, and known groups missing from the list are removed. Example:
         * model A and B, firmware B and C gives B updated, C added, A removed. Working on a copy
         * keeps the removals from touching the live map during the loop.
         */
        private void updateAllGroups(VdaGrpInfo[] groups, VdaDevInfo[] devices) {
            Map<String, RaidGroup> remaining = new HashMap<String, RaidGroup>(this.groups);
            for (VdaGrpInfo grpInfo : groups) {
                VdaRaidGroup group = (VdaRaidGroup) remaining.remove(grpInfo.getName());
                if (group == null) {
                    group = new VdaRaidGroup(this, grpInfo);
                    addGroup(group);
                }
                // Checked only when assertions are enabled.
                assert group.isValid();
                group.update(grpInfo, devices);
            }
            if (remaining.size() > 0) {
                for (RaidGroup group : remaining.values()) {
                    removeGroup(group);
                }
            }
        }

        /**
         * Shared inventory reload used by most external-modification fallbacks in this class.
         */
        private VdaDevInfo[] refreshDiskInventory() throws IOException {
            return deviceManager.refreshDeviceInventory();
        }

        /**
         * Recovers the executor from the proxy's handler, so source must already be the proxy made
         * by newInstance.
         */
        private VdaTaskExecutor getExecutor() {
            InvocationHandler h = Proxy.getInvocationHandler(source);
            return ((SynchronizedDelegateHandler) h).getExecutor();
        }

        /**
         * Tracks a mirror set's group-level identify flag from its disks' flags. Only changes in
         * the identify flag of a non-passthrough block device used as a RAID member matter. The
         * set flag turns on once every present disk in the set identifies, with absent disks
         * counting as identifying, and turns off as soon as any disk in the set stops.
         */
        private void devicePropertiesChanged(DevicePropertyEvent e) {
            Device.Attributes old = e.getPreviousState();
            Device.Attributes cur = e.getNewState();
            boolean wasIdent = old.isIdentifying(), isIdent = cur.isIdentifying();
            if (wasIdent != isIdent) {
                Device d = e.getDevice();
                if (d instanceof BlockDevice && !(d instanceof PassthruDevice)) {
                    BlockDevice.Usage usage = ((BlockDevice) d).getUsage();
                    if (usage instanceof RaidMember) {
                        VdaRaidGroup group = (VdaRaidGroup) ((RaidMember) usage).getGroup();
                        RaidMember member = (RaidMember) usage;
                        int mirror = VdaRaidGroup.VdaRaidMember.getMirrorSet(member);
                        boolean setIdent = group.getAttributes().isIdentifying(mirror);
                        // Example for a set with disks d1 and d2: d1 turning on leaves the flag
                        // off because d2 is not identifying; d2 turning on then finds both on and
                        // sets it; d1 turning off later clears it.
                        if (!setIdent && isIdent) {
                            setIdent = true;
                            for (RaidMember m : group.getMembers()) {
                                if (VdaRaidGroup.VdaRaidMember.getMirrorSet(m) != mirror) {
                                    continue;
                                }
                                BlockDevice blkdev = m.getDevice();
                                setIdent &= (blkdev == null) || blkdev.getAttributes().isIdentifying();
                            }
                            if (setIdent) {
                                group.setIdentifying(mirror, true);
                            }
                        } else if (setIdent && !isIdent) {
                            group.setIdentifying(mirror, false);
                        }
                    }
                }
            }
        }

        /**
         * Resyncs after the firmware reports disk changes. A temporary listener notes which groups
         * gained or lost devices during the scan; if a device turns out to be a RAID member not
         * linked to any known group, every group is reread instead. The one-element array lets the
         * anonymous class set that flag.
         */
        private void disksChanged() {
            final boolean[] scanGroups = new boolean[] { false };
            final HashSet<VdaRaidGroup> changed = new HashSet<VdaRaidGroup>();
            BlockDeviceListener dl = new BlockDeviceAdapter() {
                @Override public void deviceAdded(BlockDeviceEvent e) {
                    process(e.getDevice().getUsage());
                }
                @Override public void deviceUsageChanged(BlockDeviceUsageChangeEvent e) {
                    process(e.getOldUsage());
                    process(e.getNewUsage());
                }
                private void process(BlockDevice.Usage use) {
                    if (use instanceof VdaRaidGroup.VdaRaidMember) {
                        RaidGroup group = ((VdaRaidGroup.VdaRaidMember) use).getGroup();
                        changed.add((VdaRaidGroup) group);
                    } else {
                        BlockDevice dev = use.getDevice();
                        // an unknown RAID member requires a rescan of all groups
                        if (dev != null && VdaDeviceManager.isUnlinkedRaidMember(dev)) {
                            scanGroups[0] = true;
                            // The listener removes itself because a full reread of every group
                            // will follow and per-group tracking is no longer needed.
                            deviceManager.removeBlockDeviceListener(this);
                        }
                    }
                }
            };

            // Registered before the scan so the device events raised by the inventory reload are
            // seen; removed in finally so it does not outlive this call.
            deviceManager.addBlockDeviceListener(dl);
            try {
                cli.deviceScan();
                VdaDevInfo[] devices = refreshDiskInventory();
                if (!scanGroups[0]) {
                    for (VdaRaidGroup group : changed) {
                        try {
                            refresh(group, devices);
                        } catch (VdaException ve) {
                            // Only this one error code drops the group from the model; any other
                            // VdaException is rethrown and ends the loop.
                            if (ve.getCode() == 0xFFFFFF88) {
                                VdaDevInfo[] newDevs = removeGroup(group);
                                if (newDevs != null) {
                                    // removeGroup returns a new inventory only when it had to
                                    // reload one; later groups in the loop are then refreshed
                                    // against it.
                                    devices = newDevs;
                                }
                            } else {
                                throw ve;
                            }
                        }
                    }
                } else {
                    refreshAllGroups(devices);
                }
            } catch (IOException ioe) {
                // Logged rather than thrown, since this runs as a firmware event callback.
                super.logger.log(Level.WARNING, "Unable to resync with disk inventory change.", ioe);
            } finally {
                deviceManager.removeBlockDeviceListener(dl);
            }
        }

        private void firmwareReset() {
            // After a firmware reset the clock check runs again and a full probe with disk rescan
            // rebuilds the model; a probe failure is only logged.
            fixFirmwareTime();
            try {
                probe(true);
            } catch (IOException ioe) {
                super.logger.log(Level.WARNING,
                                 "Unable to refresh configuration after firmware reset.", ioe);
            }
        }

        /**
         * Handles LUN events. Passthrough LUNs are left alone. On discovery, if a partition
         * already mapped to that target and LUN is confirmed by the firmware, nothing changes;
         * otherwise every group's partitions are reread. On loss, matching partitions are unmapped
         * in the model only, with no firmware command.
         */
        public void lunChanged(VdaEventDispatcher.LunState state) {
            String msg = String.format("Got logical unit event for %d:%d.... events: %s, state %s\n",
                          state.getTarget(), state.getLun(), state.getEvents(), state.getState());
            logger.info(msg);

            if (state.getEvents().contains(VdaEventDispatcher.LunState.Event.PASSTHROUGH)) {
                // passthrough devices are not handled here
                return;
            }

            if (state.getEvents().contains(VdaEventDispatcher.LunState.Event.DISCOVERED)) {
                // This local source shadows the manager's source field. The break leaves only the
                // inner loop, so a match in a later group replaces an earlier one.
                Partition source = null;
                for (RaidGroup group : groups.values()) {
                    // look for a partition already mapped to this target and LUN
                    for (Partition p : group.getPartitions()) {
                        if (p.getLun() !=null &&
                            p.getLun().getTarget() == state.getTarget() &&
                                p.getLun().getValue() == state.getLun()) {
                            source = p;
                            break;
                        }
                    }
                }
                if (source != null) {
                    try {
                        VdaPartInfo pi = cli.getPartitionInfo(source);
                        // Confirmation needs the firmware to report the partition as mapped with
                        // the same index, target and LUN; a mismatch or a failed query falls
                        // through to the full reread.
                        if (pi != null && pi.isMapped()) {
                            if ((pi.getPartNo() == source.getIndex()) &&
                                (pi.getTargetId() == state.getTarget()) &&
                                (pi.getLun() == state.getLun())) {
                                // our lun information matches.
                                return;
                            }
                        }
                    } catch (IOException ioe) {
                        logger.log(Level.WARNING, "Unable to get partition info for new LUN", ioe);
                    }
                }
                // otherwise resync the LUN mapping of every group
                for (RaidGroup group : groups.values()) {
                    try {
                        refreshPartitions((VdaRaidGroup) group);
                    } catch (IOException ioe) {
                        logger.log(Level.WARNING,
                                   "Unable to refresh LUN mapping on " + group.getName(), ioe);
                    }
                }
            } else if (state.getEvents().contains(VdaEventDispatcher.LunState.Event.LOST)) {
                // unmap every partition mapped to the lost target and LUN
                for (RaidGroup group : getRaidGroups()) {
                    for (Partition p : group.getPartitions()) {
                        if (p.getLun() !=null &&
                                p.getLun().getTarget() == state.getTarget() &&
                                p.getLun().getValue() == state.getLun()) {
                            ((VdaRaidGroup.VdaPartition)p).unmap();
                        }
                    }
                }
            }
        }

        /**
         * Handles a firmware state event for one group, looked up by name. For a known group, NEW
         * is ignored, DELETED removes it, and any other status triggers a reread that is applied
         * only if status, operation state or membership changed. Partitions are then reread after
         * a finished rebuild with the group online, after a conversion, on a capacity change, or
         * when the event carries the partition flag. Unknown names are scanned in unless their
         * status is DELETED or UNKNOWN.
         */
        private void groupUpdated(VdaEventDispatcher.RaidGroupState state) {
            VdaRaidGroup group = (VdaRaidGroup) groups.get(state.getGroupName());
            RaidGroup.Status status = state.getGroupStatus();

            logger.info("RAID group event for \"" + state.getGroupName() + "\" with"
                    + " state " + state.getGroupStatus() + " and flags " + state.getFlags());

            if (group != null) {
                switch(status) {
                case NEW:
                    // the group is already known, so ignore it
                    logger.info("Ignoring new group notification for \"" + group.getName() + "\".");
                    break;
                case DELETED:
                    logger.info("Got deleted message for \"" + group.getName() + "\".");
                    removeGroup(group);
                    break;
                default:
                    // Captured before any refresh, because refresh replaces the group's attributes
                    // and the later comparisons need the earlier values.
                    RaidGroup.Attributes oldAttrs = group.getAttributes();
                    RaidOperation oldOp = oldAttrs.getOperation();
                    RaidOperation.Type oldType = oldOp != null ? oldOp.getType() : null;
                    logger.info("Requerying \"" + group.getName() + "\" to get updated"
                            + " state after event.");
                    try {
                        try {
                            VdaGrpInfo grpInfo = cli.getGroupInfo(state.getGroupName());
                            RaidOperation curOp = grpInfo.getOperation();
                            RaidGroup.Status curStatus = grpInfo.getStatus();
                            boolean rebuildChange = hasOpStateChange(oldOp, curOp);
                            // A member count that differs from the model, or the event's
                            // member-state flag, counts as a membership change even when status
                            // and operation look the same.
                            boolean memberChange = grpInfo.getMemberCount() !=
                                group.getMembers().size();
                            memberChange |= state.getFlags().contains(
                                    VdaEventDispatcher.RaidGroupState.Flags.MEMBER_STATE_CHANGE);

                            // Example: status still DEGRADED, same rebuild with the same state and
                            // actions, same member count and no member flag, so the event is
                            // ignored; any one difference applies the fresh info.
                            if (!((curStatus == oldAttrs.getStatus()) && (!rebuildChange) && (!memberChange))) {
                                logger.info("Status or rebuild change detected in \""
                                            + state.getGroupName() + "\" from current state.");
                                refresh(group, grpInfo);
                            } else {
                                logger.info("Ignoring VDA message for \""
                                            + group.getName() + "\", since the status, rebuild"
                                            + " and members seem unchanged.");
                            }
                        } catch (ExternalModificationException eme) {
                            logger.log(Level.WARNING, "External modification detected "
                                    + "while querying \"" + group.getName() + "\" state.", eme);
                            VdaDevInfo[] devices = refreshDiskInventory();
                            refresh(group, devices);
                        }

                        // Read after the refresh, so these are the new attributes to compare with
                        // oldAttrs.
                        RaidGroup.Attributes attrs = group.getAttributes();
                        boolean refreshAll = (attrs.getOperation() == null) &&
                                              (oldType == RaidOperation.Type.REBUILD) &&
                                              (attrs.getStatus() == RaidGroup.Status.ONLINE);
                        if (refreshAll) {
                            logger.info("Refreshing partitions because the rebuild of \""
                                    + group.getName() + "\" has completed.");
                        }

                        // done only decides whether the completion is logged; refreshAll is set
                        // whenever the previous operation was a conversion.
                        if (oldType == RaidOperation.Type.CONVERT) {
                            boolean done = true;
                            for (RaidMember member : group.getMembers()) {
                                RaidOperation mop = member.getOperation();
                                if (mop != null && mop.getType() == RaidOperation.Type.CONVERT) {
                                    done = false;
                                    break;
                                }
                            }
                            if (done) {
                                logger.info("Refreshing partitions because the "
                                        + "conversion of \"" + group.getName() + "\" "
                                        + "has completed.");
                            }
                            refreshAll = true;
                        }
                        if (!(attrs.getCapacity().equals(oldAttrs.getCapacity()))) {
                            logger.info("Refreshing partitions because \""
                                    + group.getName() + "\" has had a change in capacity.");
                            refreshAll = true;
                        }
                        if (state.getFlags().contains(
                                VdaEventDispatcher.RaidGroupState.Flags.PARTITION_CHANGE)) {
                            refreshAll = true;
                        }
                        if (refreshAll) {
                            refreshPartitions(group);
                        }
                    } catch (VdaException ve) {
                        // This one error code removes the group from the model; other
                        // VdaExceptions are only logged.
                        if (ve.getCode() == 0xFFFFFF88) {
                            logger.info("Removing missing group \"" + group.getName() + "\".");
                            removeGroup(group);
                        } else {
                            logger.log(Level.WARNING, "Unable to resync \"" +
                                       group.getName() + "\" to current state.", ve);
                        }
                    } catch (IOException ioe) {
                        logger.log(Level.WARNING, "Unable to resync \"" +
                                   group.getName() + "\" to current state.", ioe);
                    }
                }
            } else if (RaidGroup.Status.DELETED == status) {
                logger.warning("Ignoring delete message for missing group \"" +
                        state.getGroupName() + "\".");
            } else if (RaidGroup.Status.UNKNOWN == status) {
                logger.warning("Nothing is known about RAID group \"" +
                        state.getGroupName() + "\", which is in an unknown state.");
            } else {
                try {
                    // Any other status for an unknown name, including NEW, means a group to add;
                    // passing null makes scanNew query the member info itself.
                    logger.info("Scanning for missing group \"" + state.getGroupName() + "\".");
                    scanNew(state.getGroupName(), null);
                } catch (IOException ioe) {
                    logger.log(Level.WARNING, "Unable to query status of new RAID group \"" +
                            state.getGroupName() + "\".", ioe);
                }
            }
        }

        /**
         * Sets the firmware clock from the host clock when the reply to the date query contains
         * "/2000". The time is sent first as hours, minutes and seconds, then the date as
         * zero-padded month, zero-padded day and four-digit year. Failures are only logged, so
         * construction and reset handling carry on.
         */
        private void fixFirmwareTime() {
            /*
             * Only adjust the firmware clock when running as the server.
             */
            if (!Boolean.getBoolean("com.pelravex.system.server")) {
                return;
            }

            try {
                String response = cli.sendCheckedAsciiCommand("get date");
                if (response.contains("/2000")) {
                    logger.info("Updating firmware clock");
                    Date now = new Date();
                    cli.sendCheckedAsciiCommand(String.format("set time %tT", now));
                    String setDate = String.format("set date %1$tm/%1$td/%1$tY", now);
                    cli.sendCheckedAsciiCommand(setDate);
                } else {
                    logger.info("Not setting firmware time, since it was previously set");
                }
            } catch (IOException ioe) {
                logger.log(Level.WARNING, "Unable to set the firmware time", ioe);
            }
        }

        /**
         * Determines whether the state of an operation object has changed between
         * two given samples. The operations and their relevant component parts
         * (operation type, state and available actions) are compared and if any
         * are not equal, true is returned to indicate that the state has changed.
         *
         * @param op1       first sample of the operation
         * @param op2       second sample of the operation
         */
        private boolean hasOpStateChange(RaidOperation op1, RaidOperation op2) {
            // Example: REBUILD in state OK before and REBUILD in state HALTED after gives true;
            // two null samples give false.
            if (op1 == null) {
                return op2 != null;
            }
            if (op2 == null) {
                return true;
            }
            return (op1.getType() != op2.getType()) || (op1.getState() != op2.getState())
                || (!op1.getActions().equals(op2.getActions()));
        }

        /**
         * Model of one firmware RAID group. Attributes and members are rebuilt from VdaGrpInfo and
         * device info in one update, partitions from VdaPartInfo in the other, and a periodic
         * refresh is kept alive while an operation runs in the OK state.
         */
        private static class VdaRaidGroup extends AbstractRaidGroup implements RaidGroup {

            /**
             * Copied from the manager's source at construction and returned by getManager, so
             * checkGroup's identity test passes.
             */
            private transient RaidManager raidManagerProxy;
            /**
             * The device manager proxy used to resolve firmware device IDs to BlockDevice objects
             * in update.
             */
            private transient DeviceManager deviceManagerProxy;

            /**
             * Handle of the periodic GroupRefreshTask, or null when none runs. It is written by
             * installProbeTask, by the manager's deletion and reconfiguration listener, and by
             * GroupRefreshTask.call on the scheduler, hence volatile.
             */
            protected transient volatile Future<?> probe = null;

            /**
             * Starts with status UNKNOWN and empty identify and presence masks; real status
             * arrives with the first update. A group created while an operation runs in the OK
             * state starts probing immediately.
             */
            VdaRaidGroup(VdaEventRaidManager manager, VdaGrpInfo grpInfo) {
                super(manager, grpInfo.getName(), newInitialAttrs(grpInfo), grpInfo.getMemberCount());
                this.raidManagerProxy = manager.source;
                this.deviceManagerProxy = manager.getDeviceManager();

                RaidOperation op = super.getAttributes().getOperation();
                if (op != null && op.getState() == RaidOperation.State.OK) {
                    installProbeTask();
                }
            }

            /**
             * Returns the proxy, not the delegate, which is what the ownership checks compare
             * against.
             */
            @Override public RaidManager getManager() {
                return raidManagerProxy;
            }

            /**
             * Factory hook for the base class so that each member slot is a VdaRaidMember, which
             * the casts in update rely on.
             */
            @Override
            protected VdaRaidMember createMember(int index) {
                return new VdaRaidMember(this, index);
            }

            /**
             * Placeholder partition with no firmware info and a null serial number.
             */
            @Override
            protected VdaPartition createDefaultPartition() {
                return new VdaPartition(this);
            }

            /**
             * Builds a partition from firmware info; the partition update below creates every
             * entry through this method.
             */
            protected VdaPartition createPartition(VdaPartInfo pi) {
                return new VdaPartition(this, pi);
            }

            /**
             * Overridden to make the protected {@code super.addMembers} reachable
             * from the enclosing manager.
             */
            @Override @SuppressWarnings("unchecked")
            protected void addMembers(BlockDevice[] devices) {
                super.addMembers(devices);
            }

            /**
             * Applies firmware group info in a fixed order: resize member slots, bind each slot to
             * its device and status, derive the operation and its actions when the firmware does
             * not report them, replace attributes, then start probing if needed. Each slot's entry
             * in grpInfo.getMembers is either a firmware device ID or a negative marker.
             */
            void update(VdaGrpInfo grpInfo, VdaDevInfo[] devices) {
                if (members.size() != grpInfo.getMemberCount()) {
                    updateMemberCount(grpInfo.getMemberCount());
                }

                // This local array shadows the members field, which is why the field is written as
                // this.members below.
                short[] members = grpInfo.getMembers();
                for (int i = 0; i < this.members.size(); i++) {
                    VdaRaidMember member = (VdaRaidMember) this.members.get(i);
                    int blkdev = members[i];
                    // -1 marks an empty slot, reported as UNAVAILABLE with no device.
                    if (blkdev == -1) {
                        member.update(null, RaidMember.Status.UNAVAILABLE, null);
                    } else if (blkdev == -2) {
                        // A -2 entry is not a device ID, so the member gets no device and UNKNOWN status.
                        member.update(null, RaidMember.Status.UNKNOWN, null);
                    } else {
                        BlockDevice dev = VdaDeviceManager.getDevice(deviceManagerProxy, blkdev);
                        // The device is resolved before its member info is checked; when that info
                        // is missing only a warning with the device address is logged and the slot
                        // gets no device.
                        VdaDevInfo mdi = getMemberByDevID(devices, i, blkdev);
                        if (mdi == null) {
                            String msg = String.format("Device %s possibly backs %s member %d?",
                                    dev.getAddress(), getName(), member.getIndex());
                            ((VdaEventRaidManager) manager).logger.warning(msg);
                            member.update(null, RaidMember.Status.UNKNOWN, null);
                        } else {
                            member.update(dev, mdi.getMemberStatus(), mdi.getOperation());
                        }
                    }
                }

                // When the firmware gives no operation status field, a missing group operation is
                // taken from the members: the last member operation found wins, except that once a
                // HALTED one is chosen it is kept. Example: member operations OK, HALTED, OK end
                // with HALTED.
                RaidOperation grpOp = grpInfo.getOperation();
                if (!grpInfo.hasOpStatusField()) {
                    if (grpOp == null) {
                        for (RaidMember m : this.members) {
                            RaidOperation mop = m.getOperation();
                            if (mop != null && (grpOp == null || grpOp.getState() != RaidOperation.State.HALTED)) {
                                grpOp = mop;
                            }
                        }
                    }

                    if (grpOp != null) {
                        RaidOperation.Type opType = grpOp.getType();
                        RaidGroup.Type grpType = grpInfo.getType();
                        // Rebuild actions are offered only when the group is mirrored or has
                        // parity and is DEGRADED; other operation types always get state-based
                        // actions. Example: a degraded parity group with a FAULTED rebuild gets
                        // RESTART, while a rebuild on a group that is not degraded gets no halt,
                        // resume or restart.
                        boolean rebuildOK = (grpType.isMirrored() || grpType.hasParity()) &&
                                            (grpInfo.getStatus() == RaidGroup.Status.DEGRADED);
                        EnumSet<RaidOperation.Action> actions = EnumSet.noneOf(RaidOperation.Action.class);
                        if (rebuildOK || opType != RaidOperation.Type.REBUILD) {
                            switch (grpOp.getState()) {
                            case OK:
                                actions.add(RaidOperation.Action.HALT);
                                break;
                            case HALTED:
                            case INTERRUPTED:
                                actions.add(RaidOperation.Action.RESUME);
                                break;
                            case FAULTED:
                                if (opType == RaidOperation.Type.REBUILD) {
                                    actions.add(RaidOperation.Action.RESTART);
                                }
                                break;
                            }
                        }
                        // Scan and parity-fix operations can also be cancelled, whatever their
                        // state.
                        if (opType == RaidOperation.Type.SECTOR_SCAN
                                || opType == RaidOperation.Type.PARITY_SCAN
                                || opType == RaidOperation.Type.PARITY_FIX)
                        {
                            actions.add(RaidOperation.Action.CANCEL);
                        }
                        // A copy of the operation carrying the derived action set replaces the
                        // original.
                        grpOp = new RaidOperation(grpOp, actions);
                    }
                }
                // Set after the members are updated, because newUpdateAttrs reads member devices
                // to compute the identify and presence masks.
                super.setAttributes(newUpdateAttrs(grpInfo, grpOp, this.members));

                /*
                 * Start periodic probing if an operation is running and no probe is active.
                 */
                RaidOperation op = super.getAttributes().getOperation();
                // A finished or cancelled probe counts as absent, so a new one is installed; an
                // active probe is left as it is.
                if (op != null && op.getState() == RaidOperation.State.OK
                        && (probe == null || probe.isDone()))
                {
                    installProbeTask();
                }
            }

            /**
             * Rebuilds the partition list from firmware info, then reconciles each LUN: mapped in
             * firmware but absent or different in the model gets mapped, unmapped in firmware but
             * mapped in the model gets unmapped. Entries must belong to this group, which the
             * assertion checks for the first one.
             */
            void update(VdaPartInfo[] pis) {
                assert name.equals(pis[0].getGroupName());
                VdaPartition[] parts = new VdaPartition[pis.length];
                for (int i = 0; i < pis.length; i++) {
                    parts[i] = createPartition(pis[i]);
                }
                super.updatePartitions(parts);

                for (int i = 0; i < parts.length; i++) {
                    VdaPartInfo pi = pis[i];
                    VdaPartition p = parts[i];
                    RaidLun l = p.getLun();
                    if (pi.isMapped() && (l == null || l.getValue() != pi.getLun() ||
                            l.getTarget() != pi.getTargetId())) {
                        p.map(pi.getTargetId(), pi.getLun());
                    } else if (!pi.isMapped() && l != null) {
                        p.unmap();
                    }
                }
            }

            /**
             * Writes new attributes only when the set's flag actually changes.
             */
            void setIdentifying(int mirror, boolean on) {
                RaidGroup.Attributes attrs = super.getAttributes();
                if (attrs.isIdentifying(mirror) != on) {
                    attrs = DefaultGroupAttributes.newIdentState(attrs, mirror, on);
                    super.setAttributes(attrs);
                }
            }

            /**
             * Finds assigned device info for a member: first the entry at the member's own index,
             * then a linear search by device ID. Example: member 2 with device 7 where devices[2]
             * has ID 5 triggers the search; a match whose status is not ASSIGNED still yields
             * null.
             */
            private VdaDevInfo getMemberByDevID(VdaDevInfo[] devices, int member, int blkdev) {
                VdaDevInfo mdi = (member < devices.length) ? devices[member] : null;
                if (mdi == null || mdi.getDeviceID() != blkdev) {
                    mdi = null;
                    for (VdaDevInfo di : devices) {
                        if (di.getDeviceID() == blkdev) {
                            mdi = di;
                            break;
                        }
                    }
                }
                return (mdi != null && mdi.getStatus() == DeviceStatus.ASSIGNED) ? mdi : null;
            }

            /**
             * A system property can switch probing off. Otherwise the task runs on the manager's
             * executor every 10 seconds after an initial 10-second delay, and the task also acts
             * as the handler for its own uncaught exceptions.
             */
            private void installProbeTask() {
                if (Boolean.getBoolean("com.pelravex.hba.vda.disableProbing")) {
                    return;
                }

                VdaEventRaidManager manager = (VdaEventRaidManager)this.manager;
                GroupRefreshTask probe = new GroupRefreshTask(manager, this);
                this.probe = manager.scheduler.scheduleWithFixedDelay(manager.getExecutor(), probe, 10, 10, TimeUnit.SECONDS, probe);
            }

            /**
             * Builds per-mirror-set bit masks. identing starts with one bit per set and loses a
             * set's bit when any present disk in it is not identifying; present gets a bit for
             * each set with a disk. Only sets both present and identifying are reported. Example:
             * width 2, set 0 all identifying, set 1 with one non-identifying disk gives identing
             * 0b01, present 0b11, result 0b01.
             */
            private static RaidGroup.Attributes newUpdateAttrs(
                    VdaGrpInfo group, RaidOperation op, List<? extends RaidMember> members)
            {
                int identing = (1 << group.getMirrorWidth()) - 1;
                int present = 0;
                for (RaidMember m : members) {
                    BlockDevice dev = m.getDevice();
                    if (dev == null) {
                        continue;
                    }
                    int bit = 1 << VdaRaidMember.getMirrorSet(m.getIndex(), group);
                    present |= bit;
                    if (!dev.getAttributes().isIdentifying()) {
                        identing &= ~bit;
                        // Once no set can still be identifying the loop stops early.
                        if (identing == 0) {
                            break;
                        }
                    }
                }
                return createAttrs(group, group.getStatus(), op, identing & present, present);
            }

            /**
             * Initial attributes: status UNKNOWN and empty masks until update supplies real
             * values.
             */
            private static RaidGroup.Attributes newInitialAttrs(VdaGrpInfo group) {
                return createAttrs(group, RaidGroup.Status.UNKNOWN, group.getOperation(), 0, 0);
            }

            private static RaidGroup.Attributes createAttrs(VdaGrpInfo group, RaidGroup.Status status,
                    RaidOperation op, int identMirrors, int presentMirrors)
            {
                // Capacity is reported in blocks, so it is scaled by the block size with
                // BigInteger: 1,000,000 blocks of 512 bytes give 512,000,000 bytes. The feature
                // set is wrapped read-only.
                int bs = group.getBlockSize();
                BigInteger capacity = new BigInteger(Long.toString(group.getCapacity()));
                capacity = capacity.multiply(new BigInteger(Integer.toString(bs)));
                return new DefaultGroupAttributes(capacity, bs, group.getInterleave(),
                        group.getType(), status, op,
                        group.getMirrorWidth(), group.getStripeWidth(), group.getSpanDepth(),
                        Collections.unmodifiableSet(group.getFeatures()), identMirrors,
                        presentMirrors, group.getPrefetch());
            }

            /**
             * Member slot whose overrides make update reachable from the enclosing group and link
             * the member to its device.
             */
            private static final class VdaRaidMember extends AbstractRaidMember implements RaidMember {
                VdaRaidMember(VdaRaidGroup parent, int index) {
                    super(parent, index);
                }
                @Override
                protected void update(BlockDevice blkdev, RaidMember.Status status, RaidOperation op) {
                    super.update(blkdev, status, op);
                }
                /**
                 * Registers this member with the device manager, giving it a callback that clears
                 * this member's device.
                 */
                @Override
                protected void linkDevice() {
                    VdaDeviceManager.markRaidMember(this, new VdaDeviceManager.DeviceControl() {
                        @Override public void clearDevice() {
                            VdaRaidMember.this.clearDevice();
                        }});
                }
                /**
                 * Members are laid out span first: the set is the index divided by the span depth,
                 * taken modulo the mirror width. Example: span depth 2 and width 2 put indexes 0
                 * and 1 in set 0, 2 and 3 in set 1, 4 and 5 back in set 0. Non-mirrored groups
                 * have one set, 0.
                 */
                protected static int getMirrorSet(RaidMember member) {
                    RaidGroup.Attributes attrs = member.getGroup().getAttributes();
                    if (!attrs.getType().isMirrored()) {
                        return 0;
                    }
                    return (member.getIndex() / attrs.getSpanDepth()) % attrs.getMirrorWidth();
                }
                /**
                 * Same formula read from raw group info, used by newUpdateAttrs before the group's
                 * attributes are replaced.
                 */
                protected static int getMirrorSet(int member, VdaGrpInfo grpInfo) {
                    if (!grpInfo.getType().isMirrored()) {
                        return 0;
                    }
                    return (member / grpInfo.getSpanDepth()) % grpInfo.getMirrorWidth();
                }
            }

            /**
             * Partition built from firmware info, with start and size turned into byte counts and
             * the serial number kept for getSerialNumber.
             */
            private static final class VdaPartition extends AbstractRaidGroup.DefaultPartition implements Partition {

                private final String serial;

                /**
                 * Block counts and block size are read as unsigned before multiplying. Example:
                 * start LBA 2048 with 512-byte blocks gives a byte offset of 1,048,576.
                 */
                private VdaPartition(VdaRaidGroup parent, VdaPartInfo pi) {
                    super(parent, pi.getPartNo(), unsigned(pi.getBlockSize()),
                            multiply(pi.getStartLBA(), pi.getBlockSize()),
                            multiply(pi.getPartSize(), pi.getBlockSize()),
                            pi.getWriteCaching());
                    this.serial = pi.getSerialNumber();
                }

                /**
                 * Default partition with no firmware info; its serial number is null.
                 */
                private VdaPartition(VdaRaidGroup parent) {
                    super(parent);
                    serial = null;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override public String getSerialNumber() {
                    return serial;
                }

                @Override protected RaidLun map(int target, int lun) {
                    return super.map(target, lun);
                }

                @Override protected void unmap() {
                    super.unmap();
                }

                /**
                 * Both factors are unsigned, so values with the high bit set become large
                 * positives rather than negatives.
                 */
                private static Number multiply(long value, int blockSize) {
                    return unsigned(value).multiply(unsigned(blockSize));
                }
            }
        }

        /**
         * Reads the bits as an unsigned 32-bit number: -1 becomes 4294967295.
         */
        private static BigInteger unsigned(int value) {
            byte[] data = new byte[4];
            ByteBuffer.wrap(data).putInt(value);
            return new BigInteger(1, data);
        }

        /**
         * Unsigned 64-bit reading: -1 becomes 18446744073709551615.
         */
        private static BigInteger unsigned(long value) {
            byte[] data = new byte[8];
            ByteBuffer.wrap(data).putLong(value);
            return new BigInteger(1, data);
        }

        /*
         ****************** Parameters *********************
         */

        private static class VdaParameters extends AbstractParameters {

            /**
             * Migration targets per source type; its keys also serve as the supported types list.
             * Parity types and RAID10 are present with no targets, so they can be created but not
             * migrated.
             */
            private static final Map<RaidGroup.Type, Set<RaidGroup.Type>> MIGRATION = new EnumMap<RaidGroup.Type, Set<RaidGroup.Type>>(RaidGroup.Type.class);
            static {
                Set<RaidGroup.Type> path;
                path = EnumSet.of(RaidGroup.Type.RAID0, RaidGroup.Type.RAID1);
                MIGRATION.put(RaidGroup.Type.JBOD, Collections.unmodifiableSet(path));

                path = EnumSet.of(RaidGroup.Type.RAID10);
                MIGRATION.put(RaidGroup.Type.RAID0, Collections.unmodifiableSet(path));

                path = EnumSet.of(RaidGroup.Type.RAID10);
                MIGRATION.put(RaidGroup.Type.RAID1, Collections.unmodifiableSet(path));

                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID4, path);
                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID5, path);
                path = Collections.emptySet();
                MIGRATION.put(RaidGroup.Type.RAID10, path);

            }

            /**
             * Upper bound enforced by checkGroupName, matching the 14 in its message.
             */
            private static final int MAX_NAME = 14;

            /**
             * Used only for the name-uniqueness check in checkGroupName.
             */
            private final RaidManager manager;
            private final int version;
            private final AdapterType adapterType;
            private final Map<RaidGroup.Type, Set<RaidGroup.Type>> migration;

            /**
             * The base class receives fixed values; the last one works out to 4 GiB times 3
             * divided by 256, which is 50,331,648. Firmware at or above this version gets a copy
             * of the table with RAID6 added without targets, leaving the shared static table
             * unchanged.
             */
            VdaParameters(VdaEventRaidManager manager, AdapterType adapterType, int version) {
                super(128, 128, new Integer(64 * 1024), new Long(((4L * 1024L * 1024L * 1024L) * 3L) / 256L));
                this.manager = manager;
                this.version = version;
                this.adapterType = adapterType;
                if (version >= 858665008) {
                    Set<RaidGroup.Type> path = Collections.emptySet();
                    this.migration = new EnumMap<RaidGroup.Type, Set<RaidGroup.Type>>(MIGRATION);
                    migration.put(RaidGroup.Type.RAID6, path);
                } else {
                    this.migration = MIGRATION;
                }

            }

             /*
              ********************* Groups **************************
              */

            @Override
            public void checkGroupName(String name) throws IllegalArgumentException {
                // Names need 1 to 14 characters, each a letter or digit as
                // Character.isLetterOrDigit decides, including non-ASCII letters, and must not
                // match an existing group of the manager.
                if (name.length() == 0 || name.length() > MAX_NAME) {
                    String msg = "The RAID Group name must be between 1 and 14 characters.";
                    throw new IllegalArgumentException(msg);
                }
                for (int i = 0; i < name.length(); i++) {
                    if (!Character.isLetterOrDigit(name.charAt(i))) {
                        throw new IllegalArgumentException("The RAID Group name must " +
                                		                   "contain only alpha numeric characters.");
                    }
                }
                if (manager.getRaidGroup(name) != null) {
                    throw new IllegalArgumentException("The RAID Group name \"" + name + "\" is already in use.");
                }
            }

            /**
             * JBOD is the fallback default; NvRamParameters replaces it with the NVRAM level when
             * that parses.
             */
            @Override
            public RaidGroup.Type getDefaultType() {
                return RaidGroup.Type.JBOD;
            }

            /**
             * Sixteen members for every type.
             */
            @Override
            public int getMaxMemberCount(RaidGroup.Type type) {
                return 16;
            }

            @Override
            public Number[] getSupportedInterleaves(RaidGroup.Type type) {
                // Sizes in bytes; the type argument is not used, which lets NvRamParameters pass
                // null.
                if (adapterType != AdapterType._6GB) {
                    return new Number[] { 8 * 1024, 16 * 1024, 32 * 1024, 64 * 1024,
                            128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024 };
                } else {
                    return new Number[] { 64 * 1024, 128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024 };
                }
            }

            @Override public Number getDefaultInterleave(RaidGroup.Type type) {
                // The type is ignored; the oem system property switches the default from 128 KiB
                // to 256 KiB.
                if (System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                    return new Integer(256 * 1024);
                }
                return new Integer(128 * 1024);
            }

            @Override public Set<RaidGroup.Type> getSupportedExpressSetups() {
                // Only DVRAID and DVRAID_HS are offered for expressSetup.
                HashSet<RaidGroup.Type> types = new HashSet<RaidGroup.Type>();
                types.add(RaidGroup.Type.DVRAID);
                types.add(RaidGroup.Type.DVRAID_HS);
                return Collections.unmodifiableSet(types);
            }

            @Override
            public Set<RaidGroup.Type> getSupportedTypes() {
                // Keys of the migration table; RAID6 appears only on firmware at or above the
                // version tested in the constructor.
                return Collections.unmodifiableSet(migration.keySet());
            }

            @Override public Set<RaidGroup.Type> getMigrationPaths(RaidGroup group) {
                // RAID1 with more than two copies cannot migrate; other types get their table
                // entry, or an empty set when the table has none.
                RaidGroup.Attributes attrs = group.getAttributes();
                RaidGroup.Type type = attrs.getType();
                if (type == RaidGroup.Type.RAID1 && attrs.getMirrorWidth() > 2) {
                    return Collections.emptySet();
                }
                Set<RaidGroup.Type> path = migration.get(group.getAttributes().getType());
                if (path == null) {
                    return Collections.emptySet();
                }
                return path;
            }

            @Override
            public int getMaxMirrorCount(RaidGroup.Type type) {
                // Only RAID1 may have more copies than the minimum; every other type gets its
                // minimum as the maximum.
                return type == RaidGroup.Type.RAID1
                ? super.getMaxMirrorCount(type) : getMinMirrorCount(type);
            }

            @Override
            public int getMinMemberCount(RaidGroup group, RaidGroup.Type type, int mirrors) {
                // Current geometry with the dimension named by the expansion mode grown by one.
                // Example: RAID0 with stripe 3, mirror 1, span 1 going to RAID10 has mode RAID1,
                // so mirror becomes 2 and the minimum is 3 × 2 × 1 = 6; staying RAID0 gives 4.
                // With no supported mode the current product is returned.
                RaidGroup.Attributes attrs = group.getAttributes();
                int stripe = attrs.getStripeWidth();
                int mirror = attrs.getMirrorWidth();
                int span = attrs.getSpanDepth();

                RaidGroup.Type mode = getExpansionMode(group, type, mirrors);
                if (mode == RaidGroup.Type.RAID0) {
                    stripe++;
                } else if (mode == RaidGroup.Type.RAID1) {
                    mirror++;
                } else if (mode == RaidGroup.Type.JBOD) {
                    span++;
                }
                System.err.printf("The expansion mode is %s, stripe=%d, mirror=%d, span=%d\n", mode, stripe, mirror, span);
                return stripe * mirror * span;
            }

            @Override
            public int getIntegralMemberCount(RaidGroup group, RaidGroup.Type type, int mirrors) {
                // New devices must come in multiples of the product of the two dimensions that do
                // not grow. Example: stripe 2, mirror 2, span 1 widened by stripe gives 2 × 1 = 2;
                // with no supported mode any count is allowed, so 1 is returned.
                RaidGroup.Attributes attrs = group.getAttributes();
                RaidGroup.Type mode = getExpansionMode(group, type, mirrors);
                if (mode == RaidGroup.Type.RAID1) {
                    return attrs.getSpanDepth() * attrs.getStripeWidth();
                } else if (mode == RaidGroup.Type.JBOD) {
                    return attrs.getMirrorWidth() * attrs.getStripeWidth();
                } else if (mode == RaidGroup.Type.RAID0) {
                    return attrs.getMirrorWidth() * attrs.getSpanDepth();
                }
                return 1;
            }

            @Override
            public int getIntegralMemberCount(RaidGroup.Type type, int mirrors) {
                // For new groups: mirrored types need whole mirror sets, mirrors + 1 devices per
                // step; the other listed types accept any count, and unlisted types are rejected.
                switch (type) {
                case RAID4:
                case RAID5:
                case RAID6:
                case RAID0:
                case JBOD:
                case DVRAID:
                    return 1;
                case RAID1:
                case RAID10:
                    return mirrors + 1;
                }
                throw new IllegalArgumentException("Unsupported type: " + type);
            }

            @Override
            public Set<RaidGroup.Feature> getDefaultFeatures(RaidGroup.Type type) {
                if (System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                    return EnumSet.of(RaidGroup.Feature.SPEED_READ,
                                  RaidGroup.Feature.REBUILD_PRI_LOW, RaidGroup.Feature.AUTO_REBUILD);
                }
                Set<RaidGroup.Feature> s = EnumSet.of(RaidGroup.Feature.SPEED_READ_AUTO);
                if (version >= 841888048) {
                    s.add(RaidGroup.Feature.REBUILD_PRI_SAME);
                }
                return s;
            }

            @Override
            public boolean isSupported(RaidGroup group, RaidGroup.Feature feature) {
                switch (feature) {
                case REBUILD_PRI_HIGH:
                case REBUILD_PRI_SAME:
                case REBUILD_PRI_LOW:
                    return version >= 841888048;
                case AUTO_REBUILD:
                case SPEED_READ:
                case SPEED_READ_AUTO:
                    return true;
                default:
                    return false;
                }
            }

            @Override
            public Set<RaidGroup.Feature> getMutableFeatures(RaidGroup group) {
                Set<RaidGroup.Feature> s = EnumSet.of(RaidGroup.Feature.AUTO_REBUILD,
                        RaidGroup.Feature.SPEED_READ, RaidGroup.Feature.SPEED_READ_AUTO);
                if (version >= 841888048) {
                    s.addAll(EnumSet.of(RaidGroup.Feature.REBUILD_PRI_HIGH, RaidGroup.Feature.REBUILD_PRI_SAME,
                            RaidGroup.Feature.REBUILD_PRI_LOW));
                }
                return s;
            }

            @Override
            public RaidGroup.Initialization getDefaultInitialization() {
                // Older firmware has no initialization choice, so null is returned.
                return version >= 841888048 ? RaidGroup.Initialization.ADVANCED : null;
            }

            @Override
            public boolean isSupported(RaidGroup group, RaidGroup.Initialization init) {
                return isSupported(group.getAttributes().getType(), init);
            }

            @Override
            public boolean isSupported(RaidGroup.Type type, RaidGroup.Initialization init) {
                // The type is ignored; only the firmware version and the two initialization kinds
                // matter.
                return version >= 841888048 &&
                    (init == RaidGroup.Initialization.ADVANCED || init == RaidGroup.Initialization.EXPRESS);
            }

            @Override
            protected boolean isSupportedBlockSize(RaidGroup.Type type, int size) {
                return size == 512 || size == 4096;
            }

            @Override
            public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> members) {
                // With the oem property any non-null base default becomes 4096; a null base result
                // stays null.
                Number val = super.getDefaultBlockSize(type, members);
                if (val != null && System.getProperty("com.pelravex.hbaconfig.oem") != null) {
                    return new Integer(4096);
                }
                return val;
            }

            @Override
            public Number[] getSupportedBlockSizes(RaidGroup.Type type, Collection<BlockDevice> members) {
                // No choice when the base default is null or above 4096. A 512 default offers 512
                // and 4096; any other default up to 4096 is the only option.
                Number defVal = super.getDefaultBlockSize(type, members);
                if (defVal == null || defVal.intValue() > 4096) {
                    return new Number[0];
                }
                return defVal.intValue() == 512 ? new Number[] { defVal, 4096 }
                                                : new Number[] { defVal };
            }

            @Override
            public Number getProposedSize(RaidGroup.Type type, Collection<BlockDevice> members, int mirrors) {
                // For a new group: mirrors is the extra copy count, so the width passed on is
                // mirrors + 1.
                return calcProposedSize(type, mirrors + 1, members.size(),
                        getMinDeviceSize(members));
            }

            @Override
            public Number getProposedSize(RaidGroup group, RaidGroup.Type type,
                    Collection<BlockDevice> newMembers, int mirrors)
            {
                // Adding a mirror copy (mode RAID1) leaves capacity unchanged. Otherwise the size
                // is recomputed for the combined member count with the current mirror width and
                // the group's implied per-member size.
                RaidGroup.Attributes attrs = group.getAttributes();
                RaidGroup.Type mode = getExpansionMode(group, type, mirrors);
                if (mode == RaidGroup.Type.RAID1) {
                    return attrs.getCapacity();
                } else {
                    return calcProposedSize(type, attrs.getMirrorWidth(),
                                group.getMembers().size() + newMembers.size(),
                                getMinMemberSize(group));
                }
            }

            @Override
            public Number getMinMemberSize(RaidGroup group) {
                RaidGroup.Attributes attrs = group.getAttributes();
                long capacity = attrs.getCapacity().longValue();
                int members = group.getMembers().size();
                switch (attrs.getType()) {
                case RAID1:
                case RAID10:
                    capacity /= members / attrs.getMirrorWidth();
                    break;
                case JBOD:
                case RAID0:
                    capacity /= members;
                    break;
                case DVRAID:
                case RAID4:
                case RAID5:
                    capacity /= members - 1;
                    break;
                case RAID6:
                    capacity /= members - 2;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported type: " + attrs.getType());
                }
                return capacity + getReservedDiskSpace().longValue();
            }

            private Number calcProposedSize(RaidGroup.Type newType, int newMirrorWidth,
                    int memberTotal, Number smallestMember)
            {
                int used;
                switch (newType) {
                case RAID1:
                case RAID10:
                    used = memberTotal / newMirrorWidth;
                    break;
                case JBOD:
                case RAID0:
                    used = memberTotal;
                    break;
                case DVRAID:
                case RAID4:
                case RAID5:
                    used = (memberTotal != 0) ? memberTotal - 1 : 0;
                    break;
                case RAID6:
                    used = (memberTotal >= 2) ? memberTotal - 2 : 0;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported type: " + newType);
                }
                long min = smallestMember.longValue() - getReservedDiskSpace().longValue();
                return new Long(min * used);
            }
        }

        /**
         * Gets the type of operation through which an add-storage command will
         * be executed.
         *
         * @param group the group to which storage will be added.
         * @param target type of the RAID group after execution.
         * @param mirrors the mirror width minus 1.
         * @return the operation type through which the command will be sent.
         */
        private static RaidGroup.Type getExpansionMode(RaidGroup group, RaidGroup.Type target, int mirrors) {
            // The returned type names the dimension that grows: RAID0 widens the stripe, RAID1
            // adds a mirror copy, JBOD adds a span; getMinMemberCount and getIntegralMemberCount
            // read it the same way. Null means the change is unsupported, and addCapacity and
            // migrate then throw.
            RaidGroup.Attributes attrs = group.getAttributes();
            RaidGroup.Type current = attrs.getType();
            switch (current) {
            case RAID0:
                if (target == current) {
                    return RaidGroup.Type.RAID0;
                } else if (target == RaidGroup.Type.RAID10) {
                    return RaidGroup.Type.RAID1;
                }
                break;
            case RAID1:
                if (target == current) {
                    // Staying RAID1: more copies than the current width means adding a mirror,
                    // otherwise the devices extend the group as spans. Example: width 2 with
                    // mirrors 1 gives JBOD, with mirrors 2 gives RAID1.
                    return mirrors + 1 > attrs.getMirrorWidth()
                        ? RaidGroup.Type.RAID1 : RaidGroup.Type.JBOD;
                } else if (target == RaidGroup.Type.RAID10) {
                    // RAID1 becomes RAID10 by striping.
                    return RaidGroup.Type.RAID0;
                }
                break;
            case RAID10:
                if (current == target) {
                    // RAID10 only grows in place, by widening its stripe.
                    return RaidGroup.Type.RAID0;
                }
                break;
            case JBOD:
                // JBOD grows as spans in place, or migrates to RAID0 by striping or to RAID1 by
                // mirroring.
                if (target == current) {
                    return RaidGroup.Type.JBOD;
                } else if (target == RaidGroup.Type.RAID0) {
                    return RaidGroup.Type.RAID0;
                } else if (target == RaidGroup.Type.RAID1) {
                    return RaidGroup.Type.RAID1;
                }
                break;
            case DVRAID:
            case RAID4:
            case RAID5:
            case RAID6:
                // Parity types only grow in place, by widening the stripe.
                if (current == target) {
                    return RaidGroup.Type.RAID0;
                }
            }
            return null;
        }

        /**
         * Task used to refresh a group periodically while a long-running rebuild or
         * scan operation is occurring.
         */
        private static class GroupRefreshTask implements Callable<Void>, Thread.UncaughtExceptionHandler {

            /**
             * Manager and group are fixed per task; installProbeTask builds a new task each time
             * it runs.
             */
            private final VdaEventRaidManager manager;
            private final VdaRaidGroup group;

            GroupRefreshTask(VdaEventRaidManager manager, VdaRaidGroup group) {
                this.manager = manager;
                this.group = group;
            }

            /**
             * {@inheritDoc}
             */
            @Override public Void call() throws IOException {
                // Exits without work once the group's probe has been cleared or has finished.
                // After a refresh, the probe is cancelled and cleared when the operation is gone
                // or no longer OK, so a later VdaRaidGroup.update with a running operation
                // installs a fresh one. IOExceptions from the refresh propagate out of call.
                Future<?> probe = group.probe;
                if (probe == null || probe.isDone()) {
                    // cleared or finished already
                    return null;
                }
                Logger logger = manager.logger;
                logger.info("Refreshing \"" + group.getName() + "\" in periodic probe.");
                manager.refresh(group);
                probe = group.probe;
                if (probe != null) {
                    RaidOperation op = group.getAttributes().getOperation();
                    if (op == null || op.getState() != RaidOperation.State.OK) {
                        probe.cancel(false);
                        group.probe = null;
                    }
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Logs failures under the group's name; installProbeTask registers the task as
                // this handler when scheduling it.
                Logger logger = manager.logger;
                logger.log(Level.WARNING, "An exception occurred while refreshing " + group.getName(), e);
            }
        }

        /**
         * Parameters taken from firmware NVRAM defaults, falling back to VdaParameters where a
         * stored value is invalid or unknown. Being an inner class lets its warnings go to the
         * enclosing manager's logger.
         */
        private class NvRamParameters extends VdaParameters {

            /**
             * Raw NVRAM values, read once in the constructor; the integer codes are interpreted in
             * getDefaultFeatures.
             */
            private final int defaultInterleave;
            private final int rebuildPriority;
            private final int prefetch;
            private final int speedReadOption;
            private final int autoRebuildOption;
            private final Number [] supportedInterleaves;
            private final boolean interleaveSupported;
            private final RaidGroup.Type raidType;
            private final int blockSize;


            /**
             * Unboxes each NVRAM value as Integer and checks the interleave once against the
             * adapter's list. The level name is parsed with RaidGroup.Type.valueOf, so it must
             * spell an enum constant exactly; otherwise a warning is logged and the inherited JBOD
             * default stays.
             */
            public NvRamParameters(RaidNvRamDefaults defaults, VdaEventRaidManager vrm, int version) throws IOException {
                super(vrm, vrm.type, version);
                this.defaultInterleave = (Integer) defaults.getDefaultInterleave();
                this.rebuildPriority = (Integer) defaults.getRebuildPriority();
                this.prefetch = (Integer) defaults.getPrefetch();
                this.speedReadOption = (Integer) defaults.getSpeedRead();
                this.autoRebuildOption = (Integer) defaults.getAutoRebuild();
                // The type argument is not used by VdaParameters, so null is accepted.
                this.supportedInterleaves = super.getSupportedInterleaves(null);
                this.interleaveSupported = checkInterleave(defaultInterleave, supportedInterleaves);
                RaidGroup.Type type = super.getDefaultType();
                String levelName = defaults.getDefaultLevelName();
                try {
                    type = RaidGroup.Type.valueOf(levelName);
                } catch (IllegalArgumentException iae) {
                    VdaEventRaidManager.this.logger.log(Level.WARNING, "The NVRAM default RAID level of \"{0}\" is invalid.", levelName);
                }
                this.raidType = type;
                this.blockSize = (Integer)defaults.getDefaultBlockSize();
            }


            /**
             * Either the parsed NVRAM level or JBOD.
             */
            @Override
            public RaidGroup.Type getDefaultType() {
                return raidType;
            }

            @Override
            public Number getDefaultBlockSize(RaidGroup.Type type, Collection<BlockDevice> devices) {
                // With a valid NVRAM size the result is the largest of it and every device's size,
                // and any unsupported device size gives null. Example: NVRAM 512 with devices of
                // 512 and 4096 gives 4096; a 520-byte device gives null. An invalid NVRAM size
                // logs a warning and uses VdaParameters' rule.
                if (isSupportedBlockSize(type, this.blockSize)) {
                    int blockSize = this.blockSize;
                    for (BlockDevice dev : devices) {
                        int bs = dev.getBlockSize();
                        if (isSupportedBlockSize(type, bs)) {
                            blockSize = Math.max(blockSize, bs);
                        } else {
                            return null;
                        }
                    }
                    return blockSize;
                }
                VdaEventRaidManager.this.logger.log(Level.WARNING, "The NVRAM default sector size of {0} is invalid.", this.blockSize);
                return super.getDefaultBlockSize(type, devices);
            }

            @Override
            public Number getDefaultInterleave(RaidGroup.Type type) {
                // The type is ignored, so both forms return the same value.
                return getDefaultInterleave();
            }

            @Override
            public Number getDefaultInterleave() {
                // When the NVRAM interleave is not in the adapter's list, each call logs a warning
                // and returns the inherited no-argument default.
                if (!interleaveSupported) {
                    VdaEventRaidManager.this.logger.log(Level.WARNING, "The selected Default Interleave from NVRAM is not supported.");
                    return super.getDefaultInterleave();
                }
                return defaultInterleave;
            }

            @Override
            public Set<RaidGroup.Feature> getDefaultFeatures(RaidGroup.Type type) {
                Set<RaidGroup.Feature> s = EnumSet.noneOf(RaidGroup.Feature.class);
                switch (speedReadOption) {
                case 0: // Off
                    break;
                case 1: // On
                    s.add(RaidGroup.Feature.SPEED_READ);
                    break;
                case 2: // Auto
                    s.add(RaidGroup.Feature.SPEED_READ_AUTO);
                    break;
                default:
                    // Ambiguous/unknown setting. Use super behavior
                    Set<RaidGroup.Feature> defaults = super.getDefaultFeatures(type);
                    // Keep only speed read settings
                    defaults.retainAll(RaidGroup.Feature.getSpeedReadMask());
                    s.addAll(defaults);
                    break;
                }

                switch (rebuildPriority) {
                case 0: // Same
                    s.add(RaidGroup.Feature.REBUILD_PRI_SAME);
                    break;
                case 1: // High
                    s.add(RaidGroup.Feature.REBUILD_PRI_HIGH);
                    break;
                case 2: // Low
                    s.add(RaidGroup.Feature.REBUILD_PRI_LOW);
                    break;
                default:
                    // Ambiguous/unknown setting. Use super behavior
                    Set<RaidGroup.Feature> defaults = super.getDefaultFeatures(type);
                    // Keep only rebuild priority settings
                    defaults.retainAll(RaidGroup.Feature.getRebuildPriorityMask());
                    s.addAll(defaults);
                    break;
                }

                switch (autoRebuildOption) {
                case 1: // On
                    s.add(RaidGroup.Feature.AUTO_REBUILD);
                    break;
                case 0: // Off
                default:
                    // Auto rebuild stays off; the super defaults are not consulted here.
                    break;
                }

                return s;
            }

            /**
             * Exposes the NVRAM prefetch code unchanged.
             */
            public int getPrefetch() {
                return prefetch;
            }

            /**
             * Exact integer match against the list. Example: 32 KiB is accepted on a non-_6GB
             * adapter but not on _6GB, whose list starts at 64 KiB.
             */
            private boolean checkInterleave(int defInterleave, Number [] suppInterleaves) {
                for (Number n : suppInterleaves) {
                    if (n.intValue() == defInterleave) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
