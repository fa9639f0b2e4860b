/*
 * A checkbox preference that lets its title wrap onto several lines. The four constructors pass
 * straight through to CheckBoxPreference. After the normal binding, onBindViewHolder looks up the
 * standard title view and turns off single-line mode, so a long title wraps instead of being cut
 * short.
 */
package com.JalleNia.ahkamnew;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends {@link android.support.v7.preference.CheckBoxPreference} so that its title may span
 * more than one line.
 */
public class CustomCheckboxPreference
        extends CheckBoxPreference
{
    public CustomCheckboxPreference(
            Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(
            Context context,
            AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(
            PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The lookup can return null when the bound layout has no android.R.id.title view, so the
        // change is skipped in that case.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        if (titleView != null)
        {
            // Runs after super.onBindViewHolder, so it overrides any single-line setting the base
            // binding applied.
            titleView.setSingleLine(false);
        }
    }
}
