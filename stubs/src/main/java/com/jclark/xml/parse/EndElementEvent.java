// Stand-in for James Clark's XP parser API (not served): the end-element event.
package com.jclark.xml.parse;

public interface EndElementEvent {
  String getName();
}
