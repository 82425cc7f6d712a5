package org.strongswan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class IPRangeTest {
    @Test
    public void givesTheCanonicalNetworkAndPrefix() {
        assertEquals("10.0.0.0/8", new IPRange("10.1.2.3/8").toString());
        assertEquals("192.0.2.1/32", new IPRange("192.0.2.1").toString());
        assertEquals(Integer.valueOf(128), new IPRange("2001:DB8::1").getPrefix());
        assertEquals("2001:db8::1/128", new IPRange("2001:0db8:0000:0000:0000:0000:0000:0001").toString());
        assertEquals("2001:db8:0:1::/64", new IPRange("2001:db8:0:1:ff::/64").toString());
        assertEquals("2001:0:0:1::1/128", new IPRange("2001:0:0:1:0:0:0:1").toString());
        assertEquals("::ffff:c000:200/120", new IPRange("::ffff:192.0.2.9/120").toString());
        assertEquals("::/0", new IPRange("1::/0").toString());
    }

    @Test
    public void rejectsAnythingButALiteral() {
        for (String text : new String[] {"localhost", "1.2.3", "256.0.0.0", "10.0.0.0/33", "10.0.0.0/", "1::2::3",
                "1:2:3:4:5:6:7:8:9", "1:2:3:4:5:6:7", "2001:db8::g", "10.0.0.0/-1"}) {
            assertThrows(text, IllegalArgumentException.class, () -> new IPRange(text));
        }
    }
}
