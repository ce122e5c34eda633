/*
 * Checks the length-prefixed block format in two ways. Random payloads must come back unchanged
 * after DelimitedOutput.createBlock and then DelimitedInput.readBlock. readRobust must step over a
 * stray byte and a truncated block, report them through its callback, and reach the next valid
 * block.
 */
package de.norrivia.etem.sapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DelimitedTest {

    @Test
    public void rundreiseUeberLaengenUndSiebenByteGrenzen() throws Exception {
        for (int laenge : new int[]{1, 6, 7, 8, 14, 31, 32, 1023, 1024, 40000}) {
            final byte[] daten = new byte[laenge];
            // Seeding with the length keeps the payload the same for each case on every run.
            new Random(laenge).nextBytes(daten);
            final InputStream ein = new ByteArrayInputStream(DelimitedOutput.createBlock(daten));
            assertArrayEquals("Länge " + laenge, daten, DelimitedInput.readBlock(ein));
            // After the only block, the end of the stream yields null rather than an exception.
            assertNull(DelimitedInput.readBlock(ein));
        }
    }

    @Test
    public void readRobustUeberspringtBeschaedigteBloecke() throws Exception {
        final ByteArrayOutputStream strom = new ByteArrayOutputStream();
        strom.write(DelimitedOutput.createBlock("a".getBytes()));
        strom.write(0x05);
        // Only the first 10 bytes of the block are written, which leaves a truncated block.
        strom.write(DelimitedOutput.createBlock(new byte[100]), 0, 10);
        strom.write(DelimitedOutput.createBlock("b".getBytes()));
        final InputStream ein = new ByteArrayInputStream(strom.toByteArray());
        final List<DelimitedInput.InvalidBlockException> fehler = new ArrayList<>();

        assertArrayEquals("a".getBytes(), DelimitedInput.readRobust(ein, fehler::add));
        assertEquals(0, fehler.size());
        // The second read skips the damaged bytes and reports two errors before it returns "b";
        // the callback only collects them.
        assertArrayEquals("b".getBytes(), DelimitedInput.readRobust(ein, fehler::add));
        assertEquals(2, fehler.size());
        assertNull(DelimitedInput.readRobust(ein, fehler::add));
    }
}
