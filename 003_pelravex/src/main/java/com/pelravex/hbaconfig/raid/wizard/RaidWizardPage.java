package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.hbaconfig.raid.wizard.util.DataChangeHandler;
import com.pelravex.wizard.Wizard;
import com.pelravex.wizard.WizardPage;
import com.pelravex.wizard.basic.BasicWizardPanel;

import java.util.EventObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A page of a RAID group wizard. On entering, the page loads its controls from the context; on
 * Next or Finish its data is validated (a {@link DataException} keeps the wizard on the page and
 * shows its message), a warning from inspectData is confirmed, and the data is saved into the
 * context. Leaving by Back puts the page's defaults back into the context. Any change reported to
 * m_dataChangeHandler updates the related data shown on the page.
 *
 * @param <T> the wizard's context
 */
public abstract class RaidWizardPage<T extends RaidGroupContext> extends WizardPage<T>
{
  protected static final Logger APPLICATION_STATUS_LOGGER = Logger
      .getLogger("com.pelravex.hbaconfig.status");

  /** The page body as a wizard panel (null when the page was given another panel). */
  protected final BasicWizardPanel pagePanel;

  /** Reports changes of the page's controls. */
  protected final DataChangeHandler m_dataChangeHandler = new DataChangeHandler()
  {
    @Override
    public void dataChanged(EventObject e)
    {
      updateRelatedData();
    }
  };

  private final String description;

  public RaidWizardPage(Wizard<T> owner, T context, JPanel panel, String description)
  {
    super(owner, panel);
    this.context = context;
    this.description = description;
    this.pagePanel = panel instanceof BasicWizardPanel ? (BasicWizardPanel)panel : null;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  protected BasicWizardPanel getWizardPanel()
  {
    return pagePanel;
  }

  @Override
  protected Map<Wizard.ButtonType, Boolean> enter(T context, Wizard.ButtonType cause)
  {
    Map<Wizard.ButtonType, Boolean> buttons = super.enter(context, cause);
    loadData();
    updateRelatedData();
    boolean last = getOwner().isLastPage(this);
    setButtonEnable(Wizard.ButtonType.BACKWARD, !getOwner().isFirstPage(this));
    setButtonEnable(Wizard.ButtonType.EXIT, true);
    setButtonEnable(Wizard.ButtonType.FINISH, last);
    setButtonEnable(Wizard.ButtonType.FORWARD, !last);
    updateButtonsEnable(!last);
    return buttons;
  }

  @Override
  protected boolean clicked(Wizard.ButtonType button, JComponent parent)
  {
    switch (button)
    {
      case FORWARD:
      case FINISH:
        try
        {
          validateData();
          String warning = inspectData();
          if (warning != null)
          {
            int option = JOptionPane.showConfirmDialog(parent,
                new Object[] { warning, "Do you want to continue?" }, "Warning",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option != JOptionPane.YES_OPTION)
              return false;
          }
          saveData();
          return true;
        }
        catch (DataException de)
        {
          APPLICATION_STATUS_LOGGER.log(Level.WARNING, de.getMessage());
          JOptionPane.showMessageDialog(parent, de.getMessage(), "Invalid Entry",
              JOptionPane.ERROR_MESSAGE);
          return false;
        }

      case BACKWARD:
        saveDefaults();
        return true;

      default:
        return true;
    }
  }

  /**
   * Enables or disables a wizard button for this page.
   */
  protected void setButtonEnable(Wizard.ButtonType button, boolean enabled)
  {
    setEnabled(button, enabled);
  }

  /**
   * A warning about the page's data that the user may accept; null when there is none.
   */
  protected String inspectData()
  {
    return null;
  }

  /**
   * Shows data that follows from the page's controls; called on entering and on each change.
   */
  protected void updateRelatedData()
  {
  }

  protected abstract void loadData();

  protected abstract void saveData() throws DataException;

  protected abstract void saveDefaults();

  protected abstract void updateButtonsEnable(boolean forwardAllowed);

  protected abstract void validateData() throws DataException;
}
