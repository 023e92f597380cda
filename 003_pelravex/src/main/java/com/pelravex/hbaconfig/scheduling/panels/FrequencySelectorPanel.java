package com.pelravex.hbaconfig.scheduling.panels;

import com.pelravex.vda.ScheduledTime.Frequency;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel allows the user to schedule a task to run at a specific time,
 * run at a specific time every day, or run at a specific time for a specific
 * day of the week, once each week.  
 *
 */
public class FrequencySelectorPanel extends JPanel {
    
    /** Text for the time selector label */
    private static final String TIME_LABEL_TEXT = "Time:";
    /** Text for the day selector label */
    private static final String DAY_LABEL_TEXT  = "Day:";
    /** Text for one time only radio button */
    private static final String ONE_TIME_TEXT   = Frequency.ONCE.toString();
    /** Text for daily radio button */
    private static final String DAILY_TEXT      = Frequency.DAILY.toString();
    /** Text for weekly radio button */
    private static final String WEEKLY_TEXT     = Frequency.WEEKLY.toString();
    /** 12:00 */
    private static final int    DEFAULT_HOUR    = 12;
    /** :00 */
    private static final int    DEFAULT_MINUTE  = 0;
    /** AM */
    private static final String DEFAULT_MERIDIEM= "AM";

    
    /** Panel holding frequency radio buttons */
    private final JPanel        buttonPanel     = new JPanel(new GridBagLayout());
    /** Panel containing time and day selector fields and labels */
    private final JPanel        timeDayPanel    = new JPanel(new GridBagLayout());
    
    /** Schedule one time only button */
    private final JRadioButton  oneTimeButton;
    /** Schedule daily button */
    private final JRadioButton  dailyButton;
    /** Schedule weekly button */
    private final JRadioButton  weeklyButton;
    /** Only one ButtonGroup needed for all radio buttons */
    private final ButtonGroup   buttonGroup;
    
