/*
 * Resets the shared logback context and feeds JoranConfigurator an XML document built around the
 * given appender element. That appender is attached to the root logger at DEBUG so that every
 * level reaches it.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

/**
 * Konfiguriert Logback wie eine logback.xml mit einem Appender "A" am Root-Logger.
 */
final class LogTestKonfiguration {

    private LogTestKonfiguration() {
    }

    /**
     * The argument must define an appender named A, since the root logger refers to that name.
     */
    static LoggerContext konfiguriere(final String appender) throws JoranException {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        final JoranConfigurator konfigurator = new JoranConfigurator();
        konfigurator.setContext(context);
        konfigurator.doConfigure(new ByteArrayInputStream(("<configuration>" + appender
                + "<root level=\"DEBUG\"><appender-ref ref=\"A\"/></root></configuration>")
                .getBytes(StandardCharsets.UTF_8)));
        return context;
    }
}
