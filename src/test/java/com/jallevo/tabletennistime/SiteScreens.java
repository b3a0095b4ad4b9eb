package com.jallevo.tabletennistime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Drives the screens that read the stand-in sites (run.sh starts them): fills fields and waits
 * while the app's worker thread and handler finish.
 */
class SiteScreens {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		boolean met = false;
		for (int i = 0; i < 600 && !(met = done.getAsBoolean()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", met);
	}

	/** Clicks the search button and returns tvresult once the result is shown. */
	static String search(final Activity a, int button) throws InterruptedException {
		final TextView tv = (TextView) a.findViewById(R.id.tvresult);
		tv.setText("");
		a.findViewById(button).performClick();
		waitUntil(() -> tv.getText().length() > 0 && !tv.getText().toString().startsWith("No results for current"));
		return tv.getText().toString();
	}

	/** Clicks the search button and returns the list screen it starts. */
	static Intent searchList(Activity a, int button) throws InterruptedException {
		a.findViewById(button).performClick();
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}
}
