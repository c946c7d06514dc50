// Stand-in for the GroMore/Pangle ad SDK's built config (the SDK is not served).
package k3;

public final class o_2 {
    public final String appId;

    public o_2(d_2.a_2 builder) {
        appId = builder.a;
    }
}
