package de.norrivia.etem.sapi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Marker;

/**
 * Definition der vom SAPI-Logger ausgegebenen Datenfelder.
 * 
 */
public enum LogFeld {
    /**
     * Das Datum der Meldung.
     * 	<br>Format: "TT.MM.JJJJ"
     */
    DATUM {
        // Returns placeholder text rather than a value. The real date comes from the Logback
        // pattern, and DATUM, UHRZEIT, MILLISEKUNDE, PROGRAMM and METHODE all work this way.
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // muss in der Logback-Konfiguration als Pattern definiert werden
            return ("Wert für Feld '" + this + "' per '%d{dd.MM.yyy}' ausgeben.");
        }
    },
    /**
     * Die Uhrzeit der Meldung, ohne Millisekunden.
     * <br>Format: "hh:mm:ss" (24h)
     */
    UHRZEIT {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // muss in der Logback-Konfiguration als Pattern definiert werden
            return ("Wert für Feld '" + this + "' per '%d{HH:mm:ss}' ausgeben.");
        }
    },
    /**
     * Die Millisekunden des Zeitpunkts der Meldung.
     */
    MILLISEKUNDE {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // muss in der Logback-Konfiguration als Pattern definiert werden
            return ("Wert für Feld '" + this + "' per '%d{SSS}' ausgeben.");
        }
    },
    /**
     * Der Name oder die IP des Knotens auf dem die Anwendung ausgeführt wurde.
     */
    SERVER {
        // Volatile so a hostname set by one thread is seen by the others. Two threads may both
        // resolve it on first use, which only repeats the lookup.
        private volatile String hostname;

        @Override
        protected String getRawValue(ILoggingEvent event) {
            // Resolved once and then reused. A failed lookup caches "unbekannt" too, so it is
            // never retried.
            if (hostname == null) {
                hostname = determineHostname();
            }
            return hostname;
        }

        private String determineHostname() {
            try {
                return InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                return SapiConstants.UNKOWN;
            }
        }
    },
    /**
     * Der Name des etem-Containers, in dem die Anwendung ausgführt wurde.
     * - wird aus der System.property {@value SapiConstants#CONTAINER_PROPERTY} bestimmt
     */
    CONTAINERNAME {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // Read on every event, so a property changed at runtime shows up in later lines.
            String containerName = System.getProperty(SapiConstants.CONTAINER_PROPERTY);
            if (containerName == null) {
                return SapiConstants.UNKOWN;
            }
            return containerName;
        }
    },
    /**
     * Der Name der Anwendung, von der die Meldung stammt.
     */
    PROGRAMM {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // muss in der Logback-Konfiguration als Pattern definiert werden
            return ("Wert für Feld '" + this + "' per '%class' ausgeben.");
        }
    },
    /**
     * Der Name der Methode, von der die Meldung stammt.
     */
    METHODE {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // muss in der Logback-Konfiguration als Pattern definiert werden
            return ("Wert für Feld '" + this + "' per '%method' ausgeben.");
        }
    },
    /**
     * Der Benutzer, unter dessen Konto die Mitteilung erzeugt wurde.
     * <p>
     * Dies ist die Namensgebung des jeweiligen Anmeldeverfahrens (Unix, Winnt u.Ä.).
     */
    BENUTZER {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // Returns null when the property is unset. getValue passes that null on unchanged.
            return System.getProperty(SapiConstants.BENUTZER_PROPERTY);
        }
    },

    /**
     * Der Loglevel, die Priorität der Mitteilung.
     * <table>
     * <tr><th>Log Level<th>sapi-Feld Loglevel
     * <tr><td>TRACE<td>0
     * <tr><td>DEBUG<td>0
     * <tr><td>INFO<td>10
     * <tr><td>INFO<br>+ Marker {@link SapiConstants#PROCESS_STATE_MARKER}<td>20
     * <tr><td>INFO<br>+ Marker {@link SapiConstants#PROCESS_RESULT_MARKER}<td>30
     * <tr><td>WARN<td>40
     * <tr><td>ERROR<td>50
     * <tr><td>ERROR<br>+ Marker {@link SapiConstants#FATAL_MARKER}<td>60
     * </table>
     */
    LOGLEVEL {

        @Override
        protected String getRawValue(ILoggingEvent event) {
            // Marker.contains also checks the marker's references, so a marker that only refers to
            // the SAPI marker still matches.
            switch (event.getLevel().toInt()) {
                case Level.INFO_INT:
                    Marker processMarker = event.getMarker();
                    // The state marker is checked first, so a marker holding both the state and
                    // the result marker yields 20.
                    if (processMarker == null) return "10";
                    else {
                        if (processMarker.contains(SapiConstants.PROCESS_STATE_MARKER)) return "20";
                        else if (processMarker.contains(SapiConstants.PROCESS_RESULT_MARKER)) return "30";
                        else return "10";
                    }
                case Level.WARN_INT:
                    return "40";
                case Level.ERROR_INT:
                    Marker fatalMarker = event.getMarker();
                    if (fatalMarker == null) return "50";
                    else {
                        if (fatalMarker.contains(SapiConstants.FATAL_MARKER)) return "60";
                        else return "50";
                    }
                case Level.DEBUG_INT:
                    return "0";
                case Level.TRACE_INT:
                    return "0";
            }
            // Any level int without a case, such as ALL or OFF, maps to 60.
            return "60";
        }
    },
    /**
     * Puffer für Nachrichtengenerator
     */
    NACHRICHTINTERPRETER,

    /**
     * Anwendungsnummer
     */
    ANWENDUNG {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // Precedence is the event's argument map, then the system property, then "0".
            String result = super.getRawValue(event);
            if (result != null) {
                return result;
            }
            result = System.getProperty(SapiConstants.ANWENDUNG_PROPERTY);
            if (result != null) {
                return result;
            }
            return "0";
        }
    },
    /**
     * Die Incident-Identifikation der Anwendungsmeldung.
     */
    TICKETNR {
        @Override
        protected String getRawValue(ILoggingEvent event) {
            // The argument map wins over the MDC key "SAPI_TICKETNR". Empty strings count as
            // missing, and the placeholder is the last fallback.
            Map<Object, String> map = SapiUtils.getLogMap(event);
            String val = map.get(this);
            Map<String, String> mdc = event.getMDCPropertyMap();
            String mdcVal = mdc.get(SapiConstants.MDC_PREFIX + this);

            if (!isNullOrEmpty(val)) {
                return val;
            }
            if (!isNullOrEmpty(mdcVal)) {
                return mdcVal;
            }
            return SapiConstants.DEFAULT_TICKETNUMMER;
        }
    },
    /**
     * Ein beliebiges Key=Value Paar, das über den Wert eingetragene Identifikationsmerkmale enthalten kann.
     * Zum Beispiel das Feld 'ANTRAGNR'. Somit kann die darüber identifizierbare Anwendungs-Daten-Instanz durchsucht werden.
     */
    ANWENDUNGSFELDER {

        @Override
        protected String getRawValue(ILoggingEvent event) {
            return formatDFTBlock(getUdfs(event));
        }

        // Pair order follows HashMap iteration, so it is not stable. Null values are dropped. Each
        // pair is quoted, so delimiter tokens inside a key or value cannot split the line.
        private String formatDFTBlock(HashMap<String, String> udfs) {
            List<String> pairs = new LinkedList<>();
            for (Map.Entry<String, String> udfEntry : udfs.entrySet()) {
                String key = udfEntry.getKey();
                String value = trim(udfEntry.getValue());
                if (value != null) {
                    if (key.equalsIgnoreCase(SapiConstants.EXCEPTION_UDF_KEY)) {
                        // Each tab becomes one space, and each run of CR/LF becomes one space.
                        // "a\r\n\tb" gives "a  b".
                        value = value.replaceAll("\t|[\r\n]+", " ");
                    }
                    pairs.add(SapiUtils.quote(key + "=" + value));
                }
            }
            // With no fields the result is the delimiter alone.
            return SapiUtils.delimit(pairs, SapiConstants.SUB_LEVEL_DELIMITER);
        }

    };

    /**
     * Later steps overwrite earlier ones: MDC entries first, then "meldung", then String keys from
     * the argument map, then the stack trace.
     */
    static HashMap<String, String> getUdfs(ILoggingEvent event) {
        Map<Object, String> map = SapiUtils.getLogMap(event);
        HashMap<String, String> udfs = new HashMap<>();

        // erste Ebene: MDC-Parameter mit SAPI-Prefix
        for (Map.Entry<String, String> entry : event.getMDCPropertyMap().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null) {
                // indexOf, not startsWith, so the prefix may sit anywhere. "X_SAPI_foo" becomes
                // field "foo".
                int idx = key.indexOf(SapiConstants.MDC_PREFIX);
                if (idx != -1) {
                    String pureKey = key.substring(idx + SapiConstants.MDC_PREFIX.length());
                    // TICKETNR is skipped because it has its own field.
                    if (pureKey.equals(TICKETNR.toString())) {
                        continue;
                    }
                    udfs.put(pureKey, trim(value));
                }
            }
        }

        // enthaelt die Meldung Platzhalter, dienen die Argumente der Formatierung
        // und werden nicht als Anwendungsfelder uebernommen
        boolean skipUdfs = false;

        String msg = event.getMessage();
        if (msg != null) {
            // With "{}" the arguments feed the formatted message. The argument map is then not
            // copied into the fields.
            if (msg.contains("{}")) { // Meldung mit Platzhaltern
                msg = event.getFormattedMessage();
                skipUdfs = true;
            }
            // A map entry named "meldung" later overwrites this.
            udfs.put(SapiConstants.DEFAULT_MELDUNG, trim(msg));
        }

        if (!skipUdfs) {
            for (Map.Entry<Object, String> entry : map.entrySet()) {
                Object key = entry.getKey();
                // Only String keys are taken. LogFeld keys, used for the named fields, stay out.
                if (key instanceof String) {
                    udfs.put((String) key, trim(entry.getValue()));
                }
            }
        }

        IThrowableProxy throwableProxy = event.getThrowableProxy();
        // Only ThrowableProxy exposes the original Throwable; other proxies are skipped.
        if (throwableProxy instanceof ThrowableProxy) {
            Throwable throwable = ((ThrowableProxy) throwableProxy).getThrowable();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            throwable.printStackTrace(new PrintStream(buffer));
            udfs.put(SapiConstants.EXCEPTION_UDF_KEY, trim(new String(buffer.toByteArray())));
        }

        return udfs;
    }

    private static boolean isNullOrEmpty(String val) {
        return val == null || val.length() == 0;
    }

    /**
     * Value stored under this constant in the first argument's map, or null if absent.
     */
    protected String getRawValue(ILoggingEvent event) {
        Map<Object, String> map = SapiUtils.getLogMap(event);
        return map.get(this);
    }

    /**
     * Every field value is trimmed here; null stays null.
     */
    public final String getValue(ILoggingEvent event) {
        return trim(getRawValue(event));
    }

    /**
     * Case-insensitive match on the constant name; null when nothing matches.
     */
    static LogFeld findLogFeld(String feld) {
        for (LogFeld logFeld : values()) {
            if (logFeld.toString().equalsIgnoreCase(feld)) return logFeld;
        }
        return null;
    }

    private static String trim(String val) {
        return val == null ? null : val.trim();
    }
}
