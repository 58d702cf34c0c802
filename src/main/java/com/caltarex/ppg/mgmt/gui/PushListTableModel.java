package com.caltarex.ppg.mgmt.gui;

import com.caltarex.ppg.dtd.Initiator;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Read-only model of Initiator rows. The row list is static, so every instance shares the same
 * data.
 */
public class PushListTableModel extends AbstractTableModel
{
  private static final String[] columnNames = new String[5];
  /**
   * Shared by all instances, so removeDataItems empties it for every table.
   */
  private static Vector list = new Vector();
  /**
   * Per column, the widest text seen; used only for sizing in initColumnSizes.
   */
  public static Object[] longValues = new Object[5];

  /**
   * Rewrites the shared static titles on each construction.
   */
  public PushListTableModel()
  {
    columnNames[0] = "Name";
    columnNames[1] = "Address";
    columnNames[2] = "Limits";
    columnNames[3] = "Authenticated";
    columnNames[4] = "Enabled";
  }

  void addDataItem(Object o)
  {
    list.add(o);

    fireTableChanged(new TableModelEvent(this));
  }

  Initiator
      getItem(int index)
  {
    return (Initiator) list.elementAt(index);
  }

  void removeDataItems()
  {
    list.clear();

    fireTableChanged(new TableModelEvent(this));
  }

  void removeDataItem(int index)
  {
    list.remove(index);

    fireTableChanged(new TableModelEvent(this));
  }

  void removeDataItem(Initiator initiator)
  {
    list.remove(initiator);

    fireTableChanged(new TableModelEvent(this));
  }

  void initColumnSizes(JTable table)
  {
    Initiator initiator = null;
    DefaultTableCellRenderer renderer = null;
    Component comp = null;
    int headerWidth = 0;
    int column_width_of_values = 0;

    // Required: getCellRenderer asks getColumnClass, which reads row 0 and fails on an empty list.
    if (list.size() == 0) return;

    // columnNames[] contains the title of each column in the GUI
    longValues[0] = columnNames[0];
    longValues[1] = columnNames[1];
    longValues[2] = columnNames[2];
    longValues[3] = columnNames[3];
    longValues[4] = columnNames[4];

    // list contains the complete list of Push initiators currently displayed in the GUI
    for (int i = 0; i < list.size(); i++)
    {
      initiator = (Initiator) list.elementAt(i);
      // Only the first three columns track values. Authenticated and Enabled keep their titles as
      // the longest text, since "Authenticated" beats "false" and "Enabled" beats "Yes".
      if (initiator.getName().length() > ((String) longValues[0]).length())
      {
        longValues[0] = initiator.getName();
      }
      if (initiator.getAddress().length() > ((String) longValues[1]).length())
      {
        longValues[1] = initiator.getAddress();
      }
      if (("" + initiator.getRequestRateLimit()).length() > ((String) longValues[2]).length())
      {
        longValues[2] = "" + initiator.getRequestRateLimit();
      }
    }

    // Browse the columns one by one

    for (int column = 0; column < getColumnCount(); column++)
    {
      // Get the column we're working on
      TableColumn tableColumn = table.getColumnModel().getColumn(column);

      // Make the table's header size fit
      // In shorts, get the cell renderer of the first row
      renderer = (DefaultTableCellRenderer) table.getCellRenderer(0, column);
      // Get the width of the header value ; return a component (here a DefaultTableCellRenderer) that draws its value on a JTable, and asks it for the preferred width of that render.
      comp = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, 0, column);
      // The header title width is the lower bound for the column.
      headerWidth = comp.getPreferredSize().width;
      table.getTableHeader().setBackground(new Color(0x00, 0x7f, 0x85)); // dark turquoise
      table.getTableHeader().setForeground(new Color(0xee, 0xff, 0x35)); // bright yellow

      // Make the table's elements size fit
      // In shorts, get the cell renderer for the table elements
      renderer = (DefaultTableCellRenderer) table.getCellRenderer(1, column);
      // The renderer depends only on the column class, so row 1 does not need to exist.
      renderer.setToolTipText("Select a Push Initiator to view its profile");
      comp = renderer.getTableCellRendererComponent(table, longValues[column], false, false, 0, column);
      renderer.setHorizontalAlignment(SwingConstants.CENTER); // center the text of table cells
      column_width_of_values = comp.getPreferredSize().width;
      renderer.setBackground(new Color(0xff, 0xcc, 0x66)); // dark yellow
      renderer.setForeground(new Color(0x20, 0x00, 0x00)); // dark red

      // Make the width of the column corresponds to the most wide entry between the header and the longest value
      tableColumn.setPreferredWidth(Math.max(headerWidth, column_width_of_values));
    }

    // Key to update the table in real time
    table.revalidate();
    // -1 spreads the size change over all columns according to the table's auto-resize mode.
    table.sizeColumnsToFit(-1); // Make the table's width fit its external container
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public int getRowCount()
  {
    return list.size();
  }

  public String getColumnName(int col)
  {
    return columnNames[col];
  }

  public Object getValueAt(int row, int col)
  {
    Initiator initiator = (Initiator) list.elementAt(row);
    switch (col)
    {
      case 0:
        return initiator.getName();
      case 1:
        return initiator.getAddress();
      case 2:
        return "" + initiator.getRequestRateLimit();
      case 3:
        // Rendered as the text "true" or "false".
        return "" + initiator.getAuthenticated();
      default:
        if (initiator.isEnabled()) return "Yes";
        return "No";
    }
  }

  public Class getColumnClass(int c)
  {
    // Reads row 0, so it must not be called while the list is empty. Every column here yields
    // String.
    return getValueAt(0, c).getClass();
  }

  // We don't allow in-place table updates
  public boolean isCellEditable(int row, int col)
  {
    return false;
  }
}
