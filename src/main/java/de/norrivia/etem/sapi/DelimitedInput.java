package de.norrivia.etem.sapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.function.Consumer;

/**
 * Liest einen durch {@link DelimitedOutput} geschriebenen oder äquivalenten Stream ein.
 * Implementiert eine erweiterte Robustheit gegen fehlerhafte Blöcke.
 */
public class DelimitedInput {

    /**
     * Liest einen {@link  DelimitedOutput Block} aus dem Stream. Sobald ein fehlerhafter Block vorliegt,
     * wird die angegebene {@link Consumer Handlerfunktion} aufgerufen und das Einlesen mit dem nächsten
     * Block fortgesetzt.
     *
     * @param inputStream  Stream aus dem gelesen werden soll.
     * @param errorHandler Handlerfunktion für fehlerhafte Blöcke.
     * @return Daten des fehlerfreien Blockes.
     * @throws IOException Fehler beim Lesen des Streams.
     */
    public static byte[] readRobust(InputStream inputStream, Consumer<InvalidBlockException> errorHandler)
            throws IOException {
        // The pushback buffer holds one byte, which is enough because every unread follows a read.
        // A pushed-back byte is always consumed by the next readBlock in this call, so nothing is
        // lost when the local wrapper is dropped.
        final PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        byte[] block;
        do {
            try {
                // Returns null at end of stream or when a body is cut off, which ends the loop
                // like a valid block does.
                block = readBlock(pushbackInputStream);
                return block;
            } catch (final InvalidBlockException e) {
                errorHandler.accept(e);
                // Ungültiges Byte zurückstellen und zum nächsten Blockanfang springen
                pushbackInputStream.unread(e.getInvalidByte());
                skipToStart(pushbackInputStream);
            }
        } while (true);

    }

    /**
     * Liest den nächsten {@link  DelimitedOutput Block} aus dem Stream.
     * Ist der Stream aufgebraucht, wird <code>null</code> zurückgegeben.
     *
     * @param inputStream Stream aus dem gelesen werden soll.
     * @return Block-Daten oder <code>null</code>
     * @throws IOException    Fehler beim Lesen des Streams.
     * @throws InvalidBlockException Fehlerhafter Block kann nicht gelesen werden.
     */
    static byte[] readBlock(final InputStream inputStream) throws IOException, InvalidBlockException {
        final Integer len = readLength(inputStream);
        return len == null ? null : readBody(len, inputStream);
    }

    /**
     * Liest die Blockgröße aus dem Stream.
     * Ist der Stream aufgebraucht, wird <code>null</code> zurückgegeben.
     *
     * @param inputStream Stream aus dem die Blockgröße gelesen werden soll.
     * @return Blockgröße als int. <code>null</code> bei Streamende.
     * @throws IOException    Fehler beim Lesen des Streams.
     * @throws InvalidBlockException Ungültiges Längen-Byte.
     */
    static Integer readLength(final InputStream inputStream) throws IOException, InvalidBlockException {
        // Length bytes carry 5 bits each, lowest group first. Example: 0xE4 0x83 gives 4 | (3 <<
        // 5) = 100.
        int length = 0;
        int shift = 0;
        boolean done = false;
        boolean first = true;
        while (!done) {
            int b = inputStream.read();
            // End of stream, even midway through the length, reads as "no more blocks".
            if (b == -1) {
                return null;
            }
            // Only a first length byte has both top bits set; skipToStart searches for exactly
            // this pattern.
            if (first && (b & 0xC0) != 0xC0) {
                throw new InvalidBlockException("Ungültiges erstes Längen-Byte", (byte) b);
            }
            if (!first && (b & 0xc0) != 0x80) {
                throw new InvalidBlockException("Ungültiges Continuation Längen-Byte", (byte) b);
            }
            first = false;
            // Bit 0x20 set means another length byte follows.
            done = (b & 0x20) == 0x00;
            b = b & 0x1f;
            b = b << shift;
            length = length | b;
            shift = shift + 5;
        }
        return length;
    }

    private static byte[] readBody(int dataLength, InputStream inputStream) throws IOException, InvalidBlockException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Each body byte carries 7 data bits. Example: 3 data bytes need ceil(24 / 7) = 4 body
        // bytes; the 4 leftover bits are padding and dropped.
        int length = (int) Math.ceil(dataLength * 8.0 / 7.0);
        byte buf = 0;
        int numBuffered = 0;

        for (int i = 0; i < length; i++) {
            int b = inputStream.read();
            if (b == -1) {
                // Stream zu Ende
                return null;
            }
            // Body bytes always have the top bit clear, so they cannot be mistaken for a length
            // byte.
            if ((b & 0x80) == 0x80) {
                throw new InvalidBlockException("Ungültiges Body-Byte", (byte) b);
            }

            // numBuffered counts the bits already held in buf, which fills from its high end.
            numBuffered += 7;
            if (numBuffered >= 8) {
                buf = (byte) (buf | ((b & 0xFF) >>> (numBuffered % 8)));
                bos.write(buf);
                buf = 0;
                numBuffered -= 8;
            }
            buf = (byte) (buf | (b << (8 - numBuffered)));
        }
        return bos.toByteArray();
    }

    /**
     * Drops bytes up to the next one whose top bits are 11 and pushes that byte back so readLength
     * sees it. End of stream returns quietly.
     */
    private static void skipToStart(final PushbackInputStream pushbackInputStream) throws IOException {
        while (true) {
            int b = pushbackInputStream.read();
            if (b == -1) {
                return;
            }
            if ((b & 0xc0) == 0xc0) {
                pushbackInputStream.unread(b);
                return;
            }
        }
    }

    public static class InvalidBlockException extends Exception {
        private final byte invalidByte;

        public InvalidBlockException(final String msg, final byte invalidByte) {
            // %02X on a byte prints its unsigned value, so 0xE4 shows as E4.
            super(String.format("%s: %02X", msg, invalidByte));
            this.invalidByte = invalidByte;
        }

        public byte getInvalidByte() {
            return invalidByte;
        }
    }

}
