// Stand-in for the GroMore/Pangle ad SDK's start callback (the SDK is not served): the listener
// that the k3.v_2 stand-in calls once a start has finished.
package ads;

public final class AdSdk {
    public interface Listener {
        void success();

        void fail(int code, String message);
    }
}
