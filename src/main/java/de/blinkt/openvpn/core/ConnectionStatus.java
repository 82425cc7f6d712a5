/*
 * Connection levels passed along with a tunnel state; only one level, for a server that has not
 * replied yet, exists.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET
}
