package com.pelravex.hbaconfig.ses;

/**
 * Enumeration of the device status table columns.
 */
enum DeviceTableColumn implements SesTableModel.Column<DeviceStatus> {

    /**
     * Device slot number.
     */
    SLOT {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         *
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Slot";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            // Declared as Number to match the Number returned for the slot.
            return Number.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public Number getValue(DeviceStatus e) {
            // The slot is shown only when the condition has valid attributes; otherwise the cell
            // is empty.
            return e.getCondition().hasValidAttrs() ? e.getSlot() : null;
        }

    };

    /**
     * Gets the position of this table column in a row.
     *
     * @return the table column position.
     */
    public int getIndex() {
        // SLOT is the only constant, so its index is always the number of standard columns.
        return SesTableModel.StandardColumn.values().length + ordinal();
    }

}
