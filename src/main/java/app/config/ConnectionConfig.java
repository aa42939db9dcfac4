/*
 * Holds connection settings read from an AppConfig when constructed: the app id and API key are
 * taken once, the prefix starts empty, and baseUrl stays null.
 */
package app.config;

import app.apptizer.AppConfig;
import app.apptizer.Configurable;

public class ConnectionConfig implements Configurable {

	private AppConfig options;
	
	private String prefix;
	private String baseUrl = null;
	private String appId = null;
	private String apiKey = null;
	
	public ConnectionConfig(AppConfig options) {
		this.options = options;
		this.prefix = "";
		this.appId = options.getAppId();
		this.apiKey = options.getApiKey();
	}
}
