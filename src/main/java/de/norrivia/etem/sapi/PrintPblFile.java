/*
 * Reads a protocol-buffer log file named by the single argument and prints each entry on the
 * console as one line in the ETEM standard format. main tells the two file layouts apart by
 * comparing the first bytes with SapiConstants.BINARY_FILE_HEADER. On a match, the entries follow
 * as blocks read by DelimitedInput.readBlock. Otherwise the stream is rewound to its start and
 * read as length-delimited messages. toEtemFormat turns each entry into a 13-field line, and
 * formatAnwendungsfelder builds the last field from the entry's data list.
 */
package de.norrivia.etem.sapi;

import de.norrivia.etem.protoc.EtemProtobuf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Liest Binäre Logdateien ein und gibt sie auf der
 * Konsole in ETEM Standard Format zurück
 *
 */
public class PrintPblFile {

  public static void main(String[] args) {
    // Any argument count other than exactly one ends the process with exit code -1 before a file
    // is opened.
    if (args.length != 1) {
      System.err.println("Es muss exakt ein Parameter übergeben werden. Dieser Parameter muss ein Logfile im Protocol-Buffer Format sein.");
      // abort
      System.exit(-1);
    }
    try (BufferedInputStream is = new BufferedInputStream(Files.newInputStream(Paths.get(args[0])))) {
      byte[] binaryHeader = SapiConstants.BINARY_FILE_HEADER;
      // Erkennug eines Binary Files. Rückspulen auf 0, falls es sich nicht um ein Binary File handelt
      is.mark(binaryHeader.length);
      byte[] startOfFile = new byte[binaryHeader.length];
      int num = is.read(startOfFile);
      // For an empty file read returns -1, so the message then shows -1.
      if (num < binaryHeader.length) {
        throw new IOException("Datei zu klein: " + num);
      }
      if (Arrays.equals(startOfFile, binaryHeader)) {
        // Blockformat
        byte[] block;
        // The header bytes are already consumed, so the first block starts right after them;
        // readBlock returns null at the end of the stream.
        while ((block = DelimitedInput.readBlock(is)) != null) {
          System.out.println(toEtemFormat(EtemProtobuf.Logeintraege.Logeintrag.parseFrom(block)));
        }
      } else {
        // Delimited Format
        is.reset();
        EtemProtobuf.Logeintraege.Logeintrag logeintrag = EtemProtobuf.Logeintraege.Logeintrag.parseDelimitedFrom(is);
        while (logeintrag != null) {
          System.out.println(toEtemFormat(logeintrag));
          logeintrag = EtemProtobuf.Logeintraege.Logeintrag.parseDelimitedFrom(is);
        }
      }

    } catch (IOException | DelimitedInput.InvalidBlockException e) {
      // Read errors are only printed to stderr, and lines printed before the failure stay on the
      // console.
      System.err.println("Fehler beim Lesen der Datei: " + e.toString());
    }
  }

  private static String toEtemFormat(EtemProtobuf.Logeintraege.Logeintrag logeintrag) {
    // Loglevel and Anwendung are numeric (%d), and field 10 is always the literal 0.
    List<String> elems = Arrays.asList(
        "%s", // 1 Datum
        "%s", // 2 Uhrzeit
        "%s", // 3 Millisekunden
        "%s", // 4 server
        "%s", // 5 Container
        "%s", // 6 Programm
        "%s", // 7 Methode
        "%s", // 8 Benutzer
        "%d", // 9 Loglevel
        "0",  // 10 Nachrichtinterpreter
        "%d", // 11 Anwendung
        "%s", // 12 Ticketnummer
        "%s"  // 13 Anwendungsfelder
    );
    // delimit places the delimiter before the first field and after every field, so each line
    // starts and ends with TOP_LEVEL_DELIMITER.
    String line = SapiUtils.delimit(elems, SapiConstants.TOP_LEVEL_DELIMITER);
    // The timestamp is taken as milliseconds since the epoch and formatted in the JVM's default
    // time zone.
    Date date = new Date(logeintrag.getTimestamp());
    return String.format(
        line,
        new SimpleDateFormat("dd.MM.yyyy").format(date),
        new SimpleDateFormat("HH:mm:ss").format(date),
        new SimpleDateFormat("SSS").format(date),
        cleanupString(logeintrag.getServer()),
        cleanupString(logeintrag.getContainername()),
        cleanupString(logeintrag.getProgramm()),
        cleanupString(logeintrag.getMethode()),
        cleanupString(logeintrag.getBenutzer()),
        logeintrag.getLoglevel(),
        logeintrag.getAnwendung(),
        cleanupString(logeintrag.getTicketnr()),
        formatAnwendungsfelder(logeintrag)
    );
  }

  private static String formatAnwendungsfelder(EtemProtobuf.Logeintraege.Logeintrag logeintrag) {
    List<String> fields = new ArrayList<>();
    for (EtemProtobuf.Logeintraege.Logeintrag.LogDaten daten : logeintrag.getDatenList()
    ) {
      // Only the value is cleaned and quoted; the name is written as it is.
      fields.add(String.format("%s=%s", daten.getName(), cleanupString(daten.getName(), daten.getWert())));
    }
    return SapiUtils.delimit(fields, SapiConstants.SUB_LEVEL_DELIMITER);
  }

  private static String cleanupString(String name, String value) {
    // For the exception key, tabs and runs of line breaks become single spaces, so "a\r\nb"
    // becomes "a b". Other values just lose their line breaks, giving "ab".
    if (name.equalsIgnoreCase(SapiConstants.EXCEPTION_UDF_KEY)) {
      value = value.replaceAll("\t|[\r\n]+", " ");
    } else {
      value = value.replaceAll("[\r\n]", "");
    }
    return SapiUtils.quote(value);
  }

  private static String cleanupString(String value) {
    // The empty name never matches the exception key, so top-level fields always get the plain
    // line-break removal.
    return cleanupString("", value);
  }

}
