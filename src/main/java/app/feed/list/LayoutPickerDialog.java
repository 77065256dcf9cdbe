/*
 * Shows a single-choice dialog of the layout names in LAYOUTS, with the module's current layout
 * checked. Picking one saves it for moduleId through the app's feedDao, tells the listener, then
 * closes the dialog. The caller must set the public module, moduleId and listener fields before
 * the dialog is shown, because onCreateDialog and the pick handler read them directly.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.bein.sports.fulHD4k.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/** Lists the item list layouts; the one picked is stored as the module's and handed to the listener. */
public class LayoutPickerDialog extends DialogFragment {
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public interface LayoutPickerListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public LayoutPickerListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static LayoutPickerDialog newInstance() {
        return new LayoutPickerDialog();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // indexOf returns -1 when the module's layout is not one of LAYOUTS, which leaves no row
        // checked.
        return new MaterialAlertDialogBuilder(requireActivity()).setTitle(R.string.feed_layout)
                .setSingleChoiceItems(LAYOUTS, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).feedDao.setModuleLayout(moduleId, LAYOUTS[which]);
                    listener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the caller react to every close, whether it came from a pick or from cancelling.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
