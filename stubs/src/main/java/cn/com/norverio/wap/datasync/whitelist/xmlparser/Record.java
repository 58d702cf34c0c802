// Stand-in for the data-sync whitelist XML binding (not available): one row, a value per column.
package cn.com.norverio.wap.datasync.whitelist.xmlparser;

public class Record {

  private final String[] values;

  Record(String[] values) {
    this.values = values;
  }

  public String getItemValue(int index) {
    return values[index];
  }
}
