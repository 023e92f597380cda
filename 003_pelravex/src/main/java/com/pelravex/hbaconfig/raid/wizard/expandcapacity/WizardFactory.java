package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGroup;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * This class is a factory class used to create the Expand Capacity wizard pages.
 */
public final class WizardFactory
{

	/** The icon to display in the wizard. */
	private static final Icon ICON = ImageCache.getAddBlueDiskImage();

	/**
	 * Creates a wizard for expanding a RAID Group that exists in the driver.
	 * @param raidGroup the raid group in the driver that will be modified by the wizard.
	 * @param complete the completion callback for the wizard, used to notify the caller of the wizard that
	 * the user has completed the wizard.
	 * @param executorService the executor service used to create any new threads.
	 * @return a new wizard for expanding a RAID Group's capacity.
	 */
	public static Wizard<Context> createWizard(RaidGroup raidGroup, CompletionCallback complete,
		ExecutorService executorService) {

		// The same title is used by the completion and by every page.
		final String wizardTitle = "Expand capacity of RAID Group " + raidGroup.getName();

		final Context context = new Context(raidGroup);

		Completion completion = new Completion(context, wizardTitle, ICON, complete, executorService);

		EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap = new EnumMap<>(Wizard.ButtonType.class);
		// Unlike the create wizard, this one includes HELP; all text values are null.
		buttonTypeToTextMap.put(Wizard.ButtonType.HELP, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);
		return new Wizard<>(buttonTypeToTextMap, context, createPageFactoriesList(context, wizardTitle),
			completion);
	}

	/**
	 * Creates a list of pages for the Expand Capacity wizard.
	 * @param context the context that will be used for the wizard.
	 * @param title the title that will be used by the wizard.
	 * @return a list of page factories used to create the wizard pages on demand.
	 */
	private static List<Wizard.PageFactory<Context>> createPageFactoriesList(final Context context,
		final String title) {

		List<Wizard.PageFactory<Context>> pageFactories = new ArrayList<>();

		RaidGroup group = context.getRaidGroup();
		RaidGeometryBuilder geometry = context.getGeometryBuilder();
		// The configuration page is skipped only for SSD media with a single allowed mirror count.
		// In that case its combo would be disabled and its initialization panel hidden, leaving
		// nothing to choose.
		if (!(group.getAttributes().isSsdMedia() && (geometry.getMinMirrorCount() == geometry
			.getMaxMirrorCount()))) {
			pageFactories.add(new Wizard.PageFactory<Context>() {

				/**
				 * Creates the configuration page of the Expand Raid Group wizard.
				 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
				 */
				@Override
				public WizardPage<Context> create(Wizard<Context> wizard) {
					return new ConfigurationPage(wizard, context, title, ICON);
				}
			});
		}

		// The select devices page is always added, and it is the only page when the configuration
		// page is skipped.
		pageFactories.add(new Wizard.PageFactory<Context>() {

			/**
			 * Creates the select devices page of the Expand Raid Group wizard.
			 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
			 */
			@Override
			public WizardPage<Context> create(Wizard<Context> wizard) {
				return new SelectDevicesPage(wizard, context, title, ICON);
			}
		});

		return pageFactories;
	}

	/**
	 * Private constructor to prevent this class from being instantiated.
	 */
	private WizardFactory() {
	}
}
