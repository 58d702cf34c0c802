// Stand-in for James Clark's XP parser API (not served): the start-element event PAPParser reads.
package com.jclark.xml.parse;

public interface StartElementEvent {
  String getName();
  int getAttributeCount();
  String getAttributeName(int i);
  String getAttributeValue(int i);
}
