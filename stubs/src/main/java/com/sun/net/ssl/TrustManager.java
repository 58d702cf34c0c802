// Stand-in for the legacy JSSE API (gone from Java 17): a trust manager, marker type.
package com.sun.net.ssl;

public interface TrustManager {
}
