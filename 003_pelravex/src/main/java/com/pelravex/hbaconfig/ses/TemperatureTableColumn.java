/*
 * Extra columns for temperature elements, placed after the standard columns; both cells are null
 * unless the condition has valid attributes and the element is on and enabled.
 */
package com.pelravex.hbaconfig.ses;

enum TemperatureTableColumn implements SesTableModel.Column<TempStatus>
{
    VALUE {
        public String toString()
        {
            return "Temperature";
        }
        
        public Class<?> getAttrClass()
        {
            return Number.class;
        }
        
        public Object getValue(final TempStatus e)
        {
            if (!e.getCondition().hasValidAttrs())
                return null;
            return (e.isOn() && e.isEnabled()) ? e.getValue() : null;
        }
    },
    HEALTH {
        public String toString()
        {
            return "Health";
        }
        
        public Class<?> getAttrClass()
        {
            return RangeStatus.class;
        }
        
        public RangeStatus getValue(final TempStatus e)
        {
            if (!e.getCondition().hasValidAttrs())
                return null;
            
            return (e.isOn() && e.isEnabled()) ? e.getHealth() : null;
        }
    };

    /**
     * There are 3 standard columns, so VALUE sits at 3 and HEALTH at 4, matching their order in
     * the model's column list.
     */
    public int getIndex()
    {
        return SesTableModel.StandardColumn.values().length+ordinal();
    }
}
