/*
 * Runnable that either shows a toast on a MainActivity or hands a code and a Serializable payload
 * to a ResultHost's dispatcher, depending on which constructor built it.
 */
package app.channel;

import android.widget.Toast;

import com.pelvafen.client.MainActivity;

import app.result.ResultHost;

import java.io.Serializable;

public final class MessageRunnable implements Runnable {
    /**
     * Set to 0 by the toast constructor and 1 by the ResultHost constructor; run() treats any
     * non-zero value as the dispatch case.
     */
    public final int kind;
    public final Serializable message;
    public final Object target;
    /**
     * Toast length when kind is 0, result code passed to dispatch otherwise.
     */
    public final int duration;

    public MessageRunnable(MainActivity mainActivity, String str, int duration) {
        this.kind = 0;
        this.target = mainActivity;
        this.message = str;
        this.duration = duration;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                String text = (String) this.message;
                int length = this.duration;
                Toast.makeText(activity, text, length).show();
                return;
            default:
                ((ResultHost) target).dispatcher.dispatch(this.duration, this.message);
        }
    }

    public MessageRunnable(ResultHost resultHost, int code, Serializable serializable) {
        this.kind = 1;
        this.target = resultHost;
        this.duration = code;
        this.message = serializable;
    }
}
