/*
 * Loads three recommended ads for one ad unit under Robolectric and adds their rendered views to a
 * LinearLayout feed. TitleRenderer is the only renderer registered, so each ad that reaches the
 * feed is a TextView holding its title, which the listener prints. The test calls load, then pumps
 * the main looper until either listener callback sets mDone or the poll limit runs out. Only then
 * does it destroy the recommendation and stop the AdServer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brademex.nativeads.BaseNativeAd;
import com.brademex.nativeads.BradeMexAdRenderer;
import com.brademex.nativeads.BradeMexRecommendation;
import com.brademex.nativeads.NativeErrorCode;
import com.brademex.nativeads.RecommendAdListener;
import com.brademex.nativeads.RecommendationList;
import com.brademex.nativeads.StaticNativeAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

/**
 * What an app does to show three recommended ads: run it with
 * mvn -B test -Dtest=RecommendationExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationExample {

    /** Shows an ad as a TextView holding its title. */
    public static class TitleRenderer implements BradeMexAdRenderer {
        /**
         * The parent is not used: the TextView is returned unattached, so whoever receives it must
         * add it to a layout, as onRecommendLoaded does.
         */
        @Override
        public View createAdView(Context context, ViewGroup parent) {
            return new TextView(context);
        }

        /**
         * The unchecked cast relies on AdRendererRegistry picking this renderer only after
         * supports returned true, and on the view having come from createAdView.
         */
        @Override
        public void renderAdView(View view, BaseNativeAd ad) {
            ((TextView) view).setText(((StaticNativeAd) ad).getTitle());
        }

        @Override
        public boolean supports(BaseNativeAd ad) {
            return ad instanceof StaticNativeAd;
        }
    }

    /**
     * Set by whichever listener callback runs; both are delivered through the main looper that the
     * polling loop below idles.
     */
    private boolean mDone;

    @Test
    public void showThreeRecommendations() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout feed = new LinearLayout(activity);
        activity.setContentView(feed);

        BradeMexRecommendation recommendation = new BradeMexRecommendation(activity, "rc-unit", 3);
        recommendation.registerAdRenderer(new TitleRenderer());
        recommendation.setRecommendAdListener(new RecommendAdListener() {
            @Override
            public void onRecommendLoaded(RecommendationList recommendationList) {
                // The cast to TextView holds because TitleRenderer made every view in the list.
                for (View view : recommendationList.getViews()) {
                    feed.addView(view);
                    System.out.println("Recommended ad: " + ((TextView) view).getText());
                }
                mDone = true;
            }

            @Override
            public void onRecommendFailed(NativeErrorCode errorCode) {
                System.out.println("No recommendations: " + errorCode);
                mDone = true;
            }
        });
        // Only starts the request; results arrive later through the listener, so the loop below
        // must keep the main looper running.
        recommendation.load();

        // The SDK works off the main thread and delivers on it: run the main looper meanwhile.
        for (int i = 0; i < 1000 && !mDone; i++) {
            // Each pass gives background threads 10 ms of real time, then advances the main
            // looper's clock by 10 ms and runs the tasks that fall due. The 1000-pass cap bounds
            // the wait to about 10 s of sleeping.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Runs whether or not a callback came, so a load that timed out is torn down too.
        recommendation.destroy();
        server.stop();
    }
}
