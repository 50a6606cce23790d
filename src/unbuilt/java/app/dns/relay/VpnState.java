/*
 * Parcelable base class of the idle, error, stopped and paused VPN states.
 */
package app.dns.relay;

import android.os.Parcelable;

public abstract class VpnState implements Parcelable {
}
