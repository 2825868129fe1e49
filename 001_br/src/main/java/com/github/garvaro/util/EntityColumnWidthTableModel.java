package com.github.garvaro.util;

import javax.swing.JTable;

/**
 * EntityTableModel that also sets the preferred width of each column.
 * @param <T> entity type
 */
public abstract class EntityColumnWidthTableModel<T> extends EntityTableModel<T>
{
    private static final long serialVersionUID = 1L;

    public EntityColumnWidthTableModel(JTable table)
    {
        super(table);
        Integer[] widths = getColumnsWidth();
        for (int i = 0; i < widths.length; i++)
        {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    /**
     * @return the preferred width of each column, in pixels
     */
    public abstract Integer[] getColumnsWidth();
}
