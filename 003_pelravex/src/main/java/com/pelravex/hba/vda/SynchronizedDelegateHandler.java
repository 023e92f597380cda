/*
 * Routes calls on a dynamic proxy to a delegate object, running those that need it on a task
 * executor's thread and blocking the caller until the result is ready. invoke decides per call
 * from requiresExecutor and from whether the caller already is the executor thread, which keeps
 * the executor from waiting on itself. Exceptions from the delegate are unwrapped so callers see
 * the original throwable, and those crossing threads get the caller's stack appended.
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

public class SynchronizedDelegateHandler implements InvocationHandler {

    private final Object delegate;
    private final VdaTaskExecutor executor;

    public SynchronizedDelegateHandler(Object delegate, VdaTaskExecutor executor) {
        this.delegate = delegate;
        this.executor = executor;
    }


    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        // Calls that require the executor are handed over to it and awaited;
        // calls already on the executor thread, or not needing it, run directly.

        if (executor.isExecutorThread() || !requiresExecutor(method)) {
            // Proxy equality compares delegates: the argument must be a proxy of the same class
            // whose handler is a SynchronizedDelegateHandler, and its delegate must equal this
            // one's.
            if (method.getDeclaringClass().equals(OBJECT_CLASS) && method.getName().equals("equals") && args.length == 1) {
                Object arg = args[0];

                if (arg == null || !proxy.getClass().equals(arg.getClass())) {
                    return false;
                }

                InvocationHandler h = Proxy.getInvocationHandler(arg);

                return h instanceof SynchronizedDelegateHandler
                        && this.delegate.equals(((SynchronizedDelegateHandler) h).delegate);
            }

            try {
                return method.invoke(delegate, args);
            } catch (IllegalAccessException iae) {
                throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
            } catch (InvocationTargetException ite) {
                // Rethrows the delegate's own exception rather than the reflection wrapper.
                throw ite.getCause();
            }
        }

        FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
            public Object call() throws Exception {
                try {
                    return method.invoke(delegate, args);
                } catch (IllegalArgumentException iae) {
                    // A mismatched argument list is reported as NoSuchMethodError; a checked or
                    // runtime exception from the delegate is rethrown unchanged, so
                    // ExecutionException carries it.
                    throw (Error) new NoSuchMethodError(method.toString()).initCause(iae);
                } catch (IllegalAccessException iae) {
                    throw (Error) new IllegalAccessError(iae.getMessage()).initCause(iae);
                } catch (InvocationTargetException ite) {
                    Throwable th = ite.getCause();
                    if (th instanceof Exception) throw (Exception) th;
                    throw (Error)th;
                }
            }
        });

        executor.execute(task);

        // Interruption does not abort the wait; the loop retries get until the task completes, so
        // the call ends only with its result or the task's exception.
        while (true) {
            try {
                return task.get();
            } catch (InterruptedException ex) {
                continue;
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                // Stack merging applies only when the waiting thread is not the executor thread.
                if (!executor.isExecutorThread()) cause = chainedToCaller(cause);
                throw cause;
            }
        }
    }


    Object getDelegate() { return delegate; }

    VdaTaskExecutor getExecutor() { return executor; }


    // Appends the calling thread's stack to the exception's stack trace,
    // separated by a marker frame.
    private static Throwable chainedToCaller(Throwable thrown) {
        StackTraceElement[] low = new Exception().getStackTrace();
        StackTraceElement[] high = thrown.getStackTrace();
        StackTraceElement[] all= new StackTraceElement[high.length + low.length];

        System.arraycopy(high, 0, all, 0, high.length);
        all[high.length] = new StackTraceElement("____________________________.SystemDispatchThread", "____________________________", null, -1);
        // Skips index 0 of the caller stack, which is the frame of this method itself.
        System.arraycopy(low, 1, all, high.length+1, low.length-1);

        thrown.setStackTrace(all);
        return thrown;
    }


    private static final Class<?> OBJECT_CLASS = Object.class;

    /*
     * Object methods never need the executor.
     * get*()                         - only if it declares a checked exception
     * add*Listener / remove*Listener - not if it takes a single EventListener
     * Everything else needs the executor.
     */
    private static boolean requiresExecutor(Method method) {
        String name = method.getName();
        Class<?>[] args = method.getParameterTypes();

        if (method.getDeclaringClass().equals(OBJECT_CLASS)) return false;
        // For example, a getter declaring IOException goes to the executor, while a getter with no
        // checked exceptions runs directly.
        if (name.startsWith("get")) {
            Class<?>[] thrown = method.getExceptionTypes();
            for (Class<?> type : thrown)
                if (!RuntimeException.class.isAssignableFrom(type)) return true;
            return false;
        }

        if ((name.startsWith("add") || name.startsWith("remove")) && name.endsWith("Listener")) {
            // Listener registration taking one EventListener runs directly; other add or remove
            // listener signatures fall through to the executor.
            if (args.length == 1 && EventListener.class.isAssignableFrom(args[0])) return false;
        }

        return true;
    }

}
