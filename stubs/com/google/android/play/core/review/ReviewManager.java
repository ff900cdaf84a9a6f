// Stand-in for Play Core's ReviewManager and the Play Store behind it
// (com.google.android.play:core is not served): launching the review flow logs what the store would show.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("PlayStore", "review flow for " + activity.getPackageName() + " with " + reviewInfo);
        return new Task<>(null);
    }
}
