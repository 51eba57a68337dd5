/*
 * Provides the base for Robolectric screen tests, which drive the counter activity through
 * touches, clicks and dialog buttons. launch builds the activity, and the controller and main
 * fields then hold the live instance for every helper. Each helper that acts idles the main looper
 * afterwards, so work the app posts has run before the test asserts. The @Before sets static
 * settings on LabCounterActivity to fixed values, because a static keeps its value from one
 * activity instance to the next. The @After tears down whichever instance is live. Dialog helpers
 * take the newest dialog from the shadow and search its view tree.
 */
package com.calbevel.labcounter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

// Drives Lab Counter's screens the way a person does: touches, clicks and dialog buttons.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppHarness {
	/**
	 * Stays null until launch runs, which is why close checks for null before tearing down.
	 */
	protected ActivityController<LabCounterActivity> controller;
	protected LabCounterActivity main;

	@Before
	public void host() {
		// Gives every media data source a 100 ms duration and no preparation delay, so any sound
		// the app plays has media info in the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		LabCounterActivity._sound = true;
		LabCounterActivity._theme = LabCounterActivity.THEME_SCIENCE;
		// Drops any sample held statically by an earlier test.
		LabCounterActivity._sampleData = null;
	}

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
	}

	protected void launch() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are attached before the test touches them.
		controller = Robolectric.buildActivity(LabCounterActivity.class).setup();
		main = controller.get();
	}

	protected void relaunch() {
		// No bundle is passed to the new instance, so it starts only from what was stored in the
		// database and preferences.
		controller.pause().stop().destroy();
		launch();
	}

	// The counters on screen, after the grid has laid them out.
	protected List<View> counters() {
		ScrollingGridView grid = main.findViewById(R.id.counter_grid);
		// A grid adds its child views only during layout, so the layout request and the idle make
		// sure the children exist before they are read.
		grid.requestLayout();
		ShadowLooper.idleMainLooper();
		List<View> views = new ArrayList<View>();
		// These are child indexes, which match counter positions only while the grid shows its
		// first counter at the top.
		for (int i = 0; i < grid.getChildCount(); i++) views.add(grid.getChildAt(i));
		return views;
	}

	protected View counter(int i) {
		return counters().get(i);
	}

	protected String count(int i) {
		return text(counter(i), R.id.count);
	}

	/**
	 * The id must name a TextView or a subclass such as EditText, or the cast throws.
	 */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected String text(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	protected static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Sends a single-pointer event at the view's centre in the view's own coordinates, with
		// down time and event time both set to now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/**
	 * Uses real touch events rather than performClick, so handlers that react to the touch itself
	 * run too.
	 */
	protected static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		// On ACTION_UP a view posts its click instead of running it, so the idle is what makes the
		// click listener fire.
		ShadowLooper.idleMainLooper();
	}

	protected void plus(int i) {
		tap(counter(i).findViewById(R.id.increment_counter_button));
	}

	protected void minus(int i) {
		tap(counter(i).findViewById(R.id.decrement_counter_button));
	}

	protected void click(int id) {
		// performClick calls the listener directly and skips touch handling, and the idle runs
		// anything the listener posts.
		main.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static AlertDialog dialog() {
		// Throws ClassCastException if the newest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static boolean shows(Dialog dialog, String text) {
		// A dismissed dialog never matches, so a search over every dialog shown in a test only
		// finds open ones.
		if (!dialog.isShowing()) return false;
		// Matches a substring in any TextView, and buttons and EditTexts are TextViews too.
		for (TextView view : findAll(dialog, TextView.class))
			if (view.getText().toString().contains(text)) return true;
		return false;
	}

	protected static <T extends View> List<T> findAll(Dialog dialog, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Collects depth-first with parents before children, and saveAs relies on that order.
		collect(dialog.getWindow().getDecorView(), type, found);
		return found;
	}

	protected static <T extends View> T find(Dialog dialog, Class<T> type) {
		// Throws IndexOutOfBoundsException when the dialog has no view of the type.
		return findAll(dialog, type).get(0);
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// The type is checked before recursion, so a matching ViewGroup is kept and its children
		// are searched as well.
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	// Renames experiment and sample in edit mode.
	protected void rename(String experiment, String sample) {
		// The first click puts the titles in edit mode and the second click applies them.
		click(R.id.edit_button);
		((EditText) main.findViewById(R.id.title_experiment)).setText(experiment);
		((EditText) main.findViewById(R.id.title_sample)).setText(sample);
		click(R.id.edit_button);
	}

	// Saves through the save dialog under the given names.
	protected void saveAs(String experiment, String sample) {
		click(R.id.save_button);
		AlertDialog save = dialog();
		List<EditText> names = findAll(save, EditText.class);
		// In tree order the experiment field comes first and the sample field second.
		names.get(0).setText(experiment);
		names.get(1).setText(sample);
		// The save dialog confirms on its negative button. If a replace prompt follows, the caller
		// presses that one itself.
		press(save, AlertDialog.BUTTON_NEGATIVE);
	}

	// The sample on the counter screen, as its counters know it.
	protected SampleData currentSample() {
		ScrollingGridView grid = main.findViewById(R.id.counter_grid);
		// Needs at least one counter in the adapter.
		return ((CounterAdapter) grid.getAdapter()).getItem(0).getSampleData();
	}

	// The most recent sample of the most recent experiment, read back from the database.
	protected static SampleData storedSample() {
		SampleData sample = Persistence.fetchMostRecentSampleDataForExperiment(Persistence.fetchMostRecentExperimentData());
		// Called for its effect on sample; its result is not kept.
		Persistence.fetchCounterDataSet(sample);
		return sample;
	}
}
