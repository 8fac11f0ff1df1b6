/*
 * Local SQLite queue of positions and events waiting to be sent to p=posicion. Each row keeps the
 * trip id (reserva), the entry type and its JSON text. One shared instance per process; its
 * methods lock the instance, as syncQueue does around its deletes, so reads, inserts and deletes
 * never interleave.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public final class QueueDatabase extends SQLiteOpenHelper {
    private static QueueDatabase instance;

    private QueueDatabase(Context context) {
        super(context, "cola.db", null, 1);
    }

    public static synchronized QueueDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new QueueDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cola (id INTEGER PRIMARY KEY AUTOINCREMENT, reserva INTEGER NOT NULL, tipo TEXT NOT NULL, datos TEXT NOT NULL)");
        db.execSQL("CREATE INDEX cola_reserva ON cola (reserva, id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Appends an entry of type "p" or "e" for the trip. */
    public synchronized void insert(int reserva, String tipo, JSONObject datos) {
        ContentValues values = new ContentValues();
        values.put("reserva", reserva);
        values.put("tipo", tipo);
        values.put("datos", datos.toString());
        getWritableDatabase().insertOrThrow("cola", null, values);
    }

    /** Number of entries still queued for the trip. */
    public synchronized int count(int reserva) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "cola", "reserva = ?",
                new String[] {String.valueOf(reserva)});
    }

    /** Payloads of the trip's queued events ("e"), oldest first. */
    public synchronized ArrayList<JSONObject> events(int reserva) {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (QueueEntry entry : read("reserva = ? AND tipo = ?", new String[] {String.valueOf(reserva), "e"}, null)) {
            out.add(entry.payload);
        }
        return out;
    }

    /** Up to limit of the trip's oldest entries, in id order, without removing them. */
    public synchronized ArrayList<QueueEntry> peek(int reserva, int limit) {
        return read("reserva = ?", new String[] {String.valueOf(reserva)}, String.valueOf(limit));
    }

    private ArrayList<QueueEntry> read(String where, String[] args, String limit) {
        ArrayList<QueueEntry> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("cola", new String[] {"id", "tipo", "datos"},
                where, args, null, null, "id ASC", limit)) {
            while (c.moveToNext()) {
                try {
                    out.add(new QueueEntry(c.getLong(0), c.getString(1), new JSONObject(c.getString(2))));
                } catch (org.json.JSONException unreadable) {
                    // rows are written from JSONObject.toString, so this is not expected
                }
            }
        }
        return out;
    }
}
