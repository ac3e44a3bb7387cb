/*
 * Settings screen for the power expansion: it inflates a fixed layout, sets the title on resume
 * and marks the settings entry in the navigation drawer.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.IAPActivity;

public class SettingsPowerFragment extends NavFragment {

    @Override
    public
    @IdRes
    int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_power, container, false);
    }

    @Override
    public void onPause() {
        // The fragment is registered with an IAPActivity host on resume and cleared again on
        // pause, so the host refers to it only while it is on screen.
        if (getActivity() instanceof IAPActivity) {
            ((IAPActivity) getActivity()).setNavFragment(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof IAPActivity) {
            ((IAPActivity) getActivity()).setNavFragment(this);
        }
        getActivity().setTitle(getString(R.string.settings_title_power_expansion));
    }
}
