/*
 * Adapts a RemoteResourceFilter into a RemoteResourceSelector. A null filter becomes the shared
 * ALL selector. Otherwise entries the filter accepts yield ACCEPT and rejected ones yield
 * CONTINUE.
 */
package com.hierynomus.sshj.sftp;

import net.schmizz.sshj.sftp.RemoteResourceFilter;

public class RemoteResourceFilterConverter {
    public static RemoteResourceSelector selectorFrom(RemoteResourceFilter filter) {
        if (filter == null)
            return RemoteResourceSelector.ALL;
        else
            return resourceInfo -> {
                if (filter.accept(resourceInfo)) {
                    return RemoteResourceSelector.Result.ACCEPT;
                } else {
                    return RemoteResourceSelector.Result.CONTINUE;
                }
            };
    }
}
