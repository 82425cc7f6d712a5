package org.strongswan.android.utils;

/**
 * An IPv4 or IPv6 network given as a literal address with an optional "/prefix". A plain address
 * counts as /32 or /128. Only literals are parsed, so no name is ever looked up.
 */
public class IPRange {
    /**
     * Network bytes with the host bits cleared: 4 for IPv4, 16 for IPv6.
     */
    private final byte[] network;
    private final int prefix;

    public IPRange(String cidr) {
        int slash = cidr.indexOf('/');
        String address = slash < 0 ? cidr : cidr.substring(0, slash);
        // An address containing any colon is parsed as IPv6; anything else is parsed as IPv4.
        byte[] bytes = address.indexOf(':') < 0 ? parseIPv4(address) : parseIPv6(address);
        int bits = bytes.length * 8;
        if (slash >= 0) {
            String length = cidr.substring(slash + 1);
            // The length must be one to three digits and no larger than the address size. The
            // digit check runs first, so parseInt never sees a sign or text; /33 on IPv4 is
            // refused.
            if (!length.matches("\\d{1,3}") || Integer.parseInt(length) > bits) {
                throw new IllegalArgumentException("Invalid prefix length: " + cidr);
            }
            bits = Integer.parseInt(length);
        }
        for (int i = 0; i < bytes.length; i++) {
            // kept is how many leading bits of byte i belong to the prefix, clamped to 0..8; for
            // /20 on IPv4 this gives 8, 8, 4, 0.
            int kept = Math.max(0, Math.min(8, bits - i * 8));
            // 0xff00 >> kept leaves ones in the top kept bits of the low byte. For example, kept 4
            // gives 0xff0, whose low byte 0xf0 keeps the high nibble; kept 0 gives 0, and kept 8
            // gives 0xff.
            bytes[i] &= (byte) (0xff00 >> kept);
        }
        this.network = bytes;
        this.prefix = bits;
    }

    public Integer getPrefix() {
        return prefix;
    }

    private static byte[] parseIPv4(String address) {
        // The -1 limit keeps empty trailing parts, so "1.2.3." gives four parts and fails on the
        // empty one instead of being read as three.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + address);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each part must be one to three decimal digits no larger than 255; signs, spaces and
            // 256 are refused.
            if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + address);
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    private static byte[] parseIPv6(String address) {
        // Splitting with -1 gives one part without '::' and two parts with one '::'. A second '::'
        // gives three or more parts and is refused; "::" alone gives two empty sides.
        String[] halves = address.split("::", -1);
        if (halves.length > 2) {
            throw new IllegalArgumentException("Invalid IPv6 address: " + address);
        }
        int[] head = groups(halves[0], address);
        int[] tail = halves.length == 2 ? groups(halves[1], address) : new int[0];
        // fill counts the zero groups that '::' stands for. With '::', at least one group must be
        // filled; without it, the groups must total exactly eight. For 2001:db8:: the head has two
        // groups, so fill is 6.
        int fill = 8 - head.length - tail.length;
        if (halves.length == 2 ? fill < 1 : fill != 0) {
            throw new IllegalArgumentException("Invalid IPv6 address: " + address);
        }
        byte[] bytes = new byte[16];
        for (int i = 0; i < head.length; i++) {
            // Head groups fill from byte 0, high byte first.
            bytes[2 * i] = (byte) (head[i] >> 8);
            bytes[2 * i + 1] = (byte) head[i];
        }
        for (int i = 0; i < tail.length; i++) {
            // Tail groups are right-aligned so the last one lands in bytes 14 and 15; for a
            // one-group tail, i=0 writes bytes 14 and 15.
            bytes[16 - 2 * (tail.length - i)] = (byte) (tail[i] >> 8);
            bytes[17 - 2 * (tail.length - i)] = (byte) tail[i];
        }
        return bytes;
    }

    /** The 16-bit groups of one side of "::"; a trailing IPv4 address gives two groups. */
    private static int[] groups(String text, String address) {
        // An empty side, as before a leading '::' or after a trailing one, has no groups.
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(":", -1);
        // Only the last part may be dotted; a dot anywhere else fails the hex pattern.
        boolean ipv4 = parts[parts.length - 1].contains(".");
        int[] result = new int[parts.length + (ipv4 ? 1 : 0)];
        for (int i = 0; i < parts.length; i++) {
            if (ipv4 && i == parts.length - 1) {
                byte[] v4 = parseIPv4(parts[i]);
                result[i] = (v4[0] & 0xff) << 8 | (v4[1] & 0xff);
                result[i + 1] = (v4[2] & 0xff) << 8 | (v4[3] & 0xff);
            } else if (parts[i].matches("[0-9a-fA-F]{1,4}")) {
                result[i] = Integer.parseInt(parts[i], 16);
            } else {
                throw new IllegalArgumentException("Invalid IPv6 address: " + address);
            }
        }
        return result;
    }

    /** The network address in canonical form (RFC 5952 for IPv6) and its prefix length. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (network.length == 4) {
            for (int i = 0; i < 4; i++) {
                text.append(i == 0 ? "" : ".").append(network[i] & 0xff);
            }
            return text.append('/').append(prefix).toString();
        }
        int[] groups = new int[8];
        // bestLength starts at 1, so only runs of two or more zero groups are compressed; a lone
        // zero group prints as 0.
        int bestStart = -1, bestLength = 1;
        for (int i = 0, run = 0; i < 8; i++) {
            groups[i] = (network[2 * i] & 0xff) << 8 | (network[2 * i + 1] & 0xff);
            run = groups[i] == 0 ? run + 1 : 0;
            // The strict > keeps the first of equal runs. For 1:0:0:2:0:0:3:4, the run at group 1
            // wins, giving 1::2:0:0:3:4.
            if (run > bestLength) {
                bestLength = run;
                bestStart = i - run + 1;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                text.append("::");
                // This skips the rest of the run; the loop's own increment then moves past the
                // run's last group.
                i += bestLength - 1;
                continue;
            }
            // A colon goes before each group except at the start and right after '::'. So
            // 2001:db8:0:0:0:0:0:0 prints as 2001:db8::, and ::1 starts with '::'.
            if (text.length() > 0 && text.charAt(text.length() - 1) != ':') {
                text.append(':');
            }
            // toHexString gives lower-case digits without leading zeros, so DB8 prints as db8.
            text.append(Integer.toHexString(groups[i]));
        }
        return text.append('/').append(prefix).toString();
    }
}
