// Stand-in for the data-sync whitelist XML binding (not available): one column of the file.
package cn.com.norverio.wap.datasync.whitelist.xmlparser;

public class Item {

  private final String itemName;

  Item(String itemName) {
    this.itemName = itemName;
  }

  public String getItemName() {
    return itemName;
  }
}
