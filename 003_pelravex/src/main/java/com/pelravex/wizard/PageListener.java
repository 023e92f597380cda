package com.pelravex.wizard;

import java.util.EventListener;

/**
 * Notified after a wizard has shown another page.
 */
public interface PageListener extends EventListener {
    void pageChanged(PageEvent pe);
}
