package util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells a listener whether the soft keyboard shows, judged from how much of the window's root it
 * leaves visible.
 */
public class KeyboardUtil {

    public static void addKeyboardListener(Activity activity, KeyboardListener listener) {
        View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            var frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            listener.onKeyboardVisibilityChanged(root.getHeight() - frame.height() > root.getHeight() / 4);
        });
    }

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }
}
