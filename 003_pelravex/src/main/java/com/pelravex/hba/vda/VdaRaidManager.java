/*
 * Manages RAID groups, hot spares, partitions and LUN mappings on a host adapter whose firmware is
 * driven through a BinaryCLIImpl command channel. newInstance builds the inner manager and gives
 * callers a dynamic proxy implementing RaidManager. Groups return that proxy reference from
 * getManager, and every group or partition argument is checked against it. Each mutating call
 * sends firmware commands and then re-reads group, device and partition state to update the
 * in-memory model. On an ExternalModificationException the code refreshes the disk inventory and
 * either retries the command or, if the command had already returned, only resyncs. Firmware
 * events registered on the first probe drive the same resync paths, and groups with a running
 * operation get a periodic refresh task that cancels itself once the operation stops.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.AbstractRaidManager;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.DeviceManager;
import com.pelravex.vda.LocalHotSpare;
import com.pelravex.vda.Partition;
import com.pelravex.vda.PassthruDevice;
import com.pelravex.vda.RaidGeometry;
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
import java.util.LinkedHashSet;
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
 * Holds only a factory and nested types. It is final, and all RAID behaviour is reached through
 * the RaidManager returned by newInstance.
 */
public final class VdaRaidManager
{
    /**
     * Chooses which interleave list VdaParameters.getSupportedInterleaves offers: _6GB starts at
     * 64K, and any other value, null included, starts at 8K.
     */
    public static enum AdapterType
    {
        _3GB ,
        _6GB ;
    }
    
    /**
     * Builds the inner manager, wraps it in a proxy whose only interface is RaidManager, and
     * stores that proxy back into the delegate before returning. The inner constructor already
     * registers listeners and may set the firmware clock during this call. The type and executor
     * go to the inner manager, and the executor also goes to the handler, from which getExecutor
     * later reads it.
     */
    public static RaidManager newInstance( BinaryCLIImpl cli , AdapterType type , VdaTaskExecutor executor )
    {
        VdaEventRaidManager delegate = new VdaEventRaidManager( cli , type , executor );
        InvocationHandler h = new SynchronizedDelegateHandler( delegate , executor );
        // The proxy is created with the handler class's class loader, so RaidManager must be
        // visible from that loader.
        Object proxy = Proxy.newProxyInstance( h.getClass().getClassLoader() , new Class<?>[]{ RaidManager.class } , h );
        RaidManager manager = (RaidManager)proxy;
        // This assignment must happen before any group is built. VdaRaidGroup copies source into
        // raidManagerProxy, and checkGroup and checkPartition compare identities against it, so a
        // group built while source is null would fail every check.
        delegate.source = manager;
        return manager;
    }
    
    /**
     * Does the real work behind the proxy: it turns RaidManager calls into firmware commands,
     * keeps the inherited group map in step with the firmware, and reacts to firmware and device
     * events. Its public methods are meant to be reached through the proxy, and callers compare
     * group managers against source.
     */
    private static class VdaEventRaidManager extends AbstractRaidManager
    {
        /**
         * The only path to the firmware, and never null: the constructor throws
         * NullPointerException before storing a null.
         */
        private final BinaryCLIImpl cli;
        
        /**
         * The proxy returned by newInstance. It is assigned once, right after construction, and is
         * used for identity checks and to reach the invocation handler in getExecutor.
         */
        private RaidManager source;
        
        /**
         * The same object as the inherited deviceManager, held under its concrete type so the
         * VDA-specific sync, identify and inventory calls can be made without casting each time.
         */
        protected final VdaDeviceManager deviceManager;
        
        /**
         * Null when the firmware lacks TASK_SCHEDULING. getScheduler returns null in that case,
         * and probe skips the schedule refresh.
         */
        protected final VdaTaskScheduler taskScheduler;
        
        /**
         * Keeps one VdaParameters for three seconds after it is stored. For example, parameters
         * cached at 1000 ms expire at 4000 ms: a read at 4000 ms still returns them, because the
         * test is strictly greater, while a read at 4001 ms clears the cache and returns null. The
         * class has no locking of its own.
         */
        private final static class ParameterCache
        {
            /**
             * Zero makes any read before the first store see an expired entry, though cache is
             * null then anyway.
             */
            private transient long expiry = 0l;
            private transient VdaParameters cache = null;
            
            public VdaParameters getParameters()
            {
                // The field is read once into a local, so the expiry test and the returned value
                // use the same reference.
                VdaParameters cache = this.cache;
                if( System.currentTimeMillis() > this.expiry )
                {
                    this.cache = cache = null;
                }
                return cache;
            }
            
            public void cacheParameters( VdaParameters params )
            {
                this.expiry = System.currentTimeMillis() +
                    TimeUnit.SECONDS.toMillis( 3l );
                this.cache = params;
            }
        }
        
        /**
         * A shared scheduler instance. installProbeTask schedules each group's periodic refresh on
         * it.
         */
        private ScheduledExecutor scheduler = ScheduledExecutor.getInstance();
        
        private final Logger logger;
        
        /**
         * May be null, since newInstance passes it through unchecked; it only affects which
         * interleave list is offered.
         */
        private final AdapterType type;
        
        private final ParameterCache parameters = new ParameterCache();
        
        
        /**
         * Java requires the super call first, so VdaDeviceManager.newInstance runs with the cli
         * before the null check here can reject it.
         */
        private VdaEventRaidManager( BinaryCLIImpl cli , AdapterType type , VdaTaskExecutor executor )
        {
            super( VdaDeviceManager.newInstance( cli , executor ) );
            if( cli == null )
            {
                throw new NullPointerException();
            }
            this.cli = cli;
            // The cast holds because super was just given the VdaDeviceManager built in the line
            // above.
            this.deviceManager = (VdaDeviceManager)super.deviceManager;
            this.logger = super.logger;
            this.type = type;
            
            // The capability is read once here, so a scheduler is created or not for the life of
            // this manager.
            if( cli.getCapabilities().isSupported( Capability.TASK_SCHEDULING ) )
            {
                this.taskScheduler = VdaTaskScheduler.newInstance(
                    this.deviceManager , cli , executor );
            }
            else
            {
                this.taskScheduler = null;
            }
            
            // Stops a group's periodic refresh when the group is deleted, or when its operation
            // leaves the OK state. Installing the task again is left to VdaRaidGroup.update.
            this.addRaidGroupListener( new RaidGroupAdapter()
            {
                public void groupDeleted( RaidGroupEvent e )
                {
                    this.cancel( (VdaRaidGroup)e.getGroup() );
                }
                
                public void groupReconfigured( RaidGroupPropertyEvent rgpe )
                {
                    RaidGroup group = rgpe.getGroup();
                    RaidOperation newOp = group.getAttributes().getOperation();
                    RaidOperation oldOp = rgpe.getPreviousState().getOperation();
                    
                    // For example, a rebuild going from OK to HALTED gives wasWorking true and
                    // isWorking false, so the task is cancelled. Going from no operation to OK
                    // changes nothing here.
                    boolean wasWorking = oldOp != null &&
                        oldOp.getState() == RaidOperation.State.OK;
                    boolean isWorking = newOp != null &&
                        newOp.getState() == RaidOperation.State.OK;
                    
                    if( wasWorking && !isWorking )
                    {
                        this.cancel( (VdaRaidGroup)group );
                    }
                }
                
                // cancel(false) lets a refresh already running finish. Clearing the field lets
                // update install a fresh task later, since update only installs when probe is null
                // or done.
                private void cancel( VdaRaidGroup group )
                {
                    System.err.println( "-->> Cleaning up task for " + group.getName() );
                    if( group.probe != null )
                    {
                        group.probe.cancel( false );
                        group.probe = null;
                    }
                }
            });
            
            // Forwards device property changes so the per-mirror-set identify flags on groups
            // follow the identify state of their drives.
            super.deviceManager.addDeviceListener( new DeviceAdapter()
            {
                public void devicePropertiesChanged( DevicePropertyEvent e )
                {
                    VdaEventRaidManager.this.devicePropertiesChanged( e );
                }
            });
                        
            // Runs at construction and again in firmwareReset, so a reset firmware clock gets set
            // again.
            this.fixFirmwareTime();
        }
        
        /**
         * Returns the cached parameters while they are younger than three seconds. Otherwise it
         * loads new ones and caches them, so repeated calls within that window return the same
         * instance.
         */
        public Parameters getParameters()
        {
            VdaParameters params = this.parameters.getParameters();
            if( params == null )
            {
                params = this.loadParameters();
                this.parameters.cacheParameters( params );
            }
            return params;
        }
        
        /**
         * Prefers NVRAM-backed defaults when the firmware supports OEM_CONFIG. Both a read failure
         * and a missing capability are only logged, and the built-in VdaParameters are returned
         * instead, so this never returns null.
         */
        private VdaParameters loadParameters()
        {
            Capabilities cap = this.cli.getCapabilities();
            if( this.cli.getCapabilities().isSupported( Capability.OEM_CONFIG ) )
            {
                try
                {
                    // NvRamParameters is an inner class, so it is created against this manager and
                    // logs through this manager's logger.
                    return  new NvRamParameters( this.cli.getNvRamDefaults() , this , cap );
                }
                catch( IOException e )
                {
                    this.logger.log( Level.WARNING ,
                        "Could not retrieve default parameters from the firmware for this reason: " +
                        e.getMessage() );
                }
            }
            else
            {
                this.logger.log( Level.WARNING ,
                    "The version of firmware does not support the retrieval of the default parameters.  " +
                    "Now returning built-in defaults." );
            }
            return new VdaParameters( this , this.type , cap );
        }
        
        public DeviceManager getDeviceManager()
        {
            // Hands out the device manager's proxy rather than the raw object, matching how this
            // manager itself is exposed.
            return this.deviceManager.getProxy();
        }
        
        /**
         * Starts true so that only the first probe registers the firmware event listener. The
         * atomic getAndSet lets exactly one caller win even if probes overlap.
         */
        private final AtomicBoolean initialProbe = new AtomicBoolean( true );
        
        /**
         * Every call does a full probe with a disk rescan. Only the first call also subscribes to
         * firmware events, so events can only arrive after at least one probe has started.
         */
        public void probe() throws IOException
        {
            //
            // Allow the caller to probe each time, but only register for
            // firmware events on the first probe.
            //
            if( this.initialProbe.getAndSet( false ) )
            {
                // Each firmware event is forwarded to the private handler of the same name on this
                // manager. Those handlers log their own failures rather than throwing.
                this.cli.getEventDispatcher().addVdaListener( new VdaEventDispatcher.VdaEventListener()
                {
                    public void groupUpdated( VdaEventDispatcher.RaidGroupState state )
                    {
                        VdaEventRaidManager.this.groupUpdated( state );
                    }
                    
                    public void disksChanged()
                    {
                        VdaEventRaidManager.this.disksChanged();
                    }
                    
                    public void firmwareReset()
                    {
                        VdaEventRaidManager.this.firmwareReset();
                    }

                    public void lunChanged( VdaEventDispatcher.LunState state )
                    {
                        VdaEventRaidManager.this.lunChanged( state );
                    }

                    public void deviceChanged( Device.Address addr )
                    {
                        VdaEventRaidManager.this.deviceChanged( addr );
                    }
                });
            }
            this.probe( true );
        }
        
        /**
         * Reads state in a fixed order: adapter info, an optional disk scan, the device inventory,
         * all group info, and then each group's partitions. The inventory must come before the
         * groups because updateAllGroups matches member device IDs against it. If the firmware
         * state changes mid-probe, the whole probe restarts without a rescan. The task schedule is
         * refreshed only after a probe that rescanned.
         */
        protected void probe( boolean rescanDisks ) throws IOException
        {
            try
            {
                if( this.cli.getCapabilities().isSupported( Capability.ADAPTER_INFO ) )
                {
                    this.deviceManager.sync( this.cli.getAdapterInfo() );
                }
                
                if( rescanDisks )
                {
                    this.cli.deviceScan();
                }
                VdaDevInfo devices[] = this.deviceManager.refreshDeviceInventory();

                VdaGrpInfo groups[] = this.cli.getAllGroupInfo();
                this.updateAllGroups(groups, devices);
                
                // Calling with the VdaRaidGroup type picks the private overload, so an IOException
                // here propagates as it is, without the partition-specific wrapping.
                for( RaidGroup group : this.groups.values() )
                {
                    this.refreshPartitions( (VdaRaidGroup)group );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING , "State change during probe (" + eme.getMessage() + "), restarting..." );
                // The retry passes false so the disk scan and the schedule refresh are not
                // repeated by the nested call. The outer call still refreshes the schedule
                // afterwards when it was asked to rescan.
                this.probe( false );
            }
            
            if( rescanDisks && this.taskScheduler != null )
            {
                //
                // Resync the task schedule after a full rescan.
                //
                this.taskScheduler.refreshSchedule();
            }
        }
        
