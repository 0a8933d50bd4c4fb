package de.teldatix.android.eyeguidecf;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost run: Robolectric's built-in ShadowTabHost keeps the tab specs to itself and adds
 * the tab indicators to the TabHost instead of its TabWidget, so the main shell's tab bar would stay empty.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The platform's own TabSpec (Robolectric's shadow keeps the indicator to itself). */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
