/*
 * Writes a binary .pbl file through EtemProtocFileAppender and checks it with PrintPblFile.main,
 * whose console output drucke captures as lines. A second test writes length-delimited Logeintrag
 * records without the file header. It also writes a two-byte file to check the error message.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.LoggerContext;

import de.norrivia.etem.protoc.EtemProtobuf.Logeintraege.Logeintrag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PrintPblFileTest {

    /**
     * A fresh folder per test, so each test finds only its own .pbl file.
     */
    @Rule
    public final TemporaryFolder ordner = new TemporaryFolder();

    private static String[] drucke(final File datei) {
        final PrintStream out = System.out, err = System.err;
        final ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        // Both streams share one auto-flushing buffer, so error messages land among the captured
        // lines.
        System.setOut(new PrintStream(puffer, true));
        System.setErr(new PrintStream(puffer, true));
        try {
            PrintPblFile.main(new String[]{datei.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return puffer.toString().split("\\R");
    }

    @Test
    public void appenderSchreibtHeaderUndReaderGibtEintraegeAus() throws Exception {
        final LoggerContext context = LogTestKonfiguration.konfiguriere("<appender name=\"A\" class=\"de.norrivia.etem.sapi.EtemProtocFileAppender\">"
                + "<dir>" + ordner.getRoot() + "</dir><prefix>bin</prefix><size>1 MB</size></appender>");
        EtemLoggerFactory.getLogger(getClass()).process_result(5, "T-5", Collections.singletonMap("kunde", "K|@V02@|1"));
        // Stopping the context closes the appender, so the file is complete before it is read.
        context.stop();

        final File pbl = ordner.getRoot().listFiles((dir, name) -> name.endsWith(".pbl"))[0];
        assertArrayEquals(SapiConstants.BINARY_FILE_HEADER, Arrays.copyOf(Files.readAllBytes(pbl.toPath()),
                SapiConstants.BINARY_FILE_HEADER.length));
        final String[] zeilen = drucke(pbl);
        // One line containing ETEM-SAPI, then the logged entry.
        assertEquals(2, zeilen.length);
        assertTrue(zeilen[0].contains("ETEM-SAPI "));
        final String[] spalten = zeilen[1].split(Pattern.quote(SapiConstants.TOP_LEVEL_DELIMITER), -1);
        assertEquals(15, spalten.length);
        assertEquals(getClass().getName(), spalten[6]);
        assertEquals("appenderSchreibtHeaderUndReaderGibtEintraegeAus", spalten[7]);
        // process_result is written as level 30.
        assertEquals("30", spalten[9]);
        assertEquals("5", spalten[11]);
        assertEquals("T-5", spalten[12]);
        // The delimiter inside the value is masked the same way as in the text file.
        assertTrue(spalten[13].contains("|kunde=K#V02#1|"));
    }

    @Test
    public void liestEintraegeOhneHeaderUndMeldetZuKleineDatei() throws Exception {
        final File alt = ordner.newFile("alt.pbl");
        try (OutputStream aus = new FileOutputStream(alt)) {
            // Two records, at levels 40 and 50, each length-prefixed by writeDelimitedTo.
            for (int loglevel : new int[]{40, 50}) {
                Logeintrag.newBuilder().setLoglevel(loglevel).setAnwendung(3).setTicketnr("T")
                        .addDaten(Logeintrag.LogDaten.newBuilder().setName("meldung").setWert("zeilen\numbruch"))
                        .build().writeDelimitedTo(aus);
            }
        }
        final String[] zeilen = drucke(alt);
        assertEquals(2, zeilen.length);
        // For the last record, the newline in the value is removed and the unset field in column
        // 10 prints as 0.
        assertTrue(zeilen[1].endsWith("|@V02@|50|@V02@|0|@V02@|3|@V02@|T|@V02@||@DFT_01@|meldung=zeilenumbruch|@DFT_01@||@V02@|"));

        final File klein = ordner.newFile("klein.pbl");
        // A two-byte file makes main print a single error line that names the size.
        Files.write(klein.toPath(), new byte[]{0x10, 0x65});
        assertArrayEquals(new String[]{"Fehler beim Lesen der Datei: java.io.IOException: Datei zu klein: 2"}, drucke(klein));
    }
}
