package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.AbsSpinner;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Robolectric's own TabActivity, TabHost and TabSpec shadows hand out a detached TabHost with no
 * tab content, so MainMenu could not inflate its tabs, and its AbsSpinner shadow reports a
 * selection before the spinner has laid out its selected view. Its Activity shadow shows managed
 * dialogs without creating their content first, so onPrepareDialog finds no views. These shadows
 * take their place (robolectric.properties names them) and let the framework's real code run.
 */
public class RealWidgetShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(AbsSpinner.class)
	public static class RealAbsSpinner extends ShadowAdapterView {
	}

	@Implements(Activity.class)
	public static class RealDialogActivity extends ShadowActivity {
		@RealObject
		private Activity mActivity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return Reflector.reflector(ActivityDirect.class, mActivity).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
