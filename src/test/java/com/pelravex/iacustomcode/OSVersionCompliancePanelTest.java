/*
 * Checks OSVersionCompliancePanel against OS_AT_LEAST_VERSION, set either to this machine's own OS
 * major version or to one more. At an equal version, setupUI returns false, okToContinue is true
 * and the proxy is not aborted. At a higher required version, the panel shows a text that names
 * that version, refuses to continue, and after a delay aborts the proxy with exit code 0.
 */
package com.pelravex.iacustomcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.util.Map;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class OSVersionCompliancePanelTest
{
    /** The first section of this machine's OS version, e.g. 6 for "6.18.44". */
    private static final int OS_MAJOR = Integer.parseInt(System.getProperty("os.version").split("\\.")[0]);

    /**
     * Builds a proxy that holds only the required version and registers it globally. With OS_MAJOR
     * 6, "6" is met and "7" is too old.
     */
    private static CustomCodePanelProxy host(String atLeast)
    {
        CustomCodePanelProxy proxy = new CustomCodePanelProxy(Map.of("OS_AT_LEAST_VERSION", atLeast), null);
        CustomCodePanel.setCustomCodePanelProxy(proxy);
        return proxy;
    }

    @Test
    void skipsItselfWhenTheOsMeetsTheRequiredVersion()
    {
        // The required version equals this machine's major version, so the boundary case counts as
        // met.
        CustomCodePanelProxy proxy = host(String.valueOf(OS_MAJOR));
        OSVersionCompliancePanel panel = new OSVersionCompliancePanel();

        assertFalse(panel.setupUI(proxy));
        assertTrue(panel.okToContinue());
        assertFalse(proxy.isAborted());
    }

    @Test
    void showsItsMessageAndAbortsWhenTheOsIsTooOld() throws InterruptedException
    {
        String required = String.valueOf(OS_MAJOR + 1);
        CustomCodePanelProxy proxy = host(required);
        OSVersionCompliancePanel panel = new OSVersionCompliancePanel();

        assertTrue(panel.setupUI(proxy));
        assertFalse(panel.okToContinue());
        // The message is read from the panel's first component, which must be a JTextArea.
        String text = ((JTextArea) panel.getComponent(0)).getText();
        assertTrue(text.contains("require at least \nversion [" + required + "]"), text);

        // The panel aborts after 8 seconds.
        for (int i = 0; i < 200 && !proxy.isAborted(); i++)
        {
            // Polls at most 200 times 100 ms, that is 20 seconds, well beyond the 8-second delay,
            // and stops as soon as the proxy is aborted.
            Thread.sleep(100);
        }
        assertTrue(proxy.isAborted());
        assertEquals(0, proxy.getExitCode());
    }
}
