/*
 * Runs on its own thread with the application context. Byte 2: started by MainActivity.onResume
 * when the Seguimiento service is not running. Positions and marks of a trip whose service ended
 * before its queue was sent (for example when the process was killed) would otherwise stay in
 * the local queue for ever, so every trip with queued entries is sent with Seguimiento.syncQueue.
 * The trip saved as still active is left to the service, which onResume has just asked to resume
 * and which sends its own queue.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.jalvoro.app.Seguimiento;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final Context context;
    public final byte kind;

    public BackgroundTask(Context context, byte kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                sendLeftoverQueues();
                break;
            default:
                break;
        }
    }

    private void sendLeftoverQueues() {
        SharedPreferences prefs = context.getSharedPreferences("seguimiento", Context.MODE_PRIVATE);
        boolean active = prefs.getBoolean("activo", false);
        int savedId = prefs.getInt("id", 0);
        String savedCsrf = null;
        try {
            savedCsrf = new JSONObject(prefs.getString("datos", "{}")).optString("csrf", null);
        } catch (Exception unreadable) {
            // sent without csrf
        }
        QueueDatabase queue = QueueDatabase.getInstance(context);
        ArrayList<Integer> trips = new ArrayList<>();
        try {
            synchronized (queue) {
                try (Cursor c = queue.getReadableDatabase().rawQuery(
                        "SELECT DISTINCT reserva FROM cola ORDER BY reserva", null)) {
                    while (c.moveToNext()) {
                        trips.add(c.getInt(0));
                    }
                }
            }
        } catch (RuntimeException unreadable) {
            return;
        }
        for (int id : trips) {
            if (id <= 0 || (active && id == savedId)) {
                continue;
            }
            try {
                // A failed send keeps the entries for the next resume.
                Seguimiento.syncQueue(id, context, id == savedId ? savedCsrf : null);
            } catch (RuntimeException failed) {
                // left queued
            }
        }
    }
}
