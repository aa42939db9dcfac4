/*
 * Stand-in for the AppTizer SDK's app settings (no AppTizer here): the app id and API key.
 */
package app.apptizer;

public class AppConfig {

    private final String appId;
    private final String apiKey;

    public AppConfig(String appId, String apiKey) {
        this.appId = appId;
        this.apiKey = apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
