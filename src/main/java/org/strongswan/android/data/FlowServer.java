/*
 * Holds one VPN server entry: identity and location are fixed at construction, while the latency
 * and favourite values are updated by other classes after creation.
 */
package org.strongswan.android.data;

public class FlowServer {
    private final String name;
    private final String host;
    private final String country;
    private final String countryCode;
    private final Double latitude;
    private final Double longitude;
    /**
     * Null until a probe result arrives. It is also null when the probe could not reach the host.
     */
    private Long latencyMs;
    /**
     * Set from the stored favourite hosts when lists are loaded and when the user toggles a
     * server.
     */
    private boolean favorite;

    public FlowServer(String name, String host, String country,
                      String countryCode, Double latitude, Double longitude) {
        this.name = name;
        this.host = host;
        this.country = country;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() { return name; }
    public String getHost() { return host; }
    public String getCountry() { return country; }
    public String getCountryCode() { return countryCode; }
    public Double getLatitude() { return latitude; }
    public Double getLongitude() { return longitude; }
    public Long getLatencyMs() { return latencyMs; }
    public void setLatencyMs(Long latencyMs) { this.latencyMs = latencyMs; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    /** Flag asset name: the country name with spaces replaced by dashes, plus ".png". */
    public String getFlagAssetName() {
        // Example: "United Kingdom" gives "United-Kingdom.png". A null or blank country yields
        // null.
        if (country == null || country.trim().isEmpty()) {
            return null;
        }
        return country.trim().replace(' ', '-') + ".png";
    }
}
