package com.velnerio.apps.jackofalldominion.data.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.velnerio.apps.jackofalldominion.SettingsFragment;

/**
 * A named entry with an optional translated display name and a description.
 */
public abstract class NamedEntry {

    protected String name;
    protected String displayName;
    protected String description;

    public NamedEntry(String name, String displayName, String description) {
        this.name = name;
        this.setDisplayName(displayName);
        this.setDescription(description);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Never null as long as name is set: an empty or null display name falls back to name.
     */
    public String getDisplayName() {
        if (displayName == null) {
            return name;
        } else {
            return displayName;
        }
    }

    /**
     * Unless singleLine is set, slashes become line breaks and the English name goes on its own
     * line. It is appended in parentheses at 0.8 size only if asked for, a card language is set
     * and the two names differ.
     */
    public CharSequence buildLabel(Context c, boolean alwaysShowEnglish, boolean singleLine) {
        String txt = getName();
        String displayName = getDisplayName();
        if (!singleLine && displayName.contains("/")) {
            displayName = displayName.replace("/", "\n");
        }
        boolean showEnglish = alwaysShowEnglish || SettingsFragment.isShowDefaultCardName(c);
        if (showEnglish && !SettingsFragment.isNoneCardLanguage(c) && !displayName.equals(txt)) {
            SpannableStringBuilder out = new SpannableStringBuilder(displayName);
            if (singleLine) {
                out.append(" ");
            } else {
                out.append("\n");
            }
            int start = out.length();
            out.append("(");
            out.append(txt);
            out.append(")");
            out.setSpan(new RelativeSizeSpan(0.8f), start, out.length(), 0);
            return out;
        }
        return displayName;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        // Stored as "" rather than null, so callers may check length without a null test.
        this.description = (description == null || description.length() == 0 ? "" : description);
    }

    public void setDisplayName(String displayName) {
        // Empty is stored as null so getDisplayName falls back to name.
        this.displayName = (displayName == null || displayName.length() == 0 ? null : displayName);
    }

    public void setName(String name) {
        this.name = name;
    }
}
