/*
 * Unchecked exception thrown by EtemLogger when waiting for a location-aware logger exceeds the
 * init timeout.
 */
package de.norrivia.etem.sapi;

public class EtemSapiInitTimeout extends RuntimeException {
}
