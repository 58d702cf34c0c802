/*
 * Drives the Push Initiators Swing dialog end to end. It seeds table 24 of the cache with two
 * initiators and launches the GUI, then finds the dialog's widgets by walking the open windows and
 * fires user actions on the event thread. Each action helper answers Yes to any message box the
 * action raises, or closes it, and returns the box's text so tests can assert on confirmations and
 * validation errors. stored() reads table 24 back to show what Done, Cancel or a closed
 * confirmation actually persisted.
 */
package com.caltarex.ppg.mgmt.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.gui.Gui;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Swing dialog "System > Push Initiators" opened by the management GUI stand-in; needs a display. */
public class PushDialogTest {

  /**
   * Shared by every helper and every test; set once in display() before any test runs.
   */
  static FastCache fc;

  @BeforeClass
  public static void display() throws Exception {
    // On a headless JVM the whole class is skipped rather than failed, and the cache is never
    // opened.
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    fc = ToolRun.fastCache(24);
  }

  static void store(String name, String address, int limit) throws Exception {
    Initiator i = new Initiator(name);
    i.setAddress(address);
    i.setLimit(limit);
    // The entry key is the name's bytes and the value is the initiator's serialized form, which
    // stored() later decodes with loadFromByteArray.
    fc.put(24, name.getBytes(), i.toByteArray(), 0);
  }

  /** Table 24 holds a and b; the GUI opens the dialog. */
  static void open() throws Exception {
    // Emptying table 24 first makes each test start from exactly a and b, whatever an earlier test
    // stored.
    fc.flush(24);
    store("a", "127.0.0.1", 1);
    store("b", "127.0.0.2", 2);
    Gui.main(new String[0]);
  }

  static String stored() throws Exception {
    StringBuilder sb = new StringBuilder();
    fc.listSetup(24, null, true);
    for (Object o : (Vector<?>) fc.listEntries(0)) {
      Initiator i = new Initiator();
      i.loadFromByteArray(((FastCache.Entry) o).getValue());
      sb.append(i.getName()).append('/').append(i.getAddress()).append('/').append(i.getLimit()).append(' ');
    }
    // The trim drops the trailing space; an empty table gives "".
    return sb.toString().trim();
  }

