/*
 * Forwards data-set events to a target whose type is fixed by kind. For 0 it casts target to
 * CursorAdapter, sets dataValid and re-notifies that adapter's own observers; for any other kind
 * it casts target to ListPopup and refreshes or dismisses the popup. A target that does not match
 * its kind throws ClassCastException at the first event.
 */
package app.cursor;

import android.database.DataSetObserver;

import widget.CursorAdapter;
import widget.ListPopup;

public final class AdapterDataObserver extends DataSetObserver {
    public final int kind;
    public final Object target;

    public AdapterDataObserver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.database.DataSetObserver
    public final void onChanged() {
        switch (this.kind) {
            case 0:
                CursorAdapter cursorAdapter = (CursorAdapter) this.target;
                cursorAdapter.dataValid = true;
                cursorAdapter.notifyDataSetChanged();
                break;
            default:
                ListPopup listPopup = (ListPopup) this.target;
                // A hidden popup stays hidden; show is called again only for a popup already on
                // screen.
                if (listPopup.popupWindow.isShowing()) {
                    listPopup.show();
                    break;
                }
                break;
        }
    }

    @Override // android.database.DataSetObserver
    public final void onInvalidated() {
        switch (this.kind) {
            case 0:
                CursorAdapter cursorAdapter = (CursorAdapter) this.target;
                cursorAdapter.dataValid = false;
                cursorAdapter.notifyDataSetInvalidated();
                break;
            default:
                ((ListPopup) this.target).dismiss();
                break;
        }
    }
}
