/*
 * Checks the root logger's default setup: level INFO and a console appender named console that
 * writes to System.err with the client's log pattern.
 */
package ch.qos.logback.classic;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import com.melnodor.sb.client.ClientProperties;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class BasicConfiguratorTest {

    @Test
    public void defaultConfigurationWithoutLogbackXml() {
        // The casts to Logback's Logger, ConsoleAppender, LayoutWrappingEncoder and PatternLayout
        // hold only while Logback is the SLF4J binding and the appender is named console.
        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertEquals(Level.INFO, root.getLevel());
        ConsoleAppender<?> console = (ConsoleAppender<?>) root.getAppender("console");
        assertEquals("System.err", console.getTarget());
        PatternLayout layout = (PatternLayout) ((LayoutWrappingEncoder<?>) console.getEncoder()).getLayout();
        assertEquals(ClientProperties.Logging.LOG_PATTERN, layout.getPattern());
    }
}
