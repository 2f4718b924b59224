/*
 * Small helpers that create preferences in code, set them up from resource ids and attach them to
 * a screen or category. The checkbox and list helpers each have a variant that passes enabled as
 * true to the WithEnabled form, so the setup lives in one place. Every method returns the new
 * preference so the caller can configure it further.
 */
package eu.chainfire.lumen.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

class PreferenceFactory {
    public static PreferenceCategory addCategory(
            Context context,
            PreferenceScreen root,
            int titleRes
    ) {
        PreferenceCategory p = new PreferenceCategory(context);
        // A resource id of 0 or less leaves the title unset; the same rule applies to every title,
        // summary and dialog title below.
        if (titleRes > 0) p.setTitle(titleRes);
        root.addPreference(p);
        return p;
    }

    public static CheckBoxPreference addCheckBox(
            Context context,
            PreferenceCategory category,
            int titleRes,
            int summaryRes,
            String key,
            Object defaultValue
    ) {
        return addCheckBoxWithEnabled(context, category, titleRes, summaryRes, key, defaultValue, true);
    }

    public static CheckBoxPreference addCheckBoxWithEnabled(
            Context context,
            PreferenceCategory category,
            int titleRes,
            int summaryRes,
            String key,
            Object defaultValue,
            boolean enabled
    ) {
        CheckBoxPreference p = new CheckBoxPreference(context);
        if (titleRes > 0) p.setTitle(titleRes);
        if (summaryRes > 0) p.setSummary(summaryRes);
        p.setEnabled(enabled);
        // The key names the stored value, and the default is used while nothing is stored under
        // that key.
        p.setKey(key);
        p.setDefaultValue(defaultValue);
        category.addPreference(p);
        return p;
    }

    public static ListPreference addListPreference(
            Context context,
            PreferenceCategory category,
            int titleRes,
            int summaryRes,
            int dialogTitleRes,
            String key,
            Object defaultValue,
            CharSequence[] entries,
            CharSequence[] entryValues
    ) {
        return addListPreferenceWithEnabled(
                context,
                category,
                titleRes,
                summaryRes,
                dialogTitleRes,
                key,
                defaultValue,
                entries,
                entryValues,
                true
        );
    }

    public static ListPreference addListPreferenceWithEnabled(
            Context context,
            PreferenceCategory category,
            int titleRes,
            int summaryRes,
            int dialogTitleRes,
            String key,
            Object defaultValue,
            CharSequence[] entries,
            CharSequence[] entryValues,
            boolean enabled
    ) {
        ListPreference p = new ListPreference(context);
        if (titleRes > 0) p.setTitle(titleRes);
        if (summaryRes > 0) p.setSummary(summaryRes);
        p.setEnabled(enabled);
        p.setKey(key);
        p.setDefaultValue(defaultValue);
        if (dialogTitleRes > 0) p.setDialogTitle(dialogTitleRes);
        // entries are the labels shown and entryValues the values stored, matched by index, so
        // both arrays need the same length.
        p.setEntries(entries);
        p.setEntryValues(entryValues);
        category.addPreference(p);
        return p;
    }

    /**
     * Builds a plain clickable row with no key. With a null category it is returned unattached for
     * the caller to place, and a null listener leaves clicks unhandled.
     */
    public static Preference addPreference(
            Context context,
            PreferenceCategory category,
            int titleRes,
            int summaryRes,
            boolean enabled,
            Preference.OnPreferenceClickListener listener
    ) {
        Preference p = new Preference(context);
        if (titleRes > 0) p.setTitle(titleRes);
        if (summaryRes > 0) p.setSummary(summaryRes);
        p.setEnabled(enabled);
        if (listener != null) p.setOnPreferenceClickListener(listener);
        if (category != null) category.addPreference(p);
        return p;
    }
}
