package com.caltarex.ppg.mgmt.gui;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.gui.Gui;
import com.caltarex.mgmt.gui.MenuInterface;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Singleton management dialog for Push Initiators. All state is static, so only one instance works
 * at a time. setMenuItem builds the widgets and must run before menuSelected, which loads and
 * shows the list.
 */
public class PushDialog extends JDialog implements MenuInterface
{
  private static final int TABLE_ROWS = 5;
  private static final int WIDTH = 600;
  /**
   * Set by the constructor and used by the static handlers as the parent for message boxes.
   */
  private static PushDialog dialog;
  private static JMenuItem menu;
  private static FastCache handle = Gui.getManager().getDbHandle();

  /* Panel elements */
  private static JLabel title;
  private static JButton add;
  private static JButton delete;
  private static JButton cancel;
  private static JButton done;
  private static JRadioButton http;
  private static JRadioButton https;
  private static JRadioButton enabled;
  private static JRadioButton notEnabled;
  private static JTable initiatorTable;
  private static PushListTableModel tableModel = new PushListTableModel();
  private static JTextField name;
  private static JTextField address;
  private static JTextField limit;

  /* Index of the selected row in the table, -1 if none */
  private static int selectedIndex;

  /* Currently selected Push Initiator */
  private static Initiator selectedInitiator;

  /*
   * The screen update can be triggered either by the user or by some internal routines. Use this boolean to tell if we are updating the screen (true) or if we can process updates on dialog elements (false).
   */
  private static boolean updating;

  /* Keeps track of additions, suppressions and modifications */
  private static Vector added;
  private static Vector deleted;
  private static Vector updated;

  /*
   * Constructor
   */
  public PushDialog()
  {
    // The static handlers reach this instance through dialog, so the latest constructed instance
    // receives every event.
    dialog = this;
  }

  public String initPlugin(Plugin plugin)
  {
    return null;
  }

  public String getRootMenu()
  {
    return "System";
  }

  public String getMenuTitle()
  {
    return "Push Initiators";
  }

  public String getTooltipText()
  {
    return "Manage Push Initiator rights";
  }

