// Stand-in for the GroMore/Pangle ad SDK's rewarded-video load listener (the SDK is not served).
package k3;

public final class u_2 {
    public interface g_2 {
        void onError(int code, String message);

        void onRewardVideoAdLoad(s0_2 ad);
    }
}
