package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog under its shrunk name: only its Builder, "a",
 * is used, over the framework's AlertDialog.Builder.
 */
public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** title */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** view */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** positive button */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** negative button */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** cancel listener */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** message */
        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** create */
        public AlertDialog c() {
            return builder.create();
        }
    }
}
