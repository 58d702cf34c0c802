/*
 * Checks the tools that handle push requests stored in FastCache table 22. oldPush builds a record
 * in the old layout by serialising a message with status 28 and then overwriting the status. The
 * converter's save, flush and load must give the records back readable in the new layout with most
 * of their 600 s lifetime left. The data test tool must copy the table's first entry to many keys,
 * and DisEntry must convert only the old layout.
 */
package com.caltarex.ppg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.ToolRun;
import com.caltarex.ppg.dtd.PushMessage;
import com.caltarex.ppg.pap.PAPParser;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FcdbPushDataToolsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A stored push request in the old layout, which keeps the content as MIME whatever the status. */
  static byte[] oldPush(int status) throws Exception {
    // The path is relative, so tests must run from the project root.
    byte[] xml = Files.readAllBytes(Paths.get("samples/cmcc_push_message.xml"));
    PushMessage m = new PushMessage();
    m.init(new PAPParser().parse(xml, 0, xml.length), 600);
    byte[] content = "Content-Type: text/vnd.wap.si\r\n\r\n<si>hello</si>".getBytes();
    m.setOriginalContent(new Multipart.Part(content, 0, content.length));
    m.setStatus(28); // the one status whose new layout is the old one
    byte[] b = m.toByteArray();
    // Overwrites the first four bytes big-endian, so oldPush(1) begins 00 00 00 01 while the rest
    // stays in the status-28 layout.
    ByteBuffer.wrap(b).putInt(0, status);
    return b;
  }

  private static long secondsLeft(FastCache fc, String key) throws Exception {
    fc.listSetup(22, key.getBytes(), true);
    // The timer gives milliseconds, so 600000 left becomes 600; the first entry under the key
    // prefix is used.
    return ((FastCache.Entry) fc.listEntries(0).get(0)).getTimer().getTimeToExpiration() / 1000;
  }

  @Test
  public void converterSaveFlushLoadGivesTheRequestsBackInTheNewLayout() throws Exception {
    FastCache fc = ToolRun.fastCache(22);
    fc.update(22, "p1".getBytes(), oldPush(1), 600, true);
    fc.update(22, "p2".getBytes(), oldPush(1), 600, true);
    String tool = FcdbPushDataConverter.class.getName();

    ToolRun.run(tmp.getRoot(), "", tool, "save", "22");
    ToolRun.run(tmp.getRoot(), "", tool, "flush", "22");
    // flush empties the table, so the entries that follow can only come from what save wrote.
    assertEquals(0, fc.getTableSize(22));
    ToolRun.run(tmp.getRoot(), "", tool, "load", "22");

    assertEquals(2, fc.getTableSize(22));
    PushMessage m = new PushMessage();
    m.loadFromByteArray(fc.get(22, "p2".getBytes()));
    assertEquals(1, m.getStatus());
    assertEquals("sample-0001@pi.example.com", m.getPushId());
    assertEquals("text/vnd.wap.si", m.getPushContentReplacer().getContentType());
    // More than 500 of the 600 seconds remain, so load kept each entry's expiry.
    assertTrue(secondsLeft(fc, "p2") > 500);
  }

  @Test
  public void dataTestFillsTheTableFromItsFirstEntry() throws Exception {
    FastCache fc = ToolRun.fastCache(22);
    byte[] first = oldPush(1);
    fc.update(22, "first".getBytes(), first, 600, true);
    Process p = ToolRun.start(tmp.getRoot(), FcdbPushDataTest.class.getName());
    try {
      // Waits up to 400 × 50 ms, twenty seconds, for more than 1000 entries, then stops the tool
      // and waits for it to end before reading.
      for (int i = 0; i < 400 && fc.getTableSize(22) <= 1000; i++)
        Thread.sleep(50);
    } finally {
      p.destroy();
      p.waitFor();
    }
    // A generated key must hold the first entry's bytes unchanged.
    assertArrayEquals(first, fc.get(22, "999000555010000@test.example".getBytes()));
    assertTrue(secondsLeft(fc, "999000555010000@") > 500);
  }

  @Test
  public void disEntryConvertsOnlyTheOldLayout() throws Exception {
    PushMessage m = new PushMessage();
    // Status 1 in the old layout is converted into a record whose MIME content type can be read
    // again.
    m.loadFromByteArray(new DisEntry(null, oldPush(1), 0).getConvertValue());
    assertEquals("text/vnd.wap.si", m.getPushContentReplacer().getContentType());
    byte[] status28 = oldPush(28);
    assertArrayEquals(status28, new DisEntry(null, status28, 0).getConvertValue());
    // Four bytes, status 99 and nothing after it, must come back as they went in.
    byte[] unreadable = { 0, 0, 0, 99 };
    assertArrayEquals(unreadable, new DisEntry(null, unreadable, 0).getConvertValue());
  }
}
