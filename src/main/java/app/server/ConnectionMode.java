/*
 * Abstract parcelable base type that the connection mode variants below extend.
 */
package app.server;

import android.os.Parcelable;

public abstract class ConnectionMode implements Parcelable {
}
