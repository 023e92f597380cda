/*
 * Single shared accessor for the expand-capacity wizard's bundle, plus the keys for its entries.
 * Each key's value equals its constant name, and the Resources class in this package registers an
 * entry under every one of them, so a new key needs both a constant here and a put there.
 */
package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.wizard.util.ResourceBundleAccessor;

public final class ResourceAccessor extends ResourceBundleAccessor {
	public final static ResourceBundleAccessor RESOURCES = new ResourceAccessor();

	public final static String COMPLETION__MESSAGE_KEY = "COMPLETION__MESSAGE_KEY";
	public final static String COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY = "COMPLETION__NEW_RAID_GROUP_CAPACITY__LABEL_KEY";
	public final static String COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY = "COMPLETION__NEW_RAID_GROUP_DEVICE_COUNT__LABEL_KEY";
	public final static String COMPLETION__PROGRESS_MESSAGE_KEY = "COMPLETION__PROGRESS_MESSAGE_KEY";
	public final static String COMPLETION__RAID_GROUP__LABEL_KEY = "COMPLETION__RAID_GROUP__LABEL_KEY";
	public static final String SELECT_DEVICES_PAGE__DESCRIPTION_KEY = "SELECT_DEVICES_PAGE__DESCRIPTION_KEY";
	public final static String SELECT_DEVICES_PAGE__MESSAGE_KEY = "SELECT_DEVICES_PAGE__MESSAGE_KEY";
	public final static String WIZARD_FACTORY__ICON_KEY = "WIZARD_FACTORY__ICON_KEY";
	public final static String WIZARD_FACTORY__ICON_DESCRIPTION_KEY = "WIZARD_FACTORY__ICON_DESCRIPTION_KEY";
	public final static String WIZARD_FACTORY__TITLE_KEY = "WIZARD_FACTORY__TITLE_KEY";

	private ResourceAccessor() {
		// The base name is this package plus ".Resources", which is exactly the fully qualified
		// name of the Resources class beside it; renaming or moving either class breaks that
		// match.
		super(ResourceAccessor.class.getPackage().getName() + ".Resources");
	}
}
