// Stand-in for the gateway library's hashtable (not available): java.util.Hashtable itself.
package alcatel.tess.hometop.gateways.utils;

public class Hashtable extends java.util.Hashtable<Object, Object> {
}
