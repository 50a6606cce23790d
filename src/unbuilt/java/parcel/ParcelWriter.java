/*
 * Reads and writes length-prefixed fields in an Android Parcel. Each field starts with an int
 * size, which counts the header too, followed by an int id. beginSection writes a zero size and
 * patches it once the next section starts, and seekField walks the headers from readPosition up to
 * endPosition. nested opens a child over the same parcel that shares ids, labels and values and
 * adds two spaces to prefix.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.activity.h_2;

import r.b_2;

public final class ParcelWriter extends ParcelWriterBase {
    public final SparseIntArray positions = new SparseIntArray();
    public int currentField;
    public int fieldId;
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int readPosition;
    public final String prefix;

    public ParcelWriter(Parcel parcel) {
        // Covers the parcel from its current position to its size, with an empty prefix and new
        // b_2 instances.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new b_2(), new b_2(), new b_2());
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String prefix, b_2 ids, b_2 labels, b_2 values) {
        super(ids, labels, values);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.readPosition = startPosition;
        this.prefix = prefix;
        this.currentField = -1;
        this.fieldId = -1;
    }

    // Each field starts with its size and id; skip forward field by field until the requested id.
    @Override
    public final boolean seekField(int i) {
        while (true) {
            if (this.readPosition >= this.endPosition) {
                return this.fieldId == i;
            }
            int found = this.fieldId;
            if (found == i) {
                return true;
            }
            // Ids are compared as decimal strings. Found 9 against a wanted 10 stops the search,
            // since "9" sorts after "10", while the starting -1 sorts before any digit and so
            // keeps the scan going.
            if (String.valueOf(found).compareTo(String.valueOf(i)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(this.readPosition);
            int readInt = this.parcel.readInt();
            this.fieldId = this.parcel.readInt();
            this.readPosition += readInt;
        }
    }

    // Patches the size of the previous field before starting the next one.
    @Override
    public final void beginSection(int key) {
        int pos = this.currentField;
        SparseIntArray sparseIntArray = this.positions;
        Parcel parcel = this.parcel;
        if (pos >= 0) {
            int pos2 = sparseIntArray.get(pos);
            int pos3 = parcel.dataPosition();
            parcel.setDataPosition(pos2);
            // Example: a header at 100, with the next section beginning at 120, gets size 20,
            // which seekField adds to reach the next header.
            parcel.writeInt(pos3 - pos2);
            parcel.setDataPosition(pos3);
        }

        currentField = key;
        sparseIntArray.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    @Override
    public final ParcelWriter nested() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int position = this.readPosition;
        return new ParcelWriter(
                parcel,
                dataPosition,
                position == this.startPosition ? this.endPosition : position,
                h_2.n(new StringBuilder(), this.prefix, "  "),
                this.ids,
                this.labels,
                this.values
        );
    }
}
