package de.norrivia.etem.sapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Ermittlung der aktuellen Version des SAPI Loggers
 *
 */
public class SapiVersion {

    // keine Instanzen
    private SapiVersion() {

    }

    /**
     * Die aktuelle Version des SAPI Logger
     *
     * @return Versionsnummer als String.
     * @throws IOException wenn die Versionsdatei nicht gelesen werden konnte.
     * @see Properties#getProperty(String)
     */
    public static String getVersion() throws IOException {
        // Returns null if the key is missing, unlike getBuildDate.
        return readVersionProperties().getProperty("project-version");
    }

    /**
     * Die aktuelle Build Nummer des SAPI Logger
     *
     * @return Build Nummer als String.
     * @throws IOException wenn die Versionsdatei nicht gelesen werden konnte.
     * @see Properties#getProperty(String)
     */
    public static String getBuildNumber() throws IOException {
        return readVersionProperties().getProperty("build-number");
    }

    /**
     * Das aktuelle Build Datum des SAPI Logger, wie es in den Jar geschrieben wurde
     *
     * @return Build-Timestamp als String, oder "unbekannt", falls nicht vorhanden.
     * @throws IOException wenn die Versionsdatei nicht gelesen werden konnte.
     * @see Properties#getProperty(String)
     */
    public static String getBuildDate() throws IOException{
        // Falls back to "unbekannt" when the key is missing.
        String tsString = readVersionProperties().getProperty("build-timestamp");
        if (tsString!= null) {
            return tsString;
        }
        return SapiConstants.UNKOWN;
    }

    /**
     * Reads the file again on every call; nothing is cached.
     */
    private static Properties readVersionProperties() throws IOException {
        Properties properties = new Properties();
        // Uses the context class loader, so the resource is looked up through the calling thread's
        // loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = classLoader.getResourceAsStream("sapi-version.properties")) {
            properties.load(in);
        }
        return properties;
    }
}
