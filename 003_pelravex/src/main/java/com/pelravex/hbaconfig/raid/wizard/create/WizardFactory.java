package com.pelravex.hbaconfig.raid.wizard.create;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.CompletionCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * This class is a factory class used to create the wizard pages.
 */
public final class WizardFactory
{

	/** The icon to display in the wizard. */
	private static final Icon ICON = ImageCache.getWandBlueDisksImage();

	/** The title to display in the wizard. */
	private static final String TITLE_HDD = "Create HDD RAID Group";

	/** The title to display in the wizard. */
	private static final String TITLE_SSD = "Create SSD RAID Group";

	/**
	 * Creates a wizard for creating a RAID Group, using the current driver.
	 * @param raidManager the manager for the current driver.
	 * @param complete the completion callback for the wizard, used to notify the caller of the wizard that
	 * the user has completed the wizard.
	 * @param executorService the executor service used to create any new threads.
	 * @param ssd is this for ssd
	 * @return a new wizard for creating a RAID Group.
	 */
	public static Wizard<Context> createWizard(RaidManager raidManager, CompletionCallback complete,
		ExecutorService executorService, boolean ssd) {

		// One context is shared by the completion and every page. The ssd flag picks the title and
		// whether the over-provision row appears.
		final Context context = new Context(raidManager, ssd);

		Completion completion = new Completion(context, getTitle(context), ICON, complete,
			executorService);

		// Every value is null. Unlike the expand-capacity wizard, this key set leaves out HELP.
		EnumMap<Wizard.ButtonType, String> buttonTypeToTextMap = new EnumMap<>(Wizard.ButtonType.class);
		buttonTypeToTextMap.put(Wizard.ButtonType.BACKWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FORWARD, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.EXIT, null);
		buttonTypeToTextMap.put(Wizard.ButtonType.FINISH, null);
		return new Wizard<>(buttonTypeToTextMap, context, createPageFactoriesList(context), completion);
	}

	/**
	 * Creates a list of pages for the Create RAID Group wizard.
	 * @param context the context that will be used for the wizard.
	 * @return a list of page factories used to create the wizard pages on demand.
	 */
	private static List<Wizard.PageFactory<Context>> createPageFactoriesList(final Context context) {
		// List order is page order: configuration, devices, options, then partition options.
		List<Wizard.PageFactory<Context>> pageFactories = new ArrayList<>();

		// Each factory builds its page on demand from the shared context, so a page sees whatever
		// the context holds when it is created.
		pageFactories.add(new Wizard.PageFactory<Context>() {

			/**
			 * Creates the first page of the Create Raid Group wizard.
			 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
			 */
			@Override
			public WizardPage<Context> create(Wizard<Context> wizard) {
				return new ConfigurationPage(wizard, context, getTitle(context), ICON);
			}
		});

		pageFactories.add(new Wizard.PageFactory<Context>() {

			/**
			 * Creates the second page of the Create Raid Group wizard.
			 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
			 */
			@Override
			public WizardPage<Context> create(Wizard<Context> wizard) {
				return new SelectDevicesPage(wizard, context, getTitle(context), ICON);
			}
		});

		pageFactories.add(new Wizard.PageFactory<Context>() {

			/**
			 * Creates the third page of the Create Raid Group wizard.
			 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
			 */
			@Override
			public WizardPage<Context> create(Wizard<Context> wizard) {
				return new OptionalConfigurationPage(wizard, context, getTitle(context), ICON);
			}
		});

		pageFactories.add(new Wizard.PageFactory<Context>() {

			/**
			 * Creates the Partition Options page of the Create Raid Group wizard.
			 * @see com.pelravex.wizard.Wizard.PageFactory#create(com.pelravex.wizard.Wizard)
			 */
			@Override
			public WizardPage<Context> create(Wizard<Context> wizard) {
				return new PartitionOptionsPage(wizard, context, getTitle(context), ICON);
			}
		});

		return pageFactories;
	}

	/**
	 * Get the title for the context.
	 * @param context the current context
	 * @return String of title text
	 */
	private static String getTitle(Context context) {
		// The title depends only on the media flag, so every page and the completion show the same
		// title.
		return context.isSsdMedia() ? TITLE_SSD : TITLE_HDD;
	}

	/**
	 * Private constructor to prevent this class from being instantiated.
	 */
	private WizardFactory() {
	}
}
