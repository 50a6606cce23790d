/*
 * Content observer that requeries the adapter's cursor on each change when the adapter's
 * autoRequery flag is set, storing requery's result as dataValid. Its Handler binds to the
 * constructing thread's Looper, so it must be built on a thread that has one.
 */
package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import widget.CursorAdapter;

public final class CursorChangeObserver extends ContentObserver {

    public final CursorAdapter adapter;

    public CursorChangeObserver(CursorAdapter cursorAdapter) {
        super(new Handler());
        this.adapter = cursorAdapter;
    }

    @Override // android.database.ContentObserver
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        CursorHolder cursorHolder = this.adapter;
        if (cursorHolder.autoRequery) {
            Cursor cursor = cursorHolder.cursor;
            // A null or closed cursor leaves dataValid as it was.
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            cursorHolder.dataValid = cursorHolder.cursor.requery();
        }
    }
}
