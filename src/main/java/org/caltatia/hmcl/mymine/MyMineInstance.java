/*
 * Loads /mymine-instance.properties once, during class initialisation, and exposes the auth URL,
 * server name, server address and edition as constants. A missing file, a missing or blank
 * required key, or an unknown edition throws during that static initialisation. As a result, the
 * first use of the class fails with an initialisation error instead of yielding a null or empty
 * constant.
 */
package org.caltatia.hmcl.mymine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Distribution constants loaded from the bundled instance properties.
 */
public final class MyMineInstance {
    public static final String AUTH_URL;
    public static final String SERVER_NAME;
    public static final String SERVER_ADDRESS;
    public static final String EDITION;

    static {
        Properties properties = new Properties();
        try (InputStream input = MyMineInstance.class.getResourceAsStream("/mymine-instance.properties")) {
            if (input == null) {
                throw new IllegalStateException("Missing /mymine-instance.properties");
            }
            properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }

        String authUrl = require(properties, "auth.url");
        AUTH_URL = authUrl.endsWith("/") ? authUrl : authUrl + "/";
        SERVER_NAME = require(properties, "server.name");
        SERVER_ADDRESS = require(properties, "server.address");
        // Optional key defaulting to classic; it is trimmed before the check, so surrounding
        // spaces do not cause a rejection.
        String edition = properties.getProperty("edition", "classic").trim();
        if (!"classic".equals(edition) && !"engineering".equals(edition)) {
            throw new IllegalStateException("Unknown MyMine edition: " + edition);
        }
        EDITION = edition;
    }

    private MyMineInstance() {
    }

    /**
     * Rejects null and whitespace-only values and returns the value trimmed of surrounding
     * whitespace.
     */
    private static String require(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing MyMine instance property: " + key);
        }
        return value.trim();
    }
}
