/*
 * Turns newline-separated rows of name, host, country, latitude and longitude into FlowServer
 * objects, skipping short rows and repeated hosts. Coordinates that are unparsable or out of range
 * become null. The country code is taken from one label of the host name.
 */
package org.strongswan.android.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Parses the server-list CSV feed into server records. */
public final class FlowServerCatalog {
    private FlowServerCatalog() {}

    public static List<FlowServer> parse(String csv) {
        List<FlowServer> result = new ArrayList<>();
        Set<String> hosts = new HashSet<>();
        if (csv == null) {
            return result;
        }
        // Converts CRLF and lone CR to LF, so text from any platform splits the same way.
        for (String line : csv.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            // The -1 limit keeps trailing empty fields, so "name,host," still has three fields.
            String[] fields = line.split(",", -1);
            if (fields.length < 2) {
                continue;
            }
            String name = fields[0].trim();
            String host = fields[1].trim();
            // Hosts are de-duplicated case-insensitively. The first row for a host wins and later
            // rows are dropped.
            if (host.isEmpty() || !hosts.add(host.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String country = fields.length >= 3 ? fields[2].trim() : "";
            Double latitude = parseCoordinate(fields, 3, -90.0, 90.0);
            Double longitude = parseCoordinate(fields, 4, -180.0, 180.0);
            result.add(new FlowServer(name.isEmpty() ? host : name, host, country,
                    deriveCountryCode(host), latitude, longitude));
        }
        return result;
    }

    private static Double parseCoordinate(String[] fields, int index, double min,
                                          double max) {
        if (fields.length <= index || fields[index].trim().isEmpty()) {
            return null;
        }
        try {
            double value = Double.parseDouble(fields[index].trim());
            return value >= min && value <= max ? value : null;
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    private static String deriveCountryCode(String host) {
        String[] parts = host.split("\\.");
        if (parts.length == 0) {
            return "";
        }
        // Example: "de.vpn.example" (3 labels) gives "DE", and "node.fr.vpn.example" (4 labels)
        // gives "FR". A host with no dots is upper-cased whole.
        String value = parts.length > 3 ? parts[1] : parts[0];
        return value.toUpperCase(Locale.ROOT);
    }
}
