// Stand-in for the management GUI (not available): the main frame with one menu item a plug-in,
// the shared manager, and no sign-in (access is always valid). Start: Gui [plug-in class, default
// PushDialog]; it builds the frame and the plug-in's menu item, then opens the plug-in once.
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Plugin;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Gui {

  private static final GuiManager manager = new GuiManager();
  private static JFrame mainFrame;

  public static GuiManager getManager() {
    return manager;
  }

  public static Frame getMainFrame() {
    return mainFrame;
  }

  public static boolean isAccessValid() {
    return true;
  }

  /** Puts the plug-in's item under its root menu of the main frame; choosing the item calls menuSelected. */
  public static JMenuItem addMenuItem(MenuInterface plugin) {
    String error = plugin.initPlugin(new Plugin());
    if (error != null)
      throw new IllegalStateException(error);
    JMenu root = mainFrame.getJMenuBar().add(new JMenu(plugin.getRootMenu()));
    JMenuItem item = root.add(new JMenuItem(plugin.getMenuTitle()));
    item.setToolTipText(plugin.getTooltipText());
    plugin.setMenuItem(item);
    item.addActionListener(e -> plugin.menuSelected());
    return item;
  }

  public static void main(String[] args) throws Exception {
    String plugin = args.length > 0 ? args[0] : "com.caltarex.ppg.mgmt.gui.PushDialog";
    SwingUtilities.invokeAndWait(() -> {
      mainFrame = new JFrame("Management");
      mainFrame.setJMenuBar(new JMenuBar());
      mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      mainFrame.setSize(400, 300);
      mainFrame.setVisible(true);
      try {
        addMenuItem((MenuInterface) Class.forName(plugin).getDeclaredConstructor().newInstance()).doClick();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    });
  }
}
