// Stand-in for James Clark's XP parser API (not served): a run of character data.
package com.jclark.xml.parse;

public interface CharacterDataEvent {
  int getLength();
  int copyChars(char[] buf, int off);
}
