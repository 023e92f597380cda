/*
 * Keeps an in-memory copy of the tasks scheduled in the device firmware, keyed by their numeric
 * handle, and keeps it in step with the device through the binary CLI. `newInstance` wraps each
 * scheduler in a dynamic `TaskScheduler` proxy built from `SynchronizedDelegateHandler` and the
 * given executor, and that proxy is the source of every event sent to listeners. The schedule map
 * is never changed in place: each change copies it, edits the copy and publishes it as a new
 * unmodifiable map, so a returned snapshot never changes under the caller. Scheduling, editing and
 * cancelling end by saving the device configuration. When the CLI reports an
 * `ExternalModificationException`, the device inventory is refreshed and the same operation is
 * retried.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.vda.UnknownTask;
import com.pelravex.vda.event.ScheduledTaskChangedEvent;
import com.pelravex.vda.event.ScheduledTaskEvent;
import com.pelravex.vda.event.ScheduledTaskListener;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Tracks scheduled tasks on board via user-friendly API.
 * 
 */
class VdaTaskScheduler implements TaskScheduler {
    protected final Logger logger;
    private transient EventListenerList listeners;
	/**
	 * Holds `MediaScanTask` only, since `scheduleTask` accepts only `AbstractTask` subclasses.
	 */
	private final List<Class<?>> supported;
	/**
	 * Starts as the empty map and is only ever replaced as a whole, always with an unmodifiable
	 * map in insertion order.
	 */
	private Map<Object, ScheduledVdaTask> scheduled;
    
    private final BinaryCLIImpl cli;
    private final VdaDeviceManager devManager;
	/**
	 * Set by `newInstance` right after construction, and the constructor is private, so it is
	 * filled before any caller gets the scheduler.
	 */
	private TaskScheduler proxy;

	
	/**
	 * Returns the plain instance, not the proxy; callers reach the proxy through `getProxy`.
	 */
	static VdaTaskScheduler newInstance(VdaDeviceManager devManager,
			BinaryCLIImpl cli,
			VdaTaskExecutor executor) {
		
		VdaTaskScheduler instance = new VdaTaskScheduler(devManager, cli);
		SynchronizedDelegateHandler h = new SynchronizedDelegateHandler(instance, executor);
		Class[] implemented = { TaskScheduler.class };
		Object proxy = Proxy.newProxyInstance(h.getClass().getClassLoader(), implemented, h);
		instance.proxy = (TaskScheduler) proxy;
		return instance;
	}

	private VdaTaskScheduler(VdaDeviceManager devManager, BinaryCLIImpl cli) {
		super();
        logger = Logger.global;
        listeners = new EventListenerList();
        this.cli = cli;
        this.devManager = devManager;
        this.scheduled = Collections.emptyMap();
        
		List<Class<?>> supported = Arrays.asList(new Class<?>[]{ MediaScanTask.class });
		this.supported = Collections.unmodifiableList(supported);
	}

