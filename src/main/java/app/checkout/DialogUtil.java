package app.checkout;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Message dialogs. With finish true, closing the dialog finishes the activity that shows it.
 */
public class DialogUtil {

    public static void show(Context context, String message, boolean finish) {
        var builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (finish)
            builder.setOnDismissListener(dialog -> ((Activity) context).finish());
        builder.show();
    }
}
