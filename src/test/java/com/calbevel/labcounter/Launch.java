/*
 * Finds the launcher activity through the package manager's launch intent instead of naming it,
 * and builds it with that intent. It then lays out the counter grid and prints the titles and each
 * counter's category and count. It asserts nothing, so a run fails only if launching or a lookup
 * throws.
 */
package com.calbevel.labcounter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// Starts Lab Counter in its host, Robolectric, the way the launcher does, and prints the main screen.
// Run it with: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Launch {
	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calbevel.labcounter");
		// Class.forName returns Class<?>, so the narrowing to an Activity class is unchecked.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		GridView grid = activity.findViewById(R.id.counter_grid);
		// The grid creates its children only during layout, so the layout request and the idle are
		// needed first.
		grid.requestLayout();
		ShadowLooper.idleMainLooper();
		System.out.println("Experiment: " + ((TextView) activity.findViewById(R.id.title_experiment)).getText());
		System.out.println("Sample:     " + ((TextView) activity.findViewById(R.id.title_sample)).getText());
		// Only counters the grid has laid out are printed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View counter = grid.getChildAt(i);
			System.out.println("Counter:    " + ((TextView) counter.findViewById(R.id.category)).getText()
					+ " = " + ((TextView) counter.findViewById(R.id.count)).getText());
		}
	}
}
