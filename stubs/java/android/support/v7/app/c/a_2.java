// Stand-in for android.support.v7.app.c.a_2 (the obfuscated AlertDialog.Builder of the Android
// support library, kept under the name the screens call), backed by android.app.AlertDialog.Builder.
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Message. */
    public a_2 b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** Content view. */
    public a_2 a(View view) {
        builder.setView(view);
        return this;
    }

    /** Positive (OK) button. */
    public a_2 a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /** Negative (Cancel) button. */
    public a_2 b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Cancelable, so that back or a touch outside reaches the cancel listener. */
    public a_2 a() {
        builder.setCancelable(true);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
        return builder.create();
    }
}
