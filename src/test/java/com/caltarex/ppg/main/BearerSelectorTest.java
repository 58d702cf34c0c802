/*
 * Checks BearerSelector through its console main, through the console test class of the same name
 * in another package, and through getBearer's refusals. run swaps System.out for a buffer while
 * the given main runs, restores it in finally, and returns what was printed.
 */
package com.caltarex.ppg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

public class BearerSelectorTest {

  private static String run(Runnable main) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void mainPrintsTheChosenBearer() {
    String out = run(() -> {
      try {
        // With these four arguments, main's printout must name CSD as the bearer.
        BearerSelector.main(new String[] { "33670034444", "4", "true", "3" });
      } catch (Exception e) {
        // run takes a Runnable, so main's checked exception is wrapped in a RuntimeException.
        throw new RuntimeException(e);
      }
    });
    assertEquals("choosen bearer CSD", out.trim());
  }

  @Test
  public void consoleTestPrintsOnlyOks() {
    // The fully qualified name picks the console class, not this class of the same simple name.
    String out = run(() -> com.caltarex.ppg.test.BearerSelectorTest.main(new String[0]));
    assertTrue(out, out.contains("Test 6 : OK"));
    assertFalse(out, out.contains("NOK"));
  }

  @Test
  public void refusesMissingAddressesAndConfirmedSms() {
    BearerSelector selector = new BearerSelector();
    // null and an empty vector get the same message.
    for (Vector addresses : new Vector[] { null, new Vector() }) {
      try {
        selector.getBearer(addresses, 0, false, 3);
        fail();
      } catch (BearerException e) {
        assertEquals("no client address provided", e.getMessage());
      }
    }
    Vector one = new Vector();
    one.add("+33600000001");
    try {
      // Here the reason is in getLog, not in the message meant for the initiator.
      selector.getBearer(one, 2, true, 0);
      fail();
    } catch (BearerException e) {
      assertTrue(e.getLog().contains("confirmed delivery over SMS"));
    }
  }
}
