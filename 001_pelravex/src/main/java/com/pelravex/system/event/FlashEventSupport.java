package com.pelravex.system.event;

import com.pelravex.system.EventDispatcher;
import com.pelravex.system.device.Flashable;

import javax.swing.event.EventListenerList;

/**
 * A class for dispatching flash events to listeners.
 */
public class FlashEventSupport{
	private final Flashable source;
	private final EventListenerList listeners = new EventListenerList();


	public FlashEventSupport(Flashable source){
		this.source = source;
	}


	/**
	 * Adds a listener for this {@link Flashable}.
	 * Once a listener has been added it will no longer be garbage collected
	 * until after it has been explicitly removed.
	 *
	 * @param l A listener.
	 */
	public void addFlashListener(FlashListener l){
		listeners.add(FlashListener.class, l);
	}


	/**
	 * Removes a listener for this {@link Flashable}.
	 *
	 * @param l The listener to remove.
	 */
	public void removeFlashListener(FlashListener l){
		listeners.remove(FlashListener.class, l);
	}


	/**
	 * Fires an event queueing for later dispatching.
	 */
	public void fireFlashAccessible(){
		// Delivery is deferred, so the listeners notified are those registered when the queued
		// task runs, not when fired.
		EventDispatcher.enqueue(new Runnable(){
			public void run(){
				internalFireFlashAccessible();
			}
		});
	}


	private void internalFireFlashAccessible(){
		// getListeners returns a snapshot array, so a listener may add or remove listeners during
		// dispatch without disturbing this loop.
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;

		for(int i = 0; i < listeners.length; i++){
			// One event is built lazily and shared by all listeners; with no listeners none is
			// created.
			if(fe == null)
				fe = new FlashEvent(source);
			listeners[i].flashAccessible(fe);
		}
	}


	/**
	 * Fires an event, dispatching it immediately on the calling thread.
	 */
	public void fireFlashInaccessible(){
		// Unlike the other two, this runs synchronously, so it may reach listeners before events
		// still queued by them.
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;

		for(int i = 0; i < listeners.length; i++){
			if(fe == null)
				fe = new FlashEvent(source);
			listeners[i].flashInaccessible(fe);
		}
	}


	/**
	 * Fires an event queueing for later dispatching.
	 */
	public void fireFlashUpdated(){
		EventDispatcher.enqueue(new Runnable(){
			public void run(){
				internalFireFlashUpdated();
			}
		});
	}


	private void internalFireFlashUpdated(){
		FlashListener[] listeners = this.listeners.getListeners(FlashListener.class);
		FlashEvent fe = null;

		for(int i = 0; i < listeners.length; i++){
			if(fe == null)
				fe = new FlashEvent(source);
			listeners[i].flashUpdated(fe);
		}
	}
}
