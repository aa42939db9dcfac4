/*
 * Checks that building a ConnectionConfig reads the AppConfig's app ID and then its API key, by
 * overriding both getters to record each call; the assertion fixes the order and that each is read
 * exactly once.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.apptizer.AppConfig;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConnectionConfigTest {

    @Test
    public void itIsBuiltFromTheSdksAppIdAndApiKey() {
        final List<String> read = new ArrayList<>();
        new ConnectionConfig(new AppConfig("app-1", "key-1") {
            @Override
            public String getAppId() {
                read.add("appId");
                return super.getAppId();
            }

            @Override
            public String getApiKey() {
                read.add("apiKey");
                return super.getApiKey();
            }
        });
        assertEquals(List.of("appId", "apiKey"), read);
    }
}
