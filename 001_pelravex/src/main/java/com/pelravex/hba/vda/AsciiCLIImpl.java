/*
 * Sends storage-management commands to a VDA provider as ASCII text and turns the returned text
 * into CLI responses. Each command object is turned into its string form and handed to the static
 * sendAsciiCommand, which wraps it in an IoctlCliCmd, runs it through the provider and checks the
 * status byte. The text that comes back either goes straight to the caller (execute) or goes to
 * the inherited createResponse together with the original command. Every route uses the single
 * provider given to the constructor, so all commands share one channel.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.cli.AutoMap;
import com.pelravex.vda.cli.BlockDevScan;
import com.pelravex.vda.cli.BlockDevScanResponse;
import com.pelravex.vda.cli.CLIImpl;
import com.pelravex.vda.cli.Command;
import com.pelravex.vda.cli.ExternalModificationException;
import com.pelravex.vda.cli.HsAdd;
import com.pelravex.vda.cli.HsRemove;
import com.pelravex.vda.cli.MemberStatusResponse;
import com.pelravex.vda.cli.Partition;
import com.pelravex.vda.cli.PartitionDisplay;
import com.pelravex.vda.cli.PartitionDisplayResponse;
import com.pelravex.vda.cli.PartitionMerge;
import com.pelravex.vda.cli.PartitionSplit;
import com.pelravex.vda.cli.Response;
import com.pelravex.vda.cli.RestoreConfiguration;
import com.pelravex.vda.cli.RgAddStorage;
import com.pelravex.vda.cli.RgCancelAddStorage;
import com.pelravex.vda.cli.RgCommit;
import com.pelravex.vda.cli.RgCreate;
import com.pelravex.vda.cli.RgDelete;
import com.pelravex.vda.cli.RgDisplay;
import com.pelravex.vda.cli.RgDisplayResponse;
import com.pelravex.vda.cli.RgErase;
import com.pelravex.vda.cli.RgHaltConversion;
import com.pelravex.vda.cli.RgHaltErase;
import com.pelravex.vda.cli.RgHaltRebuild;
import com.pelravex.vda.cli.RgMemberAdd;
import com.pelravex.vda.cli.RgMemberRemove;
import com.pelravex.vda.cli.RgRebuild;
import com.pelravex.vda.cli.RgResumeConversion;
import com.pelravex.vda.cli.RgResumeErase;
import com.pelravex.vda.cli.RgResumeRebuild;
import com.pelravex.vda.cli.RgUnmap;
import com.pelravex.vda.cli.RmStatus;
import com.pelravex.vda.cli.Route;
import com.pelravex.vda.cli.SaveConfiguration;

import java.io.IOException;

/**
 * The ASCII CLI implementation.
 */
public class AsciiCLIImpl extends CLIImpl {

    /**
     * The one provider used by execute and by every Command-based overload; it is set once in the
     * constructor and never replaced.
     */
    protected final VdaProvider spi;

    /**
     * Constructor for an ASCII CLI implementation
     *
     * @param spi     The vda provider
     * @param version The version passed to the CLI implementation
     */
    public AsciiCLIImpl(VdaProvider spi, int version) {
        // The version goes only to the superclass; this class itself reads only the provider
        // afterwards.
        super(version);
        this.spi = spi;
    }

    /**
     * Execute an ASCII CLI command
     * <p/>
     * This can be used to execute a command formatted as a string. This is a much
     * simpler approach than creating the commands and passing those into CLI
     * calls.
     *
     * @param command The command as a string
     * @return The response
     * @throws IOException
     */
    public String execute(String command)
            throws IOException {
        // Returns the provider's raw text without building a Response, so the caller sees the
        // output exactly as produced, including the truncation footer when status 6 comes back;
        // any other non-zero status throws VdaException instead.
        return sendAsciiCommand(spi, command);
    }

    @Override
    public BlockDevScanResponse blockDevScan(BlockDevScan bds)
            throws IOException {
        throw new IOException("Command not implemented");
    }

    @Override
    public Response autoMap(AutoMap map)
            throws IOException, ExternalModificationException {
        // This is the pattern for every override that returns a plain Response: it delegates to
        // sendAsciiCommand(Command), which relies on the command's toString() as the ASCII command
        // line.
        return sendAsciiCommand(map);
    }

    @Override
    public MemberStatusResponse rmStatus(RmStatus rms)
            throws IOException, ExternalModificationException {
        throw new IOException("Command not implemented");
    }

