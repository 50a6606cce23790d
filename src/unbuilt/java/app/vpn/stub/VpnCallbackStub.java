/*
 * Declares VpnCallback with an empty body, adding no behavior of its own.
 */
package app.vpn.stub;

import app.crypto.VpnCallback;

public final class VpnCallbackStub implements VpnCallback {
}
