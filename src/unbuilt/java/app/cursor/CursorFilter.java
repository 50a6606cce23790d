/*
 * Filters an adapter's rows by running a new cursor query off the UI thread in performFiltering,
 * then swapping the result into the adapter in publishResults. String conversion is delegated to
 * the adapter. The adapter field must be set before filtering and must be a CursorAdapter.
 */
package app.cursor;

import android.database.Cursor;
import android.view.View;
import android.widget.Filter;

import widget.CursorAdapter;

public final class CursorFilter extends Filter {
    public CursorHolder adapter;

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object obj) {
        Cursor cursor = (Cursor) obj;
        return ((CursorAdapter) this.adapter).convertToString(cursor);
    }

    @Override // android.widget.Filter
    public final FilterResults performFiltering(CharSequence charSequence) {
        Cursor cursor;
        CursorHolder cursorHolder = this.adapter;
        // A null constraint is passed to the query as an empty string.
        String charSequence2 = charSequence == null ? "" : charSequence.toString();
        View anchorView = ((CursorAdapter) cursorHolder).anchorView;
        // 0 is View.VISIBLE: with the anchor or its window not visible, no query runs and the
        // result is empty.
        if (anchorView.getVisibility() != 0 || anchorView.getWindowVisibility() != 0) {
            cursor = null;
        } else {
            try {
                Cursor runFilterQuery = ((CursorAdapter) cursorHolder).runFilterQuery(((CursorAdapter) cursorHolder).filterQueryProvider, charSequence2);
                if (runFilterQuery != null) {
                    // Counting here forces a lazily run query to execute on the filter thread
                    // rather than later on the UI thread.
                    runFilterQuery.getCount();
                    cursor = runFilterQuery;
                } else {
                    cursor = null;
                }
            } catch (RuntimeException e) {
                cursor = null;
            }
        }
        FilterResults filterResults = new FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence charSequence, FilterResults filterResults) {
        Cursor cursor = this.adapter.cursor;
        Object obj = filterResults.values;
        // An empty result, or the cursor already held, leaves the adapter unchanged, so a failed
        // filter keeps the current rows.
        if (obj == null || obj == cursor) {
            return;
        }
        ((CursorAdapter) this.adapter).changeCursor((Cursor) obj);
    }
}
