package com.pelravex.hbaconfig.snmp;

import com.pelravex.service.snmp.Community;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.service.snmp.TrapDestination;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Shows the SNMP configuration of a host's SNMP service: the agent's mode, port and communities,
 * and the TRAP destinations. The configuration is read when the panel is made.
 */
@SuppressWarnings("serial")
public class SnmpPanel extends JPanel {

	public SnmpPanel(SnmpService snmp) throws RemoteException {
		super(new GridBagLayout());
		SnmpConfiguration cfg = snmp.getSnmpConfiguration();

		StringBuilder communities = new StringBuilder();
		for (Community c : cfg.getCommunities()) {
			if (communities.length() > 0) {
				communities.append(", ");
			}
			communities.append(c.getName());
		}
		JPanel agent = section("Agent");
		row(agent, 0, "Mode:", String.valueOf(cfg.getAgentMode()));
		row(agent, 1, "Port:", Integer.toString(cfg.getListenPort()));
		row(agent, 2, "Communities:", communities.toString());

		JPanel traps = section("Traps");
		row(traps, 0, "Traps:", cfg.getTrapsEnabled() ? "Enabled" : "Disabled");
		int i = 1;
		for (TrapDestination td : cfg.getTrapDestinations()) {
			row(traps, i++, "Destination:", td.getAddress().getHostString() + ":" + td.getAddress().getPort()
				+ " (" + td.getCommunity() + ")");
		}

		GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
			GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0);
		add(agent, gbc);
		gbc.weighty = 1;
		add(traps, gbc);
	}

	private static JPanel section(String title) {
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.WHITE, new Color(148, 145, 140)), title));
		return p;
	}

	private static void row(JPanel p, int row, String label, String value) {
		JTextField field = new JTextField(value);
		field.setEditable(false);
		p.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(6, 20, 6, 5), 0, 0));
		p.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(6, 5, 6, 20), 0, 0));
	}
}
