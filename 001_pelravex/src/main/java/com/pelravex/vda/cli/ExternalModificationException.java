package com.pelravex.vda.cli;

/**
 * Thrown when another subsystem changed the RAID configuration while a command was being
 * processed, so the caller has to reread the state and try again.
 */
public class ExternalModificationException extends Exception {

    private static final long serialVersionUID = -2086470941350716317L;

    public ExternalModificationException(String message) {
        super(message);
    }
}
