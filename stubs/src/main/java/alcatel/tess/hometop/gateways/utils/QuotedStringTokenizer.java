// Stand-in for the gateway library's tokenizer (not available): splits on the delimiters, except
// inside double quotes, which are dropped.
package alcatel.tess.hometop.gateways.utils;

import java.util.ArrayList;

public class QuotedStringTokenizer {

  private final ArrayList<String> tokens = new ArrayList<String>();
  private int next;

  public QuotedStringTokenizer(String text, String delimiters) {
    StringBuilder token = new StringBuilder();
    boolean quoted = false;
    for (char c : text.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
      } else if (!quoted && delimiters.indexOf(c) >= 0) {
        if (token.length() > 0)
          tokens.add(token.toString());
        token.setLength(0);
      } else {
        token.append(c);
      }
    }
    if (token.length() > 0)
      tokens.add(token.toString());
  }

  public boolean hasMoreTokens() {
    return next < tokens.size();
  }

  public String nextToken() {
    return tokens.get(next++);
  }
}
