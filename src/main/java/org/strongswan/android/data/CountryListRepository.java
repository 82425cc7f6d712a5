/*
 * Downloads a country's IP block list from one of three providers and turns it into a sorted,
 * de-duplicated list of CIDR strings. loadEnabledProviders asks the feature endpoints which
 * providers are switched on, decrypting each reply with decryptFeaturePayload. download checks the
 * country code and passes it to the matching provider method. Each provider method fetches through
 * getBytes and finishes with normalize. The IPLocate archive is kept in a static field after its
 * first download, so later countries reuse the same bytes.
 */
package org.strongswan.android.data;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.strongswan.android.utils.IPRange;

public class CountryListRepository {
    /**
     * Cap on any single HTTP body, 64 MiB. getBytes checks it against the declared Content-Length
     * and against the bytes actually read.
     */
    public static final int MAX_DOWNLOAD_BYTES = 64 * 1024 * 1024;
    /**
     * Cap on the IPLocate CSV, 256 MiB. It is checked against the zip entry's declared size and
     * against the running character count of parsed lines.
     */
    private static final int MAX_CSV_BYTES = 256 * 1024 * 1024;
    private static final String FEATURES_KEY = "FEATURES_KEY_PLACEHOLDER_0000000";
    private static final String[] HOSTS = {"api1.example", "api2.example", "api3.example", "203.0.113.10", "203.0.113.11", "203.0.113.12", "203.0.113.13"};
    /**
     * Filled under the class lock on first use and never cleared, so it lives for the rest of the
     * process.
     */
    private static byte[] sIpLocateArchive;
    public enum Provider { IPVERSE, IPLOCATE, IPDENY }

    public static Set<Provider> loadEnabledProviders(String cachedHost) {
        ArrayList<String> hosts = new ArrayList<>();
        // The cached host is tried first. The loop below appends the built-in hosts and skips one
        // equal to it, so no host is tried twice.
        if (cachedHost != null && !cachedHost.isEmpty()) hosts.add(cachedHost);
        for (String host : HOSTS) if (!hosts.contains(host)) hosts.add(host);
        // Any failure on a host (network, HTTP status, Base64, decryption or JSON) moves on to the
        // next host. The empty set at the end is returned only when every host fails.
        for (String host : hosts) {
            try {
                String response = new String(getBytes("https://" + host + "/vpn/windows/features.php"), StandardCharsets.UTF_8).trim();
                JSONObject features = new JSONObject(decryptFeaturePayload(response));
                JSONObject lists = features.optJSONObject("ipLists");
                // A decrypted payload without "ipLists" ends the search with an empty set instead
                // of trying the next host.
                if (lists == null) return Collections.emptySet();
                Set<Provider> result = new HashSet<>();
                if (lists.optBoolean("ipverse")) result.add(Provider.IPVERSE);
                if (lists.optBoolean("ipLocate")) result.add(Provider.IPLOCATE);
                if (lists.optBoolean("ipDeny")) result.add(Provider.IPDENY);
                return result;
            } catch (Exception ignored) {}
        }
        return Collections.emptySet();
    }

    public static List<String> download(Provider provider, String country) throws IOException {
        // Example: " de " becomes "DE". Null becomes "" and then fails the two-letter check below.
        country = country == null ? "" : country.trim().toUpperCase(Locale.US);
        if (!country.matches("[A-Z]{2}")) throw new IOException("A two-letter ISO country code is required.");
        List<String> result;
        switch (provider) {
            case IPVERSE: result = downloadIpverse(country); break;
            case IPLOCATE: result = downloadIpLocate(country); break;
            case IPDENY: result = downloadIpDeny(country); break;
            default: throw new IOException("Unknown block-list provider.");
        }
        // An empty list is treated as an error, so callers never receive zero routes.
        if (result.isEmpty()) throw new IOException("The provider returned no routes for " + country + ".");
        return result;
    }

    private static List<String> downloadIpverse(String country) throws IOException {
        try {
            JSONObject prefixes = new JSONObject(new String(getBytes("https://raw.githubusercontent.com/ipverse/country-ip-blocks/master/country/" + country.toLowerCase(Locale.US) + "/aggregated.json"), StandardCharsets.UTF_8)).getJSONObject("prefixes");
            ArrayList<String> result = new ArrayList<>();
            // Both families must be present. A missing array throws, and the catch below reports
            // it as an invalid ipverse response.
            for (String family : new String[] {"ipv4", "ipv6"}) for (int i = 0; i < prefixes.optJSONArray(family).length(); i++) result.add(prefixes.getJSONArray(family).getString(i));
            return normalize(result);
        } catch (Exception e) { throw new IOException("Invalid ipverse response.", e); }
    }

