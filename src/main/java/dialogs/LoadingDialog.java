/*
 * Builds a dialog whose content is a horizontal row made in code: a progress bar followed by a
 * message. The constructor is private, so the nested builder is the only way to create one. The
 * builder collects the message and the cancelable flag and applies them in build.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog with a spinning progress bar beside a message.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message) {
        super(context);
        var layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding in pixels around the whole row.
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        var textView = new TextView(context);
        textView.setText(message);
        // Left padding separates the text from the progress bar.
        textView.setPadding(48, 0, 0, 0);
        layout.addView(textView);
        setContentView(layout);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * false unless set, so a built dialog ignores back presses and touches outside it by
         * default.
         */
        private boolean cancelable;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            var dialog = new LoadingDialog(context, message);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
