package de.norrivia.etem.sapi;

import java.io.ByteArrayOutputStream;

/**
 * Ermöglicht das Schreiben von abgegrenzten Blöcken in einen Byte-Stream.
 * Dies geschieht unter der Verwendung von mehrstufigen Längen-Bytes und
 * zusätzlich durch die Verwendung der Header-Bits der Body-Bytes wird
 * ein bidirektionales Synchronisierungsschema implementiert, das eine robuste
 * Verarbeitung des Streams bei Beschädigungen ermöglicht.
 */
public class DelimitedOutput {

    /**
     * Konvertiert beliebige Bytes in einen abgegrenzten Block
     *
     * @param bytes Bytes die als Block geschrieben werden sollen
     * @return Konvertierte Bytes mit Gültigkeits- und Fehlererkennungsbits.
     */
    public static byte[] createBlock(final byte[] bytes) {
        // Length bytes come first so the reader knows how many body bytes follow.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeLength(bytes.length, outputStream);
        writeBody(bytes, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Schreibt mehrstufige Längen-Bytes. Die Gültigkeit eines Bytes kann anhand
     * der beiden höchstwertigen Bits geprüft werden.
     *
     * @param length       Längenwert vom Typ int.
     * @param outputStream Stream auf den geschrieben werden soll.
     */
    static void writeLength(int length, ByteArrayOutputStream outputStream) {
        // 5 bits per byte, lowest group first; 0xC0 marks the first byte, 0x80 later ones, 0x20
        // "more follows". Example: 100 gives 0xE4 0x83. A length of zero writes no length bytes.
        boolean first = true;
        while (length != 0) {
            int b = length & 0x1F; // 0b00011111
            length = length >>> 5;
            outputStream.write(b | (first ? 0xC0 : 0x80) | (length > 0 ? 0x20 : 0x0));
            first = false;
        }
    }

    /**
     * Packs the data into 7-bit units with the top bit clear; every 7 input bytes yield 8 output
     * bytes.
     */
    private static void writeBody(final byte[] bytes, final ByteArrayOutputStream outputStream) {

        int numBuffered = 0;
        byte buf = 0;
        for (byte b : bytes) {
            buf = (byte) (buf | ((b & 0xFF) >>> (++numBuffered)));
            outputStream.write(buf);
            buf = (byte) ((b << (7 - numBuffered)) & 0x7F);
            if (numBuffered == 7) {
                outputStream.write(buf);
                numBuffered = 0;
                buf = 0;
            }
        }

        // Writes the leftover bits, padded with zeros.
        if (numBuffered > 0) {
            outputStream.write(buf);
        }
    }
}
