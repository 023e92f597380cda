package com.pelravex.hbaconfig.raid;

import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes listeners that run on the event dispatch thread. The proxy returned by
 * {@link #newInstance} implements the given interfaces; a call made on the event dispatch thread
 * goes straight to the listener, a call from any other thread is posted to the event queue, so
 * calls keep their order. Listener methods return nothing, so a posted call returns at once.
 */
public final class EventQueueTrampoline implements InvocationHandler {

    private final Object listener;

    private EventQueueTrampoline(Object listener) {
        this.listener = listener;
    }

    /**
     * Returns a proxy for the listener that implements the interfaces, which the listener must
     * implement too. The proxy equals only itself, so it can be removed from where it was added.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Object listenerImpl, Class<?>... ifaces) {
        for (Class<?> iface : ifaces) {
            if (!iface.isInstance(listenerImpl)) {
                throw new IllegalArgumentException(listenerImpl.getClass().getName()
                    + " does not implement " + iface.getName());
            }
        }
        return (T) Proxy.newProxyInstance(listenerImpl.getClass().getClassLoader(), ifaces,
                                          new EventQueueTrampoline(listenerImpl));
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            String name = method.getName();
            if ("equals".equals(name)) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name)) {
                return "EventQueueTrampoline[" + listener + "]";
            }
        }
        if (EventQueue.isDispatchThread()) {
            return call(method, args);
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    call(method, args);
                }
                catch (Throwable t) {
                    Thread th = Thread.currentThread();
                    th.getUncaughtExceptionHandler().uncaughtException(th, t);
                }
            }
        });
        return null;
    }

    private Object call(Method method, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(listener, args);
        }
        catch (InvocationTargetException ite) {
            throw ite.getTargetException();
        }
    }
}
