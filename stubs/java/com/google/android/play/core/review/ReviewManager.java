// Stand-in for Play in-app review: the store's review dialog can't be had here, so launching the
// flow logs that the dialog was shown.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "Review dialog shown for " + activity.getPackageName());
        return Tasks.forResult(null);
    }
}
