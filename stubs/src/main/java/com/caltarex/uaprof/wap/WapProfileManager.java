// Stand-in for the UAProf library (not available): the repository of device profiles.
package com.caltarex.uaprof.wap;

public class WapProfileManager {
}
