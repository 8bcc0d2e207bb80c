package com.melnodor.sb.client;

/**
 * Client settings read once from system properties.
 */
public final class ClientProperties {

    private ClientProperties() {
    }

    /**
     * The default logging configuration's settings.
     */
    public static final class Logging {

        /** The logback pattern of each line: streambase.log-pattern. */
        public static final String LOG_PATTERN = System.getProperty("streambase.log-pattern",
                "%d{HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n");
        /**
         * The level: streambase.log-level, from -2 (errors only) through 0 (info) to 3 (trace).
         */
        public static final int LOG_LEVEL = Integer.getInteger("streambase.log-level", 0);

        private Logging() {
        }
    }
}
