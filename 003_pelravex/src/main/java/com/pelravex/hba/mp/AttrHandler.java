/*
 * Builds read-only snapshots of attribute interfaces. On construction every method the interface
 * declares is called once on a source object, and each result is stored in a map keyed by its
 * Method. A dynamic proxy then answers those calls from the map instead of reaching the source
 * again. The three factory methods each hand an interface and source to newInstance, which creates
 * the handler and wraps it in a proxy.
 */
package com.pelravex.hba.mp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches attribute values. We use an implementation of
 * java.lang.reflect.InvocationHandler to intercept the calls
 * to the attribute getters to look up the values in a map
 * prepopulated on construction.
 */
final class AttrHandler implements InvocationHandler
{
    private final Map<Method,Object> lookup = new HashMap<Method,Object>();
    private final Class<?> iface;

    private AttrHandler(Class<?> iface, Object copy)
    {
        final Method[] mids = iface.getDeclaredMethods();
        for (int i = 0; i < mids.length; ++i)
            try {
                // Each method is called with no arguments, so the interface is expected to declare
                // only no-argument getters.
                lookup.put(mids[i], mids[i].invoke(copy, (Object[])null));
            } catch (IllegalAccessException e) {
                throw (Error)new IllegalAccessError(e.getMessage()).initCause(e);
            } catch (InvocationTargetException ite) {
                // The reflective wrapper is stripped so that a getter's own unchecked exception or
                // error reaches the caller unchanged; checked ones become
                // UndeclaredThrowableException.
                final Throwable th = ite.getTargetException();
                if (th instanceof RuntimeException)
                    throw (RuntimeException)th;
                else if (th instanceof Error)
                    throw (Error)th;
                else
                    throw new UndeclaredThrowableException(th);
            }
        this.iface = iface;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        final Class<?> declaring = method.getDeclaringClass();
        // Only methods declared directly on iface are served; inherited ones fall through to
        // NoSuchMethodError.
        if (declaring == iface)
        {
            if (args == null)
            {
		Object val = lookup.get(method);
                // The containsKey test lets a getter that returned null still answer null, rather
                // than being treated as unknown.
                if (val != null || lookup.containsKey(method))
                    return val; 
            }
        }
        else if (declaring == Object.class)
        {
            final String name = method.getName();
            if (name.equals("equals"))
            {
                final Object arg = args[0];
                // Matching proxy classes limits equality to snapshots of the same interface,
                // compared value by value through their maps.
                if (arg != null && arg.getClass().equals(proxy.getClass()))
                {
                    AttrHandler h = (AttrHandler)Proxy.getInvocationHandler(arg);
                    return lookup.equals(h.lookup) ? Boolean.TRUE : Boolean.FALSE;
                }
                else
                    return Boolean.FALSE;
            }
            else if (name.equals("hashCode"))
            {
                return lookup.hashCode();
            }
            else if (name.equals("toString"))
            {
                return lookup.toString();
            }
        }
        // Any other call, including one with arguments, ends here.
        throw new NoSuchMethodError(method.toString());
    }

    static DataPathSet.Attributes newPathSetAttrs(DataPathSet.Attributes copy)
    {
	return newInstance(DataPathSet.Attributes.class, copy);
    }

    static DataPath.Attributes newPathAttrs(DataPath.Attributes copy)
    {
	return newInstance(DataPath.Attributes.class, copy);
    }

    static ControllerInfo.Attributes newCtrlerAttrs(ControllerInfo.Attributes copy)
    {
	return newInstance(ControllerInfo.Attributes.class, copy);
    }

    private static <T> T newInstance(Class<T> iface, Object copy)
    {
	final AttrHandler h = new AttrHandler(iface, copy);
	final ClassLoader loader = h.getClass().getClassLoader();
	return iface.cast(Proxy.newProxyInstance(loader, new Class<?>[] {iface}, h));
    }
}