	/**
	 * Reuses the existing task object for every firmware ID already known and re-times it, creates
	 * tasks for new IDs and drops the rest. Update events fire during the loop, deletion events
	 * after the new map is published, and creation events last.
	 */
	public List<ScheduledTask> refreshSchedule() throws IOException {
        Calendar vdaTime = getFirmwareTime();
		
		try {
			VdaScheduleInfo[] schedule = cli.getScheduledTasks();
			
			// The map is built in firmware order, so `getScheduledTasks` lists tasks in that order
			// after a refresh.
			Map<Object, ScheduledVdaTask> scheduled = new LinkedHashMap<Object, ScheduledVdaTask>(schedule.length);
			Set<ScheduledVdaTask> added = new LinkedHashSet<ScheduledVdaTask>();
			
			for (VdaScheduleInfo si : schedule) {
				ScheduledVdaTask st = this.scheduled.get(si.getID());
				if (st == null) {
					st = createTask(vdaTime, si);
					added.add(st);
				}
				else
					update(st, createTime(vdaTime, si), st.getHandle());
				
				scheduled.put(st.getHandle(), st);
			}
			
			// The values come from the old map, which is unmodifiable and is not touched by the
			// swap below, so they still list the tasks as they were before the refresh.
			Collection<ScheduledVdaTask> previous = this.scheduled.values();
			this.scheduled = Collections.unmodifiableMap(scheduled);
			
			for(ScheduledVdaTask st : previous) {
				// Runs after the swap, so a listener that reads the schedule inside a deletion
				// event already sees the refreshed map.
				if (!this.scheduled.containsKey(st.getHandle()))
					invalidate(st);
			}

			for(Iterator<ScheduledVdaTask> addedIterator = added.iterator(); addedIterator.hasNext(); ) {
				ScheduledTask st = addedIterator.next();
				fireScheduledTaskCreated(st);
			}
			
			return getScheduledTasks();
		}
		catch(ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while refreshing the schedule", eme);
			devManager.refreshDeviceInventory();
			return refreshSchedule();
		}
	}

	public List<ScheduledTask> getScheduledTasks() {
		List<ScheduledTask> tasks = new ArrayList<ScheduledTask>(scheduled.values());
		return Collections.unmodifiableList(tasks);
	}

	public void addScheduledTaskListener(ScheduledTaskListener l) {
		if (l != null)
			listeners.add(ScheduledTaskListener.class, l);
	}

	public void removeScheduledTaskListener(ScheduledTaskListener l) {
		if (l != null)
			listeners.remove(ScheduledTaskListener.class, l);
	}

	public List<Class<?>> getSupportedTasks() {
		return supported;
	}

	/**
	 * The firmware clock is read before the task is scheduled, so the computed next run is
	 * anchored to the time the request began.
	 */
	public ScheduledTask scheduleTask(ScheduledTime time, Task task) throws IOException {
		if (!(task instanceof AbstractTask))
			throw new VdaException("The task is unrecognized and cannot be scheduled");
		
        Calendar vdaTime = getFirmwareTime();
		
        cli.verifyScheduleDate(time);
        
		VdaScheduleInfo si = schedule(time, (AbstractTask) task);
		ScheduledVdaTask schedTask = createTask(vdaTime, si);
		
		// Copy, add, publish and only then notify, so listeners already find the new task in
		// `getScheduledTasks`.
		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		scheduled.put(schedTask.getHandle(), schedTask);
		this.scheduled = Collections.unmodifiableMap(scheduled);
		fireScheduledTaskCreated(schedTask);
		
		cli.saveConfiguration();
		
		return schedTask;
	}

	/**
	 * The firmware cannot move a task: it is cancelled and then scheduled again, and the device
	 * assigns a new ID. The same task object is filed again under that ID, so callers holding it
	 * see the new handle and time.
	 */
	public ScheduledTask editTask(ScheduledTime time, Object handle) throws IOException {
		if (!(handle instanceof Number))
			throw new IllegalArgumentException("The handle value is invalid");
		
		ScheduledVdaTask scheduledTask = scheduled.get(handle);
		if (scheduledTask == null)
			throw new VdaException("The task no longer exists");
		
		Task task = scheduledTask.getTask();
		if (!(task instanceof AbstractTask))
			throw new VdaException("The task is unrecognized and cannot be modified");
		
        Calendar vdaTime = getFirmwareTime();

        cli.verifyScheduleDate(time);
        
		// Cancelled on the device before the local entry is removed.
		cancel(((Number)handle).intValue());
		
		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		scheduled.remove(handle);

		Number newHandle = null;
		
		try {
			VdaScheduleInfo si = schedule(time, (AbstractTask) task);
			// The requested time is replaced by one computed from what the device reports back.
			time = createTime(vdaTime, si);
			newHandle = si.getID();
			scheduled.put(newHandle, scheduledTask);
		}
		catch(IOException ioe) {
			this.scheduled = Collections.unmodifiableMap(scheduled);
			invalidate(scheduledTask);
			throw ioe;
		}
		finally { this.scheduled = Collections.unmodifiableMap(scheduled); }
		
		// Fires one update event carrying the old handle and time, and only if either of them
		// changed.
		update(scheduledTask, time, newHandle);
		
		cli.saveConfiguration();
		
		return scheduledTask;
	}
	
