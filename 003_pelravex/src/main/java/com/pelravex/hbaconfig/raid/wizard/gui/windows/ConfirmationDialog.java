package com.pelravex.hbaconfig.raid.wizard.gui.windows;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Asks the user to confirm an operation: the title (in bold), the description if any and the
 * message, above the options; the first option confirms.
 */
public class ConfirmationDialog {
	private final String title;
	private final Icon icon;
	private final String description;
	private final String message;
	private final String[] options;
	private final String defaultOption;

	public ConfirmationDialog(String title, Icon icon, String description, String message,
			String[] options, String defaultOption) {
		this.title = title;
		this.icon = icon;
		this.description = description;
		this.message = message;
		this.options = options;
		this.defaultOption = defaultOption;
	}

	/**
	 * Shows the dialog over the given component with the given window title; true when the user
	 * chose the first option.
	 */
	public boolean getConfirmation(Component parent, String dialogTitle) {
		JLabel header = new JLabel(title);
		header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
		Object[] msg = (description == null || description.length() == 0) ?
			new Object[] { header, new JLabel(message) } :
			new Object[] { header, description, new JLabel(message) };
		int choice = JOptionPane.showOptionDialog(parent, msg, dialogTitle,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options,
				defaultOption);
		return choice == 0;
	}
}