    private static List<String> downloadIpLocate(String country) throws IOException {
        synchronized (CountryListRepository.class) {
            // Checked and filled under the class lock, so concurrent callers download the archive
            // only once.
            if (sIpLocateArchive == null) sIpLocateArchive = getBytes("https://media.githubusercontent.com/media/iplocate/ip-address-databases/main/ip-to-country/ip-to-country.csv.zip");
        }
        ArrayList<String> result = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sIpLocateArchive))) {
            ZipEntry entry;
            // Skips entries until the first one whose name ends in .csv. Other files in the
            // archive are ignored.
            while ((entry = zip.getNextEntry()) != null && !entry.getName().toLowerCase(Locale.US).endsWith(".csv")) { }
            if (entry == null) throw new IOException("The IPLocate archive did not contain a CSV database.");
            // getSize() is -1 when the zip header records no size, so this catches only declared
            // sizes. The running count below covers the rest.
            if (entry.getSize() > MAX_CSV_BYTES) throw new IOException("The IPLocate database is too large.");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8))) {
                String line;
                long parsed = 0;
                while ((line = reader.readLine()) != null) {
                    // Counts characters, not bytes, and leaves out line terminators.
                    parsed += line.length();
                    if (parsed > MAX_CSV_BYTES) throw new IOException("The IPLocate database is too large.");
                    List<String> columns = csv(line, 3);
                    // Column 0 is taken as the network and column 2 as the country code, compared
                    // case-insensitively. Lines with fewer columns are skipped.
                    if (columns.size() >= 3 && country.equalsIgnoreCase(columns.get(2))) result.add(columns.get(0));
                }
            }
        }
        return normalize(result);
    }

    private static List<String> downloadIpDeny(String country) throws IOException {
        String lower = country.toLowerCase(Locale.US);
        String ipv4 = new String(getBytes("https://www.ipdeny.com/ipblocks/data/aggregated/" + lower + "-aggregated.zone"), StandardCharsets.UTF_8);
        // Pauses between the IPv4 and IPv6 requests to the same site. An interrupt restores the
        // thread's interrupt flag and aborts the download.
        try { Thread.sleep(600); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Download cancelled.", e); }
        String ipv6 = new String(getBytes("https://www.ipdeny.com/ipv6/ipaddresses/aggregated/" + lower + "-aggregated.zone"), StandardCharsets.UTF_8);
        // The joining newline keeps the last IPv4 line apart from the first IPv6 line. Blank lines
        // from either file are dropped in normalize.
        return normalize(Arrays.asList((ipv4 + "\n" + ipv6).split("\\r?\\n")));
    }

    /**
     * A single unparsable entry fails the whole list. Duplicates are detected on IPRange's string
     * form, so different spellings of the same network collapse to one entry.
     */
    public static List<String> normalize(List<String> input) throws IOException {
        HashSet<String> unique = new HashSet<>();
        for (String value : input) {
            if (value == null || value.trim().isEmpty()) continue;
            try {
                IPRange range = new IPRange(value.trim());
                // Entries without a prefix length are rejected, so a bare address fails the list.
                if (range.getPrefix() == null) throw new IllegalArgumentException("CIDR required");
                unique.add(range.toString());
            } catch (Exception e) { throw new IOException("Invalid address in downloaded list: " + value, e); }
        }
        ArrayList<String> result = new ArrayList<>(unique);
        // Case-insensitive order sorts IPv6 hex digits the same way whether they are written in
        // upper or lower case.
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    private static byte[] getBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(120000); connection.setReadTimeout(120000);
        connection.setRequestProperty("User-Agent", "ExampleApp-Android/2.31");
        try {
            // Any status outside 200 to 299 fails, with the status code in the message.
            if (connection.getResponseCode() < 200 || 300 <= connection.getResponseCode()) throw new IOException("HTTP " + connection.getResponseCode());
            if (connection.getContentLength() > MAX_DOWNLOAD_BYTES) throw new IOException("The block-list download is too large.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        // Enforce the size limit while reading, since Content-Length may be missing.
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            // Example: with 100 bytes of room left and a read of 8192 bytes, 8192 > 100, so the
            // download stops before it exceeds 64 MiB.
            if (count > MAX_DOWNLOAD_BYTES - output.size()) throw new IOException("The block-list download is too large.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    private static String decryptFeaturePayload(String payload) throws GeneralSecurityException {
        byte[] encrypted = Base64.decode(payload, Base64.DEFAULT);
        // The first 16 bytes are the CBC IV and the rest is ciphertext, so at least one byte must
        // follow the IV.
        if (encrypted.length <= 16) throw new GeneralSecurityException("Invalid feature response.");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the ASCII bytes of FEATURES_KEY, and their count sets the AES key size.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(FEATURES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(encrypted, 0, 16));
        return new String(cipher.doFinal(encrypted, 16, encrypted.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * Splits one CSV line into at most the given number of values and stops reading once that many
     * are collected. Quotes toggle a quoted state in which commas are kept, and a doubled quote
     * inside quotes yields one literal quote. Example with fields 3: a,b,"c,d",e gives "a", "b"
     * and "c,d", and e is never read.
     */
    private static List<String> csv(String line, int fields) {
        ArrayList<String> result = new ArrayList<>(); StringBuilder value = new StringBuilder(); boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { value.append(c); i++; }
            else if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) { result.add(value.toString()); value.setLength(0); if (result.size() >= fields) return result; }
            else value.append(c);
        }
        // The last value has no trailing comma, so it is added here. An empty line yields one
        // empty value.
        result.add(value.toString()); return result;
    }
}
