/*
 * Checks that FlowServerCatalog.parse reads rows of name, host, country, latitude and longitude.
 * It must skip rows without a host, keep only the first row per host regardless of case, derive
 * the country code and flag file from the country, leave invalid coordinates null, and return an
 * empty list for null.
 */
package org.strongswan.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class FlowServerCatalogTest {
    @Test
    public void parsesRowsKeepingTheFirstOfEachHost() {
        List<FlowServer> servers = FlowServerCatalog.parse("Berlin,a.de.example.net,Germany,52.5,13.4\r\n"
                + ",fr.example.net,France,91,abc\n"
                + "again,A.DE.example.net,Germany\n"
                + "no host,\n"
                + "lonely\n");
        // Only Berlin and fr.example.net remain: A.DE repeats a host, the last two rows have no
        // host, and the nameless row takes its host as its name.
        assertEquals(2, servers.size());
        FlowServer berlin = servers.get(0);
        assertEquals("DE", berlin.getCountryCode());
        assertEquals(52.5, berlin.getLatitude(), 0);
        assertEquals("Germany.png", berlin.getFlagAssetName());
        FlowServer paris = servers.get(1);
        assertEquals("fr.example.net", paris.getName());
        assertEquals("FR", paris.getCountryCode());
        assertNull(paris.getLatitude());
        assertNull(paris.getLongitude());
        assertTrue(FlowServerCatalog.parse(null).isEmpty());
    }
}
