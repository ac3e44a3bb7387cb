/*
 * Shows the challenges settings screen from a fixed layout. While the screen is visible, an
 * IAPActivity host holds it as its nav fragment: onResume registers it and sets the title, and
 * onPause clears the registration before calling the superclass. Hosts of any other type skip the
 * registration.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.IAPActivity;

public class SettingsChallengesFragment extends NavFragment
{
    @Override
    public int getNavDrawerItemId()
    {
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings_challenges, container, false);
    }

    @Override
    public void onPause()
    {
        if (getActivity() instanceof IAPActivity)
            ((IAPActivity)getActivity()).setNavFragment(null);

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() instanceof IAPActivity)
            ((IAPActivity)getActivity()).setNavFragment(this);

        getActivity().setTitle(getString(R.string.settings_title_challenges));
    }
}
