/*
 * Shows a dialog preference that lets the user tick any combination of four ringer modes. Each
 * mode is stored as its own boolean under a key derived from this preference's key.
 * onCreateDialogView builds the checkboxes and loads their state from those suffixed keys.
 * onDialogClosed writes them back only on a positive result. The checkbox fields are shared
 * between the two calls, so the dialog view must be built before it is closed.
 */
package sk.melvadex.utils.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import sk.melvadex.TinyBatteryWidget.R;

public class RingerModeDialogPreference extends DialogPreference {

    /**
     * These four fields are created anew each time the dialog view is built and are read back in
     * onDialogClosed.
     */
    CheckBox normalCheckBox;
    CheckBox soundCheckBox;
    CheckBox vibrateCheckBox;
    CheckBox silentCheckBox;

    public RingerModeDialogPreference(
            final Context context,
            final AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public RingerModeDialogPreference(
            final Context context,
            final AttributeSet attrs,
            final int defStyle
    ) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        // The key is the base for four suffixes. With key "ringer", the values live under
        // ringer_normal, ringer_sound_only, ringer_vibrate_only and ringer_silent.
        String key = this.getKey();
        SharedPreferences prefs = this.getSharedPreferences();

        Context context = this.getContext();

        float scale = getContext().getResources().getDisplayMetrics().density;
        int pad_dp = 8;
        // Converts 8 dp to pixels, rounding to nearest. At density 1.33, 8 × 1.33 = 10.64, plus
        // 0.5 is 11.14, which truncates to 11 px.
        int pad_px = (int) (pad_dp*scale + 0.5f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad_px, pad_px, pad_px, pad_px);

        normalCheckBox = new CheckBox(context);
        normalCheckBox.setText(context.getResources().getString(R.string.ringer_normal_verbose));
        // When nothing is stored, normal, vibrate and silent start checked while sound-only starts
        // unchecked; the reads in onDialogClosed have no defaults of their own.
        normalCheckBox.setChecked(prefs.getBoolean(key+"_normal", true));
        layout.addView(normalCheckBox);

        soundCheckBox = new CheckBox(context);
        soundCheckBox.setText(context.getResources().getString(R.string.ringer_sound));
        soundCheckBox.setChecked(prefs.getBoolean(key+"_sound_only", false));
        layout.addView(soundCheckBox);

        vibrateCheckBox = new CheckBox(context);
        vibrateCheckBox.setText(context.getResources().getString(R.string.ringer_vibrate));
        vibrateCheckBox.setChecked(prefs.getBoolean(key+"_vibrate_only", true));
        layout.addView(vibrateCheckBox);

        silentCheckBox = new CheckBox(context);
        silentCheckBox.setText(context.getResources().getString(R.string.ringer_silent));
        silentCheckBox.setChecked(prefs.getBoolean(key+"_silent", true));
        layout.addView(silentCheckBox);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling the dialog leaves all four stored values untouched.
        if (positiveResult) {
            String key = this.getKey();
            SharedPreferences.Editor editor = this.getEditor();

            editor.putBoolean(key+"_normal", normalCheckBox.isChecked());
            editor.putBoolean(key+"_sound_only", soundCheckBox.isChecked());
            editor.putBoolean(key+"_vibrate_only", vibrateCheckBox.isChecked());
            editor.putBoolean(key+"_silent", silentCheckBox.isChecked());

            // commit writes synchronously, so the four values are persisted before the superclass
            // handles the close.
            editor.commit();
        }

        super.onDialogClosed(positiveResult);
    }
}
