package de.norrivia.etem.sapi;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.ContextAwareBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.spi.LocationAwareLogger;

/**
 * SAPI-Logger. Eine Instanz erhält man über {@link EtemLoggerFactory#getLogger(Class)}
 */
public final class EtemLogger {
    /**
     * Levels with -1 have no logback level of their own; log() writes them as INFO or ERROR with a
     * marker, so logbackLevel is read only for DEBUG, INFO, WARN and ERROR.
     */
    enum LogLevel {
        DEBUG(LocationAwareLogger.DEBUG_INT),
        INFO(LocationAwareLogger.INFO_INT),
        PROCESS_STATE(-1),
        PROCESS_RESULT(-1),
        WARN(LocationAwareLogger.WARN_INT),
        ERROR(LocationAwareLogger.ERROR_INT),
        FATAL(-1);

        final int logbackLevel;

        LogLevel(final int logbackLevel) {
            this.logbackLevel = logbackLevel;
        }
    }

    private static final String FEHLER_FIELD = "sapifehler";
    /**
     * Letters, digits and hyphen only, at least one character; underscores, dots and spaces are
     * rejected.
     */
    private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z\\-]+");

    /**
     * Compared against the lower-cased key. Contains FEHLER_FIELD so a caller cannot overwrite the
     * summary of rejected fields.
     */
    private static final Set<String> illegalFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "server", "containername", "benutzer", "loglevel", "anwendung",
            "ticketnr", "programm", "methode", "timestamp", FEHLER_FIELD)));

    /**
     * Set only once the init message is written; volatile for the unlocked first check in
     * maybeLogInitMessage.
     */
    private volatile static boolean initMsgCreated = false;
    private final static Object initMsgCreatedLock = new Object();

    private final LocationAwareLogger log;
    private final String fqcn;
    private final ContextAwareBase contextAwareBase;

    /**
     * Uses this class as fqcn, so logback skips frames up to EtemLogger and reports the caller of
     * debug(), info() etc. as class and method.
     */
    EtemLogger(Class<?> clazz) {
        this(clazz, EtemLogger.class.getName());
    }

    EtemLogger(Class<?> clazz, String fqcn) {
        if (fqcn == null)
            throw new NullPointerException("Wrapper Klasse ist null.");
        this.log = createLogger(clazz);
        this.fqcn = fqcn;
        // Field problems go to the logback status manager through addError, not into the log
        // itself. The cast requires logback as the SLF4J binding; any other factory throws
        // ClassCastException here.
        ContextAwareBase contextAwareBase = new ContextAwareBase();
        contextAwareBase.setContext((Context) LoggerFactory.getILoggerFactory());
        this.contextAwareBase = contextAwareBase;
    }

    /**
     * Returns the factory's logger directly when it is location-aware; otherwise waits for one.
     */
    private LocationAwareLogger createLogger(final Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);

        if (logger instanceof LocationAwareLogger) {
            return (LocationAwareLogger) logger;
        }

        // Nur wenn ein Fake Logger o.ä. verwendet wird
        return createLoggerWithRetries(clazz);
    }

    /**
     * Polls every 10 ms until SLF4J hands out a location-aware logger. The timeout is checked on
     * every 100th attempt, roughly once a second, so it may fire up to about a second after the
     * limit.
     */
    private LocationAwareLogger createLoggerWithRetries(final Class<?> clazz) {
        final int initTimeout = getInitTimeout();

        long start = System.nanoTime();

        Logger logger;
        for (int i = 0; !((logger = LoggerFactory.getLogger(clazz)) instanceof LocationAwareLogger); i++) {
            try {
                Thread.sleep(10);

                if (i % 100 == 0) {
                    final long timeDiffMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

                    if (timeDiffMillis > initTimeout) {
                        throw new EtemSapiInitTimeout();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; polling continues.
                e.printStackTrace();
            }
        }
        return (LocationAwareLogger) logger;
    }

    private int getInitTimeout() {
        return SapiConstants.INIT_TIMEOUT;
    }

    private void log(LogLevel level, int anwendungsId, String transferticket, Map<String, String> logfelder,
                     Throwable e) {
        // The init message is tried before validation, so it appears even if this entry is then
        // dropped.
        maybeLogInitMessage(anwendungsId);
        Map<Object, String> cleanedLogFelder = cleanLogFields(logfelder, e);
        // Empty only when the map was null or empty or every value was null or blank; rejected
        // fields leave a sapifehler entry and still produce a log entry. For null input the map is
        // the immutable empty map, so the puts below must stay after this check.
        if (cleanedLogFelder.isEmpty()) {
            contextAwareBase.addError("Es wurden keine Logfelder angegeben. Es wird kein Logeintrag erzeugt.");
            return;
        }
        // Keyed by LogFeld constants rather than strings, so they cannot clash with the lower-case
        // string keys of user fields. Added after the empty check, so they alone never make an
        // entry.
        cleanedLogFelder.put(LogFeld.ANWENDUNG, Integer.toString(anwendungsId));
        cleanedLogFelder.put(LogFeld.TICKETNR, transferticket);
        // The map is the only argument and the message is null; the field values reach the layout
        // through the argument array.
        Object[] argArray = {cleanedLogFelder};
        switch (level) {
            case DEBUG:
            case INFO:
            case WARN:
            case ERROR:
                // fqcn lets logback find the first frame outside the logger for caller data.
                log.log(null, fqcn, level.logbackLevel, null, argArray, e);
                break;
            case PROCESS_STATE:
                log.log(SapiConstants.PROCESS_STATE_MARKER, fqcn, LocationAwareLogger.INFO_INT, null, argArray, e);
                break;
            case PROCESS_RESULT:
                log.log(SapiConstants.PROCESS_RESULT_MARKER, fqcn, LocationAwareLogger.INFO_INT, null, argArray, e);
                break;
            case FATAL:
                log.log(SapiConstants.FATAL_MARKER, fqcn, LocationAwareLogger.ERROR_INT, null, argArray, e);
                break;
            default:
                break;
        }
    }

    private void maybeLogInitMessage(int anwendungsId) {
        // The unlocked read is cheap once the flag is set; the second read under the lock keeps
        // two threads from both writing the message.
        if (initMsgCreated) {
            return;
        }
        synchronized (initMsgCreatedLock) {
            if (initMsgCreated) {
                return;
            }
            try {
                String version = SapiVersion.getVersion();
                Map<Object, String> map = new HashMap<>();
                map.put(SapiConstants.DEFAULT_MELDUNG, "ETEM-SAPI " + version + " erfolgreich initialisiert.");
                map.put(LogFeld.ANWENDUNG, Integer.toString(anwendungsId));
                Object[] argArray = {map};
                // Written through a plain SLF4J logger for this class, carrying only the message
                // and the application id.
                final Logger internalLog = LoggerFactory.getLogger(getClass());
                internalLog.info(null, argArray);
                // Set only on success; after a failure the next log call tries again.
                initMsgCreated = true;
            } catch (Throwable e) {
                contextAwareBase.addError("Fehler beim Auslesen der Sapi-Version.", e);
            }
        }
    }

    /**
     * Raw Map because callers may pass non-String keys or values despite the generic type; each
     * entry is checked at runtime. Keys in the result are always lower case.
     */
    private Map<Object, String> cleanLogFields(final Map logfelder, final Throwable e) {
        if (logfelder == null) return Collections.emptyMap();

        final List<String> illegalFieldNames = new LinkedList<>();
        final Set<String> lowerCaseFieldNames = new HashSet<>();
        final Map<Object, String> copy = new HashMap<>();

        for (Object o : logfelder.entrySet()) {
            Map.Entry udf = (Map.Entry) o;
            final Object rawKey = udf.getKey(), rawValue = udf.getValue();

            // Null values are dropped without being listed in sapifehler.
            if (rawValue == null) continue; // ignorieren

            // UDF Key/Value muss String sein
            if (!(rawKey instanceof String && rawValue instanceof String)) {
                contextAwareBase.addError("Schlüssel/Wert für benutzerdefiniertes Logfeld nicht vom Typ String. "
                        + "Feld wird verworfen: (" + rawKey + ", " + rawValue + ")");
                illegalFieldNames.add(rawKey + "");
                continue;
            }

            final String key = (String) rawKey;
            final String value = (String) rawValue;

            // Leere Werte werden ignoriert
            if ("".equals(value.trim()))
                continue;

            // The blank check runs first, so an invalid key with a blank value is dropped without
            // a report.
            final Matcher matcher = FIELD_NAME_PATTERN.matcher(key);

            // Schlüssel darf keine Sonderzeichen enthalten
            if (!matcher.matches() || isBlackListed(key)) {

                contextAwareBase.addError("Ungültiger Schlüssel für benutzerdefiniertes Logfeld wird verworfen: '"
                        + key + "'");
                illegalFieldNames.add(key);

            } else {

                // Prüfung auf Duplikate ohne Berücksichtigung der Groß-/Kleinschreibung
                if (lowerCaseFieldNames.contains(key.toLowerCase())) {
                    // Whichever spelling the input map yields first is kept, so with a HashMap the
                    // survivor depends on iteration order.
                    contextAwareBase.addError("Schlüssel für benutzerdefiniertes Logfeld wird verworfen, weil bereits ein"
                            + " identischer Schlüssel (mit anderer Groß/Kleinschreibung) vorhanden ist: '" + key + "'");
                    illegalFieldNames.add(key);
                    continue;
                }

                // Wenn ein Throwable übergeben wurde, ist ein Exception-Logfeld nicht sinnvoll. Dies ist kein
                // Fehlerfall, Loggingbefehl wird weiter ausgeführt.
                if (e != null && key.equalsIgnoreCase(SapiConstants.EXCEPTION_UDF_KEY)) {
                    contextAwareBase.addError(String.format("Benutzerdefiniertes Logfeld mit Schlüssel '%s' wurde angegeben, obwohl "
                            + "zeitgleich eine Exception-Instanz übergeben wurden. Ersteres wird verworfen.", key));
                    illegalFieldNames.add(key);
                    continue;
                }

                // UDFs werden generell lower-case gespeichert
                lowerCaseFieldNames.add(key.toLowerCase());
                // Example: "Kunde-ID" is stored as "kunde-id".
                copy.put(key.toLowerCase(), value);
            }
        }

        if (!illegalFieldNames.isEmpty()) {
            // Example: rejected keys a_b and x.y give "Meldung enthält ungültige Felder: 'a_b',
            // 'x.y'".
            copy.put(FEHLER_FIELD, "Meldung enthält ungültige Felder: " + join(quote(illegalFieldNames), ", "));
        }
        return copy;
    }

    /**
     * Example: [a, b] with ", " gives "a, b"; an empty list gives "".
     */
    private String join(List<String> strs, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = strs.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            builder.append(str);
            if (iterator.hasNext()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    private List<String> quote(List<String> strs) {
        List<String> result = new LinkedList<>();
        for (String str : strs) {
            result.add("'" + str + "'");
        }
        return result;
    }

    private boolean isBlackListed(final String key) {
        // Case-insensitive: "Server" and "SERVER" are both rejected.
        return illegalFields.contains(key.toLowerCase());
    }

    /**
     * @see #debug(int, String, Map, Throwable)
     */

    public void debug(final int anwendungsId, final String transferticket, final Map<String, String> logfelder) {
        log(LogLevel.DEBUG, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>DEBUG</code> geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void debug(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                      final Throwable e) {
        log(LogLevel.DEBUG, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #info(int, String, Map, Throwable)
     */

    public void info(final int anwendungsId, final String transferticket, final Map<String, String> logfelder) {
        log(LogLevel.INFO, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>INFO</code> geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void info(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                     final Throwable e) {
        log(LogLevel.INFO, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #process_state(int, String, Map, Throwable)
     */

    public void process_state(final int anwendungsId, final String transferticket,
                              final Map<String, String> logfelder) {
        log(LogLevel.PROCESS_STATE, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>INFO</code> und Marker {@link SapiConstants#PROCESS_STATE_MARKER}
     * geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void process_state(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                              final Throwable e) {
        log(LogLevel.PROCESS_STATE, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #process_result(int, String, Map, Throwable)
     */

    public void process_result(final int anwendungsId, final String transferticket,
                               final Map<String, String> logfelder) {
        log(LogLevel.PROCESS_RESULT, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>INFO</code> und Marker {@link SapiConstants#PROCESS_RESULT_MARKER}
     * geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void process_result(final int anwendungsId, final String transferticket,
                               final Map<String, String> logfelder, final Throwable e) {
        log(LogLevel.PROCESS_RESULT, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #warn(int, String, Map, Throwable)
     */

    public void warn(final int anwendungsId, final String transferticket, final Map<String, String> logfelder) {
        log(LogLevel.WARN, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>WARN</code> geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void warn(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                     final Throwable e) {
        log(LogLevel.WARN, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #error(int, String, Map, Throwable)
     */

    public void error(final int anwendungsId, final String transferticket, final Map<String, String> logfelder) {
        log(LogLevel.ERROR, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>ERROR</code> geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void error(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                      final Throwable e) {
        log(LogLevel.ERROR, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @see #fatal(int, String, Map, Throwable)
     */

    public void fatal(final int anwendungsId, final String transferticket, final Map<String, String> logfelder) {
        log(LogLevel.FATAL, anwendungsId, transferticket, logfelder, null);
    }

    /**
     * Log eine Meldung unter Zuhilfenahme von Logfeldern und einer Exception als Zusatzinformation.
     * Diese Meldung wird mit dem Level <code>ERROR</code> und Marker {@link SapiConstants#FATAL_MARKER}
     * geloggt.
     * <p>
     * Hinweise:
     * <ul>
     * <li>Logfelder mit ungültigen Schlüsseln oder Werten werden ignoriert / nicht gespeichert.</li>
     * <li>Schlüssel dürfen nicht mit {@link LogFeld LogFeldern} übereinstimmen.</li>
     * <li>Falls eine Exception mit angegeben wird, ist ein Logfeld mit Schlüssel <i>exception</i> untersagt.
     * Es wird in diesem Fall ignoriert.</li>
     * </ul>
     *
     * @param anwendungsId   ID der Anwendung, die Ursprung der Meldung ist
     * @param transferticket Identifikation der Gesamtübertragung
     * @param logfelder      Map aus Logfeldern als {@link LogFeld LogFelder} oder als UDFs in beliebiger Form.
     * @param e              Exception, die als Zusatzinformation zu den Logfeldern gespeichert wird.
     */

    public void fatal(final int anwendungsId, final String transferticket, final Map<String, String> logfelder,
                      final Throwable e) {
        // Written as ERROR with FATAL_MARKER.
        log(LogLevel.FATAL, anwendungsId, transferticket, logfelder, e);
    }

    /**
     * @return <code>true</code> wenn Debug-Logging unterstützt wird
     */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * @return <code>true</code> wenn Info-Logging unterstützt wird
     */
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    /**
     * @return <code>true</code> wenn Info-Logging (mit Marker {@link SapiConstants#PROCESS_STATE_MARKER}) unterstützt wird
     */
    public boolean isProcessStateEnabled() {
        // Checks INFO together with the marker, the same combination process_state writes with.
        return log.isInfoEnabled(SapiConstants.PROCESS_STATE_MARKER);
    }

    /**
     * @return <code>true</code> wenn Info-Logging (mit Marker {@link SapiConstants#PROCESS_RESULT_MARKER}) unterstützt wird
     */
    public boolean isProcessResultEnabled() {
        return log.isInfoEnabled(SapiConstants.PROCESS_RESULT_MARKER);
    }

    /**
     * @return <code>true</code> wenn Warn-Logging unterstützt wird
     */
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    /**
     * @return <code>true</code> wenn Error-Logging unterstützt wird
     */
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }
}
