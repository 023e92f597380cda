package com.pelravex.hbaconfig.raid.wizard.expandcapacity;

import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGroup;
import com.pelravex.vda.RaidManager;
import com.pelravex.wizard.basic.BasicWizardCompletion;
import com.pelravex.wizard.basic.CompletionCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.Icon;

/**
 * This class is responsible for notifying the GUI that the user has completed the wizard and for
 * actually expanding the RAID Group with the Expand Capacity data provided by the user.
 * @see com.pelravex.vda.RaidGeometry
 */
public final class Completion extends BasicWizardCompletion<Context>
{
	/** A capacity format to use when formatting the displayed capacity. */
	private static final CapacityFormat CAPACITY_FORMAT = CapacityFormat.getInstance();

	/**
	 * Constructs a {@code Completion}.
	 * @param context the context for the expand capacity wizard, the context must be fully configured with valid
	 * expand capacity parameters.
	 * @param title the title of the wizard.
	 * @param icon the icon to display in the wizard status messages.
	 * @param complete the completion callback for the wizard.
	 * @param executorService the executor service used to create new threads.
	 */
	public Completion(Context context, String title, Icon icon, CompletionCallback complete,
		ExecutorService executorService) {

		super(context, title, icon, complete, executorService);
	}

	/**
	 * Builds the HTML summary shown before the expansion runs, using values taken from the built
	 * geometry.
	 */
	@Override
	protected String getConfirmationMessage() {

		RaidGroup raidGroup = m_context.getRaidGroup();
		RaidGeometry geometry = m_context.getGeometry();
		// This may be null, for example when no initialization choice was saved. A null value is
		// shown as "Not Supported".
		Object initialization = m_context.getDataValue("INITIALIZATION_KEY");

		int mirrors = geometry.getMirrorCount();
		Number capacity = geometry.getCapacity();
		String newCapacity = CAPACITY_FORMAT.format(capacity);
		String init = initialization == null ? "Not Supported" : initialization.toString();

		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		sb.append(
			"<p align=\"center\"><font size=\"3\"> <u><b>Would you like to expand the<br>capacity of the RAID Group?</b></u></font></p>");
		sb.append("<table align=\"center\">");
		sb.append("<tr><td>RAID Group:</td><td>").append(raidGroup.getName()).append("</td></tr>");
		sb.append("<tr><td>New Capacity:</td><td>").append(newCapacity).append("</td></tr>");
		sb.append("<tr><td>New Mirror Count:</td><td>").append(mirrors).append("</td></tr>");
		// The additional drive count is the number of new members in the geometry, not the total
		// member count.
		sb.append("<tr><td>Additional Drive Count:</td><td>")
			.append(geometry.getNewMembers().size())
			.append("</td></tr>");
		sb.append("<tr><td>Initialization:</td><td>").append(init).append("</td></tr>");
		sb.append("</table></body></html>");
		return sb.toString();
	}

	/**
	 * Get the progress message for expand capacity.
	 */
	@Override
	protected Object getProgressMessage() {
		return "Expanding " + m_context.getRaidGroup().getName() + ".";
	}

	/**
	 * Performs the "Finish" step.
	 * @see com.pelravex.wizard.Wizard.Completion#performFinish()
	 */
	@Override
	protected void performFinish() throws IOException {

		// get the raid manager used by the wizard
		RaidManager raidManager = m_context.getRaidManager();

		// HashMap accepts a null value, so a missing initialization choice is passed through as
		// null.
		Map<RaidManager.Argument, Object> parametersMap = new HashMap<>();
		// expand the raid group using the parameters collected from the user.
		parametersMap.put(RaidManager.Argument.INITIALIZATION, m_context.getDataValue("INITIALIZATION_KEY"));
		// Capacity is added before autoMap. An IOException from addCapacity propagates and skips
		// autoMap.
		raidManager.addCapacity(m_context.getRaidGroup(), m_context.getGeometry(), parametersMap);
		raidManager.autoMap();
	}
}