	/**
	 * An unknown handle is still cancelled on the device and saved; only the local removal and the
	 * deletion event are skipped.
	 */
	public void cancelTask(Object handle) throws IOException {	
		if (!(handle instanceof Number))
			throw new IllegalArgumentException("The handle value is invalid");
		
		cancel(((Number)handle).intValue());
		
		Map<Object, ScheduledVdaTask> scheduled = createMutableSchedule();
		ScheduledVdaTask task = scheduled.remove(handle);
		this.scheduled = Collections.unmodifiableMap(scheduled);
		if (task != null)
			invalidate(task);
		
		cli.saveConfiguration();
	}

	public void executeNow(Task task) throws IOException {
		throw new IOException("Immediate execution is not supported");
	}

	/**
	 * The event object is built only when at least one listener exists, and every listener
	 * receives that same instance.
	 */
	private void fireScheduledTaskCreated(ScheduledTask task) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;
		ScheduledTaskEvent e = null;
		for(ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null)
				e = new ScheduledTaskEvent(getEventSource(), task);
			l.scheduledTaskCreated(e);
		}
	}

	/**
	 * The event carries the handle and time from before the change, while the task already holds
	 * the new ones.
	 */
	private void fireScheduledTaskUpdated(Object oldHandle, ScheduledTime oldTime, ScheduledTask newTask) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;
		ScheduledTaskChangedEvent e = null;
		for(ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null)
				e = new ScheduledTaskChangedEvent(getEventSource(), oldHandle, oldTime, newTask);
			l.scheduledTaskUpdated(e);
		}
	}

	private void fireScheduledTaskDeleted(ScheduledTask task, Object oldHandle, ScheduledTime oldTime) {
		Class<ScheduledTaskListener> key = ScheduledTaskListener.class;
		ScheduledTaskChangedEvent e = null;
		for(ScheduledTaskListener l : listeners.getListeners(key)) {
			if (e == null)
				e = new ScheduledTaskChangedEvent(getEventSource(), oldHandle, oldTime, task);
			l.scheduledTaskDeleted(e);
		}
	}

	TaskScheduler getProxy() { return proxy; }
	
	/**
	 * Listeners see the proxy, the same object callers use, instead of this unwrapped instance.
	 */
	private TaskScheduler getEventSource() { return proxy; }

	private Map<Object, ScheduledVdaTask> createMutableSchedule() {
		return new LinkedHashMap<Object, ScheduledVdaTask>(scheduled);
	}

	/**
	 * Retries after refreshing the inventory for as long as the device keeps reporting external
	 * modification.
	 */
	private VdaScheduleInfo schedule(ScheduledTime time, AbstractTask task) throws IOException {
		try { return task.schedule(cli, time); }
		catch(ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while scheduling " + task.getDescription(), eme);
			devManager.refreshDeviceInventory();
			return schedule(time, task);
		}
	}

	private void cancel(int handle) throws IOException {
		try {
			cli.cancelScheduledTask(handle);
		}
		catch(ExternalModificationException eme) {
			logger.log(Level.WARNING, "An external modification was detected while cancelling a task", eme);
			devManager.refreshDeviceInventory();
			cancel(handle);
		}
	}

	/**
	 * Handle and time are read before invalidation, so the deletion event reports them as they
	 * were.
	 */
	private void invalidate(ScheduledVdaTask task) {
		Object oldHandle = task.getHandle();
		ScheduledTime oldTime = task.getTime();
		task.invalidate();
		fireScheduledTaskDeleted(task, oldHandle, oldTime);
	}

	private void update(ScheduledVdaTask task, ScheduledTime time, Number handle) {
		Object oldHandle = task.getHandle();
		ScheduledTime oldTime = task.getTime();
		if (task.update(time, handle))
			fireScheduledTaskUpdated(oldHandle, oldTime, task);
	}

	/**
	 * Event types that do not map to a `MediaScanTask.Type` become `UnknownTask`, so every
	 * firmware entry still gets a task.
	 */
	private static ScheduledVdaTask createTask(Calendar vdaTime, VdaScheduleInfo si) {
		Task task = new UnknownTask();
		Enum<?> op = getTaskType(si.getEventType());
		if (op instanceof MediaScanTask.Type)
			task = new MediaScanTask(si.getGroupName(), (MediaScanTask.Type)op);
		
		ScheduledTime time = createTime(vdaTime, si);
		
		return new ScheduledVdaTask(time, task, si.getID());
	}

	/**
	 * Example: the firmware reads Wednesday 10:00 and the entry says 09:30 with day 0, which gives
	 * Wednesday 09:30. That is earlier than now, so a day is added and the result is Thursday
	 * 09:30. With day 2 (`Calendar.MONDAY`) it gives Monday 09:30 of the same week, which is also
	 * past, so a week is added. A time exactly equal to now is not moved.
	 */
	private static ScheduledTime createTime(Calendar vdaTime, VdaScheduleInfo si) {
		// Cloned because `refreshSchedule` passes the same firmware calendar for every entry.
		Calendar scheduled = (Calendar) vdaTime.clone();
		long now = vdaTime.getTimeInMillis();
		
		scheduled.set(Calendar.MINUTE, si.getMinute());
		scheduled.set(Calendar.HOUR_OF_DAY, si.getHour());

		if (si.getDay() != 0) {
			scheduled.set(Calendar.DAY_OF_WEEK, si.getDay());
			if (now > scheduled.getTimeInMillis())
				scheduled.add(Calendar.WEEK_OF_YEAR, 1);
		}
		else if (now > scheduled.getTimeInMillis())
			scheduled.add(Calendar.DAY_OF_MONTH, 1);
		
		return new ScheduledTime(scheduled, si.getScheduleType());
	}

	/**
	 * Seconds and milliseconds are cleared, so `createTime` compares at minute precision and an
	 * entry due in the current minute counts as not yet past.
	 */
	private Calendar getFirmwareTime() throws IOException {
		Calendar time = cli.getCurrentTime();
		time.set(Calendar.MILLISECOND, 0);
		time.set(Calendar.SECOND, 0);

		return time;
	}

	/**
	 * A `null` return makes `createTask` fall back to `UnknownTask`.
	 */
	private static Enum<?> getTaskType(byte evtType) {
		switch(evtType) {
		case 1: return MediaScanTask.Type.NO_PARITY;
		case 2: return MediaScanTask.Type.PARITY_SCAN;
		case 3: return MediaScanTask.Type.PARITY_FIX;
		default: return null;
		}
	}
	
	/**
	 * `ScheduledTask` comes from another package, so its protected setters and `invalidate` are
	 * reachable here only through this subclass.
	 */
	private static class ScheduledVdaTask extends ScheduledTask {
		ScheduledVdaTask(ScheduledTime time, Task task, Number handle) {
			super(time, task, handle);
		}

		@Override
		public Number getHandle() { return (Number) super.getHandle(); }

		/**
		 * Compares handles by `intValue`, so an `Integer` and a `Long` with the same value count
		 * as equal. The handle must not be `null`.
		 */
		boolean update(ScheduledTime time, Number handle) {
			if (getTime().equals(time) && (handle.intValue() == getHandle().intValue()))
				return false;
			
			super.setTime(time);
			super.setHandle(handle);

			return true;
		}

		/**
		 * Overridden so the enclosing scheduler, which is not a subclass, may call it.
		 */
		@Override
		protected void invalidate() { super.invalidate(); }
	}
}
