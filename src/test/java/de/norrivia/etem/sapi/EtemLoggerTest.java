/*
 * Configures an EtemFileAppender into a temporary folder, logs through a shared EtemLogger, and
 * reads the .etemlog file back as lines split into columns. neueZeilen returns only the lines
 * added since its previous call by keeping the count in gelesen. Each test must therefore log and
 * then read before another test writes to the same file. The setup reads its own output at once,
 * so the initialization lines stay apart from later tests.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * EtemLogger über EtemFileAppender: liest die geschriebenen 13-Spalten-Zeilen (Spalte n am Index n).
 */
public class EtemLoggerTest {

    @ClassRule
    public static final TemporaryFolder ORDNER = new TemporaryFolder();

    private static final EtemLogger LOG = EtemLoggerFactory.getLogger(EtemLoggerTest.class);
    private static LoggerContext context;
    /**
     * Lines read during setup: the initialization message and the start entry.
     */
    private static List<String[]> ersteZeilen;
    private static int gelesen;

    @BeforeClass
    public static void konfiguriere() throws Exception {
        context = LogTestKonfiguration.konfiguriere("<appender name=\"A\" class=\"de.norrivia.etem.sapi.EtemFileAppender\">"
                + "<dir>" + ORDNER.getRoot() + "</dir><prefix>test</prefix><charset>UTF-8</charset></appender>");
        LOG.info(7, "T-0", Collections.singletonMap("meldung", "start"));
        ersteZeilen = neueZeilen();
    }

    private static List<String[]> neueZeilen() throws IOException {
        // Reads the first .etemlog file found; the tests expect the appender to write exactly one.
        final File[] dateien = ORDNER.getRoot().listFiles((ordner, name) -> name.endsWith(".etemlog"));
        final List<String> zeilen = Files.readAllLines(dateien[0].toPath(), StandardCharsets.UTF_8);
        final List<String[]> neu = new ArrayList<>();
        // Example: after setup gelesen is 2, so a test that adds seven lines gets file indices 2
        // to 8.
        for (String zeile : zeilen.subList(gelesen, zeilen.size())) {
            // The delimiter is quoted so it matches literally, and limit -1 keeps empty trailing
            // pieces, so a full line yields the 15 pieces the tests expect.
            neu.add(zeile.split(Pattern.quote(SapiConstants.TOP_LEVEL_DELIMITER), -1));
        }
        gelesen = zeilen.size();
        return neu;
    }

    @Test
    public void initMeldungTraegtVersion() throws IOException {
        assertEquals(2, ersteZeilen.size());
        assertTrue(ersteZeilen.get(0)[13].contains("meldung=ETEM-SAPI " + SapiVersion.getVersion() + " erfolgreich initialisiert."));
        for (String wert : new String[]{SapiVersion.getVersion(), SapiVersion.getBuildNumber(), SapiVersion.getBuildDate()}) {
            // No version value may still contain a "${" placeholder.
            assertFalse(wert, wert.contains("${"));
        }
    }

    @Test
    public void schreibtJedesLevelMitFeldernUndException() throws IOException {
        final Map<String, String> felder = Collections.singletonMap("Kunde", "K-1");
        LOG.debug(12, null, felder);
        LOG.info(12, null, felder);
        LOG.process_state(12, null, felder);
        LOG.process_result(12, null, felder);
        LOG.warn(12, null, felder);
        LOG.error(12, "T-9", felder);
        LOG.fatal(12, "T-9", felder, new IllegalStateException("kaputt"));

        final List<String[]> zeilen = neueZeilen();
        // Level codes in the order of the calls above, from debug at 0 up to fatal at 60.
        final String[] loglevel = {"0", "10", "20", "30", "40", "50", "60"};
        assertEquals(loglevel.length, zeilen.size());
        for (int i = 0; i < loglevel.length; i++) {
            final String[] spalten = zeilen.get(i);
            assertEquals(15, spalten.length);
            // Column 6 holds the caller class, 9 the level code, 11 the application number and 13
            // the application fields, where the key Kunde appears in lowercase.
            assertEquals(getClass().getName(), spalten[6]);
            assertEquals(loglevel[i], spalten[9]);
            assertEquals("12", spalten[11]);
            assertTrue(spalten[13].contains("|@DFT_01@|kunde=K-1|@DFT_01@|"));
        }
        assertEquals(SapiConstants.DEFAULT_TICKETNUMMER, zeilen.get(0)[12]);
        assertEquals("T-9", zeilen.get(6)[12]);
        // The exception text and its first stack frame end up in the fields column, on one line.
        assertTrue(zeilen.get(6)[13].contains("exception=java.lang.IllegalStateException: kaputt  at " + getClass().getName()));
    }

    @Test
    public void verwirftUngueltigeFelderUndLeereMaps() throws IOException {
        // Insertion order fixes the order of the names in the expected error field.
        final Map<String, String> felder = new LinkedHashMap<>();
        felder.put("Kunde", "K-1");
        felder.put("KUNDE", "K-2");
        felder.put("a_b", "x");
        felder.put("Server", "s");
        felder.put("exception", "e");
        felder.put("leer", " ");
        LOG.warn(1, null, felder, new RuntimeException("r"));
        final String anwendungsfelder = neueZeilen().get(0)[13];
        assertTrue(anwendungsfelder.contains("|kunde=K-1|"));
        // Kunde is kept; the four rejected keys are listed together in one sapifehler field, and
        // the entry itself is still written.
        assertTrue(anwendungsfelder.contains("|sapifehler=Meldung enthält ungültige Felder: 'KUNDE', 'a_b', 'Server', 'exception'|"));
        // A blank value is dropped without being reported as invalid.
        assertFalse(anwendungsfelder.contains("leer="));

        LOG.info(1, null, null);
        LOG.info(1, null, new HashMap<>());
        LOG.info(1, null, Collections.singletonMap("leer", " "));
        // A null map, an empty map and a map whose only value is blank each produce no line; each
        // leaves a status message instead, three in total.
        assertTrue(neueZeilen().isEmpty());
        int meldungen = 0;
        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            if (status.getMessage().startsWith("Es wurden keine Logfelder angegeben")) {
                meldungen++;
            }
        }
        assertEquals(3, meldungen);
    }

    /**
     * The test below shows that passing its own class name as the second factory argument makes
     * the entry name the caller of melde rather than Wrapper.
     */
    static final class Wrapper {
        private final EtemLogger log = EtemLoggerFactory.getLogger(Wrapper.class, Wrapper.class.getName());

        void melde(final String text) {
            log.info(3, null, Collections.singletonMap("meldung", text));
        }
    }

    @Test
    public void wrapperNenntSeinenAufrufer() throws IOException {
        new Wrapper().melde("über Wrapper");
        final String[] spalten = neueZeilen().get(0);
        assertEquals(getClass().getName(), spalten[6]);
        assertEquals("wrapperNenntSeinenAufrufer", spalten[7]);
    }

    @Test
    public void maskiertTrennzeichenUndEntferntZeilenumbrueche() throws IOException {
        // Example: a|@V02@|b|@DFT_01@|c\r\nd becomes a#V02#b#DFT_01#cd, with the outer pipe signs
        // turned into # and CR LF removed, so the column count stays at 15.
        LOG.info(1, null, Collections.singletonMap("text", "a|@V02@|b|@DFT_01@|c\r\nd"));
        final List<String[]> zeilen = neueZeilen();
        assertEquals(1, zeilen.size());
        assertEquals(15, zeilen.get(0).length);
        assertTrue(zeilen.get(0)[13].contains("|text=a#V02#b#DFT_01#cd|"));
    }
}
