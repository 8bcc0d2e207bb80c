package com.melnodor.sb.util.internal;

/**
 * Settings read once from system properties.
 */
public final class InternalProperties {

    private InternalProperties() {
    }

    /**
     * Facts about the machine, and parser settings.
     */
    public static final class System {

        private static final String OS_NAME = java.lang.System.getProperty("os.name", "").toLowerCase();

        public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");
        public static final boolean IS_MACOSX = OS_NAME.startsWith("mac");
        /** Whether XML parsing processes XInclude: system property streambase.xml.xinclude. */
        public static final boolean DO_XINCLUDE = Boolean.getBoolean("streambase.xml.xinclude");

        private System() {
        }
    }

    /**
     * Settings of the SDK's own behaviour.
     */
    public static final class StreamBase {

        /** Whether formatted errors also log their stack: streambase.print-java-stack-traces. */
        public static final boolean PRINT_JAVA_STACK_TRACES = Boolean.getBoolean("streambase.print-java-stack-traces");

        private StreamBase() {
        }
    }
}
