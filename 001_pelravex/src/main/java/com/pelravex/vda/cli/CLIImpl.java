/*
 * Base CLI that builds command objects and dispatches them. Each factory checks its arguments and
 * constructs the matching command. execute hands the command back so that it calls this CLI's
 * method for its own type, and createResponse turns raw console text into either a response or an
 * IOException. Subclasses supply the type-specific CLI methods, and the version given at
 * construction stays fixed for the instance.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

public abstract class CLIImpl implements CLI {

    /**
     * Set once by the subclass constructor and returned unchanged by getVersion.
     */
    private final int version;

    protected CLIImpl(int version) {
        this.version = version;
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Double dispatch: the command's own execute calls back into the method of this CLI that
     * handles its type, so an AutoMap ends up in autoMap(AutoMap).
     */
    public Response execute(Command command) throws IOException,
            ExternalModificationException {
        return command.execute(this);
    }

    public BlockDevScan createBlockDevScan(boolean forceReindex) {
        return new BlockDevScan(forceReindex);
    }

    public RgCreate createRgCreate(String group, RaidType type) {
        return new RgCreate(group, type);
    }

    /**
     * Only this overload validates interleave and block size; both must be at least 1, so zero or
     * negative values throw before any command is built.
     */
    public RgCreate createRgCreate(String group, RaidType type, int interleave,
            int blockSize) {

        if (interleave <= 0) {
            throw new IllegalArgumentException("Invalid interleave: "
                    + interleave);
        }

        if (blockSize <= 0) {
            throw new IllegalArgumentException("Invalid block size: "
                    + blockSize);
        }

        return new RgCreate(group, type, interleave, blockSize);
    }

    public AutoMap createAutoMap() {
        return new AutoMap();
    }

    public SaveConfiguration createSaveConfiguration() {
        return new SaveConfiguration();
    }

    public SaveConfiguration createSaveConfiguration(boolean restart) {
        return new SaveConfiguration(restart);
    }

    public HsAdd createHsAdd(int... blkdevs) {
        return new HsAdd(blkdevs);
    }

    /**
     * Passes a null device array, which HsRemove renders as "HSRemove ALL".
     */
    public HsRemove createHsRemove() {
        return new HsRemove((int[]) null);
    }

    public HsRemove createHsRemove(int... blkdevs) {
        // Null or empty is rejected so that an empty varargs call cannot silently become the ALL
        // form; use the no-argument overload for that.
        if (blkdevs == null || blkdevs.length == 0) {
            throw new IllegalArgumentException("No devices specified");
        }
        else {
            return new HsRemove(blkdevs);
        }
    }

    public Partition createPartition(String group, int partIdx, long capacity,
            SizeUnit magnitude) {
        return new Partition(group, partIdx, capacity, magnitude);
    }

    public PartitionDisplay createPartitionDisplay() {
        // The group stays null; the overload that takes a group rejects null, so this is the only
        // factory that builds a display without a group.
        return new PartitionDisplay(null);
    }

    public PartitionDisplay createPartitionDisplay(String group) {
        if (group == null) {
            throw new IllegalArgumentException("No group specified");
        }
        else {
            return new PartitionDisplay(group);
        }
    }

    public PartitionMerge createPartitionMerge(String group) {
        return new PartitionMerge(group);
    }

    public PartitionMerge createPartitionMerge(String group, int partIdx,
            int count) {
        return new PartitionMerge(group, partIdx, count);
    }

    public PartitionSplit createPartitionSplit(String group, int partIdx,
            int count) {
        return new PartitionSplit(group, partIdx, count);
    }

    public RestoreConfiguration createRestoreConfiguration(boolean saved) {
        return new RestoreConfiguration(saved);
    }

    public RgAddStorage createRgAddStorage(String group, ExpansionMode mode) {
        // Builds the command without devices and with commit set to false.
        return new RgAddStorage(group, mode, false);
    }

    public RgAddStorage createRgAddStorage(String group, ExpansionMode mode,
            boolean commit, int... blkdevs) {
        // At least one device is required here; the two-argument overload is the only path that
        // builds the command without devices.
        if (blkdevs == null || blkdevs.length == 0) {
            throw new IllegalArgumentException("No devices specified");
        }
        else {
            return new RgAddStorage(group, mode, commit, blkdevs);
        }
    }

    public RgCancelAddStorage createRgCancelAddStorage(String group) {
        return new RgCancelAddStorage(group);
    }

    /**
     * The group stays null here and in the next overload; the factory taking a group name rejects
     * null, so these are the only way to commit without naming one.
     */
    public RgCommit createRgCommit() {
        return new RgCommit(null, false);
    }

    public RgCommit createRgCommit(boolean init) {
        return new RgCommit(null, init);
    }

    public RgCommit createRgCommit(String group, boolean init) {
        if (group == null) {
            throw new IllegalArgumentException("No group name specified");
        }
        else {
            return new RgCommit(group, init);
        }
    }

    /**
     * The same null-group pattern as RgCommit: only this overload passes a null group.
     */
    public RgDelete createRgDelete(boolean force) {
        return new RgDelete(null, force);
    }

    public RgDelete createRgDelete(String group, boolean force) {
        if (group == null) {
            throw new IllegalArgumentException("No group specified");
        }
        else {
            return new RgDelete(group, force);
        }
    }

    public RgErase createRgErase(String group) {
        return new RgErase(group);
    }

    public RgHaltConversion createRgHaltConversion(String group) {
        return new RgHaltConversion(group);
    }

    public RgHaltErase createRgHaltErase(String group) {
        return new RgHaltErase(group);
    }

    public RgHaltRebuild createRgHaltRebuild(String group) {
        // -1 is passed as the member index when the caller gives none.
        return new RgHaltRebuild(group, -1);
    }

    public RgHaltRebuild createRgHaltRebuild(String group, int member) {
        return new RgHaltRebuild(group, member);
    }

    public RgMemberAdd createRgMemberAdd(String group) {
        return new RgMemberAdd(group);
    }

    public RgMemberAdd createRgMemberAdd(String group, int... blkdevs) {
        if (blkdevs == null || blkdevs.length == 0) {
            throw new IllegalArgumentException("No devices specified");
        }
        else {
            return new RgMemberAdd(group, blkdevs);
        }
    }

    public RgMemberRemove createRgMemberRemove(String group, int member) {
        return new RgMemberRemove(group, member);
    }

    public RgRebuild createRgRebuild(String group) {
        // Member and device are both -1 here; the overloads that take them reject negatives, so -1
        // reaches RgRebuild only through this factory or the next one for the device.
        return new RgRebuild(group, -1, -1);
    }

    public RgRebuild createRgRebuild(String group, int member) {
        if (member < 0) {
            throw new IllegalArgumentException("Invalid member index: " + member);
        }
        else {
            return new RgRebuild(group, member, -1);
        }
    }

    public RgRebuild createRgRebuild(String group, int member, int blkdev) {
        // Member is checked before device, so when both are negative the message names the member.
        if (member < 0) {
            throw new IllegalArgumentException("Invalid member index: " + member);
        }
        else if (blkdev < 0) {
            throw new IllegalArgumentException("Invalid device index: " + blkdev);
        }
        else {
            return new RgRebuild(group, member, blkdev);
        }
    }

    public RgResumeConversion createRgResumeConversion(String group) {
        return new RgResumeConversion(group);
    }

    public RgResumeErase createRgResumeErase(String group) {
        return new RgResumeErase(group);
    }

    public RgResumeRebuild createRgResumeRebuild(String group) {
        return new RgResumeRebuild(group, -1);
    }

    public RgResumeRebuild createRgResumeRebuild(String group, int member) {
        return new RgResumeRebuild(group, member);
    }

    public RgUnmap createRgUnmap() {
        return new RgUnmap(null);
    }

    public RgUnmap createRgUnmap(String group) {
        // Null throws NullPointerException rather than the IllegalArgumentException of similar
        // factories; createRgUnmap() is the way to get a null group.
        if (group == null) {
            throw new NullPointerException();
        }
        else {
            return new RgUnmap(group);
        }
    }

    public Route createRoute(int target, int lun, String group, int partIdx) {
        return new Route(target, lun, group, partIdx);
    }

    public Route createRoute(int target, int lun) {
        return new Route(target, lun);
    }

    public RmStatus createRmStatus(String group, int index) {
        // A negative index throws IndexOutOfBoundsException; zero is accepted.
        if (index < 0) {
            throw new IndexOutOfBoundsException("Invalid index: " + index);
        }
        else {
            return new RmStatus(group, index);
        }
    }

    public RgDisplay createRgDisplay() {
        return new RgDisplay(null);
    }
    
    public RgDisplay createRgDisplay(String group) {
        // As with createRgUnmap, null throws NullPointerException; the no-argument overload
        // supplies the null group.
        if (group == null) {
            throw new NullPointerException();
        }
        else {
            return new RgDisplay(group);
        }
    }

    /**
     * Creates a {@code Response} for the given output from the specified {@code Command}. This method checks to
     * see if there is an error and duplicates that information in an {@code IOException} that is then thrown.
     * 
     * @param cmd The executed {@code Command} that generated the output.
     * @param response The output from executing the {@code Command}. Note that this is a <tt>String</tt> representation of
     * what was returned on the serial console by the device.
     * 
     * @return A {@code Response} to represent the {@code response} from the given {@code cmd}.
     * 
     * @throws IOException If there was an error from <tt>pico</tt> to execute the command.
     */
    protected final Response createResponse(Command cmd, String response)
            throws IOException {

        // Console text starting with ERROR becomes an IOException; any other text, including an
        // empty string, goes to the command's own createResponse. A null response throws
        // NullPointerException.
        if (response.startsWith("ERROR")) {
            // Strips the trailing prompt: for "ERROR bad index\nReady." the message is the text
            // between the two markers, trimmed to "bad index". Without a Ready. marker, everything
            // after ERROR is kept and trimmed. lastIndexOf picks the final prompt if several
            // appear.
            int end = response.lastIndexOf("Ready.");
            String str;
            if (end != -1) {
                str = response.substring("ERROR".length(), end).trim();
            }
            else {
                str = response.substring("ERROR".length()).trim();
            }
            throw new IOException(str);
        }
        else {
            // Commands may override this; BlockDevScan throws UnsupportedOperationException, so
            // its text output cannot pass through here.
            return cmd.createResponse(response);
        }
    }

}
