package com.pelravex.hbaconfig.scheduling;

import com.pelravex.hbaconfig.scheduling.panels.MediaScanDetailPanel;
import com.pelravex.hbaconfig.scheduling.panels.ScheduledTaskPanel;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.TaskScheduler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Scrollable;

/**
 * Because it tracks both viewport width and height, this split pane is always sized to the
 * viewport inside a scroll pane and never scrolls.
 */
public class SchedulingPane extends JSplitPane implements Scrollable {

	private final ScheduledTaskPanel taskPanel;
	private final JPanel topComponent;
	private final JPanel bottomComponent;
	private final GridBagConstraints constraints;
	
	public SchedulingPane(final TaskScheduler taskScheduler, final RaidManager vda) {
		
		super(JSplitPane.VERTICAL_SPLIT, true);
		
		// Extra height is shared equally between the two halves when the pane is resized.
		this.setResizeWeight(0.5D);
		this.setOneTouchExpandable(true);
		// Both wrapper panels share one constraints object, so each child fills its cell with a 10
		// pixel margin.
		this.constraints = new GridBagConstraints(0, 0,
											 1, 1, // grid width, height
											 1.0, 1.0,
											 GridBagConstraints.CENTER, 
											 GridBagConstraints.BOTH,
											 new Insets(10, 10, 10, 10), 
											 0, 0);
		
		//create the scheduled task panel and add it to top component
		this.taskPanel = new ScheduledTaskPanel(taskScheduler, this, vda);
		this.topComponent = new JPanel(new GridBagLayout());
		this.topComponent.add(taskPanel, constraints);
		
		//create the detail panel for below the task
		MediaScanDetailPanel od = new MediaScanDetailPanel();
		od.hideLabels();
		this.bottomComponent = new JPanel(new GridBagLayout());
		this.bottomComponent.add(od, constraints);

		// The super versions install the wrapper panels. The overrides below only swap what is
		// inside a wrapper, and calling them here would add a wrapper into itself.
		super.setTopComponent(this.topComponent);
		super.setBottomComponent(this.bottomComponent);
	}
	
	/** called when tab selected */
	public void tabSelected(){
		taskPanel.refresh();
	}
	
	/**
	 * Convenience method to preserve reference to top components local to this class
	 * @param comp Component to set as top splitpane component
	 */
	@Override
	public void setTopComponent(final Component comp){
		topComponent.removeAll();
		topComponent.add(comp, constraints);
		topComponent.revalidate();
	}
	
	/**
	 * Convenience method to preserve reference to bottom components local to this class
	 * @param comp Component to set as bottom splitpane component
	 */
	@Override
	public void setBottomComponent(final Component comp){
		bottomComponent.removeAll();
		bottomComponent.add(comp, constraints);
		bottomComponent.revalidate();
	}
	
	/**
	 * Convenience method to preserve reference to top components local to this class
	 * @return top component Component
	 */
	@Override
	public Component getTopComponent(){
		// Returns the wrapped child, not the split pane's own component; an empty wrapper makes
		// getComponent(0) throw.
		return topComponent.getComponent(0);
	}
	
	/**
	 * Convenience method to preserve reference to bottom components local to this class
	 * @return bottom component Component
	 */
	@Override
	public Component getBottomComponent(){
		return bottomComponent.getComponent(0);
	}
	
	/////Scrollable Implementation Methods////
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Scrolling always moves 100 pixels, whatever the direction or visible area.
        return 100;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 100;
    }
    
  //////End Implementation Methods////
}
