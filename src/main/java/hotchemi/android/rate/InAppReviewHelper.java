/*
 * Runs the Play in-app review in two asynchronous steps. It first asks a ReviewManager for a
 * ReviewInfo. When that task succeeds, the same manager launches the review flow on the given
 * activity. Failures in either step are only logged and never reported back. As a result,
 * startInAppReviewFlow returns before any review UI appears, and its caller cannot tell whether a
 * review was shown.
 */
package hotchemi.android.rate;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper
{
    public static final String IN_APP_REVIEW_TAG = "InAppReviewHelper";

    public static void startInAppReviewFlow(Activity activity)
    {
        Log.v(IN_APP_REVIEW_TAG, "startInAppReviewFlow step 1");

        // A new manager is made on each call; it is passed down so the same instance launches the
        // flow.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        requestReviewInfo(activity, manager);
    }

    private static void requestReviewInfo(Activity activity, ReviewManager manager)
    {
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
        {
            public void onComplete(Task<ReviewInfo> task)
            {
                // A failed request stops the chain here, so no review flow is launched.
                if (task.isSuccessful())
                {
                    Log.v(IN_APP_REVIEW_TAG, "requestReviewInfo success");

                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // Only a successful task reaches this point, so getResult does not throw for a
                    // failed request.
                    startReviewFlow(activity, manager, reviewInfo);
                }
                else
                {
                    Log.v(IN_APP_REVIEW_TAG, "requestReviewInfo failed: " + task.getException());

                    // Log error information
                    if(task.getException() != null) task.getException().printStackTrace();
                }
            }
        });
    }

    private static void startReviewFlow(Activity activity, ReviewManager manager, ReviewInfo reviewInfo)
    {
        // Needs both the activity and the ReviewInfo from the first step; the returned task is
        // only used for logging.
        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
        flow.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.v(IN_APP_REVIEW_TAG, "startReviewFlow failed: " + e.getLocalizedMessage());
            }
        });

        flow.addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                Log.v(IN_APP_REVIEW_TAG, "startReviewFlow success!");
            }
        });
    }
}
