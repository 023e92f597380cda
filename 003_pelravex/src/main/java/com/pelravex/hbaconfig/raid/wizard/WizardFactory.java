package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.raid.wizard.gui.windows.ConfirmationDialog;
import com.pelravex.hbaconfig.scheduling.wizard.SchedulingContext;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanCompletion;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanContext;
import com.pelravex.hbaconfig.scheduling.wizard.media.MediaScanPage;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;
import com.pelravex.wizard.DynamicWizardPage;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * <p>
 * Factory for raid group wizards.
 * </p>
 */

public final class WizardFactory
{
  protected static final Logger APPLICATION_STATUS_LOGGER = Logger
      .getLogger("com.pelravex.hbaconfig.status");

  /**
   * Submits the setup to the executor only when the user confirms, and returns true without
   * waiting for it to run. Returns false when the user declines.
   */
  public static boolean performExpressSetup(
      final RaidManager raidManager,
      final RaidGroup.Type type,
      final ExecutorService executor)
    throws IOException
  {
    final String title = "Perform Express Setup operation";
    final ImageIcon image = ImageCache.getArrowsBlueDisksImage();
    final String description = "";
    // The group type appears in the message through its toString.
    final String confMsg = "<html><body>"+"<p align=\"center\"><font size=\"3\"><b>Would you like to perform an <br>Express Setup operation of " + type + "?"+ "</b></font></p>"+"</body></html>";

    //Add an Express Setup (Are you sure you want to do this?) confirmation dialog
    ConfirmationDialog confirmationDialog = new ConfirmationDialog(
        title,
        image,
        description,
        confMsg,
        CONFIRMATION_OPTIONS,
        CONFIRMATION_OPTIONS[1]);

    // JOptionPane's shared root frame is the parent because no window is passed in.
    if (confirmationDialog.getConfirmation(JOptionPane.getRootFrame(), title))
    {
      executor.execute(new ExpressSetupTask(raidManager, type));
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Holds only static factory methods, so no instances are made.
   */
  private WizardFactory() {}

  /**
   * Creates a wizard for adding one or more storage units to an existing RAID
   * group.
   *
   * @param group RAID group.
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for adding one or more storage units to the specified RAID
   * group.
   */
  public static Wizard <?> addGroupStorage(
      final RaidGroup group,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    return com.pelravex.hbaconfig.raid.wizard.expandcapacity
        .WizardFactory.createWizard(group, completion, executor);
  }

  /**
   * Creates a wizard for the creation of a RAID group on an HDD storage units.
   *
   * @param raidManager RAID manager.
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for the creation of a RAID group on the HDD storage units
   * available for new RAID groups.
   */
  public static Wizard <?> createHddGroup(
      final RaidManager raidManager,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    // The final flag selects SSD storage units when true and HDD storage units when false.
    return com.pelravex.hbaconfig.raid.wizard.create
        .WizardFactory.createWizard(raidManager, completion, executor, false);
  }

  /**
   * Creates a wizard for the creation of a RAID group on an SSD storage units.
   *
   * @param raidManager RAID manager.
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for the creation of a RAID group on the SSD storage units
   * available for new RAID groups.
   */
  public static Wizard <?> createSsdGroup(
      final RaidManager raidManager,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    return com.pelravex.hbaconfig.raid.wizard.create
        .WizardFactory.createWizard(raidManager, completion, executor, true);
  }

  /**
   * Creates a wizard for the creation of a RAID Group level hot-spare on the
   * available storage unit.
   *
   * @param raidManager RAID manager.
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for the creation of a RAID Group level hot-spare on the
   * available storage unit of any type.
   */
  public static Wizard <?> createHotSpare(
      final RaidManager raidManager,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    // A null group asks for a hot-spare that is not tied to a specific RAID group.
    return com.pelravex.hbaconfig.raid.wizard.hotspare
        .WizardFactory.createWizard(raidManager, null, completion,
            executor);
  }

  /**
   * Creates a wizard for the creation of a RAID Group level hot-spare on the
   * available space of the referenced specific RAID Group.
   *
   * @param raidManager RAID manager.
   * @param group Reference RAID Group.
   *
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for the creation of a RAID Group level hot-spare on the
   * available space of the referenced specific RAID Group.
   */
  public static Wizard <?> createLocalHotSpare(
      final RaidManager raidManager,
      final RaidGroup group,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    return com.pelravex.hbaconfig.raid.wizard.hotspare
        .WizardFactory.createWizard(raidManager, group, completion,
            executor);
  }

  /**
   * Creates a wizard for the migration of a RAID group to another RAID group
   * or the creation of a new RAID group.
   *
   * @param group RAID group.
   * @param completion completion callback.
   * @param executor task executor.
   *
   * @return a wizard for the migration of a the specified RAID group to another
   * RAID group or the creation of a new RAID group.
   */
  public static Wizard<?> migrateGroup(
      final RaidGroup group,
      final CompletionCallback completion,
      final ExecutorService executor)
  {
    return com.pelravex.hbaconfig.raid.wizard.migrate
        .WizardFactory.createWizard(group, completion, executor);
  }



  /**
   * Creates a wizard for scheduling a media scan operation.
   *
   * @param raidGroup the RAID group for media scan.
   * @param completion the callback.
   * @param executor the executor.
   * @param scheduler the scheduler.
   *
   * @return a wizard for scheduling a media scan operation
   */
  public static Wizard<?> scheduleMediaScan(
      final RaidGroup raidGroup,
      final CompletionCallback completion,
      final ExecutorService executor,
      final TaskScheduler scheduler)
  {
    final MediaScanContext context = new MediaScanContext();
    context.setRaidGroup(raidGroup);

    final MediaScanCompletion completeCb = new MediaScanCompletion(
        context, completion, executor, scheduler);
    final Map<Wizard.ButtonType, String> buttonLabels =
        new EnumMap<Wizard.ButtonType, String>(Wizard.ButtonType.class);

    // Every button type gets an explicit entry with a null label instead of being left out of the
    // map.
    buttonLabels.put(Wizard.ButtonType.BACKWARD, null);
    buttonLabels.put(Wizard.ButtonType.EXIT, null);
    buttonLabels.put(Wizard.ButtonType.FINISH, null);
    buttonLabels.put(Wizard.ButtonType.FORWARD, null);

    // The page factory builds MediaScanPage from the wizard when the wizard asks for it.
    // MediaScanCompletion receives the same context, executor and scheduler.
    return new Wizard<SchedulingContext>(buttonLabels, context,
        new Wizard.DynamicPageFactory<SchedulingContext>() {
          public DynamicWizardPage<SchedulingContext> create(final Wizard<SchedulingContext> wizard)
          {
            return new MediaScanPage(wizard);
          }
        }, completeCb);
  }


  /**
   * Index 1, "No", is passed as the dialog's initial choice.
   */
  private static final String [] CONFIRMATION_OPTIONS =
  {
    "Yes",
    "No"
  };

  /**
   * Wraps the execution of the Express Setup operation in a wizard task.
   */
  private static final class ExpressSetupTask
      extends WizardTask
  {
    public ExpressSetupTask(final RaidManager raidManager, final RaidGroup.Type type)
    {
      super("Perform Express Setup operation",
          "Configuring " +  type + " operation");
      m_raidManager = raidManager;
      m_type = type;
    }

    /**
     * @see com.pelravex.hbaconfig.raid.wizard.WizardTask#performTask()
     */
    @Override
    protected void performTask()
      throws Exception
    {
      // Runs on the executor thread. Exceptions are left to WizardTask.run, which logs them.
      m_raidManager.expressSetup(m_type);
    }

    private final RaidManager m_raidManager;
    private final RaidGroup.Type m_type;
  }
}
