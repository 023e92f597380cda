/*
 * Checks that the drive health dialog shows what the management service records. The test starts a
 * ServiceProcess on the port from AgentStandIns and points its sysfs mount at the same root. It
 * then polls DeviceHealthService until the disk with the given serial is registered, and only then
 * opens the GUI. There it selects the disk in the RAID tab's Drives table, opens "S.M.A.R.T.
 * Status", waits for all five attribute rows, and checks the status label and one attribute row.
 */
package com.pelravex.hbaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelravex.hbaconfig.raid.RaidPanel;
import com.pelravex.hbaconfig.tree.HostNode;
import com.pelravex.management.server.ServiceProcess;
import com.pelravex.service.health.DeviceHealthService;
import com.pelravex.service.health.HealthProfile;
import com.pelravex.vda.BlockDevice;

import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * With the management service on the agent's service port, "S.M.A.R.T. Status" of a
 * stand-in disk shows the service's health record of that disk: its status and attributes.
 */
@Timeout(240)
class DriveHealthTest {

    /**
     * This serial is used in two places: for the service lookup and for finding the row in the
     * Drives table.
     */
    private static final String SERIAL = "3SJ00001Z";

    @Test
    void smartStatusShowsTheServicesHealthRecord() throws Exception {
        AgentStandIns standIns = AgentStandIns.start();
        try (ServiceProcess service = new ServiceProcess(standIns.servicePort,
                "-Dcom.pelravex.linux.sysfs.mount=" + standIns.root)) {
            DeviceHealthService health = (DeviceHealthService) service.lookup();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            HealthProfile profile;
            // open returns null until the service has registered the serial, so it is polled every
            // 500 ms for up to 90 seconds. After that the test fails with an AssertionError.
            while ((profile = health.open(SERIAL, null)) == null) {
                if (System.nanoTime() > end) {
                    throw new AssertionError("the service did not register " + SERIAL);
                }
                Thread.sleep(500);
            }
            // The profile only proves that the disk is registered, so it is closed at once.
            profile.close();

            // The GUI starts only after registration, so the dialog has a health record to show.
            HBAConfigMainFrame frame = ConfigTool.start();
            HostNode host = FindHostTest.findAndExpand(frame, standIns.agentPort);
            RaidPanel panel = RaidPanelTest.showRaidTab(frame, host);
            JTable drives = ConfigTool.onEdt(() -> RaidPanelTest.table(panel, "Drives"));
            ConfigTool.waitFor("the disk " + SERIAL, () -> {
                for (int row = 0; row < drives.getRowCount(); row++) {
                    // The view row is converted to a model row because the table's view order may
                    // differ from the model's. The DEVICE column's ordinal picks the cell that
                    // holds the BlockDevice itself.
                    BlockDevice d = (BlockDevice) drives.getModel().getValueAt(
                            drives.convertRowIndexToModel(row),
                            com.pelravex.hbaconfig.raid.BlockDeviceTableModel.Column.DEVICE.ordinal());
                    if (SERIAL.equals(d.getSerialNumber())) {
                        // Selecting the row makes the popup action below apply to this disk.
                        drives.setRowSelectionInterval(row, row);
                        return d;
                    }
                }
                return null;
            });
            RaidPanelTest.popupItem(drives, "S.M.A.R.T. Status");
            Window dialog = ConfigTool.waitFor("the S.M.A.R.T. dialog", () -> {
                for (Window w : Window.getWindows()) {
                    String title = ConfigTool.titleOf(w);
                    // The title is matched by its ending because whatever comes before "S.M.A.R.T.
                    // Status" is not fixed here.
                    if (w.isShowing() && title != null && title.endsWith("S.M.A.R.T. Status")) {
                        return w;
                    }
                }
                return null;
            });
            JTable attrs = ConfigTool.waitFor("the attributes", () -> {
                JTable t = ConfigTool.find(dialog, JTable.class, x -> "Attributes".equals(x.getName()));
                // Waiting for exactly five rows ensures that every attribute has been filled in
                // before the values are read.
                return t != null && t.getRowCount() == 5 ? t : null;
            });
            ConfigTool.onEdt(() -> {
                assertEquals("OK", ConfigTool.find(dialog, JLabel.class, l -> "SmartStatus".equals(l.getName())).getText());
                // attribute 194 (temperature): value 36, worst 45, raw 36
                int row = 3;
                assertEquals(194, attrs.getValueAt(row, 0));
                assertEquals(36, attrs.getValueAt(row, 2));
                assertEquals(45, attrs.getValueAt(row, 3));
                dialog.dispose();
                return null;
            });
        }
    }
}