        /**
         * Persists the firmware configuration. deleteGroup and autoMap call this after their
         * changes.
         */
        public void save() throws IOException
        {
            this.cli.saveConfiguration();
        }
        
        public TaskScheduler getScheduler()
        {
            return this.taskScheduler == null ?
                null : this.taskScheduler.getProxy();
        }
        
        /**
         * The firmware builds the groups itself, so a probe without a rescan is enough to bring
         * them into the model.
         */
        public void expressSetup( RaidGroup.Type type )
        throws IOException
        {
            this.cli.createQuickRaid( type );
            this.probe( false );
        }
        
        /**
         * Derives the firmware geometry from the requested members. Mirrored types need a mirror
         * width of at least 2, striped types put the per-mirror member count into the stripe
         * width, and other types put it into the span depth. For example, 4 members with mirror
         * width 2 on a striped type give stripes 2 and spans 1, while 3 members on a non-mirrored,
         * non-striped type give spans 3 and stripes 1.
         */
        public RaidGroup createGroup( String name, RaidGeometry geometry,
            Map<Argument, ?> args )
        throws IOException
        {
            // A LinkedHashSet keeps the caller's member order and drops duplicates, so the widths
            // below are computed from distinct devices only.
            Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>( geometry.getNewMembers() );
            RaidGroup.Type type = geometry.getType();
            int mirrors = 1, stripes = 1, spans = 1;

            if( type.isMirrored() )
            {
                mirrors = geometry.getMirrorWidth();
                if( mirrors < 2 )
                {
                    throw new IllegalArgumentException(
                        "Invalid mirror count: " + (mirrors - 1 ) );
                }
            }
            
            if( type.isStriped() )
            {
                // Integer division: 5 members with mirror width 2 give a stripe width of 2.
                stripes = devs.size() / mirrors;
            }
            else
            {
                spans = devs.size() / mirrors;
            }

            VdaGrpInfo grpInfo = new VdaGrpInfo( name );
            grpInfo.setType( type );
            grpInfo.setInterleave( geometry.getInterleave() );
            grpInfo.setBlockSize( geometry.getBlockSize() );
            grpInfo.setSpanDepth( spans );
            grpInfo.setStripeWidth( stripes );
            grpInfo.setMirrorWidth( mirrors );
            Argument arg = Argument.FEATURE_SET;
            // The FEATURE_SET entry is cast without a check, and a map without that key passes
            // null here.
            grpInfo.setFeaturesWithoutMask( (Set<RaidGroup.Feature>)args.get( arg ) );
            if( geometry.isSsdMedia() )
            {
                // Overprovisioning is sent only for SSD geometries and is narrowed to a byte.
                grpInfo.setOverprovision( (byte)geometry.getOverProvision() );
            }
            // Goes to the private overload, which creates the group in the firmware, adds the
            // members, commits, and may start a rebuild.
            return this.createGroup( grpInfo , devs , args );
        }
        
        /**
         * If the firmware delete throws, the group stays in the model. Otherwise it is removed
         * locally before the configuration is saved, and removeGroup resyncs the former member and
         * local spare devices.
         */
        public void deleteGroup( RaidGroup group ) throws IOException
        {
            this.checkGroup( group );
            
            //
            // The group is no longer usable once deleted in the firmware,
            // so it is removed from the application right away.
            //
            this.cli.rgDelete( group );
            this.removeGroup( group );
            this.save();
        }
        
        /**
         * Adds storage in the firmware with the geometry's expansion mode, then adds the new
         * members and commits, the same three steps migrate uses. A null expansion mode means the
         * change is not possible and is reported as an IOException. An invalid group is rejected
         * with IllegalArgumentException.
         */
        public void addCapacity( RaidGroup group , RaidGeometry geometry ,
                                 Map<Argument, ?> args )
        throws IOException
        {
            Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>( geometry.getNewMembers() );
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                throw new IllegalArgumentException();
            }
            
            RaidGroup.Type type = group.getAttributes().getType();
            RaidGroup.Type mode = geometry.getExpansionMode();
            if( mode == null )
            {
                throw new IOException( "Adding capacity to " + type + " groups is not supported" );
            }
            VdaRaidGroup vdaGroup = (VdaRaidGroup)group;
            this.cli.rgAddStorage( group , mode );
            this.addMembers( vdaGroup , devs );

            this.commit( vdaGroup , args );
        }
        
        /**
         * Identical in sequence to addCapacity. The target type only appears in the error message
         * when no expansion mode exists.
         */
        public void migrate( RaidGroup group , RaidGeometry geometry ,
                             Map<Argument, ?> args)
        throws IOException
        {
            Set<BlockDevice> devs = new LinkedHashSet<BlockDevice>( geometry.getNewMembers() );
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                throw new IllegalArgumentException();
            }

            RaidGroup.Type newType = geometry.getType();
            RaidGroup.Type mode = geometry.getExpansionMode();
            if( mode == null )
            {
                throw new IOException( "Migrating from " + group.getAttributes().getType() +
                    " to " + newType + " is not supported" );
            }
            VdaRaidGroup vdaGroup = (VdaRaidGroup)group;
            this.cli.rgAddStorage( group , mode );
            this.addMembers( vdaGroup , devs );
            
