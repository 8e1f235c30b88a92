/*
 * Hands out one shared Config, created once when the class first loads.
 */
package game;

import unnamed.Config;

public final class ConfigProvider {
    private static final Config config = new Config();

    public static Config getInstance() {
        return config;
    }
}
