package com.pelravex.hbaconfig.raid.wizard.util;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that holds at most a given number of characters. An insertion that would make
 * it longer is refused whole; with beep set the refusal sounds the system beep.
 */
public class LengthRestrictedDocument extends PlainDocument {
	private static final long serialVersionUID = 1L;

	private final int maxLength;
	private final boolean beep;

	public LengthRestrictedDocument(int maxLength, boolean beep) {
		this.maxLength = maxLength;
		this.beep = beep;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null)
			return;
		if (getLength() + str.length() > maxLength) {
			if (beep)
				Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.insertString(offs, str, a);
	}
}
