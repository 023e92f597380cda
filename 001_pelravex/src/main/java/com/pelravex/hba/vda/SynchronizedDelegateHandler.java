/*
 * Dynamic-proxy handler that forwards calls to one delegate object. Calls selected by
 * requiresExecutor and made off the executor thread are wrapped in a FutureTask and run on the
 * VdaTaskExecutor. The caller blocks until the result or exception returns. Other calls run
 * directly on the calling thread, and Object.equals gets its own comparison branch. Exceptions
 * from the delegate are unwrapped from reflection wrappers, so callers see the delegate's own
 * throwables.
 */
package com.pelravex.hba.vda;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EventListener;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class SynchronizedDelegateHandler
    implements
        InvocationHandler
{
    private final Object delegate;
    private final VdaTaskExecutor executor;
    
    SynchronizedDelegateHandler(Object delegate, VdaTaskExecutor executor)
    {
        this.delegate = delegate;
        this.executor = executor;
    }
    
    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
    {
        // Calls already on the executor thread skip the queue and take the direct branch below.
        if(!executor.isExecutorThread() && requiresExecutor(method))
        {
            FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>(){
                @Override
                public Object call() throws Exception
                {
                    try{
                        return method.invoke(delegate, args);
                    }catch(IllegalArgumentException iae)
                    {
                        // Reflection rejecting the arguments is reported as NoSuchMethodError,
                        // with the original as cause.
                        throw (Error) new NoSuchMethodError(method.toString()).initCause(iae);
                    }catch(IllegalAccessException iae)
                    {
                        throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                    }catch(InvocationTargetException ite)
                    {
                        // The delegate's own exception is rethrown unwrapped, so task.get reports
                        // it as the cause of an ExecutionException.
                        Throwable th = ite.getCause();
                        if( th instanceof Exception )
                        {
                            throw (Exception) th;
                        }
                        // else th instanceof Error
                        throw (Error) th;
                    }
                }
            });
            executor.execute(task);
            while(true)
            {
                try{
                    return task.get();
                }catch(InterruptedException ie)
                {
                    // keep waiting until the executor has finished the call
                }catch(ExecutionException ee)
                {
                    // The delegate's exception reaches the caller after chainedToCaller extends
                    // its stack trace with the caller's frames.
                    Throwable cause = ee.getCause();
                    if( !executor.isExecutorThread() )
                    {
                        cause = chainedToCaller(cause);
                    }
                    throw cause;
                }
            }
        }
        else if(method.getDeclaringClass().equals(OBJECT_CLASS) && method.getName().equals("equals") && args.length == 1)
        {
            // proxies are equal when their handlers wrap equal delegates
            Object arg = args[0];
            // A match needs the same proxy class and a handler of this type; equality then rests
            // on delegate.equals. hashCode and toString go straight to the delegate.
            if(arg == null || !proxy.getClass().equals(arg.getClass()))
            {
                return false;
            }
            InvocationHandler h = Proxy.getInvocationHandler(arg);
            return (h instanceof SynchronizedDelegateHandler) && delegate.equals(((SynchronizedDelegateHandler)h).delegate);
        }
        else 
        {
            try
            {
                return method.invoke(delegate, args);
            }
            catch(IllegalAccessException iae)
            {
                throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
            }
            catch(InvocationTargetException ite)
            {
                throw ite.getCause();
            }
        }
    }

    Object getDelegate()
    {
        return delegate;
    }
    
    VdaTaskExecutor getExecutor()
    {
        return executor;
    }
    
    /**
     * Appends the current stack to the thrown trace after one marker frame, dropping this method's
     * own frame. For example, a 5-frame trace and an 8-frame current stack give 5 + 1 + 7 = 13
     * frames. The throwable is changed in place.
     */
    private static Throwable chainedToCaller(Throwable thrown)
    {
        StackTraceElement[] low = new Exception().getStackTrace();
        StackTraceElement[] high = thrown.getStackTrace();
        StackTraceElement[] all = new StackTraceElement[high.length + low.length];
        System.arraycopy(high, 0, all, 0, high.length);
        all[high.length] = new StackTraceElement("____________________________.SystemDispatchThread","____________________________",null,-1);
        System.arraycopy(low, 1, all, high.length + 1, low.length - 1);
        thrown.setStackTrace(all);
        return thrown;
    }
    
    private static final Class<?> OBJECT_CLASS = Object.class;
        
    /**
     * Object methods never go to the executor. get... methods go only when they declare an
     * exception type that is not a RuntimeException, such as IOException. add...Listener or
     * remove...Listener taking one EventListener never go. Every other method does.
     */
    @SuppressWarnings("rawtypes")
    private static boolean requiresExecutor(Method method)
    {
        String name = method.getName();
        Class[] args = method.getParameterTypes();
        if( method.getDeclaringClass().equals(OBJECT_CLASS))
        {
            return false;
        }
        else if( name.startsWith("get") )
        {
            for( Class type: method.getExceptionTypes() )
            {
                if( !RuntimeException.class.isAssignableFrom(type) )
                {
                    return true;    // can throw exception, better invoke on correct thread
                }
            }
            return false;       // known not to throw exception, or exception is RTE
        }
        else if( (name.startsWith("add") || name.startsWith("remove")) 
                  && name.endsWith("Listener") 
                  && args.length == 1
                  && EventListener.class.isAssignableFrom(args[0]))
        {
            return false;
        }
        else {
            return true;
        }
    }
}
