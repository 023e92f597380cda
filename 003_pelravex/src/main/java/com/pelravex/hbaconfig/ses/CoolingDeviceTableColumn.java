package com.pelravex.hbaconfig.ses;

/**
 * Enumeration of the cooling device table columns.
 */
enum CoolingDeviceTableColumn implements SesTableModel.Column<CoolingStatus> {

    /**
     * Cooling speed.
     */
    SPEED {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Speed";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            // Declared as Number so the table treats speed as numeric, while getValue returns it
            // as Object.
            return Number.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public Object getValue(CoolingStatus e) {
            // The cell is null when the condition has no valid attributes.
            return e.getCondition().hasValidAttrs() ? e.getSpeed() : null;
        }

    },

    /**
     * Cooling rate.
     */
    RATE {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Rate";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            // The rate has no narrower declared type, so the table renders it as a plain Object.
            return Object.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public Object getValue(CoolingStatus e) {
            return e.getCondition().hasValidAttrs() ? e.getRate() : null;
        }

    };

    /**
     * Gets the position of this table column in a row.
     *
     * @return the table column position.
     */
    public int getIndex() {
        // The index is offset past the standard columns. With 3 standard columns, SPEED is 3 and
        // RATE is 4, so adding or reordering constants changes these positions.
        return SesTableModel.StandardColumn.values().length + ordinal();
    }

}
