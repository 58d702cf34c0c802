// Stand-in for the gateway library's settings loader (not available): a properties file found on
// the classpath by its name (e.g. "ppg/otaprov.properties"), and files the settings name, read
// from the classpath too.
package alcatel.tess.hometop.gateways.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringTokenizer;

public class Config {

  private final Properties props = new Properties();

  public Config(String name) throws IOException {
    props.load(resource(name));
  }

  private static InputStream resource(String name) throws IOException {
    InputStream in = Config.class.getClassLoader().getResourceAsStream(name);
    if (in == null)
      throw new IOException(name + " not found on the classpath");
    return in;
  }

  public String getString(String key) throws Exception {
    String value = props.getProperty(key);
    if (value == null)
      throw new Exception("no parameter " + key);
    return value.trim();
  }

  public String getString(String key, String def) {
    String value = props.getProperty(key);
    return value == null ? def : value.trim();
  }

  /** The value cut at any of the separator characters; none when the key is absent. */
  public String[] getStringArray(String key, String separators) {
    StringTokenizer st = new StringTokenizer(props.getProperty(key, ""), separators);
    String[] values = new String[st.countTokens()];
    for (int i = 0; i < values.length; i++)
      values[i] = st.nextToken();
    return values;
  }

  /** The content (ISO-8859-1) of the classpath file that the key's value names. */
  public String getContentFileFromCP(String key) throws Exception {
    try (InputStream in = resource(getString(key))) {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }
}
