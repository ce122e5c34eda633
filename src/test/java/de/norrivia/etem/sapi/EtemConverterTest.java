/*
 * Routes an EtemPatternEncoder into an in-memory OutputStreamAppender on the root logger. It then
 * checks where each %etem field comes from: the field map of an EtemLogger call, MDC entries
 * prefixed SAPI_, or the container and application system properties. An explicit application
 * number takes precedence over the property.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static org.junit.Assert.assertEquals;

public class EtemConverterTest {

    @Test
    public void etemLiefertLogFeldFeldMdcUndSystemProperties() {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        final EtemPatternEncoder encoder = new EtemPatternEncoder();
        encoder.setContext(context);
        // The field names here differ in case from their sources and still match, for example
        // KUNDE against the map key Kunde.
        encoder.setPattern("%etem{loglevel};%etem{KUNDE};%etem{vorgang};%etem{TICKETNR};%etem{CONTAINERNAME};%etem{ANWENDUNG}%n");
        encoder.start();
        final ByteArrayOutputStream ausgabe = new ByteArrayOutputStream();
        final OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.setOutputStream(ausgabe);
        appender.start();
        final Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        // Existing root appenders are removed so that only this encoder's output is captured.
        root.detachAndStopAllAppenders();
        root.addAppender(appender);

        System.setProperty(SapiConstants.CONTAINER_PROPERTY, "behaelter");
        System.setProperty(SapiConstants.ANWENDUNG_PROPERTY, "815");
        MDC.put("SAPI_vorgang", "V-1");
        MDC.put("SAPI_TICKETNR", "T-MDC");
        EtemLoggerFactory.getLogger(getClass()).process_state(7, null, Collections.singletonMap("Kunde", "K-1"));
        // A plain SLF4J call gives level 10, an empty customer, and the application number from
        // the property.
        LoggerFactory.getLogger(getClass()).info("ohne Felder");

        // Only the last two lines are checked, because other lines may be written before them.
        final String[] zeilen = ausgabe.toString().split("\\R");
        assertEquals("20;K-1;V-1;T-MDC;behaelter;7", zeilen[zeilen.length - 2]);
        assertEquals("10;;V-1;T-MDC;behaelter;815", zeilen[zeilen.length - 1]);
    }
}
