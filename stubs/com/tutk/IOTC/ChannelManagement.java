// Stand-in for ChannelManagement of the vendor's IOTC SDK, which no registry serves: it only keeps
// which LAN socket is set for which device, and forgets it on stop.
package com.tutk.IOTC;

import java.net.DatagramSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManagement {
    private static final ChannelManagement instance = new ChannelManagement();
    private final Map<String, DatagramSocket> lanSockets = new ConcurrentHashMap<>();

    public static ChannelManagement getInstance() {
        return instance;
    }

    public void setSocketModeLan(String uid, DatagramSocket socket, String ip) {
        lanSockets.put(uid, socket);
    }

    public void stopSocketModeLan(String uid) {
        lanSockets.remove(uid);
    }
}
