// Stand-in for Play Core's AppUpdateInfo (com.google.android.play:core is not served):
// what the Play Store stand-in answers about an update.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return updateType == AppUpdateType.IMMEDIATE;
    }

    @Override
    public String toString() {
        return "AppUpdateInfo{updateAvailability=" + availability + "}";
    }
}
