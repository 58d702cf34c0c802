// Stand-in for the management GUI's menu plug-in interface (not available): what Gui calls on a
// plug-in that adds a menu item.
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Plugin;

import javax.swing.JMenuItem;

public interface MenuInterface {
  String initPlugin(Plugin plugin);
  String getRootMenu();
  String getMenuTitle();
  String getTooltipText();
  void setMenuItem(JMenuItem item);
  void menuSelected();
}
