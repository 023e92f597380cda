/*
 * Swing table model for one SES element type. Its columns are the three StandardColumn entries
 * followed by the constants of a per-type column enum, and its rows are ElementStatus objects
 * replaced in one step by setElements. Each cell is computed by calling the column's getValue on
 * the row's element.
 */
package com.pelravex.hbaconfig.ses;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class SesTableModel<E extends ElementStatus> extends AbstractTableModel
{
    /**
     * SesPanel looks up STATUS to rank conditions and to redraw cells; STATE is null when the
     * condition has no valid attributes, and otherwise shows whether the element is both on and
     * enabled.
     */
    enum StandardColumn implements Column<ElementStatus>
    {
        ELEMENT {
            public String toString()
            {
                return "Element";
            }
            
            public Class<?> getAttrClass()
            {
                return ElementStatus.class;
            }

            public ElementStatus getValue(ElementStatus e)
            {
                return e;
            }
        },
        STATUS {
            public String toString()
            {
                return "Status";
            }
            
            public Class<?> getAttrClass()
            {
                return ElementCondition.class;
            }

            public ElementCondition getValue(ElementStatus e)
            {
                return e.getCondition();
            }
        },
        STATE {
            public String toString()
            {
                return "State";
            }
            
            public Class<?> getAttrClass()
            {
                return Boolean.class;
            }

            public Boolean getValue(ElementStatus e)
            {
                if (!e.getCondition().hasValidAttrs())
                    return null;
                
                return (e.isOn() && e.isEnabled()) ? Boolean.TRUE : Boolean.FALSE;
            }
        };
        
        /**
         * The ordinal equals the column's position in every model, since the standard columns
         * always come first.
         */
        public int getIndex()
        {
            return ordinal();
        }
    }
    
    /**
     * getIndex must give the column's position in the model: 0 to 2 for the standard columns, with
     * extra columns after them.
     */
    interface Column<E extends ElementStatus>
    {
        Object getValue(E e);
        Class<?> getAttrClass();
        int getIndex();
    }
    
    private static final Column<ElementStatus>[] STD_COLUMNS = StandardColumn.values();
    private final int elemtype;
    private final List<Column<ElementStatus>> columns;
    private List<E> elements;
    
    @SuppressWarnings("unchecked")
    SesTableModel(final Class<? extends Enum<? extends Column<E>>> columns, final int elemtype)
    {
        // Builds one column list. Example: TemperatureTableColumn has two constants, so the list
        // holds five columns: Element, Status, State, Temperature, Health.
        final Object[] additional = columns.getEnumConstants();
        final int numColumns = additional.length + STD_COLUMNS.length;
        final Column<ElementStatus>[] allColumns = new Column[numColumns];
        System.arraycopy(STD_COLUMNS, 0, allColumns, 0, STD_COLUMNS.length);
        System.arraycopy(additional, 0, allColumns, STD_COLUMNS.length, additional.length);

        this.elemtype = elemtype;
        // Starts with no rows until setElements is called.
        this.elements = Collections.emptyList();
        this.columns = Arrays.asList(allColumns);
    }
    
    public int getElementType()
    {
        return elemtype;
    }

    /**
     * Uses indexOf, so a column that is not in this model gives -1.
     */
    public int getColumnIndex(final Column<ElementStatus> col)
    {
        return columns.indexOf(col);
    }
    
    public Object getValueAt(int row, Column<ElementStatus> column)
    {
        return column.getValue(elements.get(row));
    }
    
    public Object getValueAt(int row, int col)
    {
        return columns.get(col).getValue(elements.get(row));
    }

    public int getRowCount()
    {
        return elements.size();
    }

    public int getColumnCount()
    {
        // the column list already holds the standard columns
        return columns.size();
    }

    public List<E> getElements()
    {
        return Collections.unmodifiableList(elements);
    }
    
    /**
     * Fires only when a different list object is given; changes made inside the same list object
     * are not announced.
     */
    public void setElements(final List<E> elements)
    {
        if (this.elements != elements)
        {
            this.elements = elements;
            fireTableDataChanged();
        }
    }
}
