package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's dialog class under the short name that the screens call. Its builder wraps the
 * platform's AlertDialog.Builder, as the app uses no appcompat theme.
 */
public class c {
    /**
     * Dialog builder; every setter returns this builder.
     */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Makes the dialog cancelable. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the message. */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
