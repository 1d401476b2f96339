/* Stand-in for Play Core's update info (see AppUpdateManagerFactory). */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int mAvailability;

    AppUpdateInfo(int availability) {
        mAvailability = availability;
    }

    public int updateAvailability() {
        return mAvailability;
    }

    /**
     * This stub always answers true for IMMEDIATE and false for FLEXIBLE, even with no update
     * available. In Play Core the answer depends on the update offered.
     */
    public boolean isUpdateTypeAllowed(int type) {
        return type == AppUpdateType.IMMEDIATE;
    }
}
