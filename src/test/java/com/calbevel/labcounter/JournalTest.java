/*
 * Tests the journal and sample detail screens with data recorded through the counter screen.
 * recordTwoSamples gives experiment Mice two saved samples: Vial 1 with counts 3 and 2 and notes,
 * and Vial 2 with zero counts. Robolectric does not start the next activity, so the test builds
 * each one from the intent its caller recorded and passes results back by hand. The journal list
 * mixes experiment rows and sample rows, and the row helpers read them through the adapter.
 */
package com.calbevel.labcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class JournalTest extends AppHarness {
	/**
	 * Set by openJournal. Every test that uses it opens the journal first.
	 */
	private JournalActivity journal;

	// Mice: Vial 1 (A 3, B 2, with notes), then the current Vial 2, not yet counted, saved too.
	private void recordTwoSamples() {
		launch();
		rename("Mice", "Vial 1");
		click(R.id.add_button);
		// With the second counter added, counter 0 ends at 3 and counter 1 at 2, a total of 5.
		plus(0); plus(0); plus(0); plus(1); plus(1);
		click(R.id.annotation_button);
		AlertDialog notes = dialog();
		find(notes, EditText.class).setText("two were asleep");
		press(notes, AlertDialog.BUTTON_NEGATIVE);
		// Stores Vial 1 and moves to Vial 2 with zero counts. Vial 2 is then saved as well.
		click(R.id.sample_button);
		saveAs("Mice", "Vial 2");
	}

	private void openJournal() {
		click(R.id.journal_button);
		// Takes the intent the counter screen started for a result.
		Intent journalIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(JournalActivity.class.getName(), journalIntent.getComponent().getClassName());
		journal = Robolectric.buildActivity(JournalActivity.class, journalIntent).setup().get();
	}

	private View row(int i) {
		ListView list = journal.findViewById(R.id.journal_list);
		// Passing no convertView builds a fresh row on every call.
		return list.getAdapter().getView(i, null, list);
	}

	private int rows() {
		return ((ListView) journal.findViewById(R.id.journal_list)).getAdapter().getCount();
	}

	private String sampleSummary(String sample) {
		return text(row(indexOf(sample)), R.id.sample_counter_summary);
	}

	@Test
	public void listsEachExperimentAndItsSamplesAndExits() {
		recordTwoSamples();
		openJournal();
		// One experiment row plus two sample rows.
		assertEquals(3, rows());
		assertEquals("Mice", text(row(0), R.id.experiment_name));
		// Two categories with a total of 3 + 2 = 5.
		assertEquals("2 categories, total count: 5", sampleSummary("Vial 1"));
		assertEquals("2 categories, total count: 0", sampleSummary("Vial 2"));
		journal.findViewById(R.id.exit_journal_button).performClick();
		assertTrue(journal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(journal).getResultCode());
	}

	@Test
	public void emailsTheJournalAndOneExperiment() {
		recordTwoSamples();
		openJournal();
		journal.findViewById(R.id.email_journal_button).performClick();
		String text = emailText();
		assertTrue(text, text.startsWith("Mice"));
		// The sample name is followed by its total.
		assertTrue(text, text.contains("Vial 1 5\n"));
		assertTrue(text, text.contains("\ntwo were asleep\n"));
		// Each category shows its count and its share of the total, so 3 of 5 is 60% and 2 of 5 is
		// 40%.
		assertTrue(text, text.contains("Category A: 3 60%\nCategory B: 2 40%\n"));
		assertTrue(text, text.contains("Vial 2 0\n"));
		// A sample with no counts shows 0% for each category.
		assertTrue(text, text.contains("Category A: 0 0%\nCategory B: 0 0%\n"));

		row(0).findViewById(R.id.experiment_action_button).performClick();
		// With one experiment, that experiment's email matches the whole journal's.
		assertEquals(text, emailText());
	}

	private String emailText() {
		Intent chooser = shadowOf(journal).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void deletesASampleAnExperimentAndEverythingOnlyAfterConfirming() {
		recordTwoSamples();
		saveAs("Rats", "Cage 1");
		openJournal();
		// Mice with two samples plus Rats with one, giving 2 + 3 rows.
		assertEquals(5, rows());
		int vial1 = indexOf("Vial 1");
		row(vial1).findViewById(R.id.sample_delete_button).performClick();
		// This prompt declines on its positive button, so the row count is unchanged.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, rows());
		row(vial1).findViewById(R.id.sample_delete_button).performClick();
		assertTrue(shows(dialog(), "Really delete sample \"Vial 1\""));
		// The negative button confirms, which removes one sample row.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, rows());
		ExperimentData mice = Persistence.fetchExperimentDataByName("Mice");
		assertEquals(1, Persistence.fetchAllSamplesForExperiment(mice).size());
		journal.findViewById(R.id.email_journal_button).performClick();
		assertFalse(emailText().contains("Vial 1"));

		// Kept so its counters can be looked up after the experiment is gone.
		SampleData vial2 = Persistence.fetchAllSamplesForExperiment(mice).get(0);
		int miceRow = indexOf("Mice");
		row(miceRow).findViewById(R.id.experiment_delete_button).performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, rows());
		row(miceRow).findViewById(R.id.experiment_delete_button).performClick();
		assertTrue(shows(dialog(), "Really delete experiment \"Mice?\""));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Deleting Mice removes its experiment row and its remaining sample row, taking 4 rows to
		// 2.
		assertEquals(2, rows());
		assertEquals(-1, Persistence.fetchExperimentIdByExperimentName("Mice"));
		assertEquals(-1, Persistence.fetchSampleIdBySampleNameAndExperimentId(mice, "Vial 2"));
		// The deleted sample's counters are gone as well.
		assertEquals(0, Persistence.fetchAllCountersForSample(vial2).size());

		journal.findViewById(R.id.delete_everything).performClick();
		// Unlike the sample and experiment prompts, this one declines on negative and confirms on
		// positive.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, rows());
		journal.findViewById(R.id.delete_everything).performClick();
		assertTrue(shows(dialog(), "delete everything"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows());
		assertEquals(0, Persistence.fetchAllExperimentData().size());
		// With nothing left, the email button is disabled.
		assertFalse(journal.findViewById(R.id.email_journal_button).isEnabled());
	}

	private int indexOf(String name) {
		for (int i = 0; i < rows(); i++) {
			View row = row(i);
			// Only sample rows have a sample name view, so other rows fall back to the experiment
			// name. When no row matches, the method returns -1.
			View label = row.findViewById(R.id.sample_name) != null ? row.findViewById(R.id.sample_name) : row.findViewById(R.id.experiment_name);
			if (((TextView) label).getText().toString().equals(name)) return i;
		}
		return -1;
	}

	@Test
	public void sampleDetailShowsEditsNotesAndLoadsTheSample() {
		recordTwoSamples();
		openJournal();
		// Clicking a sample row starts the detail screen for a result.
		row(indexOf("Vial 1")).performClick();
		Intent detailIntent = shadowOf(journal).getNextStartedActivityForResult().intent;
		SampleDetailActivity detail = Robolectric.buildActivity(SampleDetailActivity.class, detailIntent).setup().get();
		assertEquals("Vial 1", text(detail.getWindow().getDecorView(), R.id.title_sample));
		assertEquals("two were asleep", text(detail.getWindow().getDecorView(), R.id.title_notes));
		LinearLayout details = detail.findViewById(R.id.counter_detail_list);
		// Each line reads count, share of the total, then category, so 3 of 5 shows 60%.
		assertEquals("3 (60%) Category A", text(details.getChildAt(0), R.id.counter_detail));
		assertEquals("2 (40%) Category B", text(details.getChildAt(1), R.id.counter_detail));

		detail.findViewById(R.id.annotation_button).performClick();
		AlertDialog notes = dialog();
		find(notes, EditText.class).setText("all awake");
		press(notes, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("all awake", text(detail.getWindow().getDecorView(), R.id.title_notes));
		// Reads the sample back from the database to confirm the new notes were stored.
		ExperimentData mice = Persistence.fetchExperimentDataByName("Mice");
		for (SampleData sample : Persistence.fetchAllSamplesForExperiment(mice))
			if (sample.getName().equals("Vial 1")) assertEquals("all awake", sample.getAnnotation());

		detail.findViewById(R.id.load_sample).performClick();
		AlertDialog load = dialog();
		assertTrue(shows(load, "will discard your current sample"));
		// The negative button confirms the load, which finishes the detail screen.
		press(load, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(detail.isFinishing());
		// Passes the detail screen's result code to the journal, which then finishes too. The
		// counter screen is checked without receiving the journal's result.
		shadowOf(journal).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
		assertTrue(journal.isFinishing());
		assertEquals("Vial 1", text(R.id.title_sample));
		assertEquals("3", count(0));
		assertEquals("2", count(1));
	}

	@Test
	public void sampleDetailGoesBackToTheJournal() throws Exception {
		recordTwoSamples();
		openJournal();
		row(indexOf("Vial 2")).performClick();
		SampleDetailActivity detail = Robolectric.buildActivity(SampleDetailActivity.class,
				shadowOf(journal).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("0 (0%) Category A", text(((LinearLayout) detail.findViewById(R.id.counter_detail_list)).getChildAt(0), R.id.counter_detail));
		detail.findViewById(R.id.journal_button).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// Recreated in a new process, where no screen has set the statics: detail and journal close.
		SampleDetailActivity.setSampleData(null);
		// An empty bundle makes this a recreated instance. With no sample set, it is expected to
		// finish at once.
		assertTrue(Robolectric.buildActivity(SampleDetailActivity.class).setup(new Bundle()).get().isFinishing());
		Field counterScreen = LabCounterActivity.class.getDeclaredField("_context");
		counterScreen.setAccessible(true);
		counterScreen.set(null, null);
		assertTrue(Robolectric.buildActivity(JournalActivity.class).setup(new Bundle()).get().isFinishing());
	}

	@Test
	public void recordDatesKeepTheirTimeToTheSecond() {
		// The digits after the point are written out to six places, with trailing zeros kept.
		assertEquals("20261211.143000", new ExperimentData(1, 20261211.143, "Mice").formatRecordDateForPersistence());
	}

	@Test
	public void journalLogoOpensTheCalbevelMenu() {
		launch();
		openJournal();
		// The logo opens the same link menu the counter screen does, and the same check applies.
		journal.findViewById(R.id.calbevel_logo).performClick();
		CounterScreenTest.assertCalbevelMenu(journal, ShadowDialog.getLatestDialog());
	}
}
