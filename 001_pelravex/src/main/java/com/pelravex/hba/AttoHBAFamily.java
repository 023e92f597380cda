package com.pelravex.hba;

/**
 * Specifies the current family of the hardware.
 */
public enum AttoHBAFamily {
	/**
	 * Each constant carries a lowercase name with underscores dropped; for example, EXPRESS_FC is
	 * "expressfc".
	 */
	UNKNOWN("unknown"),
	EXPRESS("express"),
	EXPRESS2("express2"),
	EXPRESS_FC("expressfc"),
	EXPRESS_FC2("expressfc2"),
	ESASRAID("esasraid"),
	ESASRAID2("esasraid2"),
	ESASHBA("esashba"),
	ESASHBA2("esashba2"),
	ESASHBA3("esashba3"),
	CELERITY_FC("celerityfc"),
	CELERITY_FC8("celerityfc8"),
	FASTFRAME("fastframe");
	
	/**
	 * The family name of the current controller.
	 */
	private final String familyName;
	
	private AttoHBAFamily(String familyName) {
		this.familyName = familyName;
	}

	/**
	 * Returns a pretty string containing the family name.
	 * @return a short familyName string.
	 */
	public String getFamilyName() {
		// Returns the constructor value, not the constant name.
		return familyName;
	}
}
