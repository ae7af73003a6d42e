package garsano.mirror;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings shown by {@link MyPreferenceActivity}: the "checkbox_oval" check box that
 * MainActivity reads to crop oval.
 */
@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
