/*
 * Binary appender writing .pbl files whose records are length-delimited protobuf blocks from
 * EtemProtocEncoder.
 */
package de.norrivia.etem.sapi;

public final class EtemProtocFileAppender extends EtemBaseFileAppender {

    @Override
    protected void setupCustomEncoder() {
        final EtemProtocEncoder encoder = new EtemProtocEncoder();
        encoder.setContext(context);
        encoder.start();

        setEncoder(encoder);
    }

    @Override
    protected String getFileExtension() {
        return ".pbl";
    }
}
