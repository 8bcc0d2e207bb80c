/*
 * Installs a default logback setup with one console appender on standard error, formatted by a
 * pattern layout taken from the client logging properties and attached to the root logger. The
 * layout is started before the encoder wraps it, and the appender is started before the root
 * logger gets it, because logback components do not process events until started. The root level
 * comes from an integer client setting mapped to a level name.
 */
package ch.qos.logback.classic;

import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.spi.ContextAwareBase;

import com.melnodor.sb.client.ClientProperties;

/**
 * If we have no logback configuration, set logging to sane defaults
 */
public class BasicConfigurator extends ContextAwareBase implements Configurator {

    @Override
    public void configure(LoggerContext lc) {
        addInfo("Setting up default configuration.");

        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
        ca.setContext(lc);
        ca.setName("console");

        ca.setTarget("System.err");

        PatternLayout pl = new PatternLayout();
        pl.setContext(lc);

        pl.setPattern(ClientProperties.Logging.LOG_PATTERN);

        pl.start();

        LayoutWrappingEncoder<ILoggingEvent> lwe = new LayoutWrappingEncoder<ILoggingEvent>();
        lwe.setContext(context);
        lwe.setLayout(pl);

        ca.setEncoder(lwe);

        ca.start();

        Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(ca);

        // Level.toLevel parses the name, and getLogLevel only returns standard logback level
        // names.
        rootLogger.setLevel(Level.toLevel(getLogLevel()));
    }

    /**
     * Maps ClientProperties.Logging.LOG_LEVEL to a logback level name.
     */
    private static String getLogLevel() {
        String level = "INFO";
        try {
            int l = ClientProperties.Logging.LOG_LEVEL;
            // Values below -2 give OFF and values above 3 give ALL, so 5 maps to ALL and -3 to
            // OFF; within -2..3, higher numbers are more verbose, from -2 ERROR through 0 INFO to
            // 3 TRACE.
            if (l < -2) {
                level = "OFF";
            } else if (l > 3) {
                level = "ALL";
            } else {
                switch (l)  {
                    case -2: level = "ERROR"; break;
                    case -1: level = "WARN"; break;
                    case 0: level = "INFO"; break;
                    case 1: level = "DEBUG"; break;
                    case 2: level = "DEBUG"; break;
                    case 3: level = "TRACE"; break;
                }
            }
        } catch (NumberFormatException e) {
        }

        return level;
    }
}
