/*
 * Checks that whitelist XML ends up in table 24 as initiator records keyed by name. One test runs
 * the data-sync tool in a child JVM on the shipped sample. The other feeds PIMgmtHandler an inline
 * file. Both read records back through stored, which joins name, address and enabled flag with
 * slashes, so one equality checks all three.
 */
package cn.com.norverio.ppg.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.Initiator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Data sync: a whitelist file's initiators into table 24. */
public class PIMgmtHandlerTest {

  /**
   * The key is the UTF-8 bytes of the name, so the non-ASCII name in the second test is looked up
   * by the same bytes it was stored under.
   */
  static String stored(FastCache fc, String key) throws Exception {
    Initiator i = new Initiator();
    i.loadFromByteArray(fc.get(24, key.getBytes(StandardCharsets.UTF_8)));
    return i.getName() + "/" + i.getAddress() + "/" + i.isEnabled();
  }

  @Test
  public void theSampleWhitelistLandsInTheInitiatorTable() throws Exception {
    // fastCache(24) empties table 24 first, so the size of 2 counts only what this run imported.
    FastCache fc = ToolRun.fastCache(24);
    String out = ToolRun.run(new File("."), "", "cn.com.norverio.wap.datasync.DataSync", "samples/whitelist.xml");
    assertTrue(out, out.contains("imported"));
    assertEquals(2, fc.getTableSize(24));
    assertEquals("news/127.0.0.1/true", stored(fc, "news"));
    assertEquals("weather/127.0.0.2/true", stored(fc, "weather"));
  }

  @Test
  public void columnsAreFoundByNameAndNamesAreUrlDecoded() throws Exception {
    FastCache fc = ToolRun.fastCache(24);
    // The item list names the address column before the name column, so values are matched to
    // columns by ItemName, not by position. The name value's + and %E4%B8%AD URL-decode to a space
    // and U+4E2D, as the assertion expects.
    String xml = "<DataFile><ItemList><Item><ItemName>" + PIMgmtHandler.IP_ADDRESS + "</ItemName></Item><Item><ItemName>"
        + PIMgmtHandler.SP_NAME + "</ItemName></Item></ItemList><RecordList>"
        + "<Record><ItemValue>127.0.0.7</ItemValue><ItemValue>sp+%E4%B8%AD</ItemValue></Record></RecordList></DataFile>";
    // No enabled column is given, yet the stored record reads back as enabled.
    new PIMgmtHandler().handle(0, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    // the key is the name, as the other tools key an initiator
    assertEquals("sp \u4e2d/127.0.0.7/true", stored(fc, "sp \u4e2d"));
  }
}
