// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's gateway connection (not served by any registry): talks
// to the simulated gateway with this MAC (SimDevices); no gateway with that MAC ends in LockTimeoutException.
package cn.jalsavel.lockprotocol;

import android.content.Context;

public class GateWayConnector {
    private final String mac;
    private boolean connected;

    private GateWayConnector(String mac) {
        this.mac = mac;
    }

    public static GateWayConnector create(Context context, String mac) {
        return new GateWayConnector(mac);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized LockCommResponse send(LockCommand cmd) {
        SimDevices.Gateway gateway = SimDevices.gateway(mac);
        if (gateway == null) {
            connected = false;
            throw new LockTimeoutException("网关连接超时");
        }
        connected = true;
        synchronized (gateway) {
            return cmd.run(gateway);
        }
    }

    public synchronized void disconnect() {
        connected = false;
    }
}
