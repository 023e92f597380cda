package com.pelravex.service.notification;

/**
 * Reports a change of state, or the current state in answer to a
 * {@link StateRequestEvent}, of a notification client.
 */
public class
StateEvent
extends NotificationEvent
{
    /**
     * The states of a notification client.
     */
    public enum State
    {
        STARTING,
        STARTED,
        RUNNING,
        STOPPING,
        STOPPED
    }

    private final State previousState;
    private final State currentState;

    /**
     * @param previousState the state before the change
     * @param currentState the state after the change
     */
    public StateEvent (State previousState, State currentState)
    {
        this.previousState = previousState;
        this.currentState = currentState;
    }

    /**
     * @return the state before the change
     */
    public State
    getPreviousState ()
    {
        return this.previousState;
    }

    /**
     * @return the state after the change
     */
    public State
    getCurrentState ()
    {
        return this.currentState;
    }

    @Override public String
    toString ()
    {
        return super.toString () + "[" + this.previousState + " -> " + this.currentState + "]";
    }
}
