package app.layout

import android.app.Activity
import androidx.lifecycle.t0_2
import app.layout.b_2
import n1.a_2
import t4.n_2
import y0.c_2

/**
 * Registers a layout change listener for the activity and removes it again once the channel closes.
 */
internal suspend fun setupActivityChannel(
    scope: n_2,
    controller: b_2,
    activity: Activity
) {
    // The listener and the removal task share this scope, so removal runs when the channel for
    // this scope closes.
    val listener = io.flutter.embedding.android.a_2(1, scope)
    val backend = controller.c as a_2
    backend.a(activity, c_2(), listener)

    // Registration happens first; the launched task later passes the same listener back to the
    // controller.
    t4.i.b(scope, t0_2(controller, 3, listener))
}
