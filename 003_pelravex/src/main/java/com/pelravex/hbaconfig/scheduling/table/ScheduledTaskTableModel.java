/*
 * Presents a list of scheduled tasks as a four-column table with one row per task. Each column is
 * an enum constant that supplies its header text, its cell class and how to read the cell value
 * from a ScheduledTask. The model methods index the constant array by column number and delegate
 * to that constant. Row data comes from the inherited items list.
 */
package com.pelravex.hbaconfig.scheduling.table;

import com.pelravex.hba.vda.MediaScanTask;
import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.vda.ScheduledTask;
import com.pelravex.vda.ScheduledTime;
import com.pelravex.vda.Task;

public class ScheduledTaskTableModel extends ListTableModel<ScheduledTask> {
    /**
     * Cached once because values() returns a new array on every call; its order is the declaration
     * order, so the constants below fix the left-to-right column order.
     */
    private static final Column[] COLUMNS = Column.values();

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index picks the task from the inherited items list, and the column index picks
        // the constant that extracts the value; neither index is range-checked here.
        return COLUMNS[columnIndex].getValue(items.get(rowIndex));
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return COLUMNS[col].getColumnClass();
    }

    @Override
    public String getColumnName(int col) {
        return COLUMNS[col].toString();
    }

    public static enum Column {
        OPERATION {
            @Override
            public String toString() {
                return "Operation";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                return task.getTask().getDescription();
            }
        },
        /**
         * Only media scan tasks carry a group name, so every other task type shows "Unknown" in
         * this column.
         */
        TARGET {
            @Override
            public String toString() {
                return "Target";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                Task theTask = task.getTask();

                if (theTask instanceof MediaScanTask) {
                    MediaScanTask mst = (MediaScanTask) theTask;

                    return mst.getGroupName();
                }

                return "Unknown";
            }
        },
        FREQUENCY {
            @Override
            public String toString() {
                return "Frequency";
            }

            @Override
            public Class<?> getColumnClass() {
                return String.class;
            }

            @Override
            public String getValue(ScheduledTask task) {
                ScheduledTime theTime = task.getTime();

                // A task without a time gets an empty cell instead of failing on the frequency
                // lookup below.
                if (theTime == null) {
                    return "";
                }

                return theTime.getFrequency().toString();
            }
        },
        TIME {
            @Override
            public String toString() {
                return "Time";
            }

            @Override
            public Class<?> getColumnClass() {
                // Reports ScheduledTime rather than String so a JTable can choose a renderer
                // registered for that class.
                return ScheduledTime.class;
            }

            @Override
            public ScheduledTime getValue(ScheduledTask task) {
                return task.getTime();
            }
        };

        /**
         * Abstract so that each constant must supply its own header text, which getColumnName
         * returns.
         */
        @Override
        public abstract String toString();

        public abstract Class<?> getColumnClass();

        public abstract Object getValue(ScheduledTask task);
    }
}
