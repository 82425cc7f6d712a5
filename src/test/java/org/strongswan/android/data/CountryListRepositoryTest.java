/*
 * Tests CountryListRepository with HTTPS routed to ApiStandIn, which is given a temporary folder
 * whose files are laid out by host and path. One test sets the features JSON and checks which
 * providers are enabled and which hosts are asked. Another writes one country's ranges in each
 * provider's format and expects all of them to give the same sorted, distinct list. A third checks
 * that bad country codes, bad entries and empty lists end in IOException.
 */
package org.strongswan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.strongswan.android.data.CountryListRepository.Provider;

import standin.ApiStandIn;

public class CountryListRepositoryTest {
    /**
     * Path under the temporary folder where ipverse files go, host first.
     */
    private static final String IPVERSE = "raw.githubusercontent.com/ipverse/country-ip-blocks/master/country/";
    /**
     * Every provider must give exactly this list: sorted, without duplicates, with host bits
     * cleared and IPv6 in lower case.
     */
    private static final List<String> EXPECTED = Arrays.asList("10.0.0.0/8", "192.0.2.0/24", "2001:db8::/32");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ApiStandIn standIn;

    @Before
    public void setUp() throws Exception {
        // A fresh ApiStandIn on a free port for each test, serving files from this test's folder.
        standIn = new ApiStandIn(0, null, null, folder.getRoot().toPath());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
    }

    @After
    public void tearDown() throws Exception {
        standIn.close();
    }

    @Test
    public void enabledProvidersFollowTheFlagsAndTheCachedHostComesFirst() {
        // ipverse and ipDeny are on, and ipLocate is off.
        standIn.features = "{\"ipLists\":{\"ipverse\":true,\"ipLocate\":false,\"ipDeny\":true}}";
        assertEquals(EnumSet.of(Provider.IPVERSE, Provider.IPDENY), CountryListRepository.loadEnabledProviders("api3.example"));
        // The given host is asked first and answers, so it is the only request.
        assertEquals(Arrays.asList("api3.example /vpn/windows/features.php"), standIn.requests);

        // JSON without ipLists enables nothing, and so does no features answer at all.
        standIn.features = "{\"other\":true}";
        assertTrue(CountryListRepository.loadEnabledProviders(null).isEmpty());
        standIn.features = null;
        assertTrue(CountryListRepository.loadEnabledProviders(null).isEmpty());
        // Counts the requests from all three calls together.
        assertEquals(9, standIn.requests.size());
    }

    @Test
    public void eachProviderGivesTheCountrysSortedDistinctRanges() throws Exception {
        write(IPVERSE + "de/aggregated.json",
                "{\"prefixes\":{\"ipv4\":[\"192.0.2.0/24\",\"10.1.2.3/8\",\"10.0.0.0/8\"],\"ipv6\":[\"2001:DB8::/32\"]}}");
        // ipDeny keeps IPv4 and IPv6 in separate files with one range per line, and the CRLF line
        // end and blank lines must not produce entries.
        write("www.ipdeny.com/ipblocks/data/aggregated/de-aggregated.zone", "192.0.2.0/24\r\n10.0.0.0/8\n");
        write("www.ipdeny.com/ipv6/ipaddresses/aggregated/de-aggregated.zone", "2001:db8::/32\n\n");
        // ipLocate ships one zipped CSV covering all countries.
        Path zip = folder.getRoot().toPath().resolve("media.githubusercontent.com/media/iplocate/ip-address-databases/main/ip-to-country/ip-to-country.csv.zip");
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // An empty README entry comes first, so the reader must pick the CSV entry rather than
            // the first one.
            out.putNextEntry(new ZipEntry("README.txt"));
            out.putNextEntry(new ZipEntry("ip-to-country.csv"));
            // A header row, a lower-case de and a quoted network must still match, while the FR
            // row must be left out.
            out.write(("network,continent_code,country_code\n10.0.0.0/8,EU,DE\n\"192.0.2.0/24\",EU,de\n"
                    + "198.51.100.0/24,EU,FR\n2001:db8::/32,EU,DE\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Provider provider : Provider.values()) {
            // The code is passed with spaces around it, so it must be trimmed and matched without
            // regard to case.
            assertEquals(provider.name(), EXPECTED, CountryListRepository.download(provider, " de "));
        }
    }

    @Test
    public void badCodesEntriesAndEmptyListsFail() throws Exception {
        // Codes of the wrong length, codes with a digit, and null all fail before any request, as
        // the check below confirms.
        for (String code : new String[] {"D", "DEU", "d1", null}) {
            assertThrows(IOException.class, () -> CountryListRepository.download(Provider.IPVERSE, code));
        }
        assertTrue(standIn.requests.isEmpty());

        // One bad entry fails the whole FR list, even though its other range is valid.
        write(IPVERSE + "fr/aggregated.json", "{\"prefixes\":{\"ipv4\":[\"192.0.2.0/24\",\"not-an-ip\"],\"ipv6\":[]}}");
        assertThrows(IOException.class, () -> CountryListRepository.download(Provider.IPVERSE, "FR"));
        // normalize on its own also rejects a prefix above 32 on IPv4.
        assertThrows(IOException.class, () -> CountryListRepository.normalize(Arrays.asList("10.0.0.0/8", "10.0.0.0/33")));

        write(IPVERSE + "it/aggregated.json", "{\"prefixes\":{\"ipv4\":[],\"ipv6\":[]}}");
        // The code is given in lower case, but the message names it as IT.
        IOException empty = assertThrows(IOException.class, () -> CountryListRepository.download(Provider.IPVERSE, "it"));
        assertEquals("The provider returned no routes for IT.", empty.getMessage());
    }

    private void write(String path, String text) throws IOException {
        // Files are placed under the folder by host and path, which is the layout ApiStandIn is
        // given as its root.
        Path file = folder.getRoot().toPath().resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
