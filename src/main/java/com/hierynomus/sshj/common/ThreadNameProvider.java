package com.hierynomus.sshj.common;

import java.net.InetSocketAddress;

public class ThreadNameProvider {
    private static final String DISCONNECTED = "DISCONNECTED";

    public static void setThreadName(Thread t, RemoteAddressProvider provider) {
        InetSocketAddress addr = provider.getRemoteSocketAddress();
        String addr1 = addr == null ? DISCONNECTED : addr.toString();
        long time = System.currentTimeMillis();
        t.setName(String.format("sshj-%s-%s-%d", t.getClass().getSimpleName(), addr1, time));
    }
}
