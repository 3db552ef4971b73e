package widget;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds AlertDialogs that sit at the bottom of the screen, across its whole width.
 */
public class BottomSheetBuilder extends AlertDialog.Builder {

    public BottomSheetBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        var dialog = super.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        return dialog;
    }
}