            this.commit( vdaGroup , args );
        }
        
        /**
         * Does nothing for an invalid group. If the firmware state changes underneath, it
         * refreshes the disk inventory and starts the whole rebuild again.
         */
        public void rebuild( RaidGroup group ) throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            try
            {
                this.cli.rebuild( group );
                this.refresh( (VdaRaidGroup)group );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while starting rebuild on \"" +
                    group.getName() + "\".  Reprobing.", eme );
                this.refreshDiskInventory();
                
                //
                // Restart.
                //
                this.rebuild( group );
            }
        }
        
        /**
         * grpInfo tells where an external modification struck. If it is still null, the firmware
         * rebuild call itself failed, so the request is repeated. If it was set, the firmware
         * already accepted the replacement, so only the group is resynced with the fresh
         * inventory.
         */
        public void rebuild( RaidMember member, BlockDevice device ) throws IOException
        {
            RaidGroup group = member.getGroup();
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.rebuild( member , device );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while starting member replacement on \"" +
                    group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devs[] = this.refreshDiskInventory();
                
                if( grpInfo == null )
                {
                    //
                    // Restart.
                    //
                    this.rebuild( member , device );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devs );
                }
            }
        }
        
        /**
         * REBUILD and ERASE have dedicated firmware commands and are followed by one requery
         * below. Write pattern, conversion and initialization cannot be started here and throw.
         * Any other type goes through the generic start command, which refreshes the group itself
         * and so returns early.
         */
        public void startOp( RaidGroup group , RaidOperation.Type op ) throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            switch( op )
            {
            case REBUILD:
                this.rebuild( group );
                break;
            case ERASE:
                this.cli.rgErase( group );
                break;
            case WRITE_PATTERN:
                throw new IOException( "Starting a write pattern is not supported" );
            case CONVERT:
                throw new IOException( "Conversion cannot be started directly" );
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                throw new IOException( "Initialization cannot be started directly" );
            default:
                this.newStartOperation( group , op );
                return;
            }
            this.refresh( (VdaRaidGroup)group );
        }
        
        /**
         * Each known operation type has its own halt command followed by a requery; other types
         * use the generic pause command, which refreshes the group itself.
         */
        public void haltOp( RaidGroup group , RaidOperation.Type op ) throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            switch( op )
            {
            case REBUILD:
                this.cli.rgHaltRebuild( group );
                break;
            case ERASE:
                this.cli.rgHaltErase( group );
                break;
            case WRITE_PATTERN:
                this.cli.rgHaltWritePattern( group );
                break;
            case CONVERT:
                this.cli.rgHaltConversion( group );
                break;
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                this.cli.rgHaltInitialization( group );
                break;
            default:
                this.newHaltOperation( group , op );
                return;
            }
            this.refresh( (VdaRaidGroup)group );
        }
        
        /**
         * Mirrors haltOp with the matching resume commands, and the generic resume path for types
         * without one.
         */
        public void resumeOp( RaidGroup group , RaidOperation.Type op ) throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            switch( op )
            {
            case REBUILD:
                this.cli.rgResumeRebuild( group );
                break;
            case ERASE:
                this.cli.rgResumeErase( group );
                break;
            case WRITE_PATTERN:
                this.cli.rgResumeWritePattern( group );
                break;
            case CONVERT:
                this.cli.rgResumeConversion( group );
                break;
            case INIT_ADVANCED:
            case INIT_EXPRESS:
                this.cli.rgResumeIntialization( group );
                break;
            default:
                this.newResumeOperation( group , op );
                return;
            }
            this.refresh( (VdaRaidGroup)group );
        }
        
        /**
         * The firmware may or may not return the new group state. When it does, that state is
         * applied directly; otherwise the group is queried by name. If an external modification is
         * detected anywhere in the try block, the disk inventory is refreshed and the cancel is
         * issued again.
         */
        public void cancelOp( RaidGroup group , RaidOperation.Type op ) throws IOException
        {
            this.checkGroup( group );

            if( !group.isValid() )
            {
                return;
            }

            try
            {
                VdaGrpInfo grpInfo = this.cli.cancel( group , op );

                if( grpInfo != null )
                {
                    this.refresh( (VdaRaidGroup)group , grpInfo );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while cancelling " + op +
                    " on \"" + group.getName() + "\".  Reprobing.", eme );
                this.refreshDiskInventory();

                //
                // Start again.
                //
                this.cancelOp( group , op );
            }
        }
        
        /**
         * Uses the same split as the member rebuild: a failure before the firmware returns repeats
         * the request, and a failure after it only resyncs the group.
         */
        public void setFeatures( RaidGroup group , Set<RaidGroup.Feature> features,
                                 Map<Argument,?> args )
        throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }

            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.setFeatures( group , features , args );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while setting features on \"" + group.getName() +
                    "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( grpInfo == null )
                {
                    this.setFeatures( group , features, args );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devices );
                }
            }
        }
        
        /**
         * Turns identify on or off for the whole group in the firmware, using the same
         * retry-or-resync split on external modification.
         */
        public void identify( RaidGroup group , boolean on ) throws IOException
        {
            this.checkGroup( group );
            
            if( !group.isValid() )
            {
                return;
            }
            
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.identify( group , on );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while identifying \"" +
                    group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( grpInfo == null )
                {
                    this.identify( group , on );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devices );
                }
            }
        }
        
        /**
         * Mirror sets are numbered from zero but reported from one in messages. With a mirror
         * width of 2, only sets 0 and 1 exist, and a request for set 2 fails as set 3. Members
         * without a device are skipped, and if none of the set's members has a device, the call
         * fails after doing nothing.
         */
        public void identify( RaidGroup group , int mirror , boolean on )
        throws IOException
        {
            this.checkGroup( group );
            if( !group.isValid() )
            {
                return;
            }
            RaidGroup.Attributes attrs = group.getAttributes();
            if( mirror >= attrs.getMirrorWidth() )
            {
                throw new IOException( "Mirror set " + ( mirror + 1 ) +
                    " does not exist on " + group.getName() );
            }
            
            boolean present = false;
            for( RaidMember m : group.getMembers() )
            {
                BlockDevice dev = m.getDevice();
                if( dev == null )
                {
                    continue;
                }
                // Each present drive in the set is switched on its own; the group's set-level flag
                // then follows through devicePropertiesChanged.
                if( VdaRaidGroup.VdaRaidMember.getMirrorSet( m ) == mirror )
                {
                    present = true;
                    this.deviceManager.identify( dev , on );
                }
            }
            
            if( !present )
            {
                throw new IOException( "None of the disks in mirror set " +
                    ( mirror + 1 ) + " are present" );
            }
        }
        
        /**
         * Compares by identity with the proxy, so a group from another manager, or one built
         * before source was set, is rejected. A null group throws NullPointerException from the
         * getManager call.
         */
        protected void checkGroup( RaidGroup group )
        throws IllegalArgumentException
        {
            if( group.getManager() != this.source )
            {
                throw new IllegalArgumentException( "The RAID group is not controlled by this manager" );
            }
        }
        
        /**
         * Same identity rule as checkGroup, reached through the partition's group.
         */
        protected void checkPartition( Partition partition )
        throws IllegalArgumentException
        {
            if( partition.getGroup().getManager() != this.source )
            {
                throw new IllegalArgumentException(
                        "The partition is not controlled by this manager" );
            }
        }
        
        /**
         * Creates the group in the firmware, adds its members and commits. It starts a rebuild
         * only when the commit reported no initialization and the new group is a degraded parity
         * type. A failure while reading partitions afterwards is only logged, because the group
         * already exists by then.
         */
        private VdaRaidGroup createGroup( VdaGrpInfo vdaGrpInfo , Set<BlockDevice> devs,
                                          Map<Argument,?> args )
        throws IOException
        {
            VdaRaidGroup group = this.createGroup( vdaGrpInfo );
            this.addMembers( group , devs );
            boolean initializing = this.commit( group , args );
            RaidGroup.Attributes attrs = group.getAttributes();
            if( !initializing && attrs.getStatus() == RaidGroup.Status.DEGRADED &&
                attrs.getType().hasParity() )
            {
                this.rebuild( group );
            }
            try
            {
                this.refreshPartitions( group );
            }
            catch( IOException ioe )
            {
                this.logger.log( Level.WARNING , "Unable to resync partitions after creating " +
                    group.getName() , ioe );
            }
            return group;
        }
        
        /**
         * An external modification during the firmware create refreshes the disk inventory and
         * sends the same create again. The local group object is added to the model only after the
         * firmware returns its info.
         */
        private VdaRaidGroup createGroup( VdaGrpInfo create ) throws IOException
        {
            try
            {
                VdaGrpInfo result = this.cli.rgCreate( create );
                VdaRaidGroup group = new VdaRaidGroup( this , result );
                this.addGroup( group );
                return group;
            }
            catch( ExternalModificationException eme )
            {
                //
                // Resync the inventory and try again.
                //
                this.logger.log( Level.WARNING , "Modification detected during group create.  Reprobing." , eme );
                this.refreshDiskInventory();
                return this.createGroup( create );
            }
        }
        
        /**
         * The local member list is filled only after the firmware accepts the members, so a failed
         * firmware call leaves the model unchanged before the retry.
         */
        private void addMembers( VdaRaidGroup vdaGroup , Set<BlockDevice> devs )
        throws IOException
        {
            try
            {
                this.cli.rgAddMembers( vdaGroup , devs );
                vdaGroup.addMembers( devs.toArray( new BlockDevice[ devs.size() ] ) );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while adding members to \"" +
                    vdaGroup.getName() + "\".  Reprobing.", eme );
                this.refreshDiskInventory();
                
                //
                // Start again.
                //
                this.addMembers( vdaGroup , devs );
            }
        }

        /**
         * The INITIALIZATION argument may be absent, in which case null is sent. If an external
         * modification hits the commit, the commit is repeated after refreshing the inventory. A
         * failure while resyncing afterwards is logged and does not change the returned flag.
         */
        private boolean commit( VdaRaidGroup group , Map<Argument,?> args )
        throws IOException
        {
            VdaGrpInfo committed = null;
            RaidGroup.Initialization init = (RaidGroup.Initialization)args.get( Argument.INITIALIZATION );
            try
            {
                committed = this.cli.rgCommit( group , init );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while committing \"" +
                    group.getName() + "\".  Reprobing.", eme );
                this.refreshDiskInventory();
                
                //
                // Restart.
                //
                return this.commit( group , args );
            }
            
            try
            {
                this.refreshAll( group , committed );
            }
            catch( IOException ioe )
            {
                this.logger.log( Level.WARNING , "An exception occurred syncing the state after committing \"" +
                    group.getName() + "\".", ioe );
            }
            
            // True when the committed group info carries a rebuild type, or, when the commit
            // returned no group info, when the refreshed group has an operation. Callers read this
            // as an initialization in progress.
            return committed != null ? committed.getRebuildType() != null :
                group.getAttributes().getOperation() != null;
        }
        
        /**
         * Brings in a group the firmware reports but the model lacks. With members null, the group
         * is refreshed from device info fetched for its member IDs. With a device array, the group
         * is updated directly from it. An external modification while reading the group restarts
         * the scan with a fresh inventory; one during the update only resyncs.
         */
        private void scanNew( String groupName, VdaDevInfo[] members ) throws IOException
        {
            VdaRaidGroup group = null;
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.getGroupInfo( groupName );
                group = new VdaRaidGroup( this , grpInfo );
                this.addGroup( group );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resyncing the state of \"" +
                    groupName + "\".  Reprobing.", eme );
                members = this.refreshDiskInventory();
                this.scanNew( groupName , members );
                return;
            }
            
            try
            {
                if( members == null )
                {
                    this.refresh( group , grpInfo );
                }
                else
                {
                    group.update( grpInfo , members );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resyncing the state of \"" +
                    group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                this.refresh( group , devices );
            }
        }
        
        /**
         * The generic start path used by startOp for types without a dedicated command. It follows
         * the same retry-or-resync split on grpInfo.
         */
        private void newStartOperation( RaidGroup group , RaidOperation.Type op )
        throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.start( group , op );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while starting the " + op +
                    " on \"" + group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( grpInfo == null )
                {
                    this.newStartOperation( group , op );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devices );
                }
            }
        }
        
        /**
         * The generic halt path for haltOp, issuing the firmware pause command with the same
         * retry-or-resync split.
         */
        private void newHaltOperation( RaidGroup group , RaidOperation.Type op )
        throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.pause( group , op );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while halting the " + op +
                    " on \"" + group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( grpInfo == null )
                {
                    this.newHaltOperation( group , op );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devices );
                }
            }
        }
        
        /**
         * The generic resume path for resumeOp, with the same retry-or-resync split.
         */
        private void newResumeOperation( RaidGroup group , RaidOperation.Type op )
        throws IOException
        {
            VdaGrpInfo grpInfo = null;
            try
            {
                grpInfo = this.cli.resume( group , op );
                this.refresh( (VdaRaidGroup)group , grpInfo );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resuming the " + op +
                    " on \"" + group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( grpInfo == null )
                {
                    this.newResumeOperation( group , op );
                }
                else
                {
                    this.refresh( (VdaRaidGroup)group , devices );
                }
            }
        }

        /**
         * Queries the group by name and applies it through the overload that fetches device info
         * for the member IDs.
         */
        private void refresh( VdaRaidGroup group ) throws IOException
        {
            try
            {
                this.refresh( group , this.cli.getGroupInfo( group.getName() ) );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resyncing the state of \"" +
                    group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                this.refresh( group , devices );
            }
        }
        
        /**
         * Applies fresh group info against a caller-supplied device array. After an external
         * modification it refreshes the inventory and tries again with the new array.
         */
        private void refresh( VdaRaidGroup group , VdaDevInfo devices[] ) throws IOException
        {
            try
            {
                group.update( this.cli.getGroupInfo( group.getName() ) , devices );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resyncing the state of \"" +
                    group.getName() + "\".  Reprobing.", eme );
                devices = this.refreshDiskInventory();
                this.refresh( group , devices );
            }
        }
        
        private void refresh( VdaRaidGroup group , VdaGrpInfo grpInfo )
        throws IOException , ExternalModificationException
        {
            //
            // Refresh the group with device info covering both its current
            // members and the members reported in the group info.
            //
            Set<Integer> deduped = new LinkedHashSet<Integer>();
            // Starts from the devices the model currently links, so old members that the firmware
            // no longer lists still get fresh device info and can change their usage.
            for( RaidMember rm : group.getMembers() )
            {
                BlockDevice dev = rm.getDevice();
                if( dev != null )
                {
                    deduped.add( dev.getDeviceID() );
                }
            }
            // Entries of -1 and -2 are not device IDs (update maps them to UNAVAILABLE and
            // UNKNOWN), so they are skipped. For example, current devices 3 and 4 plus entries 4,
            // -1 and 7 give the IDs 3, 4 and 7.
            for( short i : grpInfo.getMembers() )
            {
                if( i != -1
                        && i != -2 )
                {
                    deduped.add( (int)i );
                }
            }
            // Copies the ordered set into the int array getDevInfo takes; current members come
            // first, then IDs new in the group info.
            int indices[] = new int[deduped.size()];
            {
                int idx = 0;
                for( int val : deduped )
                {
                    indices[idx++] = val;
                }
            }
            VdaDevInfo members[] = this.cli.getDevInfo( indices );
            // The device manager must be synced before the update, because update resolves each
            // member ID through VdaDeviceManager.getDevice.
            this.deviceManager.sync( members );
            group.update( grpInfo , members );
        }
        
        /**
         * Re-reads every group against a device array, and restarts with a fresh inventory when
         * the firmware changes during the read.
         */
        private void refreshAllGroups( VdaDevInfo devices[] ) throws IOException
        {
            try
            {
                this.updateAllGroups( this.cli.getAllGroupInfo() , devices );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                        "An external modification was detected while reprobing the RAID groups.  Reprobing.", eme );
                devices = this.refreshDiskInventory();
                this.refreshAllGroups( devices );
            }
        }
        
        /**
         * Uses the supplied group info when present and queries it otherwise, then always re-reads
         * partitions. A partition failure propagates to the caller.
         */
        private void refreshAll( VdaRaidGroup group , VdaGrpInfo grpInfo )
        throws IOException
        {
            try
            {
                if( grpInfo == null )
                {
                    this.refresh( group );
                }
                else
                {
                    this.refresh( group , grpInfo );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while resyncing the state of \"" +
                    group.getName() + "\".  Reprobing.", eme );
                VdaDevInfo devices[] = this.refreshDiskInventory();
                this.refresh( group , devices );
            }
            this.refreshPartitions( group );
        }
        
        /**
         * Collects the group's linked devices and the hot spares local to it before removing the
         * group, then re-reads each of those devices so their usage matches the firmware. It
         * returns a fresh inventory only when an external modification interrupted that re-read,
         * and null otherwise, so callers such as disksChanged can swap in the newer array.
         */
        private VdaDevInfo[] removeGroup( RaidGroup group )
        {
            List<BlockDevice> backing = new ArrayList<BlockDevice>();
            for( RaidMember member : group.getMembers() )
            {
                BlockDevice dev = member.getDevice();
                if( dev != null )
                {
                    backing.add( dev );
                }
            }
            for( BlockDevice dev : this.getHotSpares() )
            {
                // Only spares whose usage is a LocalHotSpare naming this group are included;
                // global spares stay as they are.
                BlockDevice.Usage u = dev.getUsage();
                if( u instanceof LocalHotSpare &&
                    group.getName().equals(
                        ( (LocalHotSpare)u ).getGroupName() ) )
                {
                    backing.add( dev );
                }
            }
            
            super.removeGroup( group.getName() );
            
            try
            {
                // One device per firmware query. The first IOException ends the loop, so later
                // devices keep their old state.
                for( BlockDevice dev : backing )
                {
                    this.deviceManager.sync( this.cli.getDeviceInfo( dev ) );
                }
            }
            catch( IOException ioe )
            {
                this.logger.log( Level.WARNING , "Unable to refresh device after removing \"" +
                    group.getName() + "\"" , ioe );
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while updating old members of \"" +
                    group.getName() + "\".  Reprobing.", eme );
                try
                {
                    return this.refreshDiskInventory();
                }
                catch( IOException ioe )
                {
                    this.logger.log( Level.WARNING , "Unable to refresh device after clearing \"" +
                        group.getName() + "\"" , ioe );
                }
            }

            return null;
        }
        
        public Set<BlockDevice> getHotSpares()
        {
            return this.deviceManager.getHotSpares();
        }
        
        /**
         * A null group makes the spares global, because the firmware gets a null name. The devices
         * are marked locally only after the firmware accepts them, and an external modification
         * repeats the whole request.
         */
        public void addHotSpares( RaidGroup group , Set<BlockDevice> devs ) throws IOException
        {
            String name = null;
            if( group != null )
            {
                this.checkGroup( group );
                name = group.getName();
            }
            try
            {
                this.cli.addHotSpares( name , devs );
                for( BlockDevice dev : devs )
                {
                    VdaDeviceManager.markHotSpare( dev , name );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while adding to the hot spare pool.  Reprobing.", eme );
                this.refreshDiskInventory();
                
                //
                // Restart.
                //
                this.addHotSpares( group , devs );
            }
        }
        
        public void removeHotSpares( Set<BlockDevice> devs ) throws IOException
        {
            // containsAll is true for an empty set, so an empty request goes on to the firmware.
            if( !this.getHotSpares().containsAll( devs ) )
            {
                throw new IllegalArgumentException( "Only hot spare devices can be removed" );
            }
            this.removeHotSparesImpl( devs );
        }
        
        private void removeHotSparesImpl( Set<BlockDevice> devs ) throws IOException
        {
            try
            {
                this.cli.removeHotSpares( devs );
                for( BlockDevice dev : devs )
                {
                    VdaDeviceManager.markUnallocated( dev );
                }
            }
            catch( ExternalModificationException eme )
            {
                this.logger.log( Level.WARNING ,
                    "An external modification was detected while removing hot spares.  Reprobing.", eme );
                this.refreshDiskInventory();
                
                //
                // Restart.
                //
                this.removeHotSparesImpl( devs );
            }
        }
        
        /**
         * Clears every spare in the firmware with one command, then marks each device the model
         * lists as a spare as unallocated. This path has no external-modification retry.
         */
        public void removeAllHotSpares() throws IOException
        {
            this.cli.removeAllHotSpares();
            
            for( BlockDevice dev : this.getHotSpares() )
            {
                VdaDeviceManager.markUnallocated( dev );
            }
        }
        
        /**
         * Rejects foreign partitions first, then always fails, since merging is not offered.
         */
        public void mergePartition( Partition partition , int count )
        throws IOException
        {
            this.checkPartition( partition );
            throw new IOException( "Unsupported operation" );
        }
        
        /**
         * After the firmware split, the partition list is re-read, and the new piece is taken as
         * the entry immediately after the original in the refreshed list.
         */
        public Partition splitPartition( Partition partition , long capacity )
        throws IOException
        {
            this.checkPartition( partition );
            RaidGroup group = partition.getGroup();
            
            this.cli.splitPartition( partition , capacity );
            this.refreshPartitions( group );
            
            List<? extends Partition> partitions = group.getPartitions();
            return partitions.get( partitions.indexOf( partition ) + 1 );
        }
        
        /**
         * Returns the entries from just after the original up to start + count - 1, exclusive. For
         * example, a partition at position 2 with count 3 gives positions 3 and 4.
         */
        public List<Partition> splitPartition( Partition partition , int count )
        throws IOException
        {
            this.checkPartition( partition );
            
            RaidGroup group = partition.getGroup();
            this.cli.splitPartition( partition, count );
            this.refreshPartitions( partition.getGroup() );
            
            List<? extends Partition> partitions = group.getPartitions();
            int start = partitions.indexOf( partition ) + 1;
            return new ArrayList<Partition>( partitions.subList( start , start + count - 1 ) );
        }
        
        /**
         * Called with the RaidGroup static type, as by the split methods, this overload wraps a
         * failure in an IOException that says the firmware step succeeded. Callers holding a
         * VdaRaidGroup bind to the private overload instead and get the raw exception.
         */
        private void refreshPartitions( RaidGroup group ) throws IOException
        {
            try
            {
                this.refreshPartitions( (VdaRaidGroup)group );
            }
            catch( IOException ioe )
            {
                IOException e = new IOException( "The partition operation on \"" +
                    group.getName() + "\" succeeded, but an error occurred " +
                    "updating the application state." );
                e.initCause( ioe );
                throw e;
            }
        }
        
        private void refreshPartitions( VdaRaidGroup group ) throws IOException
        {
            // Replaces the group's partitions with the complete list the firmware returns for it.
            group.update( this.cli.getAllPartitionInfo( group ) );
        }
        
        /**
         * Lets the firmware map partitions itself, saves the result, then re-reads every group's
         * partitions so local LUNs match.
         */
        public void autoMap() throws IOException
        {
            this.cli.autoMap();
            this.save();
            
            for( RaidGroup group : this.groups.values() )
            {
                this.refreshPartitions( (VdaRaidGroup)group );
            }
        }
        
        /**
         * An invalid partition returns null without touching the firmware. Otherwise the local
         * mapping is created only after the firmware map command returns.
         */
        public RaidLun map( Partition partition , int target, int lun )
        throws IOException
        {
            this.checkPartition( partition );
            if( !partition.isValid() )
            {
                //
                // For now, just do nothing.
                //
                return null;
            }
            this.cli.map( partition , target , lun );
            return ( (VdaRaidGroup.VdaPartition)partition ).map( target , lun );
        }
        
        /**
         * An invalid LUN is ignored. A firmware error with code -98 does not stop the local unmap,
         * and any other VdaException is rethrown before the local state changes.
         */
        public void unmap( RaidLun lun ) throws IOException
        {
            Partition p = lun.getPartition();
            if( !lun.isValid() )
            {
                //
                // For now, just do nothing.
                //
                return;
            }
            
            try
            {
                this.cli.unmap( p );
            }
            catch( VdaException ve )
            {
                //
                // An error code of -98 is tolerated here.
                //
                if( ve.getCode() != -98 )
                {
                    throw ve;
                }
            }
            ( (VdaRaidGroup.VdaPartition)p ).unmap();
        }
        
        public void unmap( RaidGroup group ) throws IOException
        {
            throw new IOException( "Unsupported operation" );
        }
        
        public void unmapAll() throws IOException
        {
            throw new IOException( "Unsupported operation" );
        }
        
        /**
         * Routes the base class's request to the static device-manager helper.
         */
        protected void markUnallocated( BlockDevice device )
        {
            VdaDeviceManager.markUnallocated( device );
        }
        
        /**
         * Makes the model match the firmware's group list. For example, local groups A and B with
         * firmware groups B and C update B, create C and remove A. The work goes through a copy of
         * the map, so adding and removing groups does not disturb the iteration.
         */
        private void updateAllGroups( VdaGrpInfo grpInfos[] , VdaDevInfo devices[] )
        {
            Map<String,RaidGroup> remaining = new HashMap<String, RaidGroup>( this.groups );
            for( VdaGrpInfo grpInfo : grpInfos )
            {
                VdaRaidGroup group = (VdaRaidGroup)remaining.remove( grpInfo.getName() );
                if( group == null )
                {
                    group = new VdaRaidGroup( this , grpInfo );
                    this.addGroup( group );
                }
                assert group.isValid();
                group.update( grpInfo , devices );
            }
            if( remaining.size() > 0 )
            {
                for( RaidGroup group : remaining.values() )
                {
                    this.removeGroup( group );
                }
            }
        }
        
        /**
         * A full inventory re-read, used after every external modification. The returned array is
         * what the retry paths pass on to group updates.
         */
        private VdaDevInfo[] refreshDiskInventory() throws IOException
        {
            return this.deviceManager.refreshDeviceInventory();
        }
        
        /**
         * Reaches the executor through the proxy's handler. This needs source to be the proxy
         * built by newInstance; any other handler type causes a ClassCastException.
         */
        private VdaTaskExecutor getExecutor()
        {
            InvocationHandler h = Proxy.getInvocationHandler( this.source );
            return ( (SynchronizedDelegateHandler)h ).getExecutor();
        }
        
        /**
         * Keeps each mirror set's identify flag in line with its drives, and reacts only when a
         * drive's identify state flips. A drive starting to identify sets the flag only if every
         * member of its set is identifying or has no device. A drive stopping clears the flag. For
         * example, in a set with drives X and Y, X starting leaves the flag off, and Y starting
         * too turns it on.
         */
        private void devicePropertiesChanged( DevicePropertyEvent e )
        {
            Device.Attributes old = e.getPreviousState();
            Device.Attributes cur = e.getNewState();
            boolean wasIdent = old.isIdentifying();
            boolean isIdent = cur.isIdentifying();
            
            if( wasIdent != isIdent )
            {
                //
                // One of the devices is changing it's identify state.
                //
                Device d = e.getDevice();
                // Passthrough devices and non-block devices are skipped, since only RAID members
                // map to a mirror set.
                if( d instanceof BlockDevice && !( d instanceof PassthruDevice ) )
                {
                    BlockDevice.Usage usage = ( (BlockDevice)d ).getUsage();
                    if( usage instanceof RaidMember )
                    {
                        VdaRaidGroup group = (VdaRaidGroup)( (RaidMember)usage ).getGroup();
                        RaidMember member = (RaidMember)usage;
                        int mirror = VdaRaidGroup.VdaRaidMember.getMirrorSet( member );
                        //
                        // Keep the identify state of the member's mirror set
                        // coherent with the identify states of its drives.
                        //
                        boolean setIdent = group.getAttributes().isIdentifying( mirror );
                        
                        if( !setIdent && isIdent )
                        {
                            //
                            // Promote the identify state to the mirror set if all of its
                            // present member drives are identifying.
                            //
                            setIdent = true;
                            for( RaidMember m : group.getMembers() )
                            {
                                if( VdaRaidGroup.VdaRaidMember.getMirrorSet( m ) != mirror )
                                {
                                    continue;
                                }
                                BlockDevice blkdev = m.getDevice();
                                setIdent &= ( blkdev == null ||
                                    blkdev.getAttributes().isIdentifying() );
                            }
                            if( setIdent )
                            {
                                group.setIdentifying( mirror , true );
                            }
                        }
                        else if( setIdent && !isIdent )
                        {
                            group.setIdentifying( mirror , false );
                        }
                    }
                }
            }
        }
        
        /**
         * Rescans disks while a temporary listener records which groups had members added or
         * changed. If any device turns out to belong to a group not yet linked, every group is
         * resynced instead. A group the firmware no longer knows, reported as error code -120, is
         * removed. Other IOExceptions are logged. The finally block always removes the listener.
         */
        private void disksChanged()
        {
            // Single-element array and final set so the anonymous listener can write results that
            // this method reads afterwards.
            final boolean scanGroups[] = new boolean[]{ false };
            final HashSet<VdaRaidGroup> changed = new HashSet<VdaRaidGroup>();
            BlockDeviceListener dl = new BlockDeviceAdapter()
            {
                public void deviceAdded( BlockDeviceEvent e ) 
                {
                    this.process( e.getDevice().getUsage() );
                }
                
                public void deviceUsageChanged( BlockDeviceUsageChangeEvent e )
                {
                    this.process( e.getOldUsage() );
                    this.process( e.getNewUsage() );                    
                }
                
                private void process( BlockDevice.Usage use )
                {
                    if( use instanceof VdaRaidGroup.VdaRaidMember )
                    {
                        RaidGroup group = ( (VdaRaidGroup.VdaRaidMember)use ).getGroup();
                        changed.add( (VdaRaidGroup)group );
                    }
                    else
                    {
                        BlockDevice dev = use.getDevice();
                        if( dev != null && VdaDeviceManager.isUnlinkedRaidMember( dev ) )
                        {
                            scanGroups[0] = true;
                            // Once a full resync is chosen, further events do not matter, so the
                            // listener detaches itself early; the later removal in finally has
                            // nothing left to remove.
                            VdaEventRaidManager.this.deviceManager.removeBlockDeviceListener( this );
                        }
                    }
                }
            };
            this.deviceManager.addBlockDeviceListener( dl );
            try
            {
                this.cli.deviceScan();
                VdaDevInfo devices[] = this.refreshDiskInventory();
                if( !scanGroups[0] )
                {
                    for( VdaRaidGroup group : changed )
                    {
                        try
                        {
                            // Each changed group is updated against the same inventory, unless a
                            // removal returned a newer one.
                            this.refresh( group , devices );
                        }
                        catch( VdaException ve )
                        {
                            if( ve.getCode() == -120 )
                            {
                                //
                                // The group no longer exists, so drop it.
                                //
                                VdaDevInfo newDevs[] = this.removeGroup( group );
                                if( newDevs != null )
                                {
                                    devices = newDevs;
                                }
                            }
                            else
                            {
                                throw ve;
                            }
                        }
                    }
                }
                else
                {
                    //
                    // A device belongs to a RAID group that is not linked yet,
                    // so resync all of the groups.
                    //
                    this.refreshAllGroups( devices );
                }
            }
            catch( IOException ioe )
            {
                super.logger.log( Level.WARNING , "Unable to resync with disk inventory change." , ioe );
            }
            finally
            {
                this.deviceManager.removeBlockDeviceListener( dl );
            }
        }
        
        /**
         * Re-reads one device by address; a failure is logged rather than passed to the event
         * source.
         */
        public void deviceChanged( Device.Address addr )
        {
            try
            {
                this.deviceManager.updateDevice( addr );
            }
            catch( IOException ioe )
            {
                this.logger.log( Level.WARNING , "Unable to refresh the device " + addr + ".", ioe );
            }
        }
        
        /**
         * Sets the clock before probing, then runs a full probe with a rescan; the listener is not
         * registered again, since this private overload skips that step.
         */
        private void firmwareReset()
        {
            this.fixFirmwareTime();
            try
            {
                this.probe( true );
            }
            catch( IOException ioe )
            {
                super.logger.log( Level.WARNING , "Unable to refresh configuration after firmware reset." , ioe );
            }
        }
        
        /**
         * Ignores passthrough LUNs. For a discovered LUN, it looks for a local partition already
         * mapped at that target and LUN, and stops if the firmware confirms that exact mapping for
         * that partition index. Otherwise it re-reads partitions for every group. For a lost LUN,
         * matching partitions are unmapped locally only, without a firmware command.
         */
        public void lunChanged( VdaEventDispatcher.LunState state )
        {
            String msg = String.format(
                "Got logical unit event for %d:%d.... events: %s, state %s%n" ,
                state.getTarget() ,
                state.getLun() ,
                state.getEvents(),
                state.getState()
            );
            this.logger.info( msg );
            
            if( state.getEvents().contains( VdaEventDispatcher.LunState.Event.PASSTHROUGH ) )
            {
                //
                // Passthrough logical units are not tracked here, so just return.
                //
                return;
            }
            
            if( state.getEvents().contains( VdaEventDispatcher.LunState.Event.DISCOVERED ) )
            {
                Partition source = null;
                for( RaidGroup group : this.groups.values() )
                {
                    for( Partition p : group.getPartitions() )
                    {
                        RaidLun lun = p.getLun();
                        if( lun != null &&
                                lun.getTarget() == state.getTarget() &&
                                lun.getValue() == state.getLun() )
                        {
                            source = p;
                            // This break leaves only the partition loop, so the search carries on
                            // through later groups, and a later match replaces source.
                            break;
                        }
                    }
                }
                
                if( source != null )
                {
                    try
                    {
                        VdaPartInfo pi = this.cli.getPartitionInfo( source );
                        // All five checks must pass to skip the resync. For example, firmware
                        // reporting the partition mapped at the same target but another LUN still
                        // leads to a full partition refresh.
                        if( pi != null &&
                                pi.isMapped() &&
                                pi.getPartNo() == source.getIndex() &&
                                pi.getTargetId() == state.getTarget() &&
                                pi.getLun() == state.getLun() )
                        {
                            //
                            // The partition is already mapped as reported.
                            //
                            return;
                        }
                    }
                    catch( IOException ioe )
                    {
                        this.logger.log( Level.WARNING , "Unable to get partition info for new LUN" , ioe );
                    }
                }
                
                //
                // The partition was not mapped, or was mapped elsewhere, so
                // resync the partitions of all groups.
                //
                for( RaidGroup group : this.groups.values() )
                {
                    try
                    {
                        this.refreshPartitions( (VdaRaidGroup)group );
                    }
                    catch( IOException ioe )
                    {
                        this.logger.log( Level.WARNING , "Unable to refresh LUN mapping on " + group.getName() , ioe );
                    }
                }
            }
            else if( state.getEvents().contains( VdaEventDispatcher.LunState.Event.LOST ) )
            {
                //
                // The partitions for this logical unit should be unmapped.
                //
                for( RaidGroup group : this.getRaidGroups() )
                {
                    for( Partition p : group.getPartitions() )
                    {
                        RaidLun lun = p.getLun();
                        if( lun != null &&
                                lun.getTarget() == state.getTarget() &&
                                lun.getValue() == state.getLun() )
                        {
                            ( (VdaRaidGroup.VdaPartition)p ).unmap();
                        }
                    }
                }
            }
        }

        
        /**
         * Handles a firmware notice about one group. For a known group it ignores NEW unless the
         * local status is also NEW, removes the group on DELETED, and otherwise re-reads the
         * group, refreshing it only if the status, the operation state or the members changed. It
         * then decides whether to re-read partitions. For an unknown group, DELETED and UNKNOWN
         * are only logged, and any other status scans the group in.
         */
        private void groupUpdated( VdaEventDispatcher.RaidGroupState state )
        {
            final VdaRaidGroup group = (VdaRaidGroup)this.groups.get( state.getGroupName() );
            final RaidGroup.Status status = state.getGroupStatus();
            this.logger.info( "RAID group event for " + '"' + state.getGroupName() + '"' +
                " with" +
                " state " + state.getGroupStatus() +
                " and flags " + state.getFlags() );
            if( group != null )
            {
                switch( status )
                {
                case NEW:
                    if( group.getAttributes().getStatus() != RaidGroup.Status.NEW )
                    {
                        //
                        // The group is already known, so ignore the notification.
                        //
                        this.logger.info( "Ignoring new group notification for " + '"' +
                                group.getName() + '"' + "." );
                        return;
                    }
                    break;

                case DELETED:
                    this.logger.info( "Got deleted message for " + '"' + group.getName() + '"' + "." );
                    this.removeGroup( group );
                    return;

                default:
                    break;
                }
                
                RaidGroup.Attributes oldAttrs = group.getAttributes();
                RaidOperation oldOp = oldAttrs.getOperation();
                // Captured before the refresh, because the completion checks below compare the old
                // operation type with the refreshed attributes.
                RaidOperation.Type oldType = oldOp != null ? oldOp.getType() : null;
                
                //
                // Requery the group to find out what changed.
                //
                this.logger.info( "Requerying " + '"' + group.getName() + '"' + " to get updated" +
                        " state after event." );
                try
                {
                    try
                    {
                        VdaGrpInfo grpInfo = this.cli.getGroupInfo( state.getGroupName() );
                        RaidOperation curOp = grpInfo.getOperation();
                        RaidGroup.Status curStatus = grpInfo.getStatus();
                        
                        // hasOpStateChange also counts a change in the allowed actions, so a
                        // rebuild going from HALT-able to RESUME-able triggers a refresh.
                        boolean rebuildChange = this.hasOpStateChange( oldOp , curOp );
                        // A member count that differs from the local list, or a firmware flag for
                        // member state change, forces a refresh even when the status looks the
                        // same.
                        boolean memberChange = grpInfo.getMemberCount() != group.getMembers().size();
                        memberChange |= state.getFlags().contains( VdaEventDispatcher.RaidGroupState.Flags.MEMBER_STATE_CHANGE );
                        
                        if( curStatus != oldAttrs.getStatus() || rebuildChange || memberChange )
                        {
                            this.logger.info( "Status or rebuild change detected in " + '"' +
                                    state.getGroupName() + '"' + " from current state." );
                            this.refresh( group , grpInfo );
                        }
                        else
                        {
                            this.logger.info( "Ignoring VDA message for " + '"' + group.getName() + '"' +
                                ", since the status, rebuild and members seem " +
                                "unchanged." );
                        }
                    }
                    catch( ExternalModificationException eme )
                    {
                        this.logger.log( Level.WARNING ,
                            "External modification detected while querying \"" +
                            group.getName() + "\" state.", eme );
                        VdaDevInfo devices[] = this.refreshDiskInventory();
                        this.refresh( group , devices );
                    }

                    RaidGroup.Attributes attrs = group.getAttributes();
                    // A rebuild that has just finished, with no operation left and the group
                    // ONLINE, triggers a partition re-read.
                    boolean refreshAll = attrs.getOperation() == null &&
                            oldType == RaidOperation.Type.REBUILD &&
                            attrs.getStatus() == RaidGroup.Status.ONLINE;
                    if( refreshAll )
                    {
                        this.logger.info( "Refreshing partitions because the rebuild of " + '"' +
                                group.getName() + '"' + " has completed." );
                    }
                    
                    if( oldType == RaidOperation.Type.CONVERT )
                    {
                        //
                        // Only report completion once no member is still converting.
                        //
                        boolean done = true;
                        for( RaidMember member : group.getMembers() )
                        {
                            RaidOperation mop = member.getOperation();
                            if( mop != null && mop.getType() == RaidOperation.Type.CONVERT )
                            {
                                done = false;
                                break;
                            }
                        }
                    
                        if( done )
                        {
                            this.logger.info( "Refreshing partitions because the conversion of " + '"' +
                                    group.getName() + '"' + " has completed." );
                        }
                        // Set whether or not the conversion is done; only the log message depends
                        // on it.
                        refreshAll = true;
                    }
                    // Capacity is a byte count built in createAttrs, so any change in blocks or
                    // block size makes the values unequal.
                    if( !attrs.getCapacity().equals( oldAttrs.getCapacity() ) )
                    {
                        this.logger.info( "Refreshing partitions because " + '"' +
                                group.getName() + '"' + " has had a change in capacity." );
                        refreshAll = true;
                    }
                    if( state.getFlags().contains( VdaEventDispatcher.RaidGroupState.Flags.PARTITION_CHANGE ) )
                    {
                        refreshAll = true;
                    }
                    
                    if( refreshAll )
                    {
                        this.refreshPartitions( group );
                    }
                }
                catch( VdaException ve )
                {
                    // Error code -120 is handled as a group that no longer exists; any other
                    // firmware error is only logged.
                    if( ve.getCode() == -120 )
                    {
                        //
                        // The group is not found.
                        //
                        this.logger.info( "Removing missing group " + '"' + group.getName() + '"' + "." );
                        this.removeGroup( group );
                    }
                    else
                    {
                        this.logger.log( Level.WARNING ,
                            "Unable to resync \"" +
                            group.getName() + "\" to current state.", ve );
                    }
                }
                catch( IOException ioe )
                {
                    this.logger.log( Level.WARNING ,
                        "Unable to resync \"" +
                        group.getName() + "\" to current state.", ioe );
                }
            }
            else if( RaidGroup.Status.DELETED == status )
            {
                this.logger.warning( "Ignoring delete message for missing group " + '"' +
                        state.getGroupName() + '"' + "." );
            }
            else if( RaidGroup.Status.UNKNOWN == status )
            {
                //
                // Nothing is known about it.
                //
                this.logger.warning( "Nothing is known about RAID group " + '"' +
                        state.getGroupName() + '"' + ", which is in an unknown state." );
            }
            else
            {
                //
                // Not deleted and not in an unknown state, but not known yet, so scan it in.
                //
                try
                {
                    this.logger.info( "Scanning for missing group " + '"' +
                            state.getGroupName() + '"' + "." );
                    this.scanNew( state.getGroupName() , null );
                }
                catch( IOException ioe )
                {
                    this.logger.log( Level.WARNING ,
                        "Unable to query status of new RAID group \"" +
                        state.getGroupName() + "\".", ioe );
                }
            }
        }
        
        
        /**
         * Runs only when the named boolean system property is true. It reads the firmware date,
         * and when the reply shows an unset clock, writes the time first and then the date from a
         * single Date, so both come from the same moment. Failures are logged, and construction or
         * reset continues.
         */
        private void fixFirmwareTime()
        {
            // Only the server sets the firmware clock.
            if( !Boolean.getBoolean( "com.pelravex.system.server" ) )
            {
                return;
            }
            try
            {
                String response = this.cli.sendCheckedAsciiCommand( "get date" );
                // A date in the year 2000 is taken as an unset clock; a set one is left alone.
                if( response.contains( "/2000" ) )
                {
                    this.logger.info( "Updating firmware clock" );
                    Date now = new Date();
                    // The time as hours:minutes:seconds, the date as month/day/four-digit year.
                    this.cli.sendCheckedAsciiCommand( String.format( "set time %tT" , now ) );
                    this.cli.sendCheckedAsciiCommand( String.format( "set date %1$tm/%1$td/%1$tY" , now ) );
                }
                else
                {
                    this.logger.info( "Not setting firmware time, since it was previously set" );
                }
            }
            catch( IOException ioe )
            {
                this.logger.log( Level.WARNING , "Unable to set the firmware time" , ioe );
            }
        }
        
        /**
         * True when exactly one side is null, or when both exist and differ in type, state or
         * action set. For example, a rebuild OK with HALT versus a rebuild HALTED with RESUME
         * differs in state.
         */
        private boolean hasOpStateChange( RaidOperation op1 , RaidOperation op2 )
        {
            if( op1 == null )
            {
                return op2 != null;
            }
            if( op2 == null )
            {
                return true;
            }
            return op1.getType() != op2.getType() ||
                op1.getState() != op2.getState() ||
                !op1.getActions().equals( op2.getActions() );
        }
        
        /**
         * The model of one firmware RAID group. Member devices, operation, identify flags and
         * partitions are replaced from firmware data by the two update methods. While an operation
         * is running, it keeps a periodic refresh task in probe.
         */
        private static class VdaRaidGroup extends AbstractRaidGroup implements RaidGroup
        {
            /**
             * Captured from manager.source at construction, so groups built after newInstance
             * returns report the proxy as their manager.
             */
            private transient RaidManager raidManagerProxy;
            
            /**
             * Used to turn firmware device IDs into the BlockDevice objects the device manager
             * hands out.
             */
            private transient DeviceManager deviceManagerProxy;
            
            /**
             * Volatile because the refresh task thread, the event listener and update all read and
             * replace it. Null means no task is installed.
             */
            protected transient volatile Future<?> probe = null;
            
            /**
             * The initial attributes carry status UNKNOWN and no identify or present mirror bits
             * until the first update. A task is scheduled right away if the firmware already shows
             * an operation running.
             */
            VdaRaidGroup( VdaEventRaidManager manager, VdaGrpInfo grpInfo )
            {
                super( manager , grpInfo.getName() , newInitialAttrs( grpInfo ) ,
                       grpInfo.getMemberCount() );
                this.raidManagerProxy = manager.source;
                this.deviceManagerProxy = manager.getDeviceManager();
                
                RaidOperation op = this.getAttributes().getOperation();
                if( op != null && op.getState() == RaidOperation.State.OK )
                {
                    this.installProbeTask();
                }
            }
            
            public RaidManager getManager()
            {
                return this.raidManagerProxy;
            }
            
            protected VdaRaidMember createMember( int index )
            {
                return new VdaRaidMember( this, index );
            }
            
            protected VdaPartition createDefaultPartition()
            {
                return new VdaPartition( this );
            }
            
            protected VdaPartition createPartition( VdaPartInfo pi )
            {
                return new VdaPartition( this , pi );
            }
            
            @Override
            protected void addMembers( BlockDevice[] devices )
            {
                super.addMembers( devices );
            }
            
            /**
             * Resizes the member list to the firmware count first, so each member index lines up
             * with the firmware member array. Each member then gets its device, status and
             * operation. When the firmware lacks an operation status field, the operation and its
             * allowed actions are derived here. Finally the attributes are replaced, and a refresh
             * task is installed if an operation is running and no live task exists.
             */
            void update( VdaGrpInfo grpInfo , VdaDevInfo devices[] )
            {
                if( this.members.size() != grpInfo.getMemberCount() )
                {
                    this.updateMemberCount( grpInfo.getMemberCount() );
                }
                
                short members[] = grpInfo.getMembers();
                
                for( int i = 0; i < this.members.size(); i++ )
                {
                    VdaRaidMember member = (VdaRaidMember)this.members.get( i );
                    int blkdev = (int)members[i];
                    if( blkdev == -1 )
                    {
                        member.update( null , RaidMember.Status.UNAVAILABLE , null );
                    }
                    // A -2 entry is not a device ID, so the member gets no device and UNKNOWN status.
                    else if( blkdev == -2 )
                    {
                        member.update( null , RaidMember.Status.UNKNOWN , null );
                    }
                    else
                    {
                        BlockDevice dev = VdaDeviceManager.getDevice( this.deviceManagerProxy , blkdev );
                        // A member whose device info is missing or not ASSIGNED is logged and left
                        // with no device and UNKNOWN status, instead of being linked to a device
                        // that may belong elsewhere.
                        VdaDevInfo mdi = this.getMemberByDevID( devices , i , blkdev );
                        if( mdi == null )
                        {
                            String msg = String.format( "Device %s possibly backs %s member %d?" ,
                                    dev.getAddress() ,
                                    this.getName() ,
                                    member.getIndex());
                            ( (VdaEventRaidManager)this.manager ).logger.warning( msg );
                            member.update( null , RaidMember.Status.UNKNOWN , null );
                        }
                        else
                        {
                            member.update( dev , mdi.getMemberStatus() , mdi.getOperation() );
                        }
                    }
                }
                
                RaidOperation grpOp = grpInfo.getOperation();
                
                if( !grpInfo.hasOpStatusField() )
                {
                    //
                    // The firmware does not report the operation status, so derive
                    // the operation and its actions here.
                    //
                    if( grpOp == null )
                    {
                        //
                        // Fall back to the members' operations.  Once a halted
                        // operation has been picked up, it is kept.
                        //
                        for( RaidMember m : this.members )
                        {
                            RaidOperation mop = m.getOperation();
                            if( mop == null )
                            {
                                continue;
                            }
                            else if( grpOp == null || grpOp.getState() != RaidOperation.State.HALTED )
                            {
                                grpOp = mop;
                            }
                        }
                    }
                    
                    if( grpOp != null )
                    {
                        //
                        // Add the proper actions to the operations based on the type and the state.
                        //
                        RaidOperation.Type opType = grpOp.getType();
                        RaidGroup.Type grpType = grpInfo.getType();
                        // A rebuild on a group that is not both redundant and degraded ends up
                        // with no state-based actions. For example, a rebuild reported on an
                        // ONLINE RAID5 offers neither HALT nor RESUME.
                        boolean rebuildOK = ( grpType.isMirrored() || grpType.hasParity() ) &&
                            grpInfo.getStatus() == RaidGroup.Status.DEGRADED;
                        
                        EnumSet<RaidOperation.Action> actions = EnumSet.noneOf( RaidOperation.Action.class );
                        if( rebuildOK || opType != RaidOperation.Type.REBUILD )
                        {
                            //
                            // A rebuild only gets actions on a degraded, redundant group.
                            //
                            switch( grpOp.getState() )
                            {
                            case OK:
                                actions.add( RaidOperation.Action.HALT );
                                break;
                            case HALTED:
                            case INTERRUPTED:
                                actions.add( RaidOperation.Action.RESUME );
                                break;
                            case FAULTED:
                                if( opType == RaidOperation.Type.REBUILD )
                                {
                                    actions.add( RaidOperation.Action.RESTART );
                                }
                                break;
                            }
                        }
                        
                        // Scan and fix operations can always be cancelled, whatever their state or
                        // the group's redundancy.
                        if( opType == RaidOperation.Type.SECTOR_SCAN ||
                                opType == RaidOperation.Type.PARITY_SCAN ||
                                opType == RaidOperation.Type.PARITY_FIX )
                        {
                            actions.add( RaidOperation.Action.CANCEL );
                        }
                        
                        grpOp = new RaidOperation( grpOp , actions );
                    }
                }
                // Identify and present mirror bits are rebuilt here from the members' devices just
                // updated above.
                this.setAttributes( newUpdateAttrs( grpInfo , grpOp , this.members ) );
                
                RaidOperation op = this.getAttributes().getOperation();
                // A task whose Future is done counts as absent, so a finished or cancelled task is
                // replaced rather than left stale.
                if( op != null && op.getState() == RaidOperation.State.OK && ( this.probe == null || this.probe.isDone() ) )
                {
                    //
                    // Set up the probe task for checking out rebuilds and other operations.
                    //
                    this.installProbeTask();
                }
            }
            
            /**
             * Builds fresh partition objects from the firmware list and hands them to the base
             * class, then makes each partition's LUN match the firmware. For example, a partition
             * mapped in firmware at target 0, LUN 3 but holding LUN 2 locally is mapped again at
             * 0:3. An unmapped one that still holds a LUN is unmapped. The assertion reads pis[0],
             * so an empty array fails when assertions are enabled.
             */
            void update( VdaPartInfo pis[] )
            {
                assert this.name.equals( pis[0].getGroupName() );
                VdaPartition parts[] = new VdaPartition[ pis.length ];
                for( int i = 0; i < pis.length; i++ )
                {
                    parts[i] = this.createPartition( pis[i] );
                }
                super.updatePartitions( parts );
                
                //
                // Sync each partition's LUN mapping with the firmware.
                //
                for( int i = 0; i < parts.length; i++ )
                {
                    VdaPartInfo pi = pis[i];
                    VdaPartition p = parts[i];
                    RaidLun l = p.getLun();
                    if( pi.isMapped() &&
                        ( l == null ||
                          l.getValue() != pi.getLun() ||
                          l.getTarget() != pi.getTargetId() ) )
                    {
                        p.map( pi.getTargetId() , pi.getLun() );
                    }
                    else if( !pi.isMapped() && l != null )
                    {
                        p.unmap();
                    }
                }
            }
            
            /**
             * Replaces the attributes only when the flag for that set actually changes.
             */
            void setIdentifying( int mirror , boolean on )
            {
                RaidGroup.Attributes attrs = this.getAttributes();
                if( attrs.isIdentifying( mirror ) != on )
                {
                    attrs = DefaultGroupAttributes.newIdentState( attrs , mirror , on );
                    this.setAttributes( attrs );
                }
            }
            
            /**
             * Tries the entry at the member's own index first, then searches by device ID. For
             * example, member 1 with device 7, when devices[1] holds device 9, is found by the
             * search. A match whose status is not ASSIGNED is treated as no match.
             */
            private VdaDevInfo getMemberByDevID( VdaDevInfo devices[] ,
                int member , int blkdev )
            {
                VdaDevInfo mdi = member < devices.length ? devices[member] : null ;
                if( mdi == null || mdi.getDeviceID() != blkdev )
                {
                    mdi = null;
                    //
                    // Fall back to searching by device ID.
                    //
                    for( VdaDevInfo di : devices )
                    {
                        if( di.getDeviceID() == blkdev )
                        {
                            mdi = di;
                            break;
                        }
                    }
                }
                return mdi != null && mdi.getStatus() == DeviceStatus.ASSIGNED ?
                    mdi : null;
            }
            
            /**
             * Does nothing when the named boolean system property is true. Otherwise it schedules
             * a GroupRefreshTask that first runs after 10 seconds and repeats 10 seconds after
             * each run ends. The task is also passed as the error handler, and the new Future
             * replaces whatever probe held.
             */
            private void installProbeTask()
            {
                if( Boolean.getBoolean( "com.pelravex.hba.vda.disableProbing" ) )
                {
                    return;
                }
                VdaEventRaidManager manager = (VdaEventRaidManager)this.manager;
                GroupRefreshTask probe = new GroupRefreshTask( manager , this );
                this.probe = manager.scheduler.scheduleWithFixedDelay(
                    manager.getExecutor() , probe , 10 , 10 , TimeUnit.SECONDS , probe );
            }
            
            /**
             * Works with one bit per mirror set. identing starts with all sets set and loses the
             * bit of every set that has a present drive not identifying; present gains the bit of
             * every set with a device. For example, with mirror width 2, a quiet drive in set 0
             * and an identifying drive in set 1 give identing 0b10 and present 0b11, so set 1 is
             * reported as identifying.
             */
            private static RaidGroup.Attributes newUpdateAttrs(
                VdaGrpInfo group , RaidOperation op , List<? extends RaidMember> members )
            {
                int identing = ( 1 << group.getMirrorWidth() ) - 1;
                int present = 0;
                for( RaidMember m : members )
                {
                    BlockDevice dev = m.getDevice();
                    if( dev == null )
                    {
                        continue;
                    }
                    int bit = 1 << VdaRaidMember.getMirrorSet( m.getIndex() , group );
                    present |= bit;
                    if( dev.getAttributes().isIdentifying() )
                    {
                        continue;
                    }
                    identing &= ~bit;
                    if( identing == 0 )
                    {
                        //
                        // No point in checking more.
                        //
                        break;
                    }
                }
                return createAttrs( group , group.getStatus() , op ,
                                    identing & present , present );
            }
            
            /**
             * Used only by the constructor: the group gets the firmware's operation but status
             * UNKNOWN and empty identify and present masks.
             */
            private static RaidGroup.Attributes newInitialAttrs( VdaGrpInfo group )
            {
                return createAttrs( group , RaidGroup.Status.UNKNOWN , group.getOperation() , 0 , 0 );
            }
            
            /**
             * Capacity is blocks times block size as a BigInteger, so large groups do not overflow
             * a long. For example, 2,000,000 blocks of 512 bytes give 1,024,000,000 bytes.
             */
            private static RaidGroup.Attributes createAttrs( VdaGrpInfo group ,
                    RaidGroup.Status status , RaidOperation op ,
                    int identMirrors , int presentMirrors )
            {
                int bs = group.getBlockSize();
                BigInteger capacity = new BigInteger( Long.toString( group.getCapacity() ) );
                capacity = capacity.multiply( new BigInteger( Integer.toString( bs ) ) );
                return new DefaultGroupAttributes( capacity, bs, group.getInterleave(),
                    group.getType(), status, op, group.getMirrorWidth(), group.getStripeWidth(),
                    group.getSpanDepth(), Collections.unmodifiableSet( group.getFeatures() ),
                    identMirrors , presentMirrors , group.getPrefetch() , group.isSsd() ,
                    group.getOverprovision() );
            }
            
            /**
             * A member slot of a VdaRaidGroup. Linking it marks the backing device as used by this
             * member, and the device manager can later clear that link through a callback.
             */
            private static final class VdaRaidMember extends AbstractRaidMember implements RaidMember
            {
                VdaRaidMember( VdaRaidGroup parent , int index )
                {
                    super( parent , index );
                }
                
                protected void update( BlockDevice blkdev, RaidMember.Status status,
                                       RaidOperation op )
                {
                    super.update( blkdev, status, op );
                }
                
                /**
                 * Registers this member as the device's usage, and gives the device manager a
                 * callback that unlinks the member's device when the device manager asks.
                 */
                protected void linkDevice()
                {
                    VdaDeviceManager.markRaidMember( this, new VdaDeviceManager.DeviceControl()
                    {
                        public void clearDevice()
                        {
                            VdaRaidMember.this.clearDevice();
                        }
                    });
                }
                
                /**
                 * A member's mirror set is its index divided by the span depth, modulo the mirror
                 * width; non-mirrored groups always give 0. For example, with span depth 2 and
                 * mirror width 2, indices 0 and 1 are set 0, 2 and 3 are set 1, and 4 and 5 are
                 * set 0 again.
                 */
                protected static int getMirrorSet( RaidMember member )
                {
                    RaidGroup.Attributes attrs = member.getGroup().getAttributes();
                    if( !attrs.getType().isMirrored() )
                    {
                        return 0;
                    }
                    return ( member.getIndex() / attrs.getSpanDepth() )
                        % attrs.getMirrorWidth();
                }
                
                /**
                 * The same formula computed from firmware group info, for use in newUpdateAttrs
                 * before the group's new attributes exist.
                 */
                protected static int getMirrorSet( int member , VdaGrpInfo grpInfo )
                {
                    if( !grpInfo.getType().isMirrored() )
                    {
                        return 0;
                    }
                    return ( member / grpInfo.getSpanDepth() )
                        % grpInfo.getMirrorWidth();
                }
            }
            
            /**
             * A partition whose block size, start and size come from firmware block counts, all
             * converted to unsigned byte values. The serial number is null for the default
             * partition.
             */
            private final static class VdaPartition
                    extends DefaultPartition implements Partition
            {
                private final String serial;
                
                private VdaPartition( VdaRaidGroup parent , VdaPartInfo pi )
                {
                    super( parent , pi.getPartNo() ,
                           unsigned( pi.getBlockSize() ) ,
                           multiply( pi.getStartLBA() , pi.getBlockSize() ) ,
                           multiply( pi.getPartSize() , pi.getBlockSize() ) ,
                           pi.getWriteCaching() );
                    this.serial = pi.getSerialNumber();
                }
                
                private VdaPartition( VdaRaidGroup parent )
                {
                    super( parent );
                    this.serial = null;
                }
                
                public String getSerialNumber()
                {
                    return this.serial;
                }
                
                protected RaidLun map( int target , int lun )
                {
                    return super.map( target , lun );
                }
                
                protected void unmap()
                {
                    super.unmap();
                }
                
                /**
                 * Both operands are treated as unsigned before multiplying. For example, a start
                 * LBA of 2048 with 512-byte blocks gives 1,048,576 bytes.
                 */
                private static Number multiply( long value , int blockSize )
                {
                    return unsigned( value ).multiply( unsigned( blockSize ) );
                }
            }
        }
        
        /**
         * Reads the int's bits as an unsigned number, so -1 becomes 4294967295.
         */
        private static BigInteger unsigned( int value )
        {
            byte data[] = new byte[4];
            ByteBuffer.wrap( data ).putInt( value );
            return new BigInteger( 1 , data );
        }
        
        /**
         * Reads the long's bits as an unsigned number, so -1 becomes 18446744073709551615.
         */
        private static BigInteger unsigned( long value )
        {
            byte data[] = new byte[8];
            ByteBuffer.wrap( data ).putLong( value );
            return new BigInteger( 1 , data );
        }
        
        /**
         * Passes every default through to the parameters object it wraps, so NvRamParameters
         * overrides show up through this view as well.
         */
        private static class VdaDefaults implements Defaults
        {
            private final VdaParameters params;
            
            VdaDefaults( VdaParameters params )
            {
                this.params = params;
            }
            
            public RaidGroup.Type getDefaultType()
            {
                return this.params.getDefaultType();
            }

            public Number getDefaultInterleave()
            {
                return this.params.getDefaultInterleave();
            }

            public Number getDefaultInterleave( RaidGroup.Type type )
            {
                return this.params.getDefaultInterleave( type );
            }

            public Set<RaidGroup.Feature> getDefaultFeatures( RaidGroup.Type type )
            {
                return this.params.getDefaultFeatures( type );
            }

            public Number getDefaultBlockSize(
                RaidGroup.Type type, Collection<BlockDevice> members )
            {
                return this.params.getDefaultBlockSize( type , members );
            }

            public RaidGroup.Initialization getDefaultInitialization()
            {
                return this.params.getDefaultInitialization();
            }
            
            public int getDefaultOverprovision()
            {
                return this.params.getDefaultOverprovision();
            }
        }
        
        private static class VdaParameters extends AbstractParameters
        {
            /**
             * Maps each offered group type to the types it can migrate to. Its keys are also the
             * supported types: JBOD can go to RAID0 or RAID1, RAID0 and RAID1 can go to RAID10,
             * and RAID4, RAID5 and RAID10 have no paths.
             */
            private static final Map<RaidGroup.Type,Set<RaidGroup.Type>> MIGRATION =
                new EnumMap<RaidGroup.Type,Set<RaidGroup.Type>>( RaidGroup.Type.class );
            
            private final RaidManager manager;
            private final Capabilities caps;
            private final AdapterType adapterType;
            /**
             * Points at the shared static table, unless the firmware supports RAID6, in which case
             * a copy with RAID6 added is used, so the static table is never modified.
             */
            private final Map<RaidGroup.Type,Set<RaidGroup.Type>> migration;
            private static final int MAX_NAME = 14;
            static
            {
                Set<RaidGroup.Type> path = EnumSet.of( RaidGroup.Type.RAID0 , RaidGroup.Type.RAID1 );
                MIGRATION.put( RaidGroup.Type.JBOD , Collections.unmodifiableSet( path ) );
                
                path = EnumSet.of( RaidGroup.Type.RAID10 );
                MIGRATION.put( RaidGroup.Type.RAID0 , Collections.unmodifiableSet( path ) );
                
                path = EnumSet.of( RaidGroup.Type.RAID10 );
                MIGRATION.put( RaidGroup.Type.RAID1 , Collections.unmodifiableSet( path ) );
                
                path = Collections.emptySet();
                MIGRATION.put( RaidGroup.Type.RAID4 , path );
                
                path = Collections.emptySet();
                MIGRATION.put( RaidGroup.Type.RAID5 , path );
                
                path = Collections.emptySet();
                MIGRATION.put( RaidGroup.Type.RAID10 , path );
            }
            
            VdaParameters( VdaEventRaidManager manager , AdapterType adapterType , Capabilities caps )
            {
                super( 128 , 128 , new Integer( 65536 ) , new Long( 3l << 24 ) );
                this.manager = manager;
                this.caps = caps;
                this.adapterType = adapterType;
                if( caps.isSupported( Capability.RAID6 ) )
                {
                    Set<RaidGroup.Type> path = Collections.emptySet();
                    this.migration =
                        new EnumMap<RaidGroup.Type,Set<RaidGroup.Type>>( MIGRATION );
                    this.migration.put( RaidGroup.Type.RAID6 , path );
                }
                else
                {
                    this.migration = MIGRATION;
                }
            }
            
            public Defaults getDefaults()
            {
                return new VdaDefaults( this );
            }
            
            /**
             * Accepts 1 to 14 characters that are all letters or digits by
             * Character.isLetterOrDigit, so Unicode letters pass but spaces and punctuation do
             * not; for example, "Data 1" is rejected. The name must also not already be in use
             * under the manager. A null name throws NullPointerException.
             */
            public void checkGroupName( String name )
            throws IllegalArgumentException
            {
                if( name.length() == 0 ||
                    name.length() > MAX_NAME )
                {
                    String msg = "The RAID Group name must be between 1 " +
                        "and " + MAX_NAME + " characters.";
                    throw new IllegalArgumentException( msg );
                }
                for( int i = 0; i < name.length(); i++ )
                {
                    if( !Character.isLetterOrDigit( name.charAt( i ) ) )
                    {
                        throw new IllegalArgumentException( "The RAID Group "
                            + "name must contain only alpha numeric characters." );
                    }
                }
                if( this.manager.getRaidGroup( name ) != null )
                {
                    throw new IllegalArgumentException( "The RAID Group name " +
                        "\"" + name + "\" is already in use." );
                }
            }
            
            public boolean supportsSsd()
            {
                return this.caps.isSupported( Capability.SSD );
            }
            
            public RaidGroup.Type getDefaultType()
            {
                return RaidGroup.Type.JBOD;
            }
            
            public int getDefaultOverprovision()
            {
                return 0;
            }
            
            public int getMinOverprovision()
            {
                return 0;
            }
            
            /**
             * Together with the minimum, this sets the built-in overprovision range at 0 to 30.
             */
            public int getMaxOverprovision()
            {
                return 30;
            }
            
            /**
             * The group type is ignored. Non-6G adapters offer 8192 up to 1048576 bytes in powers
             * of two, and 6G adapters offer 65536 up to 1048576.
             */
            public Number[] getSupportedInterleaves( RaidGroup.Type type )
            {
                //
                // 6G adapters support 64K and up; the others support 8K and up.
                //
                if( this.adapterType != AdapterType._6GB )
                {
                    return new Number[]{ 8 << 10 ,
                                        16 << 10 ,
                                        32 << 10 ,
                                        64 << 10 ,
                                     1 << 17 ,
                                     1 << 18 ,
                                     1 << 19 ,
                                     1 << 20 };
                }
                return new Number[]{ 64 << 10 ,
                                 1 << 17 ,
                                 1 << 18 ,
                                 1 << 19 ,
                                 1 << 20 };
            }
            
            public Number getDefaultInterleave( RaidGroup.Type type )
            {
                // With the named system property set to any value, the default is 256K; otherwise
                // it is 128K, for every type.
                if( System.getProperty( "com.pelravex.hbaconfig.oem" ) != null )
                {
                    return new Integer( 256 << 10 );
                }
                else
                {
                    return new Integer( 128 << 10 );
                }
            }
            
            public Set<RaidGroup.Type> getSupportedExpressSetups()
            {
                HashSet<RaidGroup.Type> types = new HashSet<RaidGroup.Type>();
                types.add( RaidGroup.Type.DVRAID );
                types.add( RaidGroup.Type.DVRAID_HS );
                return Collections.unmodifiableSet( types );
            }
            
            /**
             * Derived from the migration table's keys, so RAID6 is listed only when the firmware
             * supports it.
             */
            public Set<RaidGroup.Type> getSupportedTypes()
            {
                return Collections.unmodifiableSet( this.migration.keySet() );
            }
            
            public Set<RaidGroup.Type> getMigrationPaths( RaidGroup group )
            {
                RaidGroup.Attributes attrs = group.getAttributes();
                RaidGroup.Type type = attrs.getType();
                
                // A RAID1 group wider than two mirrors gets no paths, even though the table lists
                // RAID10 for RAID1.
                if( type == RaidGroup.Type.RAID1 &&
                    attrs.getMirrorWidth() > 2 )
                {
                    //
                    // Conversion is not supported once it goes above 2 mirrors.
                    //
                    return Collections.emptySet();
                }
                
                Set<RaidGroup.Type> path = this.migration.get( group.getAttributes().getType() );
                if( path == null )
                {
                    return Collections.emptySet();
                }
                return path;
            }
            
            /**
             * Returns a new mutable EnumSet each time; NvRamParameters relies on that when it
             * calls retainAll on the result.
             */
            public Set<RaidGroup.Feature> getDefaultFeatures( RaidGroup.Type type )
            {
                if( System.getProperty( "com.pelravex.hbaconfig.oem" ) != null )
                {
                    return EnumSet.of( RaidGroup.Feature.SPEED_READ ,
                        RaidGroup.Feature.REBUILD_PRI_LOW , RaidGroup.Feature.AUTO_REBUILD );
                }
                else
                {
                    Set<RaidGroup.Feature> s = EnumSet.of( RaidGroup.Feature.SPEED_READ_AUTO );
                    if( this.caps.isSupported( Capability.REBUILD_PRIORITY ) )
                    {
                        s.add( RaidGroup.Feature.REBUILD_PRI_SAME );
                    }
                    return s;
                }
            }
            
            /**
             * The rebuild priority features depend on firmware support, the auto-rebuild and
             * speed-read features are always allowed, and every other feature is refused.
             */
            public boolean isSupported( RaidGroup group , RaidGroup.Feature feature )
            {
                switch( feature )
                {
                case REBUILD_PRI_HIGH:
                case REBUILD_PRI_SAME:
                case REBUILD_PRI_LOW:
                    return this.caps.isSupported( Capability.REBUILD_PRIORITY );
                case AUTO_REBUILD:
                case SPEED_READ:
                case SPEED_READ_AUTO:
                    return true;
                default:
                    return false;
                }
            }
            
            public Set<RaidGroup.Feature> getMutableFeatures( RaidGroup group )
            {
                Set<RaidGroup.Feature> s = EnumSet.of(
                        RaidGroup.Feature.AUTO_REBUILD ,
                        RaidGroup.Feature.SPEED_READ ,
                        RaidGroup.Feature.SPEED_READ_AUTO );
                if( this.caps.isSupported( Capability.REBUILD_PRIORITY ) )
                {
                    s.addAll( EnumSet.of(
                            RaidGroup.Feature.REBUILD_PRI_HIGH ,
                            RaidGroup.Feature.REBUILD_PRI_SAME ,
                            RaidGroup.Feature.REBUILD_PRI_LOW ) );
                }
                return s;
            }
            
            /**
             * Null means the firmware cannot initialize groups, so no initialization is chosen by
             * default.
             */
            public RaidGroup.Initialization getDefaultInitialization()
            {
                return this.caps.isSupported( Capability.INITIALIZATION ) ?
                    RaidGroup.Initialization.ADVANCED : null;
            }
            
            public boolean isSupported( RaidGroup group, RaidGroup.Initialization init )
            {
                return this.isSupported( group.getAttributes().getType() , init );
            }
            
            /**
             * The group type does not matter; only firmware support and one of the two known
             * initialization kinds are checked.
             */
            public boolean isSupported( RaidGroup.Type type , RaidGroup.Initialization init )
            {
                return this.caps.isSupported( Capability.INITIALIZATION ) &&
                  ( init == RaidGroup.Initialization.ADVANCED ||
                    init == RaidGroup.Initialization.EXPRESS );
            }

            @Override
            protected boolean isSupportedBlockSize( RaidGroup.Type type, int size )
            {
                // Only 512-byte and 4096-byte sectors are accepted, for every type.
                return size == 512 || size == 4096;
            }

            /**
             * Keeps a null base result as null. With the named system property set, it forces
             * 4096. Otherwise it raises the value to 4096 when the first member is an SSD, and
             * only that first member is looked at.
             */
            @Override
            public Number getDefaultBlockSize( RaidGroup.Type type, Collection<BlockDevice> members )
            {
                Number val = super.getDefaultBlockSize( type, members );
                if( val != null )
                {
                    if( System.getProperty( "com.pelravex.hbaconfig.oem" ) != null )
                    {
                        val = new Integer( 4096 );
                    }
                    else if( members.size() > 0 )
                    {
                        //
                        // SSDs default to 4K sectors.
                        //
                        BlockDevice first = members.iterator().next();
                        if( first.isSsd() && val.intValue() < 4096 )
                        {
                            val = new Integer( 4096 );
                        }
                    }
                }
                return val;
            }

            /**
             * A base default of 512 offers 512 and 4096, a base default of 4096 offers only 4096,
             * and a missing or larger default offers nothing.
             */
            public Number[] getSupportedBlockSizes(
                    RaidGroup.Type type, Collection<BlockDevice> members )
            {
                Number defVal = super.getDefaultBlockSize( type , members );
                if( defVal != null &&
                    defVal.intValue() <= 4096 )
                {
                    //
                    // 512-byte sector devices may also use 4K sectors.
                    //
                    if( defVal.intValue() == 512 )
                    {
                        return new Number[]{ defVal , 4096 };
                    }
                    return new Number[]{ defVal };
                }
                
                return new Number[]{};
            }
        }
        
        /**
         * The periodic refresh of one group. Each run re-reads the group while the task is still
         * live, and cancels itself once the group has no operation in the OK state. Errors are
         * reported through uncaughtException, which only logs them.
         */
        private static class GroupRefreshTask implements Callable<Void> , Thread.UncaughtExceptionHandler
        {
            private final VdaEventRaidManager manager;
            private final VdaRaidGroup group;
            
            GroupRefreshTask( VdaEventRaidManager manager , VdaRaidGroup group )
            {
                this.manager = manager;
                this.group = group;
            }
            
            public Void call() throws IOException
            {
                // The task checks its own Future, so a run that starts after the task was
                // cancelled does nothing.
                Future<?> probe = this.group.probe;
                if( probe != null && !probe.isDone() )
                {
                    final Logger logger = this.manager.logger;
                    logger.info( "Refreshing \"" + this.group.getName() + "\" in periodic probe." );
                    this.manager.refresh( this.group );
                    // Read again after the refresh, because listeners fired by that refresh may
                    // already have cancelled and cleared the task.
                    probe = this.group.probe;
                    if( probe == null )
                    {
                        return null;
                    }
                    
                    RaidOperation op = this.group.getAttributes().getOperation();
                    if( op == null || op.getState() != RaidOperation.State.OK )
                    {
                        probe.cancel( false );
                        this.group.probe = null;
                    }
                }
                return null;
            }

            public void uncaughtException( Thread t , Throwable e )
            {
                final Logger logger = this.manager.logger;
                logger.log( Level.WARNING , "An exception occurred while refreshing "
                    + this.group.getName() , e );
            }
        }
        
        /**
         * Creation parameters built from firmware NVRAM defaults, falling back to the built-in
         * values wherever an NVRAM value is unusable. As an inner class, it logs through the
         * owning manager's logger.
         */
        private class NvRamParameters extends VdaParameters
        {
            private final int defaultInterleave;
            private final int rebuildPriority;
            private final int prefetch;
            private final int speedReadOption;
            private final int autoRebuildOption;
            private final Number[] supportedInterleaves;
            private final boolean interleaveSupported;
            private final RaidGroup.Type raidType;
            private final int blockSize;
            private final int overprovision;
            private final int minOverprovision;
            private final int maxOverprovision;
            
            public NvRamParameters( RaidNvRamDefaults defaults , VdaEventRaidManager vrm , Capabilities caps )
            throws IOException
            {
                super( vrm , vrm.type , caps );
                this.defaultInterleave = ( (Integer)defaults.getDefaultInterleave() ).intValue();
                this.rebuildPriority = ( (Integer)defaults.getRebuildPriority() ).intValue();
                this.prefetch = ( (Integer)defaults.getPrefetch() ).intValue();
                this.speedReadOption = ( (Integer)defaults.getSpeedRead() ).intValue();
                this.autoRebuildOption = ( (Integer)defaults.getAutoRebuild() ).intValue();
                // The NVRAM interleave is checked against the built-in list once here; passing a
                // null type works because the base method ignores the type.
                this.supportedInterleaves = super.getSupportedInterleaves( null );
                this.interleaveSupported = this.checkInterleave( this.defaultInterleave , this.supportedInterleaves );
                RaidGroup.Type type = super.getDefaultType();
                String levelName = defaults.getDefaultLevelName();
                try
                {
                    // An unknown level name keeps the built-in default type and only logs a
                    // warning.
                    type = RaidGroup.Type.valueOf( levelName );
                }
                catch( IllegalArgumentException iae )
                {
                    VdaEventRaidManager.this.logger.log( Level.WARNING,
                            "The NVRAM default RAID level of \"{0}\" is invalid.", levelName );
                }
                this.raidType = type;
                this.blockSize = ( (Integer)defaults.getDefaultBlockSize() ).intValue();
                this.overprovision = defaults.getOverprovision();
                this.minOverprovision = defaults.getMinOverprovision();
                this.maxOverprovision = defaults.getMaxOverprovision();
            }
            
            public RaidGroup.Type getDefaultType()
            {
                return this.raidType;
            }
            
            /**
             * Starts from the NVRAM sector size and raises it to the largest member size, counting
             * SSDs as at least 4096. Any member size other than 512 or 4096 gives null. For
             * example, NVRAM 512 with a 512-byte disk and a 512-byte SSD gives 4096, and an empty
             * member list gives the NVRAM value. An unsupported NVRAM size falls back to the
             * built-in rule.
             */
            public Number getDefaultBlockSize(
                RaidGroup.Type type, Collection<BlockDevice> devices )
            {
                if( this.isSupportedBlockSize( type , this.blockSize ) )
                {
                    int blockSize = this.blockSize;
                    for( BlockDevice dev : devices )
                    {
                        int bs = dev.getBlockSize();
                        if( dev.isSsd() && bs < 4096 )
                        {
                            bs = 4096;
                        }
                        if( !this.isSupportedBlockSize( type , bs ) )
                        {
                            return null;
                        }
                        blockSize = Math.max( blockSize , bs );
                    }
                    return new Integer( blockSize );
                }
                else
                {
                    VdaEventRaidManager.this.logger.log( Level.WARNING,
                            "The NVRAM default sector size of {0} is invalid.", blockSize );
                    return super.getDefaultBlockSize( type, devices );
                }
            }
            
            public Number getDefaultInterleave( RaidGroup.Type type )
            {
                // The type is ignored; every type gets the same NVRAM-derived interleave.
                return getDefaultInterleave();
            }
            
            public Number getDefaultInterleave()
            {
                // Falls back to the built-in default when the NVRAM value is not in the supported
                // list, and logs a warning on every such call.
                if( !this.interleaveSupported )
                {
                    VdaEventRaidManager.this.logger.log( Level.WARNING, "The selected Default Interleave from NVRAM is not supported." );
                    return super.getDefaultInterleave();
                }
                return this.defaultInterleave;
            }
            
            /**
             * Builds the feature set from three NVRAM options. Speed read 0 adds nothing, 1 adds
             * SPEED_READ, 2 adds SPEED_READ_AUTO, and other values keep the built-in speed-read
             * bits. Rebuild priority 0 adds SAME, 1 adds HIGH, 2 adds LOW, and other values keep
             * the built-in priority bits. Auto rebuild 1 adds AUTO_REBUILD. For example, options
             * 2, 1 and 1 give SPEED_READ_AUTO, REBUILD_PRI_HIGH and AUTO_REBUILD.
             */
            public Set<RaidGroup.Feature> getDefaultFeatures( RaidGroup.Type type )
            {
                Set<RaidGroup.Feature> s = EnumSet.noneOf( RaidGroup.Feature.class );

                switch( this.speedReadOption )
                {
                case 0:
                    //
                    // None was selected.
                    //
                    break;
                case 1:
                    s.add( RaidGroup.Feature.SPEED_READ );
                    break;
                case 2:
                    s.add( RaidGroup.Feature.SPEED_READ_AUTO );
                    break;
                default:
                    Set<RaidGroup.Feature> defaults = super.getDefaultFeatures( type );
                    defaults.retainAll( RaidGroup.Feature.getSpeedReadMask() );
                    s.addAll( defaults );
                    break;
                }

                switch( this.rebuildPriority )
                {
                case 0:
                    s.add( RaidGroup.Feature.REBUILD_PRI_SAME );
                    break;
                case 1:
                    //
                    // This is now the 'High'.
                    //
                    s.add( RaidGroup.Feature.REBUILD_PRI_HIGH );
                    break;
                case 2:
                    //
                    // This is now the 'Low'.
                    //
                    s.add( RaidGroup.Feature.REBUILD_PRI_LOW );
                    break;
                default:
                    //
                    // Anything else falls back to the built-in default.
                    //
                    Set<RaidGroup.Feature> defaults = super.getDefaultFeatures( type );
                    defaults.retainAll( RaidGroup.Feature.getRebuildPriorityMask() );
                    s.addAll( defaults );
                    break;
                }

                switch( this.autoRebuildOption )
                {
                case 0:
                    //
                    // Do nothing here - Disabled was selected.
                    //
                    break;
                case 1:
                    s.add( RaidGroup.Feature.AUTO_REBUILD );
                    break;
                default:
                    break;
                }
                
                return s;
            }
            
            public int getDefaultOverprovision()
            {
                return this.overprovision;
            }
            
            public int getMinOverprovision()
            {
                return this.minOverprovision;
            }
            
            public int getMaxOverprovision()
            {
                return this.maxOverprovision;
            }
            
            public int getPrefetch()
            {
                return this.prefetch;
            }

            /**
             * An exact int match against the list; for example, 96K matches no entry and disables
             * the NVRAM interleave.
             */
            private boolean checkInterleave( int defInterleave, Number[] suppInterleaves )
            {
                for( Number n : suppInterleaves )
                {
                    if( n.intValue() == defInterleave ) return true;
                }
                return false;
            }
        }
    }
}
