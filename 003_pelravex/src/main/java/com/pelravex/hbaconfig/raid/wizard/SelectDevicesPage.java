/*
 * A wizard page on which the user assembles the new member devices of a RAID group in a table, by
 * dragging unallocated drives in, by a keyboard shortcut that adds every unallocated drive, and by
 * removing the selected rows. Each add or remove goes to the context's geometry builder first, and
 * the table only mirrors what the builder accepted; loadData rebuilds the table from the builder.
 * validateData builds the geometry and turns its failures into DataException, and inspectData
 * warns when the drives differ in capacity. Subclasses supply the capacity values, device limits,
 * import checks and may change how a device is added or removed.
 */
package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.BlockDeviceTableModel;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.raid.ColumnModelFactory;
import com.pelravex.hbaconfig.raid.JTable;
import com.pelravex.hbaconfig.raid.UnallocatedBlockDeviceTransferHandler;
import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.Device;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.Unallocated;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * @param <T> Data Context
 */

public abstract class SelectDevicesPage<T extends RaidGroupContext>
    extends RaidWizardPage<T>
{
  /**
   * One shared formatter turns getCapacity values into the text of the capacity label.
   */
  protected static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

  public SelectDevicesPage(
      final Wizard<T> owner,
      final T context,
      final String title,
      final Icon image,
      final String description,
      final String instructions)
  {
    // Shows the capacity label by default.
    this(owner, context, title, image, description, instructions, true);
  }

  public SelectDevicesPage(
      final Wizard<T> owner,
      final T context,
      final String title,
      final Icon image,
      final String description,
      final String instructions,
      final boolean capacityDisplayed)
  {
    super(
        owner,
        context,
        new BasicWizardPanel(title, image, description),
        instructions);

    // A null label means no capacity display; the layout code below and updateRelatedData both
    // test for this null.
    m_capacityField = (capacityDisplayed)
        ? new JLabel()
        : null;

    m_devicesTable = new JTable(
        new BlockDeviceTableModel(),
        ColumnModelFactory.getInstance(context.getRaidManager())
            .newUnallocatedBlockDeviceModel());
    m_devicesTable.setToolTipText(
        "Select and then drag unallocated drives from the pool above and drop them into this table");
    // The transfer handler is a field initializer, so it already exists when the constructor body
    // runs.
    m_devicesTable.setTransferHandler(m_deviceTransferHandler);
    m_devicesTable.getSelectionModel().addListSelectionListener(
        new DeviceSelectionHandler());
    // Every row added to or removed from the table model notifies the page's data-change handler.
    m_devicesTable.getModel().addTableModelListener(m_dataChangeHandler);

    m_removeAction = new RemoveAction();
    m_removeButton = new JButton(new RemoveAction());
    // Remove starts disabled and is enabled by DeviceSelectionHandler only while at least one row
    // is selected.
    m_removeAction.setEnabled(false);
    m_removeButton.setAction(m_removeAction);

    final BasicWizardPanel wizardPanel = getWizardPanel();
    wizardPanel.setCenterLayout(new GridBagLayout());
    wizardPanel.setInitialFocus(m_devicesTable);

    // The table fills column 0 across rows 0 to 2 and takes all spare width and height.
    wizardPanel.addToCenter(
        new JScrollPane(m_devicesTable),
        new GridBagConstraints(
            0,
            0,
            1,
            3,
            1.0,
            1.0,
            GridBagConstraints.FIRST_LINE_START,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0));

    // WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever focus is in the window; the action
    // command string is the key that links this input map entry to the action map entry below.
    final InputMap inputMap = wizardPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(
        ADD_ALL_UNALLOCATED_KEY_STROKE,
        m_addAllUnallocatedAction.getValue(
        Action.ACTION_COMMAND_KEY));

    final ActionMap actionMap = wizardPanel.getActionMap();
    actionMap.put(
        m_addAllUnallocatedAction.getValue(Action.ACTION_COMMAND_KEY),
        m_addAllUnallocatedAction);

    // With the capacity shown, column 1 stacks the caption in row 0, the value in row 1 and Remove
    // in row 2; the button's weighty of 1.0 absorbs the leftover height, so the three stay at the
    // top.
    if (null != m_capacityField)
    {
      m_capacityField.setToolTipText("Displays the planned RAID Group Capacity");
      wizardPanel.addToCenter(
          new JLabel("Capacity"),
          new GridBagConstraints(
              1,
              0,
              1,
              1,
              0.0,
              0.0,
              GridBagConstraints.FIRST_LINE_START,
              GridBagConstraints.NONE,
              new Insets(5, 5, 5, 5),
              0,
              0));
      wizardPanel.addToCenter(
          m_capacityField,
          new GridBagConstraints(
              1,
              1,
              1,
              1,
              0.0,
              0.0,
              GridBagConstraints.FIRST_LINE_START,
              GridBagConstraints.NONE,
              new Insets(5, 5, 5, 5),
              0,
              0));
      wizardPanel.addToCenter(
          m_removeButton,
          new GridBagConstraints(
              1,
              2,
              1,
              1,
              0.0,
              1.0,
              GridBagConstraints.FIRST_LINE_START,
              GridBagConstraints.NONE,
              new Insets(5, 5, 5, 5),
              0,
              0));
    }
    else
    {
      // Without the capacity, Remove sits alone in row 0 and its weighty of 1.0 still keeps it at
      // the top.
      wizardPanel.addToCenter(
          m_removeButton,
          new GridBagConstraints(
              1,
              0,
              1,
              1,
              0.0,
              1.0,
              GridBagConstraints.FIRST_LINE_START,
              GridBagConstraints.NONE,
              new Insets(5, 5, 5, 5),
              0,
              0));
    }
  }

  protected final BlockDeviceTableModel getDeviceTableModel()
  {
    return (BlockDeviceTableModel) m_devicesTable.getModel();
  }

  /**
   * Reads the builder's new member list rather than the table, and returns an empty list when
   * there is no builder.
   */
  protected final List<BlockDevice> getSelectedDevices()
  {
    final RaidGeometryBuilder geometry = this.context.getGeometryBuilder();
    if (geometry != null)
      return geometry.getNewMemberDevices();
    return Collections.emptyList();
  }

  protected abstract Number getCapacity();

  protected abstract Number getUnitDeviceCapacity();

  protected abstract int getMaximumDeviceCount();

  protected abstract int getMinimumAdditionalDeviceCount();

  /**
   * Returns warning text, or null when there is nothing to warn about. For example, with a unit
   * capacity of 500 and one selected drive of 1000, the loop returns the warning; a null unit
   * capacity skips the check entirely.
   */
  @Override
  protected final String inspectData()
  {
    final List<BlockDevice> selectedDevices = getSelectedDevices();
    final Number unitDeviceCapacity = getUnitDeviceCapacity();

    if (null != unitDeviceCapacity)
    {
      for (final BlockDevice device : selectedDevices)
      {
        if (!unitDeviceCapacity.equals(device.getCapacity()))
        {
          return "Selecting drives of different capacities will influence the resulting RAID Group capacity.";
        }
      }
    }

    return null;
  }

  @Override
  protected final void loadData()
  {
    final BlockDeviceTableModel model = (BlockDeviceTableModel)m_devicesTable.getModel();
    // Clearing first keeps a repeated load from listing the same device twice.
    model.clear();
    if(this.context.getGeometryBuilder()!= null)
    {
      model.addAll(this.context.getGeometryBuilder().getNewMemberDevices());
    }
  }

  /**
   * Nothing is stored here, because every add and remove already changed the builder at the moment
   * it happened.
   */
  @Override
  protected void saveData()
      throws DataException
  {
  }

  /**
   * Drops the builder's member selections; with no builder this does nothing.
   */
  @Override
  protected final void saveDefaults()
  {
    if(this.context.getGeometryBuilder()!= null)
    {
      this.context.getGeometryBuilder().resetMemberDevices();
    }
  }

  @Override
  protected final void updateRelatedData()
  {
    if (null != m_capacityField)
    {
      m_capacityField.setText(CAPACITY_FORMAT.format(getCapacity()));
    }
  }

  /**
   * Building through the context also stores the result for getGeometry; a RaidGeometryException
   * becomes a DataException carrying the same message and cause.
   */
  @Override
  protected void validateData()
      throws DataException
  {
    try
    {
      this.context.makeGeometry();
    }
    catch (RaidGeometryException rge)
    {
      throw new DataException(rge.getMessage(), rge);
    }
  }

  protected abstract void validateImport(Collection<BlockDevice> devices)
      throws Exception;

  private final class AddAllUnallocatedAction
      extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    public AddAllUnallocatedAction()
    {
      super("Add All Unallocated");
      putValue(Action.SHORT_DESCRIPTION, "Adds all unallocated devices to the Selected Devices.");
      putValue(Action.ACTION_COMMAND_KEY, "AddAllUnallocated");
    }

    /**
     * Each BlockDevice of the device manager whose usage is Unallocated is added one at a time, so
     * a device the geometry rejects is skipped without stopping the others.
     */
    public void actionPerformed(final ActionEvent event)
    {
      final Set<? extends Device> devices =
          context.getRaidManager().getDeviceManager().getDevices();

      for (final Device device : devices)
      {
        if (device instanceof BlockDevice)
        {
          final BlockDevice blockDevice = (BlockDevice)device;

          if (blockDevice.getUsage() instanceof Unallocated)
          {
            try
            {
              addDevice(blockDevice);
            }
            catch(RaidGeometryException rge)
            {
             // Devices the geometry rejects are skipped.
            }
          }
        }
      }
    }
  }

  private final class DeviceSelectionHandler
      implements ListSelectionListener
  {
    public void valueChanged(final ListSelectionEvent event)
    {
      // Intermediate events fired while a selection is still being dragged are ignored.
      if (!event.getValueIsAdjusting())
      {
        m_removeAction.setEnabled(!m_devicesTable.getSelectionModel().isSelectionEmpty());
      }
    }
  }

  private final class DeviceTransferHandler
    extends UnallocatedBlockDeviceTransferHandler
  {
    private static final long serialVersionUID = 1L;

    /**
     * validateImport checks the whole batch before any device is added, so if it throws, nothing
     * is added, the message is logged and false rejects the drop. An add that throws partway
     * leaves the earlier devices of the batch in place.
     */
    @Override
    protected boolean importData(final JComponent component,final Unallocated [] unallocatedDevices)
    {
      try
      {
        final List <BlockDevice> devices = new ArrayList<BlockDevice> (unallocatedDevices.length);

        for (final BlockDevice.Usage unallocatedDevice : unallocatedDevices)
        {
          devices.add(unallocatedDevice.getDevice());
        }

        validateImport(devices);


        for (final BlockDevice dev : devices)
        {
          addDevice(dev);
        }

        return true;
      }
      catch(final Exception exception)
      {
        APPLICATION_STATUS_LOGGER.log(Level.SEVERE, exception.getLocalizedMessage());
        return false;
      }
    }
  }

  private final class RemoveAction
      extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    public RemoveAction()
    {
      super("Remove");
      putValue(Action.SHORT_DESCRIPTION, "Removes the selected devices");
    }

    public void actionPerformed(final ActionEvent event)
    {
      removeSelectedDevices();
    }
  }

  /**
   * The row is added only when the builder accepts the device; when addMemberDevice returns false,
   * the table is left unchanged.
   */
  private void addDevice(final BlockDevice blockDevice) throws RaidGeometryException
  {
    if(addSelectedDevice(blockDevice))
    {
      ((BlockDeviceTableModel)m_devicesTable.getModel()).add(blockDevice);
    }
  }

  protected boolean addSelectedDevice(BlockDevice blockDevice) throws RaidGeometryException
  {
    return this.context.getGeometryBuilder().addMemberDevice(blockDevice);
  }

  protected void removeSelectedDevice(BlockDevice blockDevice)
  {
    this.context.geometryBuilder.removeMemberDevice(blockDevice);
  }

  /**
   * The devices are read from the rows first and removed from the model in one removeAll
   * afterwards, so that no row index shifts while the loop is still reading rows.
   */
  private void removeSelectedDevices()
  {
    final BlockDeviceTableModel model = (BlockDeviceTableModel)m_devicesTable.getModel();
    final int [] selectedRows = m_devicesTable.getSelectedRows();
    final List <BlockDevice> selectedDevices = new ArrayList<BlockDevice>(selectedRows.length);

    for (final int rowIndex : selectedRows)
    {
      final BlockDevice device = model.get(rowIndex);
      selectedDevices.add(device);
      removeSelectedDevice(device);
    }

    model.removeAll(selectedDevices);
  }

  /**
   * The add key combined with the platform's menu shortcut modifier, for example Ctrl on Windows
   * or Command on macOS.
   */
  private static final KeyStroke ADD_ALL_UNALLOCATED_KEY_STROKE =
      KeyStroke.getKeyStroke(
          KeyEvent.VK_ADD,
          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

  /**
   * Created before the constructor body runs, which binds it into the panel's input and action
   * maps.
   */
  private final Action m_addAllUnallocatedAction = new AddAllUnallocatedAction();
  private final JLabel m_capacityField;
  private final JTable m_devicesTable;
  private final DeviceTransferHandler m_deviceTransferHandler = new DeviceTransferHandler();
  private final Action m_removeAction;
  private final JButton m_removeButton;
}
