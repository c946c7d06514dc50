// Stand-in for the GroMore/Pangle ad SDK's ad type enum (the SDK is not served).
package k3;

public enum s_2 {
    UNKNOWN
}
