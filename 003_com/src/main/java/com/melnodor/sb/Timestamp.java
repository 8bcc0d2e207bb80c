package com.melnodor.sb;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * A point in time, or an interval, to the millisecond. As text, a point in time is
 * {@code yyyy-MM-dd HH:mm:ss.SSSZ} in the local time zone, and an interval its seconds, e.g.
 * {@code 1.500}; {@link #fromString(String)} reads both back.
 */
public final class Timestamp {

    /** The kind of a point in time. */
    public static final long TIMESTAMP_ABSOLUTE = 0;
    /** The kind of an interval. */
    public static final long TIMESTAMP_INTERVAL = 1;

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS][Z]");

    private final long msecs;
    private final boolean interval;

    private Timestamp(long msecs, boolean interval) {
        this.msecs = msecs;
        this.interval = interval;
    }

    /**
     * @param kind {@link #TIMESTAMP_ABSOLUTE} for milliseconds since the epoch, or
     *        {@link #TIMESTAMP_INTERVAL} for a length of time
     */
    public static Timestamp msecs(long kind, long msecs) {
        return new Timestamp(msecs, kind == TIMESTAMP_INTERVAL);
    }

    public long toMsecs() {
        return msecs;
    }

    public Date toDate() {
        return new Date(msecs);
    }

    public static Timestamp fromString(String text) throws StreamBaseException {
        String trimmed = text.trim();
        try {
            if (trimmed.matches("-?\\d+(\\.\\d*)?")) {
                return new Timestamp(Math.round(Double.parseDouble(trimmed) * 1000), true);
            }
            TemporalAccessor parsed = FORMAT.parse(trimmed);
            LocalDateTime local = LocalDateTime.from(parsed);
            Instant instant = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? local.atOffset(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))).toInstant()
                    : local.atZone(ZoneId.systemDefault()).toInstant();
            return new Timestamp(instant.toEpochMilli(), false);
        } catch (DateTimeParseException e) {
            throw new StreamBaseException("Cannot read a timestamp from \"" + text + "\"", e);
        }
    }

    @Override
    public String toString() {
        if (interval) {
            long abs = Math.abs(msecs);
            return (msecs < 0 ? "-" : "") + abs / 1000 + String.format(".%03d", abs % 1000);
        }
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(msecs), ZoneId.systemDefault()).format(FORMAT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && msecs == ((Timestamp) o).msecs && interval == ((Timestamp) o).interval;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(msecs) * 2 + (interval ? 1 : 0);
    }
}
