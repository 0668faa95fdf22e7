package eu.draveto.wespice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the codes of SpiceService, sent as the broadcast's result code, and hands them to the
 * listener; onReceive runs on the main thread.
 */
public class SpiceResult extends BroadcastReceiver {
    interface ResultListener {
        void onResult(int code);
    }

    /**
     * Static, so one listener at a time; while it is null the codes are dropped.
     */
    static ResultListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onResult(getResultCode());
    }
}
