package com.calrodor.ethervpn.interfaces;

import com.calrodor.ethervpn.model.Server;

public interface ChangeServer {
    void newServer(Server server);
}