  /**
   * Searches depth first in component order, so callers can rely on list order. type() takes name,
   * address and limit as the first three text fields. A matching child that is itself a container
   * is still searched.
   */
  static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      if (child instanceof Container)
        find((Container) child, type, found);
    }
    return found;
  }

  static <T extends Component> List<T> find(Class<T> type) {
    // Only a PushDialog that is showing counts, so a dialog disposed by an earlier test is
    // skipped, and the first showing one wins.
    for (Window w : Window.getWindows())
      if (w instanceof PushDialog && w.isShowing())
        return find(w, type, new ArrayList<>());
    throw new AssertionError("dialog not shown");
  }

  static String act(Runnable action) throws Exception {
    return act(action, false);
  }

  /** Runs a user action on the event thread; answers Yes/OK to the message box it raises, or closes it, and gives its text, or null. */
  static String act(Runnable action, boolean close) throws Exception {
    SwingUtilities.invokeLater(action);
    // The empty task runs only after the queued action, so the action has been handled on return.
    // A modal box the action opens pumps events itself, so this wait does not block until the box
    // is closed.
    SwingUtilities.invokeAndWait(() -> {});
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
        // The answer is given on the event thread. With close set, WINDOW_CLOSING is sent as the
        // title-bar close button would, instead of choosing Yes.
        SwingUtilities.invokeAndWait(() -> {
          if (close)
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
          else
            pane.setValue(JOptionPane.YES_OPTION);
        });
        return pane.getMessage().toString();
      }
    // Null means no box was up, i.e. the action went through without a prompt or warning.
    return null;
  }

  static String click(String text) throws Exception {
    return click(text, false);
  }

  /** The dialog's buttons listen for mouse clicks. */
  static String click(String text, boolean close) throws Exception {
    // The button text must match exactly; an unknown text fails with that text as the message.
    for (AbstractButton b : find(AbstractButton.class))
      if (b.getText().equals(text))
        return act(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)), close);
    throw new AssertionError(text);
  }

  static String select(int row) throws Exception {
    JTable t = find(JTable.class).get(0);
    // Selecting a row asks the dialog to switch initiators, so the returned text is the refusal if
    // the current edits are invalid.
    return act(() -> t.setRowSelectionInterval(row, row));
  }

  static void type(String name, String address, String limit) throws Exception {
    List<JTextField> f = find(JTextField.class);
    // The three fields are set together in one event-thread task, in find order: name, address,
    // limit.
    SwingUtilities.invokeAndWait(() -> {
      f.get(0).setText(name);
      f.get(1).setText(address);
      f.get(2).setText(limit);
    });
  }

  @Test
  public void listAddEditDeleteThenDoneStoresAndCancelLeaves() throws Exception {
    open();
    assertEquals(2, find(JTable.class).get(0).getRowCount());

    select(0);
    // Row 0 is still selected, so these edits apply to a; the next select checks them before
    // moving on.
    type("a2", "127.0.0.1", "5"); // renamed and edited
    select(1);
    // The delete confirmation is answered Yes, so b goes.
    assertTrue(click("Delete").contains("permanently remove"));
    click("Add");
    type("c", "127.0.0.3", "-1");
    // A limit of -1 is refused only at Done; the dialog stays open for the correction that
    // follows.
    assertTrue(click("Done").contains("max throughput is negative"));
    type("c", "127.0.0.3", "3");
    assertNull(click("Done"));
    // a was renamed and edited, b deleted and c added, all stored by the one Done.
    assertEquals("a2/127.0.0.1/5 c/127.0.0.3/3", stored());

    // Reopens the dialog through the first item of the main frame's first menu, now showing the
    // stored a2 and c.
    SwingUtilities.invokeAndWait(() -> ((JFrame) Gui.getMainFrame()).getJMenuBar().getMenu(0).getItem(0).doClick());
    select(0);
    click("Delete");
    // Answering Yes to cancel discards the pending delete, so the table is unchanged.
    assertTrue(click("Cancel").contains("cancel these changes"));
    assertEquals("a2/127.0.0.1/5 c/127.0.0.3/3", stored());
  }

  @Test
  public void theSelectedInitiatorIsCheckedBeforeTheSelectionMoves() throws Exception {
    open();
    select(0);
    String[][] cases = {{" ", "127.0.0.1", "1", "name cannot be empty"}, {"b", "127.0.0.1", "1", "name already exists"},
        {"a", "", "1", "address cannot be empty"}, {"a", "no such host", "1", "not a valid IP address or host name"},
        {"a", "127.0.0.2", "1", "address already exists"}, {"a", "127.0.0.1", "", "not numeric"}};
    for (String[] c : cases) {
      type(c[0], c[1], c[2]);
      String error = select(1);
      assertTrue(error, error.contains("cannot switch to another initiator") && error.contains(c[3]));
    }
    type("a", "127.0.0.1", "1");
    // Once the original values are back, switching raises no box.
    assertNull(select(1));
    // Cancel raises no prompt here, since the values match what was stored.
    assertNull(click("Cancel"));
    assertEquals("a/127.0.0.1/1 b/127.0.0.2/2", stored());
  }

  @Test
  public void closingAConfirmationWithoutAnAnswerChangesNothing() throws Exception {
    open();
    select(0);
    // Closing the delete confirmation without an answer keeps a, as the final stored list shows.
    assertTrue(click("Delete", true).contains("permanently remove"));
    click("Add");
    type("c", "127.0.0.3", "3");
    // Closing the cancel confirmation keeps the dialog open, with the added c still pending.
    assertTrue(click("Cancel", true).contains("cancel these changes"));
    // Lets any event still queued from the closed box run before the next click.
    SwingUtilities.invokeAndWait(() -> {});
    assertNull(click("Done"));
    // Both unanswered boxes changed nothing: a and b remain, and c was added by Done.
    assertEquals("a/127.0.0.1/1 b/127.0.0.2/2 c/127.0.0.3/3", stored());
  }
}
