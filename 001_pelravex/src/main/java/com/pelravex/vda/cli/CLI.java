/*
 * Declares one typed method per command kind plus a generic execute entry point; a Command routes
 * itself through its own execute(CLI) to the matching method, as HsAdd does by calling
 * hsAdd(this). Most methods return a plain Response, while the block device scan, member status,
 * group display and partition display return their own response types. Every method but getVersion
 * declares IOException, and all but getVersion and blockDevScan also declare
 * ExternalModificationException, which tells the caller to reread the state and retry.
 */
package com.pelravex.vda.cli;

import java.io.IOException;

/**
 * A command line interface to the RAID subsystem. Commands call back the method for their own
 * type through {@link Command#execute(CLI)}.
 */
public interface CLI {

    /**
     * The only method here that declares no checked exception.
     */
    int getVersion();

    /**
     * Any Command may be passed here; its execute(CLI) picks the typed method below, so the result
     * is whatever that method returns.
     */
    Response execute(Command command) throws IOException,
            ExternalModificationException;

    /**
     * Unlike the configuration commands, a scan does not declare ExternalModificationException.
     */
    BlockDevScanResponse blockDevScan(BlockDevScan bds) throws IOException;

    Response autoMap(AutoMap map) throws IOException,
            ExternalModificationException;

    MemberStatusResponse rmStatus(RmStatus rms) throws IOException,
            ExternalModificationException;

    Response restoreConfiguration(RestoreConfiguration rc)
            throws IOException, ExternalModificationException;

    Response rgCreate(RgCreate rgc) throws IOException,
            ExternalModificationException;

    Response rgDelete(RgDelete rgd) throws IOException,
            ExternalModificationException;

    Response rgCommit(RgCommit rgc) throws IOException,
            ExternalModificationException;

    Response rgCancelAddStorage(RgCancelAddStorage rcas)
            throws IOException, ExternalModificationException;

    Response rgRebuild(RgRebuild rr) throws IOException,
            ExternalModificationException;

    Response rgAddStorage(RgAddStorage ras) throws IOException,
            ExternalModificationException;

    Response rgMemberAdd(RgMemberAdd rma) throws IOException,
            ExternalModificationException;

    RgDisplayResponse rgDisplay(RgDisplay rgd) throws IOException,
            ExternalModificationException;

    Response rgUnmap(RgUnmap rgum) throws IOException,
            ExternalModificationException;

    Response partition(Partition p) throws IOException,
            ExternalModificationException;

    Response partitionSplit(PartitionSplit ps) throws IOException,
            ExternalModificationException;

    Response partitionMerge(PartitionMerge pm) throws IOException,
            ExternalModificationException;

    PartitionDisplayResponse partitionDisplay(PartitionDisplay pd)
            throws IOException, ExternalModificationException;

    Response saveConfiguration(SaveConfiguration sc) throws IOException,
            ExternalModificationException;

    Response route(Route r) throws IOException,
            ExternalModificationException;

    /**
     * The HsAdd arrives with its text already built and checked by its constructor, e.g. "HSAdd 3
     * 7", holding one to ten non-negative device indices.
     */
    Response hsAdd(HsAdd hsa) throws IOException,
            ExternalModificationException;

    Response hsRemove(HsRemove hsr) throws IOException,
            ExternalModificationException;

    Response rgErase(RgErase re) throws IOException,
            ExternalModificationException;

    Response rgHaltConversion(RgHaltConversion rhc) throws IOException,
            ExternalModificationException;

    Response rgHaltErase(RgHaltErase rhe) throws IOException,
            ExternalModificationException;

    Response rgHaltRebuild(RgHaltRebuild rhr) throws IOException,
            ExternalModificationException;

    Response rgMemberRemove(RgMemberRemove rmr) throws IOException,
            ExternalModificationException;

    Response rgResumeConversion(RgResumeConversion rrc) throws IOException,
            ExternalModificationException;

    Response rgResumeErase(RgResumeErase rre) throws IOException,
            ExternalModificationException;

    Response rgResumeRebuild(RgResumeRebuild rrr) throws IOException,
            ExternalModificationException;
}
