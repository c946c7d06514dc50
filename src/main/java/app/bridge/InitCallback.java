/*
 * Continues a login once the login client has initialised: success starts the login for the stored
 * provider, and failure ends it with code init_error and the given message.
 */
package app.bridge;

public final class InitCallback implements SdkInitializer.InitListener {
    public final String provider;

    public InitCallback(String provider) {
        this.provider = provider;
    }

    @Override
    public void onInitSuccess() {
        LoginHelper.startLogin(provider);
    }

    @Override
    public void onInitFailed(String error) {
        LoginHelper.failLogin("init_error", error);
    }
}
