package de.norrivia.etem.sapi;

/**
 * Erzeugt {@link EtemLogger EtemLogger}.
 */
public final class EtemLoggerFactory {

    private EtemLoggerFactory() {
    }

    public static EtemLogger getLogger(Class<?> clazz) {
        // Each call builds a new logger; nothing is cached.
        return new EtemLogger(clazz);
    }

    /**
     * Hinweis: Nur für Logging über einen Wrapper verwenden!
     */
    public static EtemLogger getLogger(Class<?> clazz, String fqcn) {
        // fqcn must be the wrapper's class name so caller data skips the wrapper frames; null
        // throws NullPointerException.
        return new EtemLogger(clazz, fqcn);
    }
}
