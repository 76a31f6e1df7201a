/*
 * Stand-in for the Knox SDK's KioskMode: blocked hardware keys, hidden status bar and multi-window mode
 * of the one device, kept in memory. Every call is refused with SecurityException while the device
 * licence is not active.
 */
package com.samsung.android.knox.kiosk;

import com.samsung.android.knox.license.DeviceLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KioskMode {

    private static final Set<Integer> blockedKeys = ConcurrentHashMap.newKeySet();
    private static volatile boolean statusBarHidden = false;
    private static volatile boolean multiWindowAllowed = true;

    public List<Integer> getAllBlockedHardwareKeys() {
        DeviceLicense.enforce();
        return new ArrayList<Integer>(blockedKeys);
    }

    /** Blocks (allow false) or unblocks the given key codes; returns the key codes it applied. */
    public List<Integer> allowHardwareKeys(List<Integer> hwKeyId, boolean allow) {
        DeviceLicense.enforce();
        List<Integer> applied = new ArrayList<Integer>();
        for (Integer keyCode : hwKeyId) {
            if (keyCode == null) {
                continue;
            }
            if (allow) {
                blockedKeys.remove(keyCode);
            } else {
                blockedKeys.add(keyCode);
            }
            applied.add(keyCode);
        }
        return applied;
    }

    public boolean isHardwareKeyAllowed(int hwKeyId) {
        DeviceLicense.enforce();
        return !blockedKeys.contains(hwKeyId);
    }

    public boolean hideStatusBar(boolean hide) {
        DeviceLicense.enforce();
        statusBarHidden = hide;
        return true;
    }

    public boolean isStatusBarHidden() {
        DeviceLicense.enforce();
        return statusBarHidden;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        DeviceLicense.enforce();
        multiWindowAllowed = allow;
        return true;
    }

    public boolean isMultiWindowModeAllowed() {
        DeviceLicense.enforce();
        return multiWindowAllowed;
    }
}
