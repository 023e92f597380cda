package com.pelravex.hbaconfig.raid;

/**
 * Background work whose progress popup shows a title and a message.
 */
public interface MonitorableTask {
    String getTitle();

    Object getMessage();
}
