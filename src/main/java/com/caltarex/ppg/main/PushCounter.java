/*
 * Push event listener that also keeps counters, read as an int array and resettable.
 */
package com.caltarex.ppg.main;

public interface PushCounter extends PushEventListener
{
  public void setEntirePerformance(int seconds);

  public int[] getCounters();

  public void reset();
}
