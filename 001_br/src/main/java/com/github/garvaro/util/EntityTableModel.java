package com.github.garvaro.util;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model over a list of entities, one row per entity. It installs itself on the table.
 * @param <T> entity type
 */
public abstract class EntityTableModel<T> extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    protected final JTable table;

    public EntityTableModel(JTable table)
    {
        this.table = table;
        table.setModel(this);
    }

    /**
     * @return the column names
     */
    public abstract String[] getColumns();

    /**
     * @return the entities shown, null for none
     */
    public abstract List<T> getEntities();

    /**
     * @return the value of a column of an entity
     */
    public abstract Object getValueAt(T entity, int columnIndex);

    @Override
    public int getRowCount()
    {
        List<T> entities = getEntities();
        return entities == null ? 0 : entities.size();
    }

    @Override
    public int getColumnCount()
    {
        return getColumns().length;
    }

    @Override
    public String getColumnName(int column)
    {
        return getColumns()[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        T entity = getEntity(rowIndex);
        return entity == null ? null : getValueAt(entity, columnIndex);
    }

    /**
     * @return the entity of the selected row, null when no row is selected
     */
    public T getEntitySelected()
    {
        return getEntity(table.getSelectedRow());
    }

    /**
     * The list may be swapped by another thread between the table's calls, so a row past its end
     * gives null.
     */
    private T getEntity(int rowIndex)
    {
        List<T> entities = getEntities();
        return entities == null || rowIndex < 0 || rowIndex >= entities.size() ? null : entities.get(rowIndex);
    }
}
