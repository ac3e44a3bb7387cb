package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

/**
 * Base for all activities here: applies the user's language and theme preferences and remembers
 * the values it last applied, so onResume and onRestart can recreate the activity when a
 * preference has changed elsewhere.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Stays null until the first onResume or onRestart on API 29 and higher. A null
     * lastLanguageSetting means the system language is in use.
     */
    Integer lastDarkModeSetting = null;
    String lastLanguageSetting = null;

    /* apply the language configuration to the override configuration on API 25 and lower */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 25 and lower the locale is written into the override configuration before super
        // applies it, so the activity's configuration carries the chosen language.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {     // API 25
            configureLanguages(getBaseContext(), overrideConfiguration);
            overrideConfiguration.setLocale(Locale.getDefault());
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /* custom method for setting and updating the language to be used */
    private Context configureLanguages(Context context, Configuration overrideConfiguration) {
        // A null "CustomLanguage" preference means following the system locales.
        String customLang = AppUtils.getSharedPreferenceString(context, "CustomLanguage", null);
        Locale locale;
        LocaleList localeList = null;
        Resources resources = context.getResources();
        /* custom language set by user? set it as default, otherwise reset to system language */
        this.lastLanguageSetting = customLang;
        if (customLang == null) {
            Configuration systemConfig = Resources.getSystem().getConfiguration();
            locale = systemConfig.locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                localeList = systemConfig.getLocales();
            }
        } else {
            // On API 24 and higher a single-entry LocaleList replaces the system list, so the
            // system's fallback languages don't apply.
            locale = new Locale(customLang);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                localeList = new LocaleList(locale);
            }
        }
        // Also changes locale-dependent formatting for the whole process, such as
        // NumberFormat.getNumberInstance() in ChallengeTemplate.
        Locale.setDefault(locale);
        /* use passed in config or configuration from current resources */
        if (overrideConfiguration == null) {
            overrideConfiguration = resources.getConfiguration();
        }
        // Works on a copy, so the passed or resource configuration is not changed by setLocales or
        // setLocale.
        Configuration config = new Configuration(overrideConfiguration);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            config.setLocales(localeList);
            // Updates the existing resources in place and also returns a context built from the
            // new configuration.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return context.createConfigurationContext(config);
        }
        else {
            // API 24 and lower
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            return context;
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The language is applied before the base context is attached, so resources load in the
        // chosen language from the start.
        super.attachBaseContext(configureLanguages(context, null));
    }

    /* set theme */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* when recreating, apply the stored light or dark theme preference */
        if (savedInstanceState != null) {
            // This is -1 when the preference is unset. Neither branch matches then, and the
            // default night mode is left unchanged.
            int savedDarkModeSetting = AppUtils.getSharedPreferenceInt(this, "AppThemePreference", -1);
            if (savedDarkModeSetting == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (savedDarkModeSetting == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        // The night mode must be set before super.onCreate, so the delegate uses it while creating
        // the activity.
        super.onCreate(savedInstanceState);
    }

    /* called after stopped to resume, but before onStart() */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int currentDarkModeSetting = AppUtils.getSharedPreferenceInt(this, "AppThemePreference", -1);
            /* if setting is changed, recreate to update the theme */
            if (this.lastDarkModeSetting != null && this.lastDarkModeSetting != currentDarkModeSetting) {
                Log.d(this.getClass().getName(), "onRestart() recreating Activity because theme preference has changed.");
                recreate();
            } else {
                this.lastDarkModeSetting = AppCompatDelegate.getDefaultNightMode();
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /* called before the activity is going into foreground and user can interact with it */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.updateTopActivity(this);
        /* reset theme setting from user preference on API 29 and higher */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An unset preference passes -1, which AppCompatDelegate treats as
            // MODE_NIGHT_FOLLOW_SYSTEM.
            AppCompatDelegate.setDefaultNightMode(AppUtils.getSharedPreferenceInt(this, "AppThemePreference", -1));
            /* used in onRestart() above also, so make sure this is not null */
            if (this.lastDarkModeSetting == null) {
                this.lastDarkModeSetting = AppCompatDelegate.getDefaultNightMode();
            }
        } else {
            /* this forces light theme for API below 29 */
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        /* language setting changed since last configured? force recreation */
        String languageSetting = AppUtils.getSharedPreferenceString(this, "CustomLanguage", null);
        // Null is handled separately because both values may be null. The method returns right
        // after recreate() so nothing more runs on the instance being replaced.
        if (lastLanguageSetting == null) {
            if (languageSetting != null) {
                recreate();
                return;
            }
        } else if (!lastLanguageSetting.equals(languageSetting)) {
            recreate();
            return;
        }
    }

    /* re-apply the language setting and reset the formatters */
    public void updateLanguage() {
        // The returned context is discarded. Only the in-place resource update and the default
        // locale take effect.
        configureLanguages(this, null);
        AppUtils.resetFormatters();
    }
}
