/*
 * Text appender that writes one line per event into .etemlog files. Each line is a fixed list of
 * columns joined by the top-level delimiter and encoded with the configured charset.
 */
package de.norrivia.etem.sapi;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public final class EtemFileAppender extends EtemBaseFileAppender {
    private Charset charset;

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    protected void setupCustomEncoder() {
        final EtemPatternEncoder patternLayoutEncoder = new EtemPatternEncoder();

        // Die Spalten sind durch |@V02@| separiert
        final List<String> elems = Arrays.asList("%d{dd.MM.yyyy}", "%d{HH:mm:ss}", "%d{SSS}",
                "%etem{" + LogFeld.SERVER + "}", "%etem{" + LogFeld.CONTAINERNAME + "}",
                "%class", "%method", "%etem{" + LogFeld.BENUTZER + "}", "%etem{" + LogFeld.LOGLEVEL + "}",
                "0", "%etem{" + LogFeld.ANWENDUNG + "}", "%etem{" + LogFeld.TICKETNR + "}",
                "%etem{" + LogFeld.ANWENDUNGSFELDER + "}");
        // The joined columns are wrapped in %replace so every CR/LF run is removed. %nopex stops
        // logback from appending stack traces, so each event stays on one line before the single
        // trailing newline.
        final String line = SapiUtils.delimit(elems, SapiConstants.TOP_LEVEL_DELIMITER);
        // Am Ende jeder Zeile kommt ein Newline-Zeichen
        final String pattern = "%nopex%replace("
                + line
                + "){'[\r\n]+', ''}\n";
        // The encoder is configured and started here, before EtemBaseFileAppender.start starts the
        // appender that writes through it.
        patternLayoutEncoder.setPattern(pattern);
        patternLayoutEncoder.setContext(this.context);
        patternLayoutEncoder.setCharset(charset);
        patternLayoutEncoder.start();

        setEncoder(patternLayoutEncoder);
    }

    @Override
    protected String getFileExtension() {
        return ".etemlog";
    }
}
