package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.scheduling.panels.interfaces.TaskDetailPanel;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.Task;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays information about the currently selected <code>ScheduledTask</code>, 
 * including the Operation being performed, the Media on which the operation is 
 * being performed, the Frequency at which it runs, and the Time that it runs. 
 * 
 */
public class MediaScanDetailPanel extends JPanel implements TaskDetailPanel {
	
	private static final String DEFAULT_BORDER_TITLE = "Details";
	
    /**
     * EEEEEEEEE gives the full weekday name, hh the 01 to 12 hour and aa the AM/PM marker, e.g.
     * Monday 09:05 PM in an English locale.
     */
    private final static String DATE_FORMAT_STRING = "EEEEEEEEE hh:mm aa";  //produces day of week - time with AM/PM marker
    
    private final static String OP_LABEL_TEXT = "Operation:";
    private final static String DEVICE_LABEL_TEXT = "Target:";
    private final static String FREQ_LABEL_TEXT = "Frequency:";
    private final static String TIME_LABEL_TEXT = "Time:";
	
    /**
     * The first four hold the fixed captions; the last four hold the values written by
     * updateLabels.
     */
    private final JLabel d_operationLabel;
    private final JLabel d_targetLabel;
    private final JLabel d_frequencyLabel;
    private final JLabel d_runTimeLabel;
    private final JLabel operationLabel;
    private final JLabel targetLabel;
    private final JLabel frequencyLabel;
    private final JLabel runTimeLabel;

	/**
	 * Creates a new Instance of this panel.
	 */
	public MediaScanDetailPanel(){
		
		super();
		this.setLayout(new GridBagLayout());
		// The titled border stays visible even when hideLabels hides every label.
		this.setBorder(BorderFactory.createTitledBorder(DEFAULT_BORDER_TITLE));
		
		this.d_operationLabel = new JLabel(OP_LABEL_TEXT);
		this.d_targetLabel = new JLabel(DEVICE_LABEL_TEXT);
		this.d_frequencyLabel = new JLabel(FREQ_LABEL_TEXT);
		this.d_runTimeLabel = new JLabel(TIME_LABEL_TEXT);
		this.operationLabel = new JLabel();
		this.targetLabel = new JLabel();
		this.frequencyLabel = new JLabel();
		this.runTimeLabel = new JLabel();
		this.initComponents();
	}
	
	/**
	 * Lays out four rows of caption and value, each inset 15 pixels from the left.
	 */
	private final void initComponents(){

		 this.add(d_operationLabel, new GridBagConstraints(0, 0, 1, 1,            //grid x,y , size x,y
				 				0.0, 0.0,                           //weight x,y
				 				GridBagConstraints.FIRST_LINE_START,	//anchor
				 				GridBagConstraints.NONE,        //fill
				 				new Insets(0, 15, 5, 0),		//padding
				 				0, 0));
         // A grid width of 0 is GridBagConstraints.REMAINDER, so each value label closes its row
         // after its caption.
         this.add(operationLabel, new GridBagConstraints(1, 0, 0, 1,            //grid x,y , size x,y
 				0.0, 0.0,                           //weight x,y
 				GridBagConstraints.FIRST_LINE_START,	//anchor
 				GridBagConstraints.NONE,        //fill
 				new Insets(0, 15, 5, 0),		//padding
 				0, 0));
         
		 this.add(d_targetLabel, new GridBagConstraints(0, 1, 1, 1,            //grid x,y , size x,y
 				0.0, 0.0,                           //weight x,y
 				GridBagConstraints.FIRST_LINE_START,	//anchor
 				GridBagConstraints.NONE,        //fill
 				new Insets(0, 15, 5, 0),		//padding
 				0, 0));
         this.add(targetLabel, new GridBagConstraints(1, 1, 0, 1,            //grid x,y , size x,y
				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,        //fill
				new Insets(0, 15, 5, 0),		//padding
				0, 0));
         
		 this.add(d_frequencyLabel, new GridBagConstraints(0, 2, 1, 1,            //grid x,y , size x,y
 				0.0, 0.0,                           //weight x,y
 				GridBagConstraints.FIRST_LINE_START,	//anchor
 				GridBagConstraints.NONE,        //fill
 				new Insets(0, 15, 5, 0),		//padding
 				0, 0));
         this.add(frequencyLabel, new GridBagConstraints(1, 2, 0, 1,            //grid x,y , size x,y
					0.0, 0.0,                           //weight x,y
					GridBagConstraints.FIRST_LINE_START,	//anchor
					GridBagConstraints.NONE,        //fill
					new Insets(0, 15, 5, 0),		//padding
					0, 0));

		 this.add(d_runTimeLabel, new GridBagConstraints(0, 3, 1, 1,            //grid x,y , size x,y
 				0.0, 0.0,                           //weight x,y
 				GridBagConstraints.FIRST_LINE_START,	//anchor
 				GridBagConstraints.NONE,        //fill
 				new Insets(0, 15, 5, 0),		//padding
 				0, 0));
         this.add(runTimeLabel, new GridBagConstraints(1, 3, 0, 1,            //grid x,y , size x,y
				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,        //fill
				new Insets(0, 15, 5, 0),		//padding
				0, 0));
	}
	
	/**
	 * Update the labels in this panel to reflect the target and operation of the task
	 * @param task ScheduledTask to describe
	 */
	public void updateLabels(final ScheduledTask task){
		// Only MediaScanTask is accepted. Any other task type throws IllegalArgumentException, and
		// a null task from getTask fails with NullPointerException at getClass.
		final Task theTask = task.getTask();
		if(theTask instanceof MediaScanTask){
			final MediaScanTask mst = (MediaScanTask)theTask;
			this.operationLabel.setText(mst.getDescription());
			this.targetLabel.setText(mst.getGroupName());
			// Frequency and time come from the ScheduledTask itself, while operation and target
			// come from the wrapped MediaScanTask.
			this.frequencyLabel.setText(task.getTime().getFrequency().toString());
			// A new formatter per call means no SimpleDateFormat instance is shared between calls
			// or threads.
			final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING); 
			this.runTimeLabel.setText(sdf.format(task.getTime().getTime().getTime()));
		}else{
			throw new IllegalArgumentException("Invalid task type: " + theTask.getClass().getSimpleName());
		}
	}

	/**
	 * Hides all labels in this panel
	 */
	public void hideLabels(){
		// SchedulingPane calls this on a fresh panel, so until showLabels only the titled border
		// is visible.
		this.d_operationLabel.setVisible(false);
		this.d_targetLabel.setVisible(false);
		this.d_frequencyLabel.setVisible(false);
		this.d_runTimeLabel.setVisible(false);
		this.operationLabel.setVisible(false);
		this.targetLabel.setVisible(false);
		this.frequencyLabel.setVisible(false);
		this.runTimeLabel.setVisible(false);
	}
	
	/**
	 * Shows all labels in this panel
	 */
	public void showLabels(){
		this.d_operationLabel.setVisible(true);
		this.d_targetLabel.setVisible(true);
		this.d_frequencyLabel.setVisible(true);
		this.d_runTimeLabel.setVisible(true);
		this.operationLabel.setVisible(true);
		this.targetLabel.setVisible(true);
		this.frequencyLabel.setVisible(true);
		this.runTimeLabel.setVisible(true);
	}
}
