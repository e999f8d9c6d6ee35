/*
 * Connector callback that reacts only to failed executions: when the lock connector reports an
 * exception, it prints it, disconnects, and shows the exception's message in a long toast on the
 * Activity's UI thread.
 */
package com.jalsavel.business.callback;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.jalsavel.lockprotocol.BleLockConnector;
import cn.jalsavel.lockprotocol.LockCommResponse;

public class BleResultCallback implements BleLockConnector.IResultCallback {
    BleLockConnector connector;
    Context context;
    String address;

    public BleResultCallback(BleLockConnector connector, Context context, String address) {
        super();
        this.connector = connector;
        this.context = context;
        this.address = address;
    }

    @Override
    public void onConnectionState(String mac, BleLockConnector.ConnectionStateEnum connEnum, Exception ex) {

    }

    @Override
    public void onExecutionResult(String mac, final Exception ex, LockCommResponse response) {
        if(ex != null) {
            ex.printStackTrace();
            final String message = ex.getMessage();
            connector.disconnect();

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });
        }
    }

    private void showToast(String mess){
        Toast toast = Toast.makeText(context, mess, Toast.LENGTH_LONG);
        toast.show();
    }
}
