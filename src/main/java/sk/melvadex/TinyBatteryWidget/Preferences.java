/*
 * Settings screen that builds its preference hierarchy from the preferences XML resource when the
 * activity is created.
 */
package sk.melvadex.TinyBatteryWidget;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
