/*
 * Shows every stored experiment, each followed by its samples, in one list, and lets the user open
 * a sample, delete items or email the journal. onCreate builds one flat list of experiments and
 * samples from Persistence. It also gives each experiment its own sample set and loads each
 * sample's counters. That flat list is the adapter's backing list, so adapter remove and clear
 * change it, and emailJournal later walks it. Delete buttons carry their data as view tags that
 * deleteExperiment and deleteSample read back. Sample rows open SampleDetailActivity, and a
 * RESULT_SAMPLE_LOADED result reinitializes the main experiment and closes the journal.
 */
package com.calbevel.labcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class JournalActivity extends Activity {

	private ListView _journalList;
	
	private JournalAdapter _journalAdapter;
	
	private List<CommonData> _experimentAndSampleData = new ArrayList<CommonData>();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LabCounterActivity.getLabCounterActivity() == null) { // the process was restarted: go back to the counters
        	finish();
        	return;
        }
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.journal);
        
        // Each experiment is added right before its own samples; this order groups the rows and
        // lets getItemViewType tell headers from samples.
        List<ExperimentData> experimentDataList = Persistence.fetchAllExperimentData();
        for (ExperimentData experimentData : experimentDataList) {
        	_experimentAndSampleData.add(experimentData);
        	ArrayList<SampleData> sampleDataList = Persistence.fetchAllSamplesForExperiment(experimentData);
        	// This per-experiment sample set is what getEmailText and deleteExperiment iterate,
        	// separate from the flat list.
        	experimentData.setSampleDataSet(sampleDataList);
        	_experimentAndSampleData.addAll(sampleDataList);
        	for (SampleData sampleData : sampleDataList) {
        		// Called for every sample before the adapter is built; its return value is not
        		// kept.
        		Persistence.fetchCounterDataSet(sampleData);
        	}
        }

        _journalList = findViewById(R.id.journal_list);
        // Resource id 0 is never inflated by the base class, because getView inflates its own
        // layouts.
        _journalAdapter = new JournalAdapter(this, 0);
        _journalList.setAdapter(_journalAdapter);
        _journalAdapter.notifyDataSetChanged();

        Button exitJournalButton = findViewById(R.id.exit_journal_button);
        
        exitJournalButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

        Button calbeVelLogo = findViewById(R.id.calbevel_logo);
        calbeVelLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LabCounterActivity.showCalbeVelDialog(JournalActivity.this, v);
			}
		});
        
        Button deleteEverything = findViewById(R.id.delete_everything);
        // Both journal-wide buttons start disabled when nothing is stored.
        LabCounterActivity.enableButton(deleteEverything, _experimentAndSampleData.size() > 0);
        deleteEverything.setTag(_journalAdapter);
        deleteEverything.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(JournalActivity.this);
				confirmDialog.setNegativeButton(
					getResources().getString(R.string.confirm_no),
					new DialogInterface.OnClickListener() {
						// Declining does nothing but close the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
				confirmDialog.setPositiveButton(
					getResources().getString(R.string.confirm_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Persistence.deleteEverything();
							// ArrayAdapter.clear empties the shared list as well, so a later
							// emailJournal finds no experiments.
							_journalAdapter.clear();
							Button button = findViewById(R.id.delete_everything);
							// Both buttons are disabled after the wipe, because there is nothing
							// left to delete or send.
							LabCounterActivity.enableButton(button, false);
							button = findViewById(R.id.email_journal_button);
							LabCounterActivity.enableButton(button, false);
						}
					});		
				confirmDialog.setMessage(getResources().getString(R.string.empty_journal_confirm));
				LabCounterActivity.playSound(R.raw.alert);
				confirmDialog.show();
			}
		});
        
        Button emailJournal = findViewById(R.id.email_journal_button);
        LabCounterActivity.enableButton(emailJournal, _experimentAndSampleData.size() > 0);
        emailJournal.setTag(_journalAdapter);
        emailJournal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				emailJournal();
			}
		});
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }


    public void calbeVelClick(View v) {
    	LabCounterActivity.calbeVelClick(this, v);
    }
    
    public void deleteExperiment(View v) {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle("Warning!");
        // The row's delete button carries the ExperimentData as its tag, set in
        // setExperimentLayout.
        final ExperimentData experimentData = (ExperimentData)v.getTag();
        String message = "Really delete experiment \"" + experimentData.getName() + "?\"";
		confirmDialogBuilder.setMessage(message);
        // The deleting action is on the negative button and Cancel on the positive one.
        confirmDialogBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Persistence.deleteExperimentByExperimentId(experimentData.getId());
				// The header row and each of its sample rows are removed; each remove also drops
				// the item from the shared list.
				_journalAdapter.remove(experimentData);
				for (SampleData sampleData : experimentData.getSampleDataSet()) {
					_journalAdapter.remove(sampleData);
				}
			}
		});
        confirmDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        AlertDialog confirmDialog = confirmDialogBuilder.create();
		LabCounterActivity.playSound(R.raw.alert);
        confirmDialog.show();
    }


    public void deleteSample(View v) {
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		confirmDialogBuilder.setTitle("Warning!");
        final SampleData sampleData = (SampleData)v.getTag();
        String message = "Really delete sample \"" + sampleData.getName() + "\" of " + sampleData.formatRecordDateForHumans() + "?";
		confirmDialogBuilder.setMessage(message);
        confirmDialogBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Persistence.deleteSampleBySampleId(sampleData.getId());
				_journalAdapter.remove(sampleData);
				// The sample also leaves its experiment's own set, so a later email of that
				// experiment leaves it out.
				sampleData.getExperimentData().getSampleDataSet().remove(sampleData);
			}
		});
        confirmDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        AlertDialog confirmDialog = confirmDialogBuilder.create();
		LabCounterActivity.playSound(R.raw.alert);
        confirmDialog.show();
    }

    public void emailJournal() {
    	String emailText = "";
    	// Only experiment entries are used; their samples come from each experiment's sample set,
    	// not from the sample rows in the list.
    	for (CommonData commonData : _experimentAndSampleData) {
    		if (commonData instanceof ExperimentData) {
    			emailText += getEmailText((ExperimentData)commonData);
    		}
    	}
    	sendEmail(emailText);
    }

    private void emailExperiment(ExperimentData experimentData) {
    	String emailText = getEmailText(experimentData);
    	sendEmail(emailText);
    }

	private void sendEmail(String emailText) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Lab Counter Journal");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		emailIntent.setType("text/plain");
		// The chooser lets the user pick which app sends the plain-text message.
		this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Builds the experiment name, then for each sample a block with name and total, date, optional
	 * notes, and one line per counter. Example: counters A=3 and B=1 give total 4, so the lines
	 * are "A: 3 75%" and "B: 1 25%", with the percent formatted by CounterAdapter.decimalFormat.
	 */
	private String getEmailText(ExperimentData experimentData) {
		String emailText = experimentData.getName();

		for (SampleData sampleData : experimentData.getSampleDataSet()) {
					
			int totalCount = 0;
			for (CounterData counterData : sampleData.getCounterDataIterator()) {
				totalCount += counterData.getCount();
			}				
			
			emailText += "\n\n" + sampleData.getName() + " " + totalCount + "\n" + sampleData.formatRecordDateForHumans() + "\n";
			
			// Done after the header, so the header still shows 0, but 100.0*0/0 would give NaN;
			// dividing by 1 shows 0% instead.
			if (totalCount == 0) {
				totalCount = 1;
			}
			
			String notes = sampleData.getAnnotation();
			// The notes block is added only for non-empty annotations.
			if (notes.length() > 0) {
				emailText += "\n" + notes + "\n\n";
			}
				    			
			for (CounterData counterData : sampleData.getCounterDataIterator()) {
				emailText += counterData.getName() + ": " + counterData.getCount() + " " + CounterAdapter.decimalFormat.format(100.0*counterData.getCount()/totalCount) + "%\n";
			}
		}

		return emailText;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SampleDetailActivity reports that a sample was loaded into the counters, so the main
		// screen rebuilds its experiment and the journal closes.
		if (resultCode == SampleDetailActivity.RESULT_SAMPLE_LOADED) {
			LabCounterActivity.getLabCounterActivity().initializeExperiment();
			finish();
		}		
	}

	/**
	 * Renders the shared list with two row kinds: experiment headers and sample rows.
	 */
	private class JournalAdapter extends ArrayAdapter<CommonData> {

		private JournalAdapter(Context context, int layoutResourceID) {
			super(context, layoutResourceID, _experimentAndSampleData);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		 
		@Override
		public int getItemViewType(int position) {
			// Type 0 is an experiment and 1 a sample, so a recycled view passed to getView always
			// came from the matching layout.
			return (_experimentAndSampleData.get(position) instanceof ExperimentData) ? 0 : 1;
		}

		public View getView(int i, View view, ViewGroup viewGroup) {
				CommonData commonData = _experimentAndSampleData.get(i);
				if (commonData instanceof ExperimentData) {
					// A recycled row is reused as is; its texts, tags and listener are all
					// overwritten below.
					if (view == null) {
	        			LayoutInflater inflater = getLayoutInflater();
	        			view = inflater.inflate(R.layout.journal_experiment, viewGroup, false);
	        		}
					setExperimentLayout((LinearLayout) view, (ExperimentData)commonData);
				}
				else {				
					if (view == null) {
	        			LayoutInflater inflater = getLayoutInflater();
	        			view = inflater.inflate(R.layout.journal_sample, viewGroup, false);
	        		}
					setSampleLayout((LinearLayout) view, (SampleData)commonData);
				}
				
			return view;
		}
		
		private void setExperimentLayout(LinearLayout experimentLayout, final ExperimentData experimentData) {
				
			String text = LabCounterEditText.ellipsize(experimentData.getName(), 30);
			TextView experimentName = experimentLayout.findViewById(R.id.experiment_name);
			experimentName.setText(text);
			
			TextView experimentDate = experimentLayout.findViewById(R.id.experiment_date);
			experimentDate.setText(experimentData.formatRecordDateForHumans());
			
			final Button emailExperimentButton = experimentLayout.findViewById(R.id.experiment_action_button);
			// The listener reads the experiment back from this tag, so a recycled button emails
			// the experiment now bound to it.
			emailExperimentButton.setTag(new Pair<>(JournalActivity.this, experimentData));
			emailExperimentButton.setText("");
			emailExperimentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					Pair<JournalActivity, ExperimentData> tag = (Pair<JournalActivity, ExperimentData>)v.getTag();
					ExperimentData experimentData = tag.second;
					emailExperiment(experimentData);
				}
			});
			
			Button deleteButton = experimentLayout.findViewById(R.id.experiment_delete_button);
			// deleteExperiment reads this tag to know which experiment to remove.
			deleteButton.setTag(experimentData);
			// The multiply keeps only the red channel and the add then sets red to full, so any
			// background becomes pure red.
			deleteButton.getBackground().setColorFilter(new LightingColorFilter(0xffff0000, 0xffff0000));
		}
		
		private void setSampleLayout(LinearLayout sampleLayout, SampleData sampleData) {
			
			int categoryCount = 0;
			int totalCount = 0;
			for (CounterData counterData : sampleData.getCounterDataIterator()) {
				categoryCount++;
				totalCount += counterData.getCount();
			}

			// Counts of 0 and 1 both use the singular, so an empty sample reads "0 category, total
			// count: 0".
			String categoryStr = (categoryCount > 1) ? "categories" : "category";
			String sampleCounterSummary = ""+categoryCount+" "+categoryStr+", total count: "+totalCount;

			// The click handler reads the sample from this tag, not from the captured parameter,
			// which keeps recycled rows correct.
			sampleLayout.setTag(sampleData);
			sampleLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SampleData sampleData = (SampleData)v.getTag();
					// The detail screen gets its sample through this static setter, so it must be
					// set before the activity starts.
					SampleDetailActivity.setSampleData(sampleData);
					Intent sampleDetail = new Intent(JournalActivity.this, SampleDetailActivity.class);
					// The result comes back to onActivityResult, which checks for
					// RESULT_SAMPLE_LOADED.
					startActivityForResult(sampleDetail, LabCounterActivity.SAMPLE_DETAIL);
					
				}
			});
			String text = LabCounterEditText.ellipsize(sampleData.getName(), 30);

			TextView sampleName = sampleLayout.findViewById(R.id.sample_name);
			sampleName.setText(text);

			TextView sampleCounterSummaryView = sampleLayout.findViewById(R.id.sample_counter_summary);
			sampleCounterSummaryView.setEnabled(false);
			sampleCounterSummaryView.setText(sampleCounterSummary);

			TextView sampleDate = sampleLayout.findViewById(R.id.sample_date);
			sampleDate.setText(sampleData.formatRecordDateForHumans());

			Button deleteButton = sampleLayout.findViewById(R.id.sample_delete_button);
			deleteButton.setTag(sampleData);			
			deleteButton.getBackground().setColorFilter(new LightingColorFilter(0xffff0000, 0xffff0000));
		}
	}
}
