package de.norrivia.etem.sapi;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

/**
 * Pattern Encoder für Logback, bevor der Eintrag nach Logback geschrieben wird fügt der Converter die Daten
 * aus LogFeld und der UDF-Map in das Pattern ein und erlaubt somit eine Ausgabe.
 */
public final class EtemPatternEncoder extends PatternLayoutEncoder {

    @Override
    public void start() {
        // Registers %etem before super.start() parses the pattern. The map is static, so the word
        // becomes known to every PatternLayout in this class loader.
        PatternLayout.defaultConverterMap.put("etem", EtemConverter.class.getName());
        super.start();
    }
}
