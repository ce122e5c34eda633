/*
 * Resolves %etem{name} for an event by checking three sources in order: a matching LogFeld, then
 * String keys of the event's log map compared case-insensitively, then MDC entries named with the
 * MDC prefix. The first match wins; an unknown name yields an empty string.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Map;

/**
 * Converter für Logback, mit dessen Hilfe die Daten aus LogFeld und aus der UDF-Map in das Pattern
 * eingefügt werden.
 */
public final class EtemConverter extends ClassicConverter {
    @Override
    public String convert(final ILoggingEvent event) {
        final String feld = getFirstOption();

        final LogFeld logFeld = LogFeld.findLogFeld(feld);
        if (logFeld != null) {
            return logFeld.getValue(event);
        }

        final Map<Object, String> logMap = SapiUtils.getLogMap(event);
        for (final Map.Entry<Object, String> entry : logMap.entrySet()) {
            final Object key = entry.getKey();
            if (key instanceof String && feld.equalsIgnoreCase((String) key)) {
                return entry.getValue();
            }
        }

        final Map<String, String> mdcPropertyMap = event.getMDCPropertyMap();
        for (final Map.Entry<String, String> entry : mdcPropertyMap.entrySet()) {
            // The MDC key must be SapiConstants.MDC_PREFIX followed by the field name, and case is
            // ignored for the whole key.
            if (entry.getKey().equalsIgnoreCase(SapiConstants.MDC_PREFIX + feld)) {
                return entry.getValue();
            }
        }

        return "";
    }
}
