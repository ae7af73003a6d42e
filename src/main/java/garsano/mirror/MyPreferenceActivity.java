package garsano.mirror;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
@SuppressWarnings("deprecation")
public class MyPreferenceActivity extends PreferenceActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
           // The exception is caught so the settings still show when there is no action bar to
           // hide.
           getActionBar().hide();
        }catch (Exception e){
            e.printStackTrace();
        }

        // The settings fragment takes over the whole content area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only SettingsFragment is accepted by name; any other fragment name is refused.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

}
