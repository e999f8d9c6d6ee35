// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's lock connection (not served by any registry): talks to
// the simulated lock with this MAC (SimDevices); no lock with that MAC ends in LockTimeoutException.
package cn.jalsavel.lockprotocol;

import android.content.Context;

public class BleLockConnector {
    /** Scan retries of the real radio; the simulation has no scan. */
    public int CompatibleBleScanTimes;
    private final String mac;
    private IResultCallback callback;
    private boolean connected;

    private BleLockConnector(String mac) {
        this.mac = mac;
    }

    public static BleLockConnector create(Context context, String mac) {
        return new BleLockConnector(mac);
    }

    public void setResultCallback(IResultCallback callback) {
        this.callback = callback;
    }

    /** Runs the command on a worker thread and hands the result to the callback there. */
    public void post(final LockCommand cmd) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                LockCommResponse response = null;
                Exception error = null;
                try {
                    response = send(cmd);
                } catch (Exception e) {
                    error = e;
                }
                if (callback != null) {
                    callback.onExecutionResult(mac, error, response);
                }
            }
        });
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized LockCommResponse send(LockCommand cmd) {
        SimDevices.Lock lock = SimDevices.lock(mac);
        if (lock == null) {
            LockTimeoutException e = new LockTimeoutException("蓝牙连接超时");
            state(ConnectionStateEnum.DISCONNECTED, e);
            throw e;
        }
        if (!connected) {
            connected = true;
            state(ConnectionStateEnum.CONNECTED, null);
        }
        synchronized (lock) {
            return cmd.run(lock);
        }
    }

    public synchronized void disconnect() {
        if (connected) {
            connected = false;
            state(ConnectionStateEnum.DISCONNECTED, null);
        }
    }

    private void state(ConnectionStateEnum state, Exception e) {
        if (callback != null) {
            callback.onConnectionState(mac, state, e);
        }
    }

    public interface IResultCallback {
        void onConnectionState(String mac, ConnectionStateEnum state, Exception e);

        void onExecutionResult(String mac, Exception e, LockCommResponse response);
    }

    public enum ConnectionStateEnum {
        CONNECTED, DISCONNECTED
    }
}
