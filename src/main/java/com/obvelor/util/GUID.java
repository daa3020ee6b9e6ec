package com.obvelor.util;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A 128 bit globally unique id. A time based id puts the creation time (with a counter that keeps
 * ids made in the same millisecond apart) in the high bits and a random id of this JVM in the low
 * bits; a random id is random throughout. The string form is alphanumeric (base 36, 26
 * characters); {@link #toHexString()} gives 32 hex digits.
 */
public final class GUID implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How the bits of an id are made. */
    public enum Type {
        /** creation time and the id of this JVM */
        TIME,
        /** random */
        RANDOM
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** the id of this JVM, the low bits of every time based id */
    private static final long NODE = RANDOM.nextLong();

    /** the high bits of the last time based id: millis shifted left 20, plus a counter */
    private static final AtomicLong LAST_TIME = new AtomicLong();

    /**
     * 13 base 36 digits hold any unsigned 64 bit value: 36^12 is about 4.7e18, below 2^64 (about
     * 1.8e19), while 36^13 is about 1.7e20.
     */
    private static final int BASE36_LONG_DIGITS = 13;

    private final long mostSigBits;
    private final long leastSigBits;

    /** A time based id. */
    public GUID() {
        this(Type.TIME);
    }

    public GUID(Type type) {
        if (type == Type.RANDOM) {
            mostSigBits = RANDOM.nextLong();
            leastSigBits = RANDOM.nextLong();
        } else {
            // The low 20 bits are a counter, allowing 1,048,576 ids per millisecond before the
            // value runs into the next millisecond's stamp.
            long stamp = System.currentTimeMillis() << 20;
            long last;
            long next;
            // The compare-and-set loop makes each time based id strictly greater than the last one
            // made in this JVM, across threads and even if the clock goes back.
            do {
                last = LAST_TIME.get();
                next = stamp > last ? stamp : last + 1;
            } while (!LAST_TIME.compareAndSet(last, next));
            mostSigBits = next;
            leastSigBits = NODE;
        }
    }

    /** @return the string form of a new time based id */
    public static String newGUID() {
        return new GUID().toString();
    }

    /** @return the hex form of a new time based id */
    public static String newGUIDHex() {
        return new GUID().toHexString();
    }

    public long getMostSignificantBits() {
        return mostSigBits;
    }

    public long getLeastSignificantBits() {
        return leastSigBits;
    }

    /** @return 32 upper case hex digits */
    public String toHexString() {
        return pad(Long.toHexString(mostSigBits), 16) + pad(Long.toHexString(leastSigBits), 16);
    }

    /** @return 26 upper case base 36 digits */
    @Override
    public String toString() {
        // Unsigned, so negative halves give digits rather than a minus sign. Each half is padded,
        // so the string is always 26 characters.
        return pad(Long.toUnsignedString(mostSigBits, 36), BASE36_LONG_DIGITS)
                + pad(Long.toUnsignedString(leastSigBits, 36), BASE36_LONG_DIGITS);
    }

    private static String pad(String digits, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = digits.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(digits.toUpperCase()).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GUID)) {
            return false;
        }
        GUID g = (GUID) o;
        return mostSigBits == g.mostSigBits && leastSigBits == g.leastSigBits;
    }

    @Override
    public int hashCode() {
        // Folds all 128 bits into 32, consistent with equals.
        long x = mostSigBits ^ leastSigBits;
        return (int) (x >> 32) ^ (int) x;
    }
}
