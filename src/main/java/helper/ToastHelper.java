package helper;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts on a plain coloured background; the style (also sent by the server) picks the colour:
 * 0 default, 1 success, 2 error, 3 warning.
 */
public class ToastHelper {

    public static final int STYLE_DEFAULT = 0;
    private static final String[] COLORS = {"#323232", "#2e7d32", "#c62828", "#e65100"};

    public static Toast make(Context context, CharSequence text, int duration, int style) {
        var toast = Toast.makeText(context, text, duration);
        var textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(32, 20, 32, 20);
        textView.setBackgroundColor(Color.parseColor(COLORS[style >= 0 && style < COLORS.length ? style : STYLE_DEFAULT]));
        toast.setView(textView);
        return toast;
    }
}
