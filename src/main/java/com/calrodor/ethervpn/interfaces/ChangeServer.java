/*
 * Single-method callback that hands a FlowServer to its implementer.
 */
package com.calrodor.ethervpn.interfaces;

import org.strongswan.android.data.FlowServer;

public interface ChangeServer {
    void newServer(FlowServer server);
}
