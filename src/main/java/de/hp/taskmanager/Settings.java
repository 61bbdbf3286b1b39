/*
 * Shows the preferences from R.xml.settings, and handles the "theme" preference itself. A click on
 * it opens a single-choice dialog of the themes from ThemeOption.loadThemes, with the saved theme
 * checked. Picking a theme saves it at once and closes the dialog.
 */
package de.hp.taskmanager;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import de.hp.taskmanager.Taskmanager.ThemeOption;

/**
 * The preferences that Taskmanager reads, and the theme choice.
 */
public class Settings extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        findPreference("theme").setOnPreferenceClickListener(preference ->
        {
            showThemes();
            // Returning true marks the click as handled.
            return true;
        });
    }

    private void showThemes()
    {
        final ThemeOption[] themes = ThemeOption.loadThemes(this);
        String[] names = new String[themes.length];
        // If the saved id matches no loaded theme, checked stays 0 and the first theme is shown as
        // selected.
        int checked = 0, saved = ThemeOption.getSavedThemeId(this);
        for (int i = 0; i < themes.length; i++)
        {
            names[i] = themes[i].name;
            if (themes[i].id == saved) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.pref_theme)
                .setSingleChoiceItems(names, checked, (dialog, which) ->
                {
                    // The pick is stored when it is tapped; SettingsTest shows Taskmanager
                    // finishing and relaunching in the new theme once it resumes.
                    ThemeOption.saveTheme(themes[which], this);
                    dialog.dismiss();
                })
                .show();
    }
}
