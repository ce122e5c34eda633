/*
 * Sends seven entries through one static EtemLogger in rising level order, all under application
 * number 4711, each with a fresh field map from felder that holds the message and a fixed customer
 * field.
 */
import de.norrivia.etem.sapi.EtemLogger;
import de.norrivia.etem.sapi.EtemLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Beispiel: schreibt je einen Eintrag pro Level, einen davon mit Exception.
 */
public class EtemBeispiel {

    private static final EtemLogger LOG = EtemLoggerFactory.getLogger(EtemBeispiel.class);

    public static void main(String[] args) {
        LOG.debug(4711, "T-100", felder("Verbindung wird aufgebaut"));
        LOG.info(4711, "T-100", felder("Antrag eingegangen"));
        LOG.process_state(4711, "T-100", felder("Antrag in Bearbeitung"));
        LOG.process_result(4711, "T-100", felder("Antrag abgeschlossen"));
        // A null ticket number is allowed; the logger tests show it written as
        // SapiConstants.DEFAULT_TICKETNUMMER.
        LOG.warn(4711, null, felder("Antwort verspätet"));
        LOG.error(4711, "T-100", felder("Antrag abgelehnt"), new IllegalStateException("Prüfung fehlgeschlagen"));
        LOG.fatal(4711, "T-100", felder("Dienst nicht erreichbar"));
    }

    /**
     * A new map per call, so no two entries share one mutable map.
     */
    private static Map<String, String> felder(String meldung) {
        Map<String, String> felder = new HashMap<>();
        felder.put("meldung", meldung);
        felder.put("kunde", "K-42");
        return felder;
    }
}
