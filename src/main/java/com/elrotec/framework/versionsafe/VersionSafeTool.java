/*
 * Checks whether the framework version in FixedConfig.VERSION has reached a given version, parsing
 * each as three dot-separated numbers and comparing them part by part.
 */
package com.elrotec.framework.versionsafe;

import com.elrotec.framework.config.FixedConfig;
import com.elrotec.framework.utils.StringUtil;

@AvailableAfterVersion("0.4.0")
public class VersionSafeTool {
    
    public static boolean checkAvailability(String availableVersion){
        // current framework version
        int[] current = fetchVersionArray(FixedConfig.VERSION);
        int[] another = fetchVersionArray(availableVersion);
        if(current == null || another == null)
            return false;
        // The first differing part decides: 0.4.2 against 0.4.0 ties twice, then 2 > 0 gives true;
        // full ties reach the final true.
        for(int i=0; i<current.length; i++) {
            if(current[i] > another[i]) {
                return true;
            } else if(current[i] < another[i]) {
                return false;
            }
        }
        return true;
    }
    
    private static int[] fetchVersionArray(String version) {
        String[] vers = version.split("\\.");
        if(vers.length != 3)
            return null;
        int[] versionArray = new int[3];
        for(int i=0; i<vers.length; i++) {
            if(!StringUtil.isNumber(vers[i])) {
                return null;
            }
            versionArray[i] = Integer.valueOf(vers[i]);
        }
        return versionArray;
    }
    
    private VersionSafeTool() {}
    
}