    /** Time selector for hour of day */
    private final JSpinner      hourSpinner;
    /** Time selector for minute of hour */
    private final JSpinner      minuteSpinner;
    /** Time selector for AM/PM marker */
    private final JSpinner      amPmSpinner;
    /** Time selector for day of week */
    private final JComboBox     daySelector;
    /** Time selector label */
    private final JLabel        timeLabel;
    /** Day selector label */
    private final JLabel        dayLabel;
    
    
    /** Constructs a new <code>FrequencySelectorPanel</code> with 
     * the time set to 12:00AM and no frequency selected. 
     * 
     */
    public FrequencySelectorPanel(){
        // Listener order matters. The time listener is attached first, and configureControls adds
        // the enabling listener only after clearing the buttons, so the panel starts with nothing
        // selected and every time control disabled.
        super(new GridBagLayout());
        
        //////create and add the ButtonPanel///////
        final ChangeListener ctlListener = new TimeControlListener(); //listener for control items (buttons, spinners, etc)

        this.oneTimeButton = new JRadioButton(ONE_TIME_TEXT);
        
        this.dailyButton = new JRadioButton(DAILY_TEXT);
        // A ChangeListener on a button fires on any model change, such as rollover or press, not
        // just selection; TimeControlListener checks the Daily selection itself.
        this.dailyButton.addChangeListener(ctlListener);
        
        this.weeklyButton = new JRadioButton(WEEKLY_TEXT);
        
        this.buttonGroup = new ButtonGroup();
        buttonGroup.add(oneTimeButton);
        buttonGroup.add(dailyButton);
        buttonGroup.add(weeklyButton);
        /////end create and configure button panel/////
        
        
        //create and Configure the time selector panel////
        this.timeLabel = new JLabel(TIME_LABEL_TEXT);
        this.dayLabel = new JLabel(DAY_LABEL_TEXT);
        
        this.daySelector = new JComboBox();
        // Item index 0 is Sunday, so index + 1 equals Calendar.DAY_OF_WEEK; setTime and getTime
        // rely on this.
        daySelector.setModel(new DaySelectorModel());
        
        this.hourSpinner = new JSpinner(new HourSpinnerModel(DEFAULT_HOUR));
        hourSpinner.addChangeListener(ctlListener);

        // The minute model holds strings; the int default becomes 00 through
        // MinuteSpinnerModel.setValue.
        this.minuteSpinner = new JSpinner(new MinuteSpinnerModel(DEFAULT_MINUTE));
        minuteSpinner.addChangeListener(ctlListener);

        this.amPmSpinner = new JSpinner(new AmPmSpinnerModel(DEFAULT_MERIDIEM));
        amPmSpinner.addChangeListener(ctlListener);
        
        //now configure the button and time panels
        this.configureButtonPanel();
        this.configureTimePanel();
        
        this.add(timeDayPanel, new GridBagConstraints(0, 0, 1, 1,           //grid x,y , size x,y
        								0.0, 0.0,                           //weight x,y
        								GridBagConstraints.FIRST_LINE_START,	//anchor
        								GridBagConstraints.VERTICAL,        //fill
        								new Insets(5, 5, 5, 0),		        //padding
        								0, 0));

        this.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1,            //grid x,y , size x,y
        								0.0, 0.0,                           //weight x,y
        								GridBagConstraints.FIRST_LINE_START,	//anchor
        								GridBagConstraints.VERTICAL,        //fill
        								new Insets(5, 40, 5, 5),		//padding
        								0, 0));
        this.configureControls();
    }
    
    /**
     * Sets toggle button and labels in this panel
     */
    private void configureButtonPanel(){
        buttonPanel.add(oneTimeButton, new GridBagConstraints(0, 0, 1, 1,           //grid x,y , size x,y
				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,            //fill
				new Insets(5, 5, 5, 5),		        //padding
				0, 0));
        buttonPanel.add(dailyButton, new GridBagConstraints(0, 1, 1, 1,           //grid x,y , size x,y
				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,            //fill
				new Insets(5, 5, 5, 5),		        //padding
				0, 0));
        buttonPanel.add(weeklyButton, new GridBagConstraints(0, 2, 1, 1,           //grid x,y , size x,y
				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,            //fill
				new Insets(5, 5, 5, 5),		        //padding
				0, 0));
        
    }
    
    /** Sets day and time selector components in this panel */
    private void configureTimePanel(){
        timeDayPanel.add(timeLabel, new GridBagConstraints(0, 0, 1, 1,           //grid x,y , size x,y
 				0.0, 0.0,                           //weight x,y
				GridBagConstraints.FIRST_LINE_START,	//anchor
				GridBagConstraints.NONE,            //fill
				new Insets(0, 0, 0, 0),		        //padding
				0, 0));
        timeDayPanel.add(hourSpinner, new GridBagConstraints(1, 0, 1, 1,           //grid x,y , size x,y
                0.3, 0.0,                           //weight x,y
                GridBagConstraints.FIRST_LINE_START,	//anchor
                GridBagConstraints.NONE,            //fill
                new Insets(0, 5, 7, 0),		        //padding
                0, 0));
        timeDayPanel.add(minuteSpinner, new GridBagConstraints(2, 0, 1, 1,           //grid x,y , size x,y
                0.3, 0.0,                           //weight x,y
                GridBagConstraints.FIRST_LINE_START,	//anchor
                GridBagConstraints.NONE,            //fill
                new Insets(0, 5, 7, 0),		        //padding
                0, 0));
        timeDayPanel.add(amPmSpinner, new GridBagConstraints(3, 0, 1, 1,           //grid x,y , size x,y
                0.3, 0.0,                           //weight x,y
                GridBagConstraints.FIRST_LINE_START,	//anchor
                GridBagConstraints.NONE,            //fill
                new Insets(0, 5, 7, 0),		        //padding
                0, 0));
 
        timeDayPanel.add(dayLabel, new GridBagConstraints(0, 1, 1, 1,           //grid x,y , size x,y
                0.0, 0.0,                           //weight x,y
                GridBagConstraints.FIRST_LINE_START,	//anchor
                GridBagConstraints.NONE,            //fill
                new Insets(5, 0, 0, 0),		        //padding
                0, 0));
        timeDayPanel.add(daySelector, new GridBagConstraints(1, 1, 0, 1,           //grid x,y , size x,y
                1.0, 0.0,                           //weight x,y
                GridBagConstraints.FIRST_LINE_START,	//anchor
                GridBagConstraints.HORIZONTAL,      //fill
                new Insets(7, 5, 5, 0),		        //padding
                0, 0));
    }

    /**
     * Set the time for this panel
     * @param c java.util.Calendar set to the desired time
     */
    public void setTime(final Calendar c){
        // Calendar.HOUR runs 0 to 11 while the spinner allows 1 to 12, so 0 is shown as 12: 00:30
        // appears as 12:30 AM and 12:30 as 12:30 PM.
        int hour = c.get(Calendar.HOUR);
        if(hour == 0){ hour = 12; }
        // When called from TimeControlListener, these are the values just read back, so the
        // spinner models see no change and fire no further event.
        hourSpinner.setValue(hour);
        minuteSpinner.setValue(c.get(Calendar.MINUTE));
        
        final int amPm = c.get(Calendar.AM_PM);
        if(amPm == Calendar.AM){
            amPmSpinner.setValue("AM");
        }else{
            amPmSpinner.setValue("PM");
        }
         
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, giving combo indexes 0 to 6.
        daySelector.setSelectedIndex((c.get(Calendar.DAY_OF_WEEK) - 1));
    }

    /** Enables and disables component as appropriate. Ensures control items appear enabled when needed. */
    private void configureControls(){
        oneTimeButton.setSelected(false);
        dailyButton.setSelected(false);
        weeklyButton.setSelected(false);
        
        hourSpinner.setEnabled(false);
        minuteSpinner.setEnabled(false);
        amPmSpinner.setEnabled(false);
        
        dayLabel.setEnabled(false);
        daySelector.setEnabled(false);
        
        final ChangeListener cl = new ControlEnabledListener();
        oneTimeButton.addChangeListener(cl);
        dailyButton.addChangeListener(cl);
        weeklyButton.addChangeListener(cl);
    }
    
    /**
     * Returns the currently selected  frequency
     * @return One of the Frequency enums: ONCE, DAILY, or WEEKLY, or <code>null</code> if none is selected 
     */
    public Frequency getFrequency(){
        Frequency f = null;
        //one and only one button Should be selected so if one is selected others are not.
        if(oneTimeButton.isSelected()){
            f = Frequency.ONCE;
        }else if(dailyButton.isSelected()){ 
            f = Frequency.DAILY;
        }else if(weeklyButton.isSelected()){
            f = Frequency.WEEKLY;
        }
        return f;
    }
    
    /** 
     * Get the currently scheduled time
     * @return The hour and minute for the scheduled timer
     */
    public Calendar getTime(){
        // now is taken before getInputTime builds its calendar, so a time equal to the current
        // minute is not yet before now and stays today.
        final int selectedDay = daySelector.getSelectedIndex() + 1;
        final Calendar now = new GregorianCalendar();
        final Calendar scheduled = getInputTime();
        
        // For Daily, a time already passed today moves to tomorrow; at 14:00, an entry of 9:00 AM
        // becomes 9:00 tomorrow.
        if(this.getFrequency() == Frequency.DAILY){
            if(scheduled.before(now)){
                scheduled.add(Calendar.DATE, 1);
            }
        }else{
            // Every other case, including Once and no selection, pins the date to the chosen
            // weekday in the calendar's current week, then moves on a week if that has passed: on
            // Wednesday, choosing Monday gives next Monday.
            scheduled.set(Calendar.DAY_OF_WEEK, selectedDay);
            if(scheduled.before(now)){
                scheduled.add(Calendar.WEEK_OF_YEAR, 1);
            }
        }
        return scheduled;
    }
    
    /**
     * Convenience method to return Calendar set to desired time (hour and minute set, day of 
     * week and day of month, etc ignored 
     * @return Calendar set to hour and minute indicated by <code>hourSpinner</code> and 
     * <code>minuteSpinner</code>
     */
    private Calendar getInputTime(){
        // Starts from the current date and time; only AM/PM, hour and minute are replaced, so
        // seconds and milliseconds keep their current values.
        final Calendar input = new GregorianCalendar();
        
		//set AM or PM
        final String amPmValue = (String)amPmSpinner.getValue();
        if(amPmValue.equals("AM")){
            input.set(Calendar.AM_PM, Calendar.AM);
        }else{
            input.set(Calendar.AM_PM, Calendar.PM);
        }
        
        //HOURS
        int hour = ((Integer)hourSpinner.getValue()).intValue();
        // 12 maps to Calendar.HOUR 0, so 12 AM gives 00:xx and 12 PM gives 12:xx.
        if(hour == 12){ hour = 0; }
        input.set(Calendar.HOUR, hour); 

        //MINUTES - the minute model holds zero-padded Strings, so parse the String value
        int minute = Integer.parseInt((String)minuteSpinner.getValue());
        input.set(Calendar.MINUTE, minute);
        
        return input;
    }
    
    /**
     * Set the frequency type
     * @param freq Must be one of the enums: ONCE, DAILY, or WEEKLY.
     */
    public void setFrequency(Frequency freq){
        // Switching on a null frequency throws NullPointerException. Selecting one button
        // deselects the others through the ButtonGroup, and this method offers no way to clear the
        // selection.
        switch(freq){
        case ONCE:
            oneTimeButton.setSelected(true);
            break;
        case DAILY:
            dailyButton.setSelected(true);
            break;
        case WEEKLY:
            weeklyButton.setSelected(true);
        }
    }
    
    /** SpinnerModel for hour of day */
    private final static class HourSpinnerModel extends SpinnerNumberModel {
        /**
         * Hours are 1 to 12 only; morning or afternoon is held by the AM/PM spinner.
         */
        private final static int MAX_VALUE = 12;
        private final static int MIN_VALUE = 1;
        private final static int STEP = 1;
        
        public HourSpinnerModel(int value){
            super(value, MIN_VALUE, MAX_VALUE, STEP);
            if(value == 0){ value = 12; } //convert hour 0 to 12
            this.setValue(value);
        }
    }
    
    /** SpinnerModel for minute of hour. Automatically pads values < 10 with leading zero */
    private final static class MinuteSpinnerModel extends SpinnerListModel {
        /**
         * Shared by all instances; item i is minute i as a two-digit string, 00 to 59.
         */
        private final static List<String> SPINNER_ITEMS = new ArrayList<String>(60); //create list
        static{ //static initializer is called once for ALL instances
            for(int i = 0; i < 60; ++i){
                if(i < 10){
                    SPINNER_ITEMS.add(i, "0" + Integer.toString(i));
                }else{
                    SPINNER_ITEMS.add(i, Integer.toString(i));
                }
            }
        }

        public MinuteSpinnerModel(int value){
            super(SPINNER_ITEMS);
            this.setValue(value);
        }
        
        //convert to String and pad zero if needed
        @Override
        public void setValue(final Object elt){
            // Integers are padded to match the list, so 7 becomes 07. Other values pass through
            // and must already match an item exactly, since SpinnerListModel rejects anything not
            // in its list.
            if(elt instanceof Integer){
                final Integer i = (Integer)elt;
                String value = "";
                if(i.intValue() < 10){
                    value = "0" + Integer.toString(i.intValue());
                }else{
                    value = Integer.toString(i.intValue());
                }
                super.setValue(value);
            }else{
                super.setValue(elt);
            }
        }
    }
    
    /** SpinnerModel to handle AM and PM settings */
    private final static class AmPmSpinnerModel extends SpinnerListModel {
        private final static List<String> SPINNER_ITEMS = new ArrayList<String>(2);
        /**
         * getInputTime and setTime compare against the literals AM and PM, so these must keep the
         * same text.
         */
        private final static String MORNING = "AM";
        private final static String EVENING = "PM";
        
        static{
            SPINNER_ITEMS.add(MORNING);
            SPINNER_ITEMS.add(EVENING);
        }
        
        public AmPmSpinnerModel(String value){
            super(SPINNER_ITEMS);
            this.setValue(value);
        }
    }
    
    /** ComboBoxModel to handle Day selection */
    private final static class DaySelectorModel extends DefaultComboBoxModel {
        public DaySelectorModel(){
            super(new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"});
        }
    }
    
    /**
     * Used when daily frequency radio button selected.
     *
     */
    private final class TimeControlListener implements ChangeListener {
        /**
         * Reacts to the Daily button and the three spinners. While Daily is selected it writes
         * back the next occurrence, which keeps the disabled day selector showing the weekday of
         * the next run.
         */
        public void stateChanged(ChangeEvent e){
            if(getFrequency() == Frequency.DAILY){
                if(dailyButton.isSelected()){
                    final Calendar c = getTime(); //next daily occurrence of the entered time
                    setTime(c);	
                }
            }
        }
    }
    
    /** Selectively enables/disables control items depending on which frequency is selected */
    private final class ControlEnabledListener implements ChangeListener {
        public void stateChanged(ChangeEvent e){
            // Once also enables the day selector, since getTime places a one-time task on the
            // chosen weekday; with no button selected, nothing changes.
            if(oneTimeButton.isSelected()){
                hourSpinner.setEnabled(true);
                minuteSpinner.setEnabled(true);
                amPmSpinner.setEnabled(true);
                dayLabel.setEnabled(true);
                daySelector.setEnabled(true);
            }else if(dailyButton.isSelected()){
                dayLabel.setEnabled(false);
                daySelector.setEnabled(false);
                hourSpinner.setEnabled(true);
                minuteSpinner.setEnabled(true);
                amPmSpinner.setEnabled(true);
            }else if(weeklyButton.isSelected()){
                dayLabel.setEnabled(true);
                daySelector.setEnabled(true);
                hourSpinner.setEnabled(true);
                minuteSpinner.setEnabled(true);
                amPmSpinner.setEnabled(true);
            }
        }
    }
}
