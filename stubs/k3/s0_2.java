// Stand-in for the GroMore/Pangle ad SDK's loaded rewarded video (the SDK is not served): an ad is
// ready until shown once. Showing reports "shown" at once and, after the video's 15 s, "reward
// verified" and "closed" on the main looper; showing it again reports a video error.
package k3;

import android.app.Activity;

public final class s0_2 {
    private a_2 listener;
    private boolean shown;

    public s0_2 getMediationManager() {
        return this;
    }

    public boolean isReady() {
        return !shown;
    }

    public void setRewardAdInteractionListener(a_2 listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        a_2 l = listener;
        if (shown || activity == null) {
            v_2.main.post(l::onVideoError);
            return;
        }
        shown = true;
        v_2.main.post(l::onAdShow);
        v_2.main.postDelayed(() -> {
            l.onRewardVerify();
            l.onAdClose();
        }, 15000);
    }

    public interface a_2 {
        void onAdShow();

        void onRewardVerify();

        void onAdClose();

        void onVideoError();
    }
}
