/*
 * Offers helpers for SAPI log output. quote masks the four delimiter markers inside a value,
 * delimit joins values with a delimiter, and getLogMap takes an optional map from the first
 * argument of a logging event.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Collections;
import java.util.Map;

/**
 * Service-Methoden für alle Eigenentwicklungen
 */
final class SapiUtils {

    // kein Instanzen erzeugen
    private SapiUtils() {
    }

    static String quote(String str) {
        // Each marker "|@X@|" becomes "#X#", so a value cannot split a line into extra fields.
        return str
                .replace(SapiConstants.TOP_LEVEL_DELIMITER, "#V02#")
                .replace(SapiConstants.SUB_LEVEL_DELIMITER, "#DFT_01#")
                .replace(SapiConstants.EMU_DELIMITER_LEVEL_1_VERSION_1, "#V01#")
                .replace(SapiConstants.ALTERNATE_NEWLINE, "#NEWLINE#");
    }

    public static String delimit(Iterable<String> elems, String delimiter) {
        StringBuilder builder = new StringBuilder();

        // ["a","b"] with "|" gives "|a|b|", and an empty input gives just "|".
        builder.append(delimiter);
        for (String elem : elems) {
            builder.append(elem);
            builder.append(delimiter);
        }
        return builder.toString();
    }

    static Map<Object, String> getLogMap(ILoggingEvent event) {
        Object[] argumentArray = event.getArgumentArray();
        // Only a Map in the first position counts; the cast is unchecked.
        if (argumentArray != null && argumentArray.length != 0 && argumentArray[0] instanceof Map)
            return (Map) argumentArray[0];
        return Collections.emptyMap();
    }
}
