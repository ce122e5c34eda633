/*
 * Turns each event into a protobuf log entry with fixed fields and one name/value pair per UDF. It
 * then frames the bytes with DelimitedOutput.createBlock, so DelimitedInput can read the entries
 * back block by block and resynchronise after damage.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.EncoderBase;

import de.norrivia.etem.protoc.EtemProtobuf;

import java.util.Map;

public final class EtemProtocEncoder extends EncoderBase<ILoggingEvent> {
    public byte[] headerBytes() {
        return SapiConstants.BINARY_FILE_HEADER;
    }

    @Override
    public byte[] encode(ILoggingEvent event) {
        // Program and method are taken from the first caller-data frame, so the event must carry
        // caller data.
        final StackTraceElement stackTraceElement = event.getCallerData()[0];
        // ANWENDUNG and LOGLEVEL are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        final EtemProtobuf.Logeintraege.Logeintrag.Builder builder =
                EtemProtobuf.Logeintraege.Logeintrag.newBuilder()
                .setTimestamp(event.getTimeStamp())
                .setServer(LogFeld.SERVER.getValue(event))
                .setProgramm(stackTraceElement.getClassName())
                .setMethode(stackTraceElement.getMethodName())
                .setAnwendung(Integer.parseInt(LogFeld.ANWENDUNG.getValue(event)))
                .setBenutzer(LogFeld.BENUTZER.getValue(event))
                .setLoglevel(Integer.parseInt(LogFeld.LOGLEVEL.getValue(event)))
                .setTicketnr(LogFeld.TICKETNR.getValue(event))
                .setContainername(LogFeld.CONTAINERNAME.getValue(event));

        for (final Map.Entry<String, String> entry : LogFeld.getUdfs(event).entrySet()) {
            // Pairs with a null name or value are skipped because protobuf string setters reject
            // null.
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.addDaten(EtemProtobuf.Logeintraege.Logeintrag.LogDaten.newBuilder()
                        .setName(entry.getKey())
                        .setWert(entry.getValue()));
            }
        }

        return DelimitedOutput.createBlock(builder.build().toByteArray());
    }

    public byte[] footerBytes() {
        return new byte[0];
    }
}
