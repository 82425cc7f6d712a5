/*
 * Checks how a name filter becomes a directory-listing selector. No filter yields the shared ALL
 * selector, and a filter's true or false becomes ACCEPT or CONTINUE for each remote entry.
 */
package com.hierynomus.sshj.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.PathComponents;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

import org.junit.Test;

public class RemoteResourceFilterConverterTest {
    @Test
    public void noFilterSelectsAllAndAFiltersAnswerBecomesAcceptOrContinue() {
        // assertSame checks for that very instance, not merely an equal one.
        assertSame(RemoteResourceSelector.ALL, RemoteResourceFilterConverter.selectorFrom(null));
        // The filter accepts names ending in .ovpn, so vpn.ovpn gives ACCEPT and notes.txt gives
        // CONTINUE.
        RemoteResourceSelector selector = RemoteResourceFilterConverter.selectorFrom(info -> info.getName().endsWith(".ovpn"));
        assertEquals(RemoteResourceSelector.Result.ACCEPT,
                selector.select(new RemoteResourceInfo(new PathComponents("/etc", "vpn.ovpn", "/"), FileAttributes.EMPTY)));
        assertEquals(RemoteResourceSelector.Result.CONTINUE,
                selector.select(new RemoteResourceInfo(new PathComponents("/etc", "notes.txt", "/"), FileAttributes.EMPTY)));
    }
}
