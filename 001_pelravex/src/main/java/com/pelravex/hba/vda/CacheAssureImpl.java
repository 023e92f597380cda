package com.pelravex.hba.vda;

import com.pelravex.vda.event.CacheAssureEvent;
import com.pelravex.vda.event.CacheAssureListener;
import com.pelravex.vda.sensor.CacheAssure;
import com.pelravex.vda.sensor.CacheAssureData;
import com.pelravex.vda.sensor.SensorReadException;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * The CacheAssure sensor: the power module (supercap) and NV memory card states of the adapter.
 * The states are read with the VDA NV cache command at creation, on refresh and whenever the
 * firmware sends a CacheAssure event (see VdaEventDispatcher). Listeners hear of every change.
 */
public final class CacheAssureImpl
    implements
        CacheAssure,
        VdaProvider.VdaEventListener
{
    private final BinaryCLIImpl cli;
    private final VdaTaskExecutor executor;
    private final EventListenerList listeners = new EventListenerList();
    private volatile CacheAssureData data =
        new CacheAssureData(CacheAssure.SuperCap.UNKNOWN, CacheAssure.NvCache.UNKNOWN);
    private CacheAssure proxy;

    private CacheAssureImpl(BinaryCLIImpl cli, VdaTaskExecutor executor)
    {
        this.cli = cli;
        this.executor = executor;
    }

    /**
     * The sensor is wrapped in a proxy that runs refresh on the executor; the proxy is also the
     * source of the events. The states are read once before it is returned.
     *
     * @throws IOException if the states cannot be read
     */
    public static CacheAssure newInstance(VdaProvider vda, BinaryCLIImpl cli, VdaTaskExecutor executor)
        throws IOException
    {
        CacheAssureImpl instance = new CacheAssureImpl(cli, executor);
        SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(instance, executor);
        instance.proxy = (CacheAssure) Proxy.newProxyInstance(h.getClass().getClassLoader(),
                                                              new Class<?>[] { CacheAssure.class }, h);
        try
        {
            instance.proxy.refresh();
        }
        catch (SensorReadException sre)
        {
            throw (IOException) new IOException(sre.getMessage()).initCause(sre);
        }
        vda.addVdaEventListener(instance);
        return instance.proxy;
    }

    @Override
    public CacheAssureData getCacheAssureData()
    {
        return data;
    }

    @Override
    public void refresh() throws SensorReadException
    {
        VdaNvCacheInfo info;
        try
        {
            info = cli.getNvCacheInfo();
        }
        catch (IOException ioe)
        {
            throw new SensorReadException("Unable to read the CacheAssure state", ioe);
        }
        CacheAssureData old = data;
        data = new CacheAssureData(info.getSuperCapStatus(), info.getNvCacheStatus());
        if (old.getSuperCap() != data.getSuperCap() || old.getNvCache() != data.getNvCache())
        {
            CacheAssureEvent e = null;
            for (CacheAssureListener l : listeners.getListeners(CacheAssureListener.class))
            {
                if (e == null)
                    e = new CacheAssureEvent(proxy, old);
                l.cacheAssureDataChanged(e);
            }
        }
    }

    @Override
    public void addCacheAssureListener(CacheAssureListener l)
    {
        if (l != null)
            listeners.add(CacheAssureListener.class, l);
    }

    @Override
    public void removeCacheAssureListener(CacheAssureListener l)
    {
        if (l != null)
            listeners.remove(CacheAssureListener.class, l);
    }

    /**
     * A CacheAssure event rereads the states on the executor.
     */
    @Override
    public void eventReceived(byte[] event)
    {
        if (event.length > 0 && event[0] == VdaEventDispatcher.EVENT_NVCACHE)
        {
            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        refresh();
                    }
                    catch (SensorReadException sre)
                    {
                        Logger.global.log(Level.WARNING, "Unable to refresh the CacheAssure state", sre);
                    }
                }
            });
        }
    }
}
