package solrafen.frameworks.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a data size in bytes, parsed from and formatted with binary multiples of
 * 1024, using the units K, M, G, T and P (an optional trailing 'B' is accepted). Without a unit the
 * value is interpreted as the exact byte count. Units are case-insensitive, and "unlimited" stands
 * for {@link Long#MAX_VALUE}. A trailing parenthesized text is accepted and ignored. Fractional
 * values with a unit are truncated to whole bytes. The formatting methods are: 1) format() prints
 * the exact byte count, followed by a short form for sizes of 1 KB or more; 2) formatShort() prints
 * the value in the largest fitting unit with two decimals; 3) formatShortFixed() does the same in a
 * fixed-width format; 4) formatMinimal() prints the value in the largest unit that still shows the
 * exact size with two decimals. All units are formatted in US locale.
 *
 * @see java.text.DecimalFormat
 */
public class ByteSizeSpec
        implements Serializable {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;
    //............................................................................................
    /**
     * Constant term to indicate that a data size specification is unlimited.
     */
    public static final String UNLIMITED = "unlimited";
    /**
     * These are binary multiples: each unit is 1024 times the previous one, so PETA is
     * 1125899906842624, well within a long.
     */
    public static final long KILO = 1024;
    public static final long MEGA = 1024 * KILO;
    public static final long GIGA = 1024 * MEGA;
    public static final long TERA = 1024 * GIGA;
    public static final long PETA = 1024 * TERA;
    /**
     * US locale keeps '.' as the decimal point, which formatMinimal relies on when it reads its
     * own output back with Double.parseDouble.
     */
    private static final Locale LOCALE = Locale.US;
    //............................................................................................
    private final long m_ByteSize;
    //............................................................................................
    /**
     * Constructs a new byte size specifier with a size of zero bytes.
     */
    public ByteSizeSpec() {
        this(0);
    }
    //............................................................................................
    /**
     * Constructs a new byte size specifier with the given number of bytes.
     *
     * @param p_Size the size in bytes
     */
    public ByteSizeSpec(final long p_Size) {
        // Any long is accepted, including negative values; Long.MAX_VALUE formats as "unlimited".
        m_ByteSize = p_Size;
    }
    //............................................................................................
    /**
     * Constructs a new byte size specifier from a string of a (1024x) logarithmic size spec 'unit',
     * as described in {@link ByteSizeSpec}.
     *
     * @param p_Size the size as a string
     * @throws ParseException if the format is invalid
     */
    public ByteSizeSpec(final String p_Size)
            throws ParseException {
        // Null or blank text yields a size of zero rather than an error.
        this(parse(p_Size));
    }
    //............................................................................................
    /**
     * Obtains the  size in bytes.
     *
     * @return the number of byte
     */
    public long getSize() {
        return m_ByteSize;
    }
    //............................................................................................
    /**
     * Obtains the size as an int; if the long size is greater than Integer.MAX_VALUE,
     * then this method returns Integer.MAX_VALUE.
     *
     * @return the number of bytes
     */
    public int getSizeAsInt() {
        // Clamps only from above; for example, 3 GB gives 2147483647.
        if (m_ByteSize > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) m_ByteSize;
        }
    }
    //............................................................................................
    /**
     * Parses a logarithmic byte size spec 'unit', as described in {@link ByteSizeSpec}.
     *
     * @param p_ByteSizeSpec the spec to parse
     * @return the number of bytes described by the spec
     * @throws ParseException if the format is invalid
     */
    public static long parse(final String p_ByteSizeSpec)
            throws ParseException {
        long v_Size = 0;
        // Null, empty or whitespace-only input gives 0 without parsing.
        if ((p_ByteSizeSpec == null) || (p_ByteSizeSpec
            .trim()
            .length() == 0)) {
            return v_Size;
        }
        final String v_SizeSpec1 = p_ByteSizeSpec.trim();
        // All whitespace is removed, not just the ends, so "1 0 MB" parses like "10MB".
        final String v_SizeSpec = v_SizeSpec1.replaceAll("\\s", "");
        // Group 1 holds the integer digits. Group 2 is an optional ".00" and/or "B" with no unit.
        // Group 3 is a fraction before a unit, and group 4 is the unit. Group 5 is an ignored
        // parenthesized suffix. The lookahead requires at least one digit. "unlimited" is a
        // separate alternative and takes no suffix.
        final Pattern v_Pattern =
            Pattern.compile("unlimited|(?=.*[0-9])([0-9]*)" // leading integer part
                + "(?:((?:\\.0*+)?B?)" // the optional decimal point followed by '0' and/or
                // 'B'
                + "|" + "(?:(\\.[0-9]*)?([KMGTP](?:B)?)))?(\\(.*\\))?", // the optional fractional
                // part with its unit, and an optional parenthesized suffix
            Pattern.CASE_INSENSITIVE);
        final Matcher v_MatchSpec = v_Pattern.matcher(v_SizeSpec);
        // matches requires the whole string to fit; any leftover text leads to a ParseException.
        if (v_MatchSpec.matches()) {
            if (UNLIMITED.equalsIgnoreCase(v_SizeSpec)) {
                return Long.MAX_VALUE;
            }
            final StringBuffer v_IntPart = new StringBuffer();
            // Group 1 may be empty, as in ".5K"; the fraction alone still parses, giving 512.
            if ((v_MatchSpec.group(1) != null) && (v_MatchSpec
                .group(1)
                .length() > 0)) {
                v_IntPart.append(v_MatchSpec.group(1));
            }
            // Group 2 is present, possibly empty, whenever no unit letter follows: "100", "100B"
            // and "1.00B" give 100, 100 and 1. A fraction without a unit, such as "1.5B", does not
            // match. A digit string beyond Long.MAX_VALUE makes parseLong throw
            // NumberFormatException, not ParseException.
            if (v_MatchSpec.group(2) != null) {
                // no fraction and no unit: the exact byte count
                final long r = Long.parseLong(v_IntPart.toString());
                return r;
            }
            // With a unit, the digits and fraction are joined for Double parsing, e.g. "1" and
            // ".5" become "1.5".
            if (v_MatchSpec.group(3) != null) { // real fraction value
                v_IntPart.append(v_MatchSpec.group(3));
            }
            String v_Unit = "b";
            long toBytesFactor = 1;
            if (v_MatchSpec.group(4) != null) {
                v_Unit = v_MatchSpec.group(4);
                v_Unit = v_Unit.toLowerCase(LOCALE);
                // K, M, G, T and P are binary multiples of 1024
                switch (v_Unit.charAt(0)) {
                case 'k':
                    toBytesFactor = KILO;
                    break;
                case 'm':
                    toBytesFactor = MEGA;
                    break;
                case 'g':
                    toBytesFactor = GIGA;
                    break;
                case 't':
                    toBytesFactor = TERA;
                    break;
                case 'p':
                    toBytesFactor = PETA;
                    break;
                default:
                    /* impossible to reach */
                }
            }
            // The double product is truncated toward zero: "1.5K" gives 1536 and "1.001K" gives
            // 1025. A product beyond the long range becomes Long.MAX_VALUE under Java's narrowing
            // rules.
            v_Size = (long) (toBytesFactor * Double.parseDouble(v_IntPart.toString()));
        } else {
            // The reported text has its whitespace removed, and the error offset is always 0.
            throw new ParseException("Invalid byte size spec [" + v_SizeSpec + "]", 0);
        }
        return v_Size;
    }
    //............................................................................................
    /**
     * Formats the given size as a string, showing the numeric value both in raw-atomic-bytes, and as
     * a fractional logarithmic value. This format is suitable for use in all log messages.
     *
     * @param p_Size the byte size to format
     * @return the formatted string representation of the specified size
     * @see #formatShort(long)
     */
    public static String format(final long p_Size) {
        // Mirrors parse, so "unlimited" round-trips through format and parse.
        if (p_Size == Long.MAX_VALUE) { // correctly handle unlimited special case
            return UNLIMITED;
        }
        final String v_ByteSizeStr = Long.toString(p_Size) + " B";
        // Negative sizes also take this branch and print as plain bytes.
        if (p_Size < KILO) {
            return v_ByteSizeStr;
        }
        // For example, 1536 gives "1536 B (1.50 KB)".
        return v_ByteSizeStr + " (" + formatShort(p_Size) + ")";
    }
    //............................................................................................
    /**
     * Formats the given size as a string, showing the numeric value as a fractional logarithmic
     * value, with exactly two decimal places. This format is suitable for use in 'rate per second'
     * formatting.
     *
     * @param p_Size the byte size to format
     * @return the formatted string representation of the specified size
     * @see #format(long)
     */
    public static String formatShort(final long p_Size) {
        if (p_Size == Long.MAX_VALUE) { // correctly handle unlimited special case
            return UNLIMITED;
        }
        if (p_Size < KILO) {
            return Long.toString(p_Size) + " B";
        } else if (p_Size < MEGA) {
            // Values are rounded to two decimals, so a size just below a boundary shows as the
            // full next unit: 1048575 gives "1024.00 KB".
            return String.format(LOCALE, "%.2f KB", (p_Size / (double) KILO));
        } else if (p_Size < GIGA) {
            return String.format(LOCALE, "%.2f MB", (p_Size / (double) MEGA));
        } else if (p_Size < TERA) {
            return String.format(LOCALE, "%.2f GB", (p_Size / (double) GIGA));
        } else if (p_Size < PETA) {
            return String.format(LOCALE, "%.2f TB", (p_Size / (double) TERA));
        } else {
            return String.format(LOCALE, "%.2f PB", (p_Size / (double) PETA));
        }
    }
    //............................................................................................
    /**
     * Formats the given size as a string, showing the numeric value as a fractional logarithmic
     * value, with exactly two decimal places. This format is for use in fixed-length display only.
     *
     * @param p_Size the byte size to format
     * @return the formatted string representation of the specified size
     * @see #format(long)
     */
    public static String formatShortFixed(final long p_Size) {
        if (p_Size == Long.MAX_VALUE) { // correctly handle unlimited special case
            // The trailing space keeps this ten characters wide, like the other branches. "%4d
            // B" and "%7.2f KB" both yield ten characters for values that fit the width.
            return "unlimited ";
        }
        if (p_Size < KILO) {
            return String.format(LOCALE, "%4d     B", p_Size);
        } else if (p_Size < MEGA) {
            return String.format(LOCALE, "%7.2f KB", (p_Size / (double) KILO));
        } else if (p_Size < GIGA) {
            return String.format(LOCALE, "%7.2f MB", (p_Size / (double) MEGA));
        } else if (p_Size < TERA) {
            return String.format(LOCALE, "%7.2f GB", (p_Size / (double) GIGA));
        } else if (p_Size < PETA) {
            return String.format(LOCALE, "%7.2f TB", (p_Size / (double) TERA));
        } else {
            return String.format(LOCALE, "%7.2f PB", (p_Size / (double) PETA));
        }
    }
    //............................................................................................
    /**
     * Formats the given size as a string, using the largest unit in which the value with two
     * decimal places still represents the exact byte count.
     *
     * @param p_Size the byte size to format
     * @return the formatted string representation of the specified size
     * @see #format(long)
     */
    public static String formatMinimal(final long p_Size) {
        if (p_Size == Long.MAX_VALUE) { // correctly handle unlimited special case
            return UNLIMITED;
        }
        if (p_Size < KILO) {
            // for nice presentation in the common case, special case < 1KB
            return Long.toString(p_Size) + " B";
        }
        long r = 1;
        // r is the largest unit accepted so far; the loop stops at PETA, so r * KILO never exceeds
        // PETA.
        while ((r < PETA) && (p_Size >= (r * KILO))) {
            final long next = r * KILO;
            String formatted = String.format(LOCALE, "%.2f", (p_Size / (double) next));
            // A unit is kept only if its two-decimal text, scaled back, equals the exact size. For
            // 1536, "1.50" scales back to 1536, so KB is kept. For 1025, "1.00" scales back to
            // 1024, so bytes are used.
            long reparsed = (long) (next * Double.parseDouble(formatted));
            // stop at the last unit whose two-decimal value reproduces the exact size
            if (reparsed != p_Size) {
                // e.g. 1.001 MiB
                break;
            }
            r = next;
        }
        // Still 1 when not even KB reproduced the size exactly.
        if (r == 1) {
            return Long.toString(p_Size) + " B";
        } else if (r == KILO) {
            return String.format(LOCALE, "%.2f KB", (p_Size / (double) KILO));
        } else if (r == MEGA) {
            return String.format(LOCALE, "%.2f MB", (p_Size / (double) MEGA));
        } else if (r == GIGA) {
            return String.format(LOCALE, "%.2f GB", (p_Size / (double) GIGA));
        } else if (r == TERA) {
            return String.format(LOCALE, "%.2f TB", (p_Size / (double) TERA));
        } else {
            return String.format(LOCALE, "%.2f PB", (p_Size / (double) PETA));
        }
    }
    //............................................................................................
    @Override
    public String toString() {
        return format(m_ByteSize);
    }
    //............................................................................................
    /**
     * Returns a string representation of this specification, formatted using
     * {@link #formatShort(long)}.
     *
     * @see #formatShort(long)
     */
    public String toShortString() {
        return formatShort(m_ByteSize);
    }
    //............................................................................................
    /**
     * Returns a string representation of this specification, formatted using
     * {@link #formatMinimal(long)}.
     *
     * @see #formatMinimal(long)
     */
    public String toMinimalString() {
        return formatMinimal(m_ByteSize);
    }
    //............................................................................................
    /**
     * Copies the given instance.
     *
     * @param p_Size the specification instance to copy
     * @return a copy of the specification, or null if it is null
     */
    public static ByteSizeSpec clone(final ByteSizeSpec p_Size) {
        if (p_Size == null) {
            return null;
        }
        // A new instance with the same size; the argument is left untouched.
        return new ByteSizeSpec(p_Size.getSize());
    }
    //............................................................................................
    /**
     * Converts a specification to a string using {@link #toString()}.
     *
     * @param p_Spec the specification to format, can be null
     * @return the formatted specification, or the string "null" if the specification is null.
     */
    public static String toString(final ByteSizeSpec p_Spec) {
        if (p_Spec == null) {
            // The literal text "null", not a null reference.
            return "null";
        } else {
            return p_Spec.toString();
        }
    }
    //............................................................................................
    /**
     * Converts a string to a specification.
     *
     * @throws ParseException if the string is invalid
     */
    public static ByteSizeSpec fromString(final String p_Spec)
            throws ParseException {
        return new ByteSizeSpec(p_Spec);
    }
    //............................................................................................
}
