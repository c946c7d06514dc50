// Stand-in for the TapTap SDK's signed-in account (the TapTap SDK is not served).
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;
    private final AccessToken accessToken;

    public TapTapAccount(String openId, AccessToken accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public String getOpenId() { return openId; }

    public AccessToken getAccessToken() { return accessToken; }

    public static class AccessToken {
        private final String kid;
        private final String[] scopes;

        public AccessToken(String kid, String[] scopes) {
            this.kid = kid;
            this.scopes = scopes;
        }

        public String getKid() { return kid; }

        public String[] getScopes() { return scopes; }
    }
}