    @Override
    public Response restoreConfiguration(RestoreConfiguration rc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rc);
    }

    @Override
    public Response rgCreate(RgCreate rgc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rgc);
    }

    @Override
    public Response rgDelete(RgDelete rgd)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rgd);
    }

    @Override
    public Response rgCommit(RgCommit rgc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rgc);
    }

    @Override
    public Response rgCancelAddStorage(RgCancelAddStorage rcas)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rcas);
    }

    @Override
    public Response rgRebuild(RgRebuild rr)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rr);
    }

    @Override
    public Response rgAddStorage(RgAddStorage ras)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(ras);
    }

    @Override
    public Response rgMemberAdd(RgMemberAdd rma)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rma);
    }

    @Override
    public RgDisplayResponse rgDisplay(RgDisplay rgd)
            throws IOException, ExternalModificationException {
        throw new IOException("Command not implemented");
    }

    @Override
    public Response rgUnmap(RgUnmap rgum)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rgum);
    }

    @Override
    public Response partition(Partition p)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(p);
    }

    @Override
    public Response partitionSplit(PartitionSplit ps)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(ps);
    }

    @Override
    public Response partitionMerge(PartitionMerge pm)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(pm);
    }

    @Override
    public PartitionDisplayResponse partitionDisplay(PartitionDisplay pd)
            throws IOException, ExternalModificationException {
        throw new IOException("Command not implemented");
    }

    @Override
    public Response saveConfiguration(SaveConfiguration sc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(sc);
    }

    @Override
    public Response route(Route r)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(r);
    }

    @Override
    public Response hsAdd(HsAdd hsa)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(hsa);
    }

    @Override
    public Response hsRemove(HsRemove hsr)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(hsr);
    }

    @Override
    public Response rgErase(RgErase re)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(re);
    }

    @Override
    public Response rgHaltConversion(RgHaltConversion rhc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rhc);
    }

    @Override
    public Response rgHaltErase(RgHaltErase rhe)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rhe);
    }

    @Override
    public Response rgHaltRebuild(RgHaltRebuild rhr)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rhr);
    }

    @Override
    public Response rgMemberRemove(RgMemberRemove rmr)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rmr);
    }

    @Override
    public Response rgResumeConversion(RgResumeConversion rrc)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rrc);
    }

    @Override
    public Response rgResumeErase(RgResumeErase rre)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rre);
    }

    @Override
    public Response rgResumeRebuild(RgResumeRebuild rrr)
            throws IOException, ExternalModificationException {
        return sendAsciiCommand(rrr);
    }

    /**
     * Send an ASCII CLI command
     *
     * @param cmd The CLI command
     * @return The CLI response
     * @throws IOException
     */
    protected Response sendAsciiCommand(Command cmd)
            throws IOException {
        // The static overload runs first and throws on a failure status, so createResponse is only
        // reached with text from status 0 or 6. It is given the original command as well, which
        // lets the superclass build the response for that kind of command.
        return super.createResponse(cmd, sendAsciiCommand(spi, cmd.toString()));
    }

    /**
     * Send an ASCII CLI command
     *
     * @param spi The VDA provider implementation
     * @param cmd The CLI command
     * @return The CLI response
     * @throws IOException
     */
    protected static String sendAsciiCommand(VdaProvider spi, String cmd) throws IOException {
        // The same IoctlCliCmd carries the command in and the result text back, so getResult is
        // only read after spi.execute has returned.
        IoctlCliCmd ioctl = new IoctlCliCmd(cmd);

        // Only three outcomes are handled below: 0 returns the result, 6 returns it with a
        // truncation footer, and any other value throws.
        byte status = spi.execute(ioctl);

        // Status 6: the result did not fit.  In this case return the string
        // that was filled but mark it as truncated.
        //
        if (status == 6) {
            String result = ioctl.getResult();
            // The footer adds 40 characters (4 for the first two line breaks, 26 for the marker, 4
            // more for its line breaks and 6 for "Ready."). A result of 1000 characters therefore
            // gets a capacity of 1100, which is enough that the builder never has to grow.
            StringBuilder sb = new StringBuilder(result.length() + 100);
            // The two CRLF pairs leave a blank line between the partial output and the marker, so
            // the marker stands apart from the last line of real output.
            sb.append(result).append("\r\n").append("\r\n");
            sb.append("  *** Output truncated ***").append("\r\n").append("\r\n");
            sb.append("Ready.");
            return sb.toString();
        }

        if (status != 0) {
            // Any other non-zero status, for example 3, becomes a VdaException carrying that byte.
            // Whatever text the ioctl holds is dropped, so callers get either complete text,
            // truncated text or an exception.
            throw new VdaException(status);
        }

        // Status 0 means the whole result fit, so it is returned without any footer.
        return ioctl.getResult();
    }

}