  /**
   * Builds the whole widget tree once. Every static widget field is null until this runs.
   */
  public void setMenuItem(JMenuItem item)
  {
    this.menu = item;
    // Closing goes through the windowClosing listener below, which re-enables the menu item that
    // menuSelected disabled.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    /*
     * Set the overall frame properties
     */
    setTitle("Push Initiators Management");
    setModal(false);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Re-enabling the menu item allows the dialog to be opened again; while it is shown the
        // item stays disabled, so only one session is open.
        menu.setEnabled(true);
        dialog.dispose();
      }
    });

    // ========== Build the frame structure

    // Main pane
    JPanel mainPanel = new JPanel();
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(mainPanel);
    mainPanel.setLayout(new BorderLayout());

    // Container for 2 components
    JPanel upPanel = new JPanel();
    upPanel.setLayout(new BoxLayout(upPanel, BoxLayout.Y_AXIS));
    mainPanel.add(upPanel, BorderLayout.CENTER);

    // Title for the dialog window
    title = new JLabel("<html><font color=red size=+1><B>Push Initiators</B></font></html>");
    title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.add(title, BorderLayout.NORTH);
    title.setHorizontalAlignment(SwingConstants.CENTER);

    // Table must be constructed and rendered first, so that we can calculate the wanted height for the list
    initiatorTable = new JTable(tableModel);
    initiatorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    initiatorTable.getSelectionModel().setSelectionInterval(-1, -1);
    // Real row pitch includes the grid gap, e.g. row height 16 plus spacing 1 gives 17 pixels.
    int rowHeight = initiatorTable.getRowHeight() + initiatorTable.getIntercellSpacing().height;
    // Viewport shows TABLE_ROWS rows, e.g. 17 * 5 = 85 pixels tall by 600 wide; more rows scroll.
    initiatorTable.setPreferredScrollableViewportSize(new Dimension(WIDTH, rowHeight * TABLE_ROWS));

    // React to row selections in the table
    initiatorTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        initiatorSelected(e);
      }
    });

    // List of available Push Initiators
    JPanel listPanel = new JPanel();
    upPanel.add(listPanel);
    listPanel.add(new JScrollPane(initiatorTable));

    // Fields used by the user to create / update Push Initiators
    // We do not register actionListener's on the fields as we don't want to manage user input as it happens, this should be pull and not push
    JPanel detailPanel = new JPanel();
    detailPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.setLayout(new GridLayout(0, 2));
    upPanel.add(detailPanel);
    JLabel labelName = new JLabel("Push initiator name:");
    labelName.setForeground(Color.black);
    labelName.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.add(labelName);
    name = new JTextField(12);
    name.setToolTipText("The name you want to give to this Push Initiator");
    name.setText("");
    detailPanel.add(name);
    JLabel labelAddress = new JLabel("Push initiator address:");
    labelAddress.setForeground(Color.black);
    labelAddress.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.add(labelAddress);
    address = new JTextField(12);
    address.setToolTipText("The host name or IP address of this Push Initiator");
    address.setText("");
    detailPanel.add(address);
    JLabel labelLimit = new JLabel("Max Push transactions per hour:");
    labelLimit.setForeground(Color.black);
    labelLimit.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.add(labelLimit);
    limit = new JTextField(12);
    limit.setToolTipText("Set this field to 0 for no limit");
    limit.setText("");
    detailPanel.add(limit);
    JLabel labelHttp = new JLabel("Access mode:");
    labelHttp.setForeground(Color.black);
    labelHttp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.add(labelHttp);
    JPanel rbPanel = new JPanel();
    detailPanel.add(rbPanel);
    rbPanel.setLayout(new FlowLayout());
    http = new JRadioButton("HTTP");
    http.setToolTipText("This Initiator can use non secure HTTP sessions");
    http.setSelected(true);
    rbPanel.add(http);
    https = new JRadioButton("HTTPS");
    https.setToolTipText("This Initiator must be authenticated through HTTPS");
    rbPanel.add(https);
    ButtonGroup rbGroup = new ButtonGroup();
    rbGroup.add(http);
    rbGroup.add(https);
    JLabel labelEnabled = new JLabel("Enabled:");
    labelEnabled.setForeground(Color.black);
    labelEnabled.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    detailPanel.add(labelEnabled);
    JPanel enablePanel = new JPanel();
    detailPanel.add(enablePanel);
    enablePanel.setLayout(new FlowLayout());
    enabled = new JRadioButton("Yes");
    enabled.setToolTipText("Allow the processing of Push requests from this Initiator");
    enabled.setSelected(true);
    enablePanel.add(enabled);
    notEnabled = new JRadioButton("No");
    notEnabled.setToolTipText("Disable the processing of Push requests from this Initiator");
    enablePanel.add(notEnabled);
    ButtonGroup enableGroup = new ButtonGroup();
    enableGroup.add(enabled);
    enableGroup.add(notEnabled);

    // Container for the bottom buttons
    JPanel down = new JPanel();
    mainPanel.add(down, BorderLayout.SOUTH);
    BoxLayout layout = new BoxLayout(down, BoxLayout.X_AXIS);
    down.setLayout(layout);
    down.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Button to add a Push Initiator
    add = new JButton("Add");
    add.setToolTipText("Define a new Push Initiator");
    down.add(add);
    // These handlers are mouse listeners, so keyboard activation of a button does not reach them.
    add.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        addButtonClicked();
      }
    });

    // Button to delete a Push Initiator
    delete = new JButton("Delete");
    delete.setToolTipText("Suppress the currently selected Push Initiator");
    down.add(delete);
    // Hidden until a row is selected; updateScreen toggles it with the selection.
    delete.setVisible(false);
    delete.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        deleteButtonClicked();
      }
    });
    down.add(Box.createHorizontalGlue());

    // Button to quit the dialog without taking into account recent user activity
    cancel = new JButton("Cancel");
    cancel.setToolTipText("Exit this dialog and cancel all your changes");
    down.add(cancel);
    cancel.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        cancelButtonClicked();
      }
    });

    // Button to quit the dialog after having taken user updates
    done = new JButton("Done");
    done.setToolTipText("Exit this dialog and apply all your changes");
    down.add(done);
    done.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        doneButtonClicked();
      }
    });
    pack();
    setResizable(true);
  }

  /**
   * Reloads table 24 from the cache on every opening, discarding rows left from a cancelled
   * session. On a read error it returns before the dialog is shown.
   */
  public void menuSelected()
  {
    // First fill and render the table of current Push Initiators
    tableModel.removeDataItems();
    try
    {
      // listEntries is read only when listSetup reports a non-zero result; otherwise the table
      // stays empty.
      if (handle.listSetup(Constants.DB_PUSH_INITIATOR_ID, null, true) != 0)
      {
        Vector entries = handle.listEntries(0);
        for (int x = 0; x < entries.size(); x++)
        {
          FastCache.Entry entry = (FastCache.Entry) entries.elementAt(x);
          Initiator initiator = new Initiator();
          tableModel.addDataItem(initiator);
          initiator.loadFromByteArray(entry.getValue());
        }
      }
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(Gui.getMainFrame(), "Unable to retrieve current Push Initiator list", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // In case the user did not disable the table update last time, enable it (first user click after
    // cancel or save for example)
    dialog.updating = false;

    // No selection at startup
    dialog.selectedIndex = -1;

    // No modifications detected yet
    added = new Vector();
    deleted = new Vector();
    updated = new Vector();

    // Render the window on screen
    updateScreen(true);
    // Disabled while the dialog is open; windowClosing re-enables it.
    menu.setEnabled(false);
    setVisible(true);
  }

  /*
   * Called when the user selects a Push Initiator or when an operation resets the selection
   */
  private static void initiatorSelected(ListSelectionEvent event)
  {
    // Check if access is still valid
    if (!Gui.isAccessValid()) return;

    /*
     * Ignore extra messages
     */
    ListSelectionModel lsm = (ListSelectionModel) event.getSource();
    // updateScreen also changes the selection, and the updating flag makes those programmatic
    // changes return here. Re-selecting the current row is ignored as well.
    if (lsm.isSelectionEmpty()) return;
    if (lsm.getValueIsAdjusting()) return;
    if (updating) return;
    if (lsm.getMinSelectionIndex() == selectedIndex) return;

    // User selected a new row in the list, first handle internal tasks

    // Try to handle the newly selected Push initiator
    String err = handleSelectionChange();
    // The previous row is validated and committed before the switch, so invalid input can never be
    // left behind on a row the user moved away from.
    if (err != null)
    {
      JOptionPane.showMessageDialog(dialog, "You cannot switch to another initiator\n" + "as your current selection is not valid:\n\n" + err, "Error",
          JOptionPane.ERROR_MESSAGE);
      // Passing false puts the selection back on the old row without overwriting the user's
      // invalid input, so it can be corrected.
      updateScreen(false);
      return;
    }

    // Bring up the delete button, it was hidden till now as there was no selection.
    delete.setVisible(true);

    // Get the selection model and choose the wanted row
    selectedIndex = lsm.getMinSelectionIndex();
    // Fields are refilled from the newly selected initiator.
    updateScreen(true);
  }

  /*
   * Triggered when the user clicks on <Add> button
   */
  private void addButtonClicked()
  {
    // Check if access is still valid
    if (!Gui.isAccessValid()) return;

    // Try to handle the newly selected Push initiator
    String err = handleSelectionChange();
    // The current row is committed first, or its pending edits would be lost when the selection
    // moves to the new row.
    if (err != null)
    {
      JOptionPane.showMessageDialog(dialog, "You cannot create a new initiator at this point\n" + "as your current selection is not valid:\n\n" + err, "Error",
          JOptionPane.ERROR_MESSAGE);
      updateScreen(false);
      return;
    }

    // Local variables
    int num = 1;
    // Picks the first free "New n"; e.g. with "New 1" and "New 2" present it yields "New 3", and
    // with only "New 2" present it yields "New 1".
    String newName = null;
    Initiator initiator;

    // Find a name for the new Push Initiator
    while (true)
    {
      // Find a name that would be different from all current names
      boolean exists = false;
      newName = "New " + num;
      for (int i = 0; i < tableModel.getRowCount(); i++)
      {
        if (tableModel.getItem(i).getName().equals(newName))
        {
          exists = true;
          break;
        }
      }
      if (!exists) break;
      num++;
    }

    // A Push Initiator with empty info will be added to the list
    initiator = new Initiator(newName);
    tableModel.addDataItem(initiator);
    // The new row is appended, so it is the last one and becomes the selection.
    selectedIndex = tableModel.getRowCount() - 1;

    // Track the newly added initiator
    added.add(newName);

    // Refresh the screen
    updateScreen(true);
  }

  /*
   * Triggered when the user clicks on <Delete> button
   */
  private static void deleteButtonClicked()
  {
    // Check if access is still valid
    if (!Gui.isAccessValid()) return;

    // Check for user confirmation
    if (JOptionPane
        .showConfirmDialog(dialog, "This is going to permanently remove this Push Intiator.\nAre you sure you want to proceed?", "Confirmation", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;

    // OK, user wants to get rid of this Push Initiator. Do the remove
    tableModel.removeDataItem(selectedInitiator);

    /*
     * Now keep track of what was made or what may wait to be made in the database if it was not part of database as it was not saved yet, then we have nothing to do in the database
     */
    if (!added.remove(selectedInitiator.getName()))
    {
      // A name found in added was never saved, so dropping it from added is enough. Otherwise any
      // pending update is dropped and one remove is queued. Field edits on the deleted row are not
      // validated.
      updated.remove(selectedInitiator.getName());
      if (!deleted.contains(selectedInitiator.getName())) deleted.add(selectedInitiator.getName());
    }
    // Clearing the selection also clears and disables the detail fields in updateScreen.
    selectedIndex = -1;

    // Then update the screen
    updateScreen(true);
  }

  /*
   * Triggered when the user clicks on <Cancel> button
   */
  private void cancelButtonClicked()
  {
    // Check if access is still valid
    if (!Gui.isAccessValid()) return;

    // User wants to drop the ongoing modifications
    if ((added.size() != 0 || deleted.size() != 0 || updated.size() != 0))
    {
      // Check for user confirmation
      if (JOptionPane.showConfirmDialog(dialog, "You updated your Push Initiator configuration.\nAre you sure you want to cancel these changes?", "Confirmation",
          JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
    }

    // Quit the dialog
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /*
   * Triggered when the user clicks on <Done> button
   */
  private void doneButtonClicked()
  {
    // Check if access is still valid
    if (!Gui.isAccessValid()) return;

    // Try to handle the newly selected Push initiator
    String err = handleSelectionChange();
    if (err != null)
    {
      JOptionPane.showMessageDialog(dialog, "You cannot save your changes at this point\n" + "as your current selection is not valid:\n\n" + err, "Error",
          JOptionPane.ERROR_MESSAGE);
      updateScreen(false);
      return;
    }

    // Generate the fast cache calls if possible
    try
    {
      // Loop on the deleted initiators first
      for (int x = 0; x < deleted.size(); x++)
      {
        // Removes run before puts, so a name that is deleted and then reused by an add ends up
        // stored with the new content.
        String
            name =
            (String) deleted
                .elementAt(x);

        handle.remove(Constants.DB_PUSH_INITIATOR_ID, name.getBytes());
      }

      // Loop on the added initiators second
      for (int x = 0; x < added.size(); x++)
      {
        String
            name =
            (String) added
                .elementAt(x);

        // Content comes from the row that currently carries this name; getContent throws if none
        // does, which lands in the generic catch.
        handle.put(Constants.DB_PUSH_INITIATOR_ID, name.getBytes(), getContent(name), 0);
      }

      // Loop on the updated initiators last
      for (int x = 0; x < updated.size(); x++)
      {
        String
            name =
            (String) updated
                .elementAt(x);

        // Updates run last and apply only to names that were not added in this session.
        handle.update(Constants.DB_PUSH_INITIATOR_ID, name.getBytes(), getContent(name), 0, false);
      }

    }
    catch (FastCacheException e)
    {
      // After either error the dialog still closes, and records written before the failure stay
      // written.
      JOptionPane.showMessageDialog(dialog, "Unable to save changes to the database\n" + "database error = " + e.getCode() + " (" + e.getCode() + ")", "Error",
          JOptionPane.ERROR_MESSAGE);
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(dialog, "Unable to save changes to the database\n" + "Exception while generating database records", "Error",
          JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }

    // Quit the dialog
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /*
   * Returns the binary stream associated to a Push Initiator
   */
  private static byte[]
      getContent(String name)
          throws Exception
  {
    // Find the Push Initiator with this name
    for (int i = 0; i < tableModel.getRowCount(); i++)
    {
      // The first row with a matching name wins; names are kept unique by handleSelectionChange.
      if (tableModel.getItem(i).getName().equals(name))
        return tableModel.getItem(i).toByteArray();
    }

    // Should never occur
    throw new Exception();
  }

  /*
   * Returns NULL if the last Push initiator manipulated is an acceptable one, in this case, variable selectedInitiator contains this Push Iniator; a significant information ese
   */
  private static String handleSelectionChange()
  {
    // With no row selected there is nothing to validate or commit.
    if (selectedIndex == -1) return null;

    // First, check the name of the Push initiator
    String newName = name.getText().trim();
    // Checks run in order name, address, limit, and the first failure is returned as the message
    // shown to the user.
    if (newName.equals("")) return "Push Initiator name cannot be empty";
    // The selected row is skipped so that keeping its own name is not treated as a duplicate.
    for (int i = 0; i < tableModel.getRowCount(); i++)
    {
      if (i == selectedIndex) continue;
      if (tableModel.getItem(i).getName().equals(newName)) return "Push Initiator name already exists";
    }

    // Second, check the address of the Push Initiator
    String newAddress = address.getText().trim();
    if (newAddress.equals("")) return "Push Initiator address cannot be empty";
    try
    {
      // Accepts a literal IP or any host name that resolves; resolution may block this thread on a
      // DNS lookup.
      InetAddress.getByName(newAddress);
    }
    catch (Exception e)
    {
      return "Push Initiator address is not a valid IP address or host name";
    }
    // Addresses must also be unique among the other rows, compared after trimming.
    for (int i = 0; i < tableModel.getRowCount(); i++)
    {
      if (i == selectedIndex) continue;
      if (tableModel.getItem(i).getAddress().equals(newAddress)) return "Push Initiator address already exists";
    }

    // Third, check the administrative limit for this Push initiator
    int newLimit = 0;
    try
    {
      // An empty field or a value outside int range fails here with the "not numeric" message.
      newLimit = Integer.parseInt(limit.getText().trim());
    }
    catch (Exception e)
    {
      return "Push Initiator max throughput is not numeric";
    }
    // 0 is accepted and, per the field tooltip, means no limit.
    if (newLimit < 0) return "Push Initiator max throughput is negative";

    // So, we can handle this Push initiator

    /*
     * Now keep track of what was made or what may wait to be made in the database if it was not part of database as it was not saved yet, then we have nothing to do in the database
     */
    if (!selectedInitiator.getName().equals(newName))
    {
      // Rename tracking: a saved "A" renamed to "B" queues remove "A" and put "B". An unsaved "A"
      // simply swaps to "B" in added.
      if (!added.remove(selectedInitiator.getName()))
      {
        updated.remove(selectedInitiator.getName());
        if (!deleted.contains(selectedInitiator.getName())) deleted.add(selectedInitiator.getName());
      }
      added.add(newName);
    }
    // A row is queued for update only if one of its fields differs and it is not already pending
    // as an add or an update, so no name is written twice.
    if (!(selectedInitiator.getAddress().equals(newAddress)
        && selectedInitiator.getRequestRateLimit() == newLimit
        && selectedInitiator.getAuthenticated() == https.isSelected()
        && selectedInitiator.isEnabled() == enabled.isSelected()) && !added.contains(newName) && !updated.contains(newName)) updated.add(newName);

    // The edited values are copied into the model object, which is what getContent serializes on
    // save.
    selectedInitiator.setName(newName);
    selectedInitiator.setAddress(newAddress);
    selectedInitiator.setRequestRateLimit(newLimit);
    selectedInitiator.setAuthenticated(https.isSelected());
    selectedInitiator.setIsEnabled(enabled.isSelected());
    return null;
  }

  /*
   * updating screen elements
   */
  private static void updateScreen(boolean updateFields)
  {
    // Update table with the most recent information
    updating = true;

    // Call initColumnSizes() here, after the dialog becomes visible...
    tableModel.initColumnSizes(initiatorTable);

    // Every detail control is enabled only while a row is selected.
    boolean detailsAvailable = false;
    if (selectedIndex != -1) detailsAvailable = true;

    // Disable the detail components when there is no selection
    // All parameters for a Push Initiator can be updated or none is modifiable
    delete.setVisible(detailsAvailable);
    // Editing is all or nothing: every field follows the same flag.
    name.setEnabled(detailsAvailable);
    address.setEnabled(detailsAvailable);
    limit.setEnabled(detailsAvailable);
    http.setEnabled(detailsAvailable);
    https.setEnabled(detailsAvailable);
    enabled.setEnabled(detailsAvailable);
    notEnabled.setEnabled(detailsAvailable);

    // Completely reset the screen if no selection
    if (selectedIndex == -1)
    {
      // With no selection the fields are blanked and the radio buttons set to HTTP and "No".
      name.setText("");
      address.setText("");
      limit.setText("");
      http.setSelected(true);
      notEnabled.setSelected(true);

      // no selection = selection with an unfeasible row
      initiatorTable.getSelectionModel().setSelectionInterval(20000, 20000);
    }
    else
    {
      // selectedInitiator is refreshed here, which is what the delete and commit paths rely on.
      selectedInitiator = tableModel.getItem(selectedIndex);

      // User activity (add / delete / update) may require an update of the fields.
      if (updateFields)
      {
        // Skipped when updateFields is false, so rejected user input stays visible for correction.
        name.setText(selectedInitiator.getName());
        address.setText(selectedInitiator.getAddress());
        limit.setText("" + selectedInitiator.getRequestRateLimit());
        if (!selectedInitiator.getAuthenticated())
          http.setSelected(true);
        else
          https.setSelected(true);
        if (selectedInitiator.isEnabled())
          enabled.setSelected(true);
        else
          notEnabled.setSelected(true);
      }
      // Runs while updating is true, so initiatorSelected ignores the resulting event.
      initiatorTable.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);

      // Scroll the table so that the selected row is visible
      int rowHeight = initiatorTable.getRowHeight() + initiatorTable.getIntercellSpacing().height;
      // Scroll target, e.g. row 4 with a pitch of 17 gives y = 68 and height 17.
      initiatorTable.scrollRectToVisible(new Rectangle(0, rowHeight * selectedIndex, 1, rowHeight));
    }
    // Must be reset on every path, or all later user selections would be ignored.
    updating = false;
  }
}
