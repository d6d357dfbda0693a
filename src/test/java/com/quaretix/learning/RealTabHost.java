package com.quaretix.learning;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost shadow, which keeps a fake tab list, so the real TabHost runs
 * (FragmentTabHost's tab bar and tab switching). Listed under shadows= in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for TabHost.TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
