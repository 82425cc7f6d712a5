/*
 * Renames a thread to a label built from the thread's class simple name, the provider's remote
 * address (or DISCONNECTED when it is null) and the current epoch milliseconds.
 */
package com.hierynomus.sshj.common;

import java.net.InetSocketAddress;

public class ThreadNameProvider {
    private static final String DISCONNECTED = "DISCONNECTED";

    public static void setThreadName(Thread t, RemoteAddressProvider provider) {
        InetSocketAddress remoteAddress = provider.getRemoteSocketAddress();
        String address = remoteAddress == null ? DISCONNECTED : remoteAddress.toString();
        long time = System.currentTimeMillis();
        t.setName(String.format("sshj-%s-%s-%d", t.getClass().getSimpleName(), address, time));
    }
}
