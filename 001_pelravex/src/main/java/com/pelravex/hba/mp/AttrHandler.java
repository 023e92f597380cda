/*
 * Builds read-only snapshots of attribute interfaces. Each declared getter of the interface is
 * called once on a source object and its result is stored in a map. A dynamic proxy then answers
 * those getters from the stored values. Equality, hash code and string form come from that map, so
 * two snapshots holding the same values are equal.
 */
package com.pelravex.hba.mp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

final class AttrHandler implements InvocationHandler
{
	private final Map<Method, Object> lookup = new HashMap<Method, Object>();
	private final Class<?> iface;

	/**
	 * Calls every declared method of the interface on the source with no arguments. An exception
	 * thrown by a getter is unwrapped: unchecked ones are rethrown as they are, and checked ones
	 * are wrapped in UndeclaredThrowableException, so construction fails rather than keeping a
	 * partial snapshot.
	 */
	private AttrHandler(Class<?> iface, Object copy)
	{
		Method[] methods = iface.getDeclaredMethods();

		for(int i = 0; i < methods.length; i++)
		{
			try
			{
				lookup.put(methods[i], methods[i].invoke(copy, (Object[])null));
			}
			catch(IllegalAccessException e)
			{
				throw (Error)new IllegalAccessError(e.getMessage()).initCause(e);
			}
			catch(InvocationTargetException ite)
			{
				Throwable th = ite.getTargetException();
				if(th instanceof RuntimeException)
					throw (RuntimeException)th;
				if(th instanceof Error)
					throw (Error)th;
				throw new UndeclaredThrowableException(th);
			}
		}

		this.iface = iface;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Class<?> declaring = method.getDeclaringClass();
		if(declaring == iface)
		{
			if(args == null)
			{
				Object val = lookup.get(method);
				// The containsKey check lets a getter that returned null still answer null,
				// instead of falling through to NoSuchMethodError.
				if(val != null || lookup.containsKey(method))
					return val;
			}
		}
		else if(declaring == Object.class)
		{
			String name = method.getName();
			if(name.equals("equals"))
			{
				Object arg = args[0];
				// Only another proxy of the same generated class is compared, and then its
				// handler's map must equal this one.
				if(arg == null || !arg.getClass().equals(proxy.getClass()))
					return Boolean.FALSE;
				else
				{
					AttrHandler h = (AttrHandler)Proxy.getInvocationHandler(arg);
					return lookup.equals(h.lookup) ? Boolean.TRUE : Boolean.FALSE;
				}
			}
			else if(name.equals("hashCode"))
				return new Integer(lookup.hashCode());
			else if(name.equals("toString"))
				return lookup.toString();
		}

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
		AttrHandler h = new AttrHandler(iface, copy);
		ClassLoader loader = h.getClass().getClassLoader();
		return (T)Proxy.newProxyInstance(loader,
				new Class<?>[]{iface},
				h);
	}
}
