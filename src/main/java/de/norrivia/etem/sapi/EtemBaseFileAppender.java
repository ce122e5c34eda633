/*
 * Rolling file appender whose start first has the subclass install its encoder, then builds a
 * size-and-time rolling policy from dir, prefix and size, and only then starts the underlying
 * appender. Subclasses supply the encoder and the file extension.
 */
package de.norrivia.etem.sapi;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

public abstract class EtemBaseFileAppender extends RollingFileAppender<ILoggingEvent> {

    private String dir = ".";
    private String size = "10 MB";
    private String prefix = "etem";

    public void setDir(final String dir) {
        this.dir = dir;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }


    @Override
    public void start() {
        setupCustomEncoder();
        final SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy =
                new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(this.context);
        rollingPolicy.setParent(this);
        // Putting the start time in milliseconds into the name keeps files from separate starts
        // apart. %d{yyyyMMdd} rolls daily, and %i numbers the parts cut at the size limit.
        rollingPolicy.setFileNamePattern(dir + "/" + prefix + "-%d{yyyyMMdd}" + "-"
                + System.currentTimeMillis() + "-%i" + getFileExtension());
        rollingPolicy.setMaxFileSize(FileSize.valueOf(size));
        setRollingPolicy(rollingPolicy);
        rollingPolicy.start();

        super.start();
    }

    protected abstract void setupCustomEncoder();

    protected abstract String getFileExtension();
}
