/*
 * Sends a login argument to the login adapter at the position the user picked, and reports any
 * exception from that adapter's login as a start failure with code -2.
 */
package com.raldevio.nativeadapter;

import app.bridge.LoginProvider;

public final class LoginDispatch implements ProviderShell.ChoiceSink {
    public final ProviderShell owner;
    public final String loginParam;

    public LoginDispatch(ProviderShell owner, String param) {
        this.owner = owner;
        this.loginParam = param;
    }

    @Override
    public void onChoice(int chosen) {
        LoginProvider adapter = owner.loginAdapters.get(chosen);
        try {
            adapter.login(loginParam);
        } catch (Exception e) {
            ProviderShell.reportStartFailure(-2, "login", adapter.getName());
        }
    }
}
