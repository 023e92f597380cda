package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelravex.hbaconfig.panels.TabPanel;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.hbaconfig.tree.HostNode;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The RAID adapter's CLI tab runs "info brief" when it first shows and when it is typed,
 * and shows the device stand-in's answer; a command the adapter refuses shows its error.
 */
@Timeout(180)
class CliTabTest {

    @Test
    void infoBriefAndRefusedCommand() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        HBAConfigMainFrame frame = ConfigTool.start();
        HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
        AdapterNode raid = DeviceTabs.adapter(host, "ExpressSAS R680");
        // The terminal takes the place of the "driver must be loaded" message when the driver
        // loads; the tab is opened after that, as a user who waits for the adapter does.
        ConfigTool.waitFor("the terminal", () -> {
            for (TabPanel p : raid.getPanels()) {
                if ("RAID CLI".equals(p.getTitle())) {
                    return ConfigTool.find((Container) p.getComponent(), JTextArea.class, t -> true);
                }
            }
            return null;
        });
        Container tab = (Container) DeviceTabs.show(frame, raid, "RAID CLI");
        JTextArea text = ConfigTool.waitFor("the command line", () -> ConfigTool.find(tab, JTextArea.class,
                t -> t.isShowing() && t.getText().contains("Ready.") && t.isEditable()));
        String shown = ConfigTool.onEdt(text::getText).replace("\r", "");
        // The stand-in's answer (stubs/devices/raid.py); other tests may change the groups.
        assertTrue(shown.matches("(?s).*Device Name: ExpressSAS R680\nSerial Number: RA6800A1B2C\n"
                + "Firmware Version: 3\\.20\nRAID Groups: \\d+\nDisks: 4\nReady\\..*"), shown);

        type(text, "info brief");
        ConfigTool.waitFor("the typed command's answer", () ->
                text.isEditable() && text.getText().indexOf("Disks: 4", text.getText().indexOf("info brief")) > 0
                        ? Boolean.TRUE : null);

        type(text, "frobnicate");
        String answer = ConfigTool.waitFor("the refused command's answer", () -> {
            int at = text.getText().indexOf("frobnicate");
            return text.isEditable() && text.getText().indexOf("Ready.", at) > 0 ? text.getText().substring(at).replace("\r", "") : null;
        });
        assertTrue(answer.startsWith("frobnicate\nERROR Invalid Command"), answer);
    }

    /** Types the command on the input line and presses Enter. */
    private static void type(JTextArea text, String command) throws Exception {
        ConfigTool.onEdt(() -> {
            text.append(command);
            text.getActionMap().get("insert-break").actionPerformed(new ActionEvent(text, ActionEvent.ACTION_PERFORMED, ""));
            return null;
        });
    }
}
