// Stand-in for the data-sync whitelist XML binding (not available), over the JDK's DOM parser:
// <DataFile><ItemList><Item><ItemName>..</ItemName></Item>..</ItemList>
// <RecordList><Record><ItemValue>..</ItemValue>..</Record>..</RecordList></DataFile>
// (see samples/whitelist.xml).
package cn.com.norverio.wap.datasync.whitelist.xmlparser;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataFile {

  private final ItemList itemList = new ItemList();
  private final RecordList recordList = new RecordList();

  public static DataFile unmarshal(Reader reader) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
    DataFile file = new DataFile();
    NodeList items = doc.getElementsByTagName("ItemName");
    file.itemList.items = new Item[items.getLength()];
    for (int i = 0; i < items.getLength(); i++)
      file.itemList.items[i] = new Item(items.item(i).getTextContent().trim());
    NodeList records = doc.getElementsByTagName("Record");
    file.recordList.records = new Record[records.getLength()];
    for (int r = 0; r < records.getLength(); r++) {
      NodeList values = ((Element) records.item(r)).getElementsByTagName("ItemValue");
      String[] row = new String[values.getLength()];
      for (int i = 0; i < row.length; i++)
        row[i] = values.item(i).getTextContent().trim();
      file.recordList.records[r] = new Record(row);
    }
    return file;
  }

  public ItemList getItemList() {
    return itemList;
  }

  public RecordList getRecordList() {
    return recordList;
  }

  public static class ItemList {
    private Item[] items;

    public Item[] getItem() {
      return items;
    }
  }

  public static class RecordList {
    private Record[] records;

    public Record[] getRecord() {
      return records;
    }
  }
}
