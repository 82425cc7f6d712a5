package org.strongswan.android.data;

import java.util.UUID;

/** A saved VPN profile: the gateway it connects to, under a fixed UUID. */
public class VpnProfile {
    private String gateway;
    /**
     * Each new profile gets a fresh random UUID; setUUID replaces it when a row is loaded.
     */
    private UUID uuid = UUID.randomUUID();

    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
}
