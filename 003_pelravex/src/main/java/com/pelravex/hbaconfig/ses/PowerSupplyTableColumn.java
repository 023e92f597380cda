package com.pelravex.hbaconfig.ses;

/**
 * Enumeration of the power supply table columns.
 */
enum PowerSupplyTableColumn implements SesTableModel.Column<PowerSupplyStatus> {

    /**
     * Temperature status type.
     */
    TEMPERATURE {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Temperature";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            return RangeStatus.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public RangeStatus getValue(PowerSupplyStatus e) {
            // Without valid attributes the cell is always null, whatever the power state.
            if (e.getCondition().hasValidAttrs()) {
                RangeStatus value = e.getThermalStatus();
                // A supply that is off with a NORMAL temperature shows an empty cell. Any other
                // value, including non-normal values while off, is still shown.
                return !e.isOn() && (value == RangeStatus.NORMAL) ? 
                        null : value;
            }
            else
                return null;
        }

    },

    /**
     * Output state type.
     */
    OUTPUT {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Output";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            return RangeStatus.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public RangeStatus getValue(PowerSupplyStatus e) {
            if (e.getCondition().hasValidAttrs()) {
                RangeStatus value = e.getOutput();
                // This follows the same rule as TEMPERATURE: NORMAL output from a supply that is
                // off is hidden, and abnormal output is shown.
                return !e.isOn() && (value == RangeStatus.NORMAL) ? 
                        null : value;
            } else
                return null;
        }

    };

    /**
     * Gets the position of this table column in a row.
     *
     * @return the table column position.
     */
    public int getIndex() {
        // The position is the count of standard columns plus the ordinal. With 3 standard columns,
        // TEMPERATURE is 3 and OUTPUT is 4.
        return SesTableModel.StandardColumn.values().length + ordinal();
    }

}
