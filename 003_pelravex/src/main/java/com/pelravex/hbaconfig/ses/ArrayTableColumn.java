package com.pelravex.hbaconfig.ses;

/**
 * Enumeration of the array status table columns.
 */
enum ArrayTableColumn implements SesTableModel.Column<ArrayStatus> {

    /**
     * Array Status type.
     */
    ARRAY_STATUS {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Array Status";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            // This must match the type returned by getValue, so the table can pick a renderer for
            // the column.
            return RangeStatus.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public RangeStatus getValue(ArrayStatus e) {
            // When the condition has no valid attributes the cell is null, so no stale status is
            // shown.
            return e.getCondition().hasValidAttrs() ? e.getArrayStatus() : null;
        }

    },

    /**
     * Operation type.
     */
    OPERATION {

        /**
         * Gets the column name (i.e. the displayed label value) associated with
         * this table column.
         * 
         * @return the column name.
         */
        @Override
        public String toString() {
            return "Operation";
        }

        /**
         * Gets the class type of the column value object to be stored by the
         * table.
         *
         * @return the class for the column value object.
         */
        public Class<?> getAttrClass() {
            return String.class;
        }

        /**
         * Gets the column value for the associated entity.
         *  
         * @param e the entity to get the matching column value from.
         * @return the column value for the entity.
         */
        public String getValue(ArrayStatus e) {
            // The operation also requires the array to be on; an array that is off shows an empty
            // cell.
            return (e.getCondition().hasValidAttrs() && 
                    e.isOn()) ? e.getOperation() : null;
        }

    };
   
    /**
     * Gets the position of this table column in a row.
     *
     * @return the table column position.
     */
    public int getIndex() {
        // Standard columns come first, and these follow in declaration order. For example, with 3
        // standard columns ARRAY_STATUS is at 3 and OPERATION at 4, so reordering the constants
        // moves the columns.
        return SesTableModel.StandardColumn.values().length + ordinal();
    }

}
