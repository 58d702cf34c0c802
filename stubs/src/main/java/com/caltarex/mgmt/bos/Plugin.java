// Stand-in for the management platform's plug-in descriptor (not available): handed to each
// plug-in's initPlugin; the plug-ins read nothing from it.
package com.caltarex.mgmt.bos;

public class Plugin {
}
