// Stand-in for the legacy JSSE API (gone from Java 17): a key manager, marker type only.
package com.sun.net.ssl;

public interface KeyManager {
}
