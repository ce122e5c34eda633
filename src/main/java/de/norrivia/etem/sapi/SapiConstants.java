package de.norrivia.etem.sapi;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class SapiConstants {

    // damit keine Instanzen erzeugt werden
    private SapiConstants() {}

    /**
     * version des binary protocol-buffers format
     * muss ähnlich einem jpeg png header als erstes am anfang stehen
     * damit der File reader das Format erkennen kann
     */
    public static final byte[] BINARY_FILE_HEADER = new byte[]{0x10, 0x65, 0x1};

    /**
     * These tokens separate fields. SapiUtils.quote rewrites them inside values so a value cannot
     * add fields.
     */
    public static final String TOP_LEVEL_DELIMITER = "|@V02@|";
    public static final String SUB_LEVEL_DELIMITER = "|@DFT_01@|";

    /**
     * Escaped by quote as well, although these delimiters are not used here to join fields.
     */
    public static final String EMU_DELIMITER_LEVEL_1_VERSION_1 = "|@V01@|";
    public static final String ALTERNATE_NEWLINE = "|@NEWLINE@|";

    /**
     * System property names read per event.
     */
    public static final String CONTAINER_PROPERTY = "etem.sapi.container";
    public static final String ANWENDUNG_PROPERTY = "etem.sapi.anwendung";
    public static final String BENUTZER_PROPERTY = "user.name";
    public static final String UNKOWN = "unbekannt";
    public static final String EXCEPTION_UDF_KEY = "exception";
    public static final String DEFAULT_MELDUNG = "meldung";

    /**
     * Markers are looked up by name, so LOGLEVEL matches any marker a caller got for the same
     * EtemLogger.LogLevel name.
     */
    public static final Marker PROCESS_STATE_MARKER = MarkerFactory.getMarker(EtemLogger.LogLevel.PROCESS_STATE.toString());
    public static final Marker PROCESS_RESULT_MARKER = MarkerFactory.getMarker(EtemLogger.LogLevel.PROCESS_RESULT.toString());
    public static final Marker FATAL_MARKER = MarkerFactory.getMarker(EtemLogger.LogLevel.FATAL.toString());

    /**
     * Platzhalter, der ausgegeben wird, wenn die Ticketnummer nicht gesetzt wurde
     */
    public static final String DEFAULT_TICKETNUMMER = "|@DEFAULT_TICKETNUMMER@|";
    /**
     * Zeit in ms.
     */
    public static final int INIT_TIMEOUT = 60 * 1000;//ms

    // Prefix der MDC-Schluessel fuer SAPI-Felder
    public static final String MDC_PREFIX = "SAPI_";
}
