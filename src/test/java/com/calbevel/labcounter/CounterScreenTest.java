/*
 * Tests the counter screen end to end. Each test launches the activity through AppHarness, acts as
 * a user would, and then checks views, dialogs, preferences, saved state or the database. Private
 * helpers build raw MotionEvents for long presses, pinches and two-finger touches, since
 * performClick cannot produce them. Several confirmations go through the negative button and are
 * declined through the positive one. The link-menu check is package-visible so that JournalTest
 * can reuse it from the journal screen.
 */
package com.calbevel.labcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CounterScreenTest extends AppHarness {
	@Test
	public void startsWithOneCounterOnAFreshDatabase() {
		launch();
		assertEquals("New Experiment", text(R.id.title_experiment));
		assertEquals("New Sample", text(R.id.title_sample));
		assertEquals(1, counters().size());
		assertEquals("Category A", text(counter(0), R.id.category));
		assertEquals("0", count(0));
	}

	@Test
	public void startsWithTheMostRecentSavedWork() throws InterruptedException {
		launch();
		saveAs("Rats", "Cage 9");
		Thread.sleep(1100); // record dates count whole seconds
		plus(0); plus(0);
		saveAs("Mice", "Cage 1");
		// The new instance gets no bundle, so its titles and count come from the database. The
		// later save, Mice with a count of 2, is the one expected back.
		relaunch();
		assertEquals("Mice", text(R.id.title_experiment));
		assertEquals("Cage 1", text(R.id.title_sample));
		assertEquals("2", count(0));
	}

	@Test
	public void countsUpAndDownApartButNeverBelowZero() {
		launch();
		click(R.id.add_button);
		// With two counters, counter 0 reaches 2 and counter 1 reaches 1. Then minus(0) brings
		// counter 0 to 1.
		plus(0); plus(0); plus(1);
		minus(0);
		assertEquals("1", count(0));
		assertEquals("1", count(1));
		// The first minus takes 1 to 0. The second must leave it at 0.
		minus(0); minus(0);
		assertEquals("0", count(0));
	}

	@Test
	public void plusIsDisabledAt9999() {
		launch();
		// In edit mode the count is an editable field. The value typed there is applied when edit
		// mode closes, so one plus takes 9998 to 9999.
		click(R.id.edit_button);
		((EditText) counter(0).findViewById(R.id.count)).setText("9998");
		click(R.id.edit_button);
		assertTrue(counter(0).findViewById(R.id.increment_counter_button).isEnabled());
		plus(0);
		assertEquals("9999", count(0));
		assertFalse(counter(0).findViewById(R.id.increment_counter_button).isEnabled());
	}

	@Test
	public void longPressOnMinusAsksToResetTheCounter() {
		launch();
		plus(0); plus(0);
		longPressMinus(0);
		AlertDialog reset = dialog();
		assertTrue(shows(reset, "Are you sure you want to reset this counter?"));
		// This prompt declines on its positive button, so the count stays at 2.
		press(reset, AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", count(0));
		longPressMinus(0);
		// The negative button confirms, which takes the count from 2 to 0.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("0", count(0));
		plus(0);
		assertEquals("the tap after the long press counts again", "1", count(0));
		minus(0);
		// After plus and minus the count is back at 0. Comparing the number of dialogs shown
		// proves no new prompt opened.
		int shown = ShadowDialog.getShownDialogs().size();
		longPressMinus(0);
		assertEquals("a counter at 0 has nothing to reset", shown, ShadowDialog.getShownDialogs().size());
	}

	private void longPressMinus(int i) {
		View minus = counter(i).findViewById(R.id.decrement_counter_button);
		touch(minus, MotionEvent.ACTION_DOWN);
		// Advances the clock past the long-press timeout, with 100 ms to spare, while the finger
		// is still down. This lets the view's posted long-press check fire before the up event.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		touch(minus, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addsCountersUpToTwelveThenDisablesAdd() {
		launch();
		// Runs eleven times from the one starting counter, which gives 12. Add is checked to be
		// enabled before each click.
		for (int i = 1; i < 12; i++) {
			assertTrue(main.findViewById(R.id.add_button).isEnabled());
			click(R.id.add_button);
		}
		List<View> counters = counters();
		assertEquals(12, counters.size());
		assertEquals("Category B", text(counters.get(1), R.id.category));
		// Each plus button carries a letter label, and the twelfth counter's label is expected to
		// be L.
		assertEquals("L", text(counters.get(11), R.id.increment_counter_button));
		assertFalse(main.findViewById(R.id.add_button).isEnabled());
	}

	@Test
	public void aRemovedCounterIsDeletedOnSaveAndFreesItsColour() {
		launch();
		click(R.id.add_button);
		click(R.id.add_button);
		saveAs("Mice", "Cage 1");
		click(R.id.edit_button);
		// In edit mode a counter's plus button removes that counter, here the second one, Category
		// B.
		plus(1);
		click(R.id.edit_button);
		saveAs("Mice", "Cage 1");
		// The second save under the same names raises a replace prompt, and its negative button
		// confirms.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		SampleData stored = storedSample();
		assertEquals(2, stored.numCounters());
		assertEquals("Category C", stored.getCounterDataByPosition(1).getName());
		click(R.id.add_button);
		// The new third counter is expected to take label B, the label freed by the removal.
		assertEquals("B", text(counter(2), R.id.increment_counter_button));
	}

	@Test
	public void longTitlesAreShortenedOnScreenButSavedWhole() {
		launch();
		rename("Mice from the third floor lab", "Cage by the window");
		// The experiment title keeps 20 characters, "Mice from the third " including its trailing
		// space, and then adds "...". The sample title keeps 15 characters, "Cage by the win".
		assertEquals("Mice from the third ...", text(R.id.title_experiment));
		assertEquals("Cage by the win...", text(R.id.title_sample));
		// The save dialog still holds the full names.
		click(R.id.save_button);
		List<EditText> names = findAll(dialog(), EditText.class);
		assertEquals("Mice from the third floor lab", names.get(0).getText().toString());
		assertEquals("Cage by the window", names.get(1).getText().toString());
	}

	@Test
	public void editModeRenamesAndRemovesCounters() {
		launch();
		click(R.id.add_button);
		click(R.id.edit_button);
		assertEquals("Done", text(R.id.edit_button));
		((EditText) main.findViewById(R.id.title_experiment)).setText("Mice");
		((EditText) main.findViewById(R.id.title_sample)).setText("Cage 1");
		EditText category = counter(0).findViewById(R.id.category);
		tap(category);
		// Replaces the text through the field's live Editable, the way typing changes it, instead
		// of calling setText.
		category.getText().replace(0, category.length(), "Brown");
		tap(category);
		assertEquals("a second touch keeps what was typed", "Brown", category.getText().toString());
		click(R.id.edit_button);
		assertEquals("Edit", text(R.id.edit_button));
		assertEquals("Mice", text(R.id.title_experiment));
		assertEquals("Cage 1", text(R.id.title_sample));
		assertEquals("Brown", text(counter(0), R.id.category));
		// The edits reach the sample behind the counters, not only the views.
		SampleData sample = currentSample();
		assertEquals("Mice", sample.getExperimentData().getName());
		assertEquals("Brown", sample.getCounterDataByPosition(0).getName());

		click(R.id.edit_button);
		// Removes the second counter, leaving one on screen and one in the sample.
		plus(1);
		click(R.id.edit_button);
		assertEquals(1, counters().size());
		assertEquals(1, currentSample().numCounters());
	}

	@Test
	public void resetAllSetsEveryCountToZero() {
		launch();
		click(R.id.add_button);
		plus(0); plus(1); plus(1);
		click(R.id.edit_button);
		// In edit mode the journal button turns into Reset All.
		assertEquals("Reset All", text(R.id.journal_button));
		click(R.id.journal_button);
		AlertDialog reset = dialog();
		assertTrue(shows(reset, "Are you sure you want to reset all counters?"));
		// The negative button confirms the reset.
		press(reset, AlertDialog.BUTTON_NEGATIVE);
		// Leaves edit mode so the counts show as plain text again.
		click(R.id.edit_button);
		assertEquals("0", count(0));
		assertEquals("0", count(1));
	}

	@Test
	public void soundSwitchFlipsAndIsRemembered() {
		launch();
		click(R.id.edit_button);
		// In edit mode the save button becomes the sound switch.
		assertEquals("Sound:ON", text(R.id.save_button));
		click(R.id.save_button);
		assertEquals("Sound:OFF", text(R.id.save_button));
		// Each default passed is the opposite of the expected value, so a missing key fails the
		// check.
		assertFalse(main.getPreferences(Activity.MODE_PRIVATE).getBoolean("sound_on", true));
		click(R.id.save_button);
		assertEquals("Sound:ON", text(R.id.save_button));
		assertTrue(main.getPreferences(Activity.MODE_PRIVATE).getBoolean("sound_on", false));
	}

	@Test
	public void soundThemeIsMarkedAndRemembered() {
		launch();
		click(R.id.edit_button);
		// In edit mode the sample button opens the sound theme dialog.
		click(R.id.sample_button);
		Dialog themes = ShadowDialog.getLatestDialog();
		assertTrue(themes.isShowing());
		themes.findViewById(R.id.marimba_theme).performClick();
		assertEquals(View.VISIBLE, themes.findViewById(R.id.check_marimba).getVisibility());
		assertEquals(View.INVISIBLE, themes.findViewById(R.id.check_science).getVisibility());
		assertEquals(2, main.getPreferences(Activity.MODE_PRIVATE).getInt("theme", 0));
		// Resets the static before relaunching, so the final check shows the new instance read the
		// theme back from preferences.
		LabCounterActivity._theme = LabCounterActivity.THEME_SCIENCE;
		relaunch();
		assertEquals(LabCounterActivity.THEME_MARIMBA, LabCounterActivity._theme);
	}

	@Test
	public void calbevelMenuStartsEachLink() {
		launch();
		click(R.id.edit_button);
		// In edit mode the add button opens the link menu.
		click(R.id.add_button);
		assertCalbevelMenu(main, ShadowDialog.getLatestDialog());
	}

	static void assertCalbevelMenu(Activity activity, Dialog menu) {
		String[] expected = { "market://search?q=pub:Calbevel", "amzn://apps/android?p=com.calbevel.labcounter&showAll=1",
				null, "http://www.calbevel.com/privacy.html", "http://www.calbevel.com/terms.html" };
		int[] buttons = { R.id.calbevel_more_apps_google_play, R.id.calbevel_more_apps_amazon, R.id.calbevel_email_feedback,
				R.id.calbevel_privacy_policy, R.id.calbevel_terms_of_service };
		// Pairs each button with the data string of the intent it should start. A null entry marks
		// the feedback button, which is checked differently.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// Each call takes the next recorded intent, so each click is checked against its own
			// intent.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (expected[i] == null) {
				// The feedback button starts a wrapper intent. The mail intent is carried inside
				// it as EXTRA_INTENT.
				Intent mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				assertEquals("feedback@calbevel.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(expected[i], started.getDataString());
			}
		}
	}

	@Test
	public void notesAreSavedWithTheSample() {
		launch();
		click(R.id.annotation_button);
		AlertDialog notes = dialog();
		find(notes, EditText.class).setText("three were sleeping");
		// The notes dialog keeps the text through its negative button.
		press(notes, AlertDialog.BUTTON_NEGATIVE);
		saveAs("Mice", "Cage 1");
		assertEquals("three were sleeping", storedSample().getAnnotation());
	}

	@Test
	public void saveStoresTheSampleAndReplacesAnExistingOne() {
		launch();
		click(R.id.add_button);
		plus(0); plus(1); plus(1);
		click(R.id.save_button);
		AlertDialog save = dialog();
		List<EditText> names = findAll(save, EditText.class);
		// The save dialog opens filled with the current titles.
		assertEquals("New Experiment", names.get(0).getText().toString());
		assertEquals("New Sample", names.get(1).getText().toString());
		saveAs("Mice", "Cage 1");
		SampleData stored = storedSample();
		assertEquals("Mice", stored.getExperimentData().getName());
		assertEquals("Cage 1", stored.getName());
		// Counter 0 was tapped once and counter 1 twice.
		assertEquals(1, stored.getCounterDataByPosition(0).getCount());
		assertEquals(2, stored.getCounterDataByPosition(1).getCount());

		// Counter 0 goes from 1 to 2, so both counters hold 2 when the sample is saved again.
		plus(0);
		saveAs("Mice", "Cage 1");
		AlertDialog replace = dialog();
		assertTrue(shows(replace, "Sample 'Cage 1' already exists. Do you want to replace it?"));
		press(replace, AlertDialog.BUTTON_NEGATIVE);
		// The replaced sample is the only one stored for the experiment.
		assertEquals(1, Persistence.fetchAllSamplesForExperiment(Persistence.fetchMostRecentExperimentData()).size());
		stored = storedSample();
		assertEquals(2, stored.numCounters());
		assertEquals(2, stored.getCounterDataByPosition(0).getCount());
		assertEquals(2, stored.getCounterDataByPosition(1).getCount());
	}

	@Test
	public void newSampleStoresThisOneAndStartsTheNextNumber() {
		launch();
		rename("Mice", "Vial 1");
		plus(0); plus(0); plus(0);
		// Outside edit mode this stores the current sample and starts a new one. The new sample's
		// trailing number goes up by one and its counts return to 0.
		click(R.id.sample_button);
		assertEquals("Vial 2", text(R.id.title_sample));
		assertEquals("0", count(0));
		SampleData vial1 = storedSample();
		assertEquals("Vial 1", vial1.getName());
		assertEquals(3, vial1.getCounterDataByPosition(0).getCount());

		plus(0);
		saveAs("Mice", "Vial 2");
		// Vial 2 was already saved, so the replace prompt comes first. Once it is confirmed, Vial
		// 3 starts.
		click(R.id.sample_button);
		AlertDialog replace = dialog();
		assertTrue(shows(replace, "Sample 'Vial 2' already exists. Do you want to replace it?"));
		press(replace, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Vial 3", text(R.id.title_sample));
		assertEquals(2, Persistence.fetchAllSamplesForExperiment(Persistence.fetchMostRecentExperimentData()).size());

		rename("Mice", "Vial 9");
		click(R.id.sample_button);
		// The trailing number is raised as a number, so 9 becomes 10.
		assertEquals("Vial 10", text(R.id.title_sample));
		rename("Mice", "Control");
		click(R.id.sample_button);
		// A name without a trailing number gets " 1" appended.
		assertEquals("Control 1", text(R.id.title_sample));
	}

	@Test
	public void pinchSwitchesBetweenTwelveAndSixColumns() {
		launch();
		ScrollingGridView grid = main.findViewById(R.id.counter_grid);
		// Shrinking the span from 1000 px to 400 px halves the scale, which gives 6 columns.
		pinch(grid, 1000, 400);
		// Lays the grid out again so its new column count takes effect.
		counters();
		assertEquals(0.5f, grid.getScaleFactor(), 0);
		assertEquals(6, grid.getNumColumns());
		pinch(grid, 400, 1000);
		counters();
		assertEquals(1f, grid.getScaleFactor(), 0);
		assertEquals(12, grid.getNumColumns());
	}

	private static void pinch(View grid, float fromSpan, float toSpan) {
		// The gesture centres on a point 600 px left of the grid's right edge. A 1000 px span puts
		// the fingers at width-1100 and width-100, so the grid must be at least 1100 px wide.
		float middle = grid.getWidth() - 600, y = grid.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		send(grid, down, MotionEvent.ACTION_DOWN, y, middle - fromSpan / 2);
		// Second finger goes down, with pointer index 1 encoded in the action.
		send(grid, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, middle - fromSpan / 2, middle + fromSpan / 2);
		for (int step = 1; step <= 5; step++) {
			// Moves in five steps 20 ms apart. From 1000 to 400 the spans are 880, 760, 640, 520
			// and 400.
			float span = fromSpan + (toSpan - fromSpan) * step / 5;
			send(grid, down + step * 20, MotionEvent.ACTION_MOVE, y, middle - span / 2, middle + span / 2);
		}
		// Lifts the second finger first and then the first, at the final span.
		send(grid, down + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), y, middle - toSpan / 2, middle + toSpan / 2);
		send(grid, down + 140, MotionEvent.ACTION_UP, y, middle - toSpan / 2);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aSecondFingerCountsAnotherCounter() {
		launch();
		click(R.id.add_button);
		ScrollingGridView grid = main.findViewById(R.id.counter_grid);
		float[] a = centre(grid, counter(0).findViewById(R.id.increment_counter_button));
		float[] b = centre(grid, counter(1).findViewById(R.id.increment_counter_button));
		long down = SystemClock.uptimeMillis();
		// The first finger goes down on counter 0's plus button and the second on counter 1's.
		send(grid, down, MotionEvent.ACTION_DOWN, a[1], a[0]);
		send(grid, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[1], a[0], b[0]);
		// The second finger's counter counts on its own down event, before either finger lifts.
		assertEquals("1", count(1));
		send(grid, down + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a[1], a[0], b[0]);
		send(grid, down + 60, MotionEvent.ACTION_UP, a[1], a[0]);
		ShadowLooper.idleMainLooper();
		// Once both fingers are up, the first finger's counter has also counted once.
		assertEquals("1", count(0));
		assertEquals("1", count(1));
	}

	private static float[] centre(View grid, View button) {
		int[] g = new int[2], b = new int[2];
		grid.getLocationOnScreen(g);
		button.getLocationOnScreen(b);
		// Returns the button centre as x and y in the grid's own coordinates. For a grid at screen
		// (0, 100) and an 80 by 60 button at (40, 180), this gives (80, 110).
		return new float[] { b[0] - g[0] + button.getWidth() / 2f, b[1] - g[1] + button.getHeight() / 2f };
	}

	/**
	 * Builds one event with a pointer for each x. Pointer ids 0 to n-1 match their indexes, and
	 * all pointers share y.
	 */
	private static void send(View view, long downTime, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The down time is shared across the whole gesture, and the event time is the current
		// clock.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void pauseKeepsTheSampleZoomAndEditModeAndRestoreBringsThemBack() {
		launch();
		plus(0);
		((ScrollingGridView) main.findViewById(R.id.counter_grid)).setScaleFactor(0.5f);
		click(R.id.edit_button);
		Bundle state = new Bundle();
		// saveInstanceState fills the bundle between pause and stop, as the framework does before
		// a stop.
		controller.pause().saveInstanceState(state).stop().destroy();
		assertEquals(1, ((SampleData) state.getSerializable("sampleData")).getCounterDataByPosition(0).getCount());
		assertEquals(0.5f, state.getFloat("scaleFactor"), 0);
		assertTrue(state.getBoolean("edit"));

		// setup(state) hands the bundle to the new instance as its saved instance state.
		controller = Robolectric.buildActivity(LabCounterActivity.class).setup(state);
		main = controller.get();
		ScrollingGridView grid = main.findViewById(R.id.counter_grid);
		assertEquals(0.5f, grid.getScaleFactor(), 0);
		assertEquals(6, grid.getNumColumns());
		assertEquals("Done", text(R.id.edit_button));
		assertEquals("the unsaved count comes back", "1", count(0));
	}

	@Test
	public void rateThisAppIsAskedOnceTheDaysToWaitHavePassed() {
		launch();
		assertNull(ratePrompt());
		relaunch();
		assertNull(ratePrompt());
		long fourDaysAgo = System.currentTimeMillis() - Duration.ofDays(4).toMillis();
		// commit writes at once, so the next launch sees a last run four days back.
		main.getSharedPreferences("DB_APPIRATER", Activity.MODE_PRIVATE).edit().putLong("timeLastRun", fourDaysAgo).commit();
		relaunch();
		assertNotNull(ratePrompt());
	}

	/**
	 * Checks every dialog shown in this test, though shows only matches dialogs still open.
	 */
	private static Dialog ratePrompt() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (shows(dialog, "rate it")) return dialog;
		return null;
	}
}
