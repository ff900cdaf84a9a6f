// Stand-in for Play Core's AppUpdateManager and the Play Store behind it
// (com.google.android.play:core is not served). The store answers that no update is
// available unless updateOffered is set, and fails with infoError when that is set; the update
// flow only logs what the store would show.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public static boolean updateOffered = false;
    public static Exception infoError = null;

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (infoError != null) return new Task<>(null, infoError);
        return new Task<>(new AppUpdateInfo(updateOffered
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        Log.i("PlayStore", "update flow " + updateType + " for " + activity.getPackageName()
                + " (request " + requestCode + ")");
        return true;
    }
}
