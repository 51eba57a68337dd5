/*
 * Runs the app's main counter screen. It loads an experiment, either from restored sample data or
 * as the most recent one from Persistence, wires the bottom buttons, and builds the save-as,
 * replace-sample, reset and theme dialogs once during onCreate. A boolean edit flag swaps what the
 * four buttons do: normal mode offers journal, save, new sample and add counter, while edit mode
 * turns them into reset-all, sound toggle, themes and the calbeVel dialog. Static fields hold the
 * current activity, experiment, theme and sound flag, and public static helpers such as playSound
 * reach the activity through them. Theme and sound choices persist in the activity's private
 * preferences, and the rating-prompt timer persists in its own preference file.
 */
package com.calbevel.labcounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.zemariamm.appirater.AppiraterBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends AppiraterBase, whose rating-prompt hooks are overridden below; everything else serves
 * the counter screen.
 */
public class LabCounterActivity extends AppiraterBase {
	/**
	 * Set in onCreate and read by playSound and getLabCounterActivity, so it always refers to the
	 * most recently created instance.
	 */
	private static LabCounterActivity _context;
	/**
	 * Shared by every click handler below; it is replaced on restore, on re-initialization and
	 * after a confirmed replace from save-as.
	 */
	private static Experiment _experiment;
	private static MediaPlayer.OnErrorListener _soundOnErrorListener;	
	private static MediaPlayer.OnPreparedListener _soundOnPreparedListener;	
	private static MediaPlayer.OnCompletionListener _soundOnCompletionListener;
	/**
	 * One-shot handoff: when non-null at initializeExperiment it seeds the experiment and is then
	 * cleared, so the next initialization falls back to the most recent experiment.
	 */
	public static SampleData _sampleData;
	/**
	 * Request codes are assigned by pre-incrementing this counter in declaration order, giving
	 * COUNTER=1, JOURNAL=2, EDIT=3 and SAMPLE_DETAIL=4.
	 */
	private static int lastRequestCode = 0;
	public static final int COUNTER = ++lastRequestCode;
	public static final int JOURNAL = ++lastRequestCode;
	public static final int EDIT = ++lastRequestCode;
	public static final int SAMPLE_DETAIL = ++lastRequestCode;
	private EditText _experimentTextSaveAs;
	private EditText _sampleTextSaveAs;
	private Button _editButton;
	private Button _journalButton;
	private Button _saveButton;
	private Button _sampleButton;
	private Button _addCounterButton;
	private View.OnClickListener _journalButtonOnClickListener;
	private View.OnClickListener _resetButtonOnClickListener;
	private View.OnClickListener _calbeVelClickListener;
	private View.OnClickListener _saveOnClickListener;
	private View.OnClickListener _sampleOnClickListener;
	private View.OnClickListener _themesOnClickListener;
	private View.OnClickListener _toggleSoundOnClickListener;
	private AlertDialog.Builder _saveAsDialogBuilder;
	private AlertDialog.Builder _resetDialogBuilder;
	private AlertDialog.Builder _themesDialogBuilder;
	private AlertDialog.Builder _confirmReplaceSampleDialogBuilder;
	private AlertDialog _themesDialog;
	private TextView _sampleExistsBang;
	private TextView _sampleExistsReplaceText;
	private TextView _experimentExistsBang;
	private TextView _experimentExistsReplaceText;
	private AlertDialog _saveAsDialog;
	private AlertDialog _confirmReplaceSampleDialog;
	private AlertDialog _resetDialog;
	/**
	 * Chooses between the normal and the edit button sets; toggleEdit flips it and setEditState
	 * applies it.
	 */
	private boolean _edit;
	private static int _buttonEnabledTextColor = Color.parseColor("gray");
	private static int _buttonDisabledTextColor = Color.parseColor("#FF333333");
	public static boolean _sound = true;
	public boolean _scrollAfterAdding = false;
	/**
	 * Theme values double as indexes into the sound arrays, _themesButtons and _themesImageViews,
	 * so they must stay 0..3 and match the order of those arrays.
	 */
	public static final Integer THEME_SCIENCE = 0;
	public static final Integer THEME_STANDARD = 1;
	public static final Integer THEME_MARIMBA = 2;
	public static final Integer THEME_ANIMALS = 3;
	public static Integer _theme = THEME_SCIENCE;
	private Button[] _themesButtons;
	private View[] _themesImageViews;
	
	/**
	 * Each sound array is indexed by _theme: position 0 is science, 1 standard, 2 marimba and 3
	 * animals.
	 */
	private int[] _saveCounterSounds = {R.raw.science_save_counter, R.raw.save_counter, R.raw.wood_save_counter, R.raw.save_counter};	
	private int[] _addCounterSounds = {R.raw.science_new_counter, R.raw.new_counter, R.raw.wood_new_counter, R.raw.animal_new_counter};	
	/**
	 * Used instead of _addCounterSounds once a sample has four or more counters.
	 */
	private int[] _addLongCounterSounds = {R.raw.science_new_counter_long, R.raw.new_counter_long, R.raw.wood_new_counter_long, R.raw.animal_new_counter};

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Stored before initialize so the static playSound has a context by the time any handler
        // runs.
        _context = this;
        initialize();
               
    }
    
    @Override
	public void onStart() {
    	super.onStart();
    	// EasyTracker is told when the activity starts and stops so that Google Analytics can
    	// record screen sessions.
    	EasyTracker.getInstance().activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	  }
    /**
     * These three overrides delegate unchanged to AppiraterBase.
     */
    public void processNever(){
    	super.processNever();
    }
    public void processRate(){
    	super.processRate();
    }
    public void processRemindMe(){
    	super.processRemindMe();
    }
    /**
     * The first call only records the current time and returns false. Later calls return true once
     * more than appirater_days_to_wait days, read from manifest meta-data, have passed since the
     * stored time; they then store the new time, which restarts the wait.
     */
    public boolean shoulAppiraterdRun(){
    	super.shoulAppiraterdRun();
            SharedPreferences prefs = getSharedPreferences("DB_APPIRATER", MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            long timeLastRun = prefs.getLong("timeLastRun", 0);
            boolean shouldAppiraterRun = false;
            int days = 0;
            if(timeLastRun == 0)
            {
                edit.putLong("timeLastRun", System.currentTimeMillis());
                edit.commit();
                return shouldAppiraterRun;
            }else{
            	long currentTime = System.currentTimeMillis();
            	long timeElapsed = (currentTime - timeLastRun); 
	            
	        	try {
					// A missing key makes getInt return 0, and a failed lookup leaves days at 0;
					// either way the wait is zero, so any positive elapsed time triggers the
					// prompt.
					ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;
					days = bundle.getInt("appirater_days_to_wait");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	        	
	        	// The 1000L factor makes the product long, so large day counts do not overflow
	        	// int; for example, 3 days gives 259,200,000 ms.
	        	long timeToWait = (days*1000L*60*60*24);
	            
	            if( timeElapsed > timeToWait )
	            {
	                shouldAppiraterRun = true;
	                edit.putLong("timeLastRun", currentTime);
	                edit.commit();
	                return shouldAppiraterRun;
	            }else{
	            	return shouldAppiraterRun;
	            }
            }
    }
    /**
     * Sets the new names on the live experiment and its sample, stamps the given ids onto the
     * experiment and sample data, then calls experimentData.save(). The ids come from lookups, so
     * a save can point at records that already exist.
     */
    private void saveExperiment(String newExperimentName, int experimentId, String newSampleName, int sampleId){
    	ExperimentData experimentData = _experiment.getExperimentData();
    	SampleData sampleData = _experiment.getSampleData();
    	_experiment.setName(newExperimentName);
		_experiment.getSample().setName(newSampleName);
		experimentData.setId(experimentId);
		sampleData.setName(newSampleName);
		sampleData.setId(sampleId);
		experimentData.save();
    }
	/**
	 * Order matters here: Persistence is initialized before the experiment is loaded from it, and
	 * the experiment exists before setAddCounterButtonState reads its counter count.
	 */
	private void initialize() {
		Persistence.initialize(this);
		initializeExperiment();
		initializeUIElements();
		initializeDialogsAndButtons();
	}
//	select the theme stored in the clicked view's tag
	public void selectTheme(View view) {
		// The tag is one of the THEME_ constants assigned in initializeDialogsAndButtons; it is
		// saved under "theme", which initializeDialogsAndButtons reads back on the next start.
		_theme = (Integer) view.getTag();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("theme", _theme);
		editor.commit();

		setThemeButtonStates();
	}	
//	create all of the different dialogs
	private void initializeDialogsAndButtons() {
//		save as edit texts
		_sampleTextSaveAs = new EditText(this);
		// Turning suggestions off keeps the keyboard from autocorrecting experiment and sample
		// names.
		_sampleTextSaveAs.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		_sampleTextSaveAs.setWidth(200);
		_experimentTextSaveAs = new EditText(this);		
		_experimentTextSaveAs.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		_experimentTextSaveAs.setWidth(200);
//		sample exists warning		
		_sampleExistsBang = new TextView(this);
		_sampleExistsBang.setText("Sample exists!");
		_sampleExistsReplaceText = new TextView(this);
		_experimentExistsBang = new TextView(this);
		_experimentExistsBang.setText("Experiment exists!");
		_experimentExistsReplaceText = new TextView(this);
//		save as dialog(update experiment name/sample name dialog)
		_saveAsDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_saveAsDialogBuilder.setView(layout);
		layout.addView(_experimentTextSaveAs);
		layout.addView(_sampleTextSaveAs);
		// Save is attached to the negative button slot and Cancel to the positive one; the other
		// dialogs in this method use the same pairing.
		_saveAsDialogBuilder.setNegativeButton("Save", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	String newExperimentName = _experimentTextSaveAs.getText().toString();
		            	String newSampleName = _sampleTextSaveAs.getText().toString();
		            	boolean saveExperimentAs = false;
		            	boolean saveConfirmSampleAs = false;
		            	ExperimentData experimentData = _experiment.getExperimentData();
		            	int existingExperimentId = experimentData.getId();
		            	// A new experiment id is looked up only when the name differs or the data
		            	// reports changes; otherwise the current id is kept. Either way, the next
		            	// line checks whether that experiment already has a sample with the typed
		            	// name.
		            	if ((!newExperimentName.equals(experimentData.getName()) || experimentData.getIsChanged())) {
			            	existingExperimentId = Persistence.fetchExperimentIdByExperimentName(newExperimentName);
			            	saveExperimentAs = true;
		            	}
		            	int existingSampleId = Persistence.fetchSampleIdBySampleNameAndExperimentId(existingExperimentId, newSampleName);
		            	// A positive id means the sample exists and needs confirmation; otherwise
		            	// the save goes straight through. For example, if the typed sample name
		            	// already exists under the target experiment with id 7, the replace dialog
		            	// opens with 7 as the target.
		            	if (existingSampleId > 0) {
		            		saveConfirmSampleAs = true;
		            	} else {
		            		saveExperimentAs = true;
		            	}
		            	// If the sample exists replace it--otherwise save the experiment
		            	if (saveConfirmSampleAs) {
		            		_sampleExistsReplaceText.setText("Sample '" + newSampleName + "'"
		            				+ " already exists. Do you want to replace it?");
		            		// Pending replace data travels as button tags on the confirm dialog.
		            		// The Cancel (positive) button holds the ExperimentData, and the
		            		// Replace (negative) button holds whether a new sample should follow;
		            		// false here.
		            		ExperimentData replaceExperimentData = new ExperimentData(existingExperimentId, newExperimentName);
		            		SampleData sampleData = new SampleData(existingSampleId, null, newSampleName, null, null);
		            		replaceExperimentData.setSampleData(sampleData);
		            		_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(replaceExperimentData);
		            		_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(false);
		            		LabCounterActivity.playSound(R.raw.alert);
		            		_confirmReplaceSampleDialog.show();
		            	} else if (saveExperimentAs) {
		            		LabCounterActivity.playSound(_saveCounterSounds[_theme]);
		            		saveExperiment(newExperimentName, existingExperimentId, newSampleName, existingSampleId);
		            	}
		            }
		        });
		_saveAsDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        });
		_saveAsDialog = _saveAsDialogBuilder.create();

//		confirm save as dialog(sample name already exists dialog)
		_confirmReplaceSampleDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout confirmReplaceDialogLayout = new LinearLayout(this);
		confirmReplaceDialogLayout.setOrientation(LinearLayout.VERTICAL);
		_confirmReplaceSampleDialogBuilder.setView(confirmReplaceDialogLayout);
		confirmReplaceDialogLayout.addView(_sampleExistsBang);
		confirmReplaceDialogLayout.addView(_sampleExistsReplaceText);
		_confirmReplaceSampleDialogBuilder.setNegativeButton("Replace", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Reads back the tags set by whichever handler opened the dialog: the
		            	// save-as Save button or the sample button.
		            	ExperimentData experimentData = (ExperimentData)_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_POSITIVE).getTag();
		            	Boolean addSample = (Boolean)_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getTag();
		            	String newExperimentName = experimentData.getName();
		            	int experimentId = experimentData.getId();
		            	SampleData sampleData = experimentData.getSampleData();
		            	int existingSampleId = sampleData.getId();
		            	String newSampleName = sampleData.getName();
		            	_experiment.getSample().setName(newSampleName);
		            	saveExperiment(newExperimentName, experimentId, newSampleName, existingSampleId);
		            	Persistence.replace(_experiment.getSampleData(), existingSampleId);
		            	// True only when the sample button opened the dialog, in which case a
		            	// fresh sample follows the replace. From save-as it is false, and the
		            	// experiment is reloaded as the most recent one.
		            	if (addSample) {
		            		playSound(R.raw.reset);
		            		addNewSample();
		            	} else {
		            		playSound(_saveCounterSounds[_theme]);
		            		_experiment = Experiment.getMostRecentExperiment(LabCounterActivity.this);
		            	}
		            }
		        });
		_confirmReplaceSampleDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        });
		_confirmReplaceSampleDialog = _confirmReplaceSampleDialogBuilder.create();
		// Showing and then hiding forces the dialog to build its buttons. Without it, getButton
		// would return null when the handlers set tags before the first real show.
		_confirmReplaceSampleDialog.show();
		_confirmReplaceSampleDialog.hide();
		
//		confirm reset dialog
		_resetDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		_resetDialogBuilder.setView(dialogLayout);
		TextView textView = new TextView(this);
		textView.setText("Reset All");
		dialogLayout.addView(textView);
		TextView textViewQ = new TextView(this);
		textViewQ.setText("Are you sure you want to reset all counters?");
		dialogLayout.addView(textViewQ);
		_resetDialogBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Each counter is zeroed, and the notification and sound run once per counter,
	            	// so an empty sample gets neither.
	            	for(CounterData data : _experiment.getSampleData().getCounterDataIterator()) {
	            		data.setCount(0);
	    				_experiment.getSample().notifyDataSetChanged();
	    				playSound(R.raw.reset);
	            	}
	            }
	        });
		_resetDialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        });
		_resetDialog = _resetDialogBuilder.create();
//		create themes dialog
		_themesDialogBuilder = new AlertDialog.Builder(this);
		LinearLayout themesLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.theme_dialog, null);
		_themesDialogBuilder.setView(themesLayout);
		Button standard = themesLayout.findViewById(R.id.standard_theme);
		Button marimba = themesLayout.findViewById(R.id.marimba_theme);
		Button animals = themesLayout.findViewById(R.id.animals_theme);
		Button science = themesLayout.findViewById(R.id.science_theme);
		standard.setTag(THEME_STANDARD);
		marimba.setTag(THEME_MARIMBA);
		animals.setTag(THEME_ANIMALS);
		science.setTag(THEME_SCIENCE);
		// Both arrays are sized 4 and filled by theme constant, so index i holds theme i's button
		// and check mark; setThemeButtonStates relies on this when it walks them in parallel.
		_themesButtons = new Button[4];
		_themesImageViews = new View[4];
		_themesButtons[THEME_STANDARD] = standard;
		_themesButtons[THEME_MARIMBA] = marimba;
		_themesButtons[THEME_ANIMALS] = animals;
		_themesButtons[THEME_SCIENCE] = science;
		_themesImageViews[THEME_STANDARD] = themesLayout.findViewById(R.id.check_standard);
		_themesImageViews[THEME_MARIMBA] = themesLayout.findViewById(R.id.check_marimba);
		_themesImageViews[THEME_ANIMALS] = themesLayout.findViewById(R.id.check_animals);
		_themesImageViews[THEME_SCIENCE] = themesLayout.findViewById(R.id.check_science);

		// Flips the flag, relabels the button and persists the value under "sound_on"; the Themes
		// button is hidden while sound is off.
		_toggleSoundOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				_sound = !_sound;
				_saveButton.setText("Sound:" + (_sound ? "ON" : "OFF"));
				_sampleButton.setVisibility(_sound ? View.VISIBLE : View.INVISIBLE);
				SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("sound_on", _sound);
				editor.commit();
			}
		};
		// initializeSampleButton assigns an identical listener earlier, and this assignment
		// replaces it; both only show _themesDialog.
		_themesOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				_themesDialog.show();
			}
		};
		_themesDialogBuilder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {    
            }
        });
		_themesDialog = _themesDialogBuilder.create();
		_themesDialog.show();
		_themesDialog.hide();
		// Restores the saved theme, keeping the current static value when none is stored, then
		// marks that theme in the dialog.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		_theme = preferences.getInt("theme", _theme);
		setThemeButtonStates();
		
		_calbeVelClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				showCalbeVelDialog(LabCounterActivity.this, v);
			}
		};
		// Defaults to sound on when nothing has been saved yet.
		_sound = getPreferences(MODE_PRIVATE).getBoolean("sound_on", true);
	}
//	create zappy lab dialog
	public static void showCalbeVelDialog(Activity activity, View view) {
		// Static and taking any Activity, so other screens can show the same dialog; a new dialog
		// is inflated on every call.
		LinearLayout calbeVelLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.zappy_lab, null);
		AlertDialog.Builder zappyDialogBuilder = new AlertDialog.Builder(activity);
		zappyDialogBuilder.setView(calbeVelLayout);
		zappyDialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
		AlertDialog zappyDialog = zappyDialogBuilder.create();
		zappyDialog.show();
	}
// 	clicking on zappy lab menu buttons
	public static void calbeVelClick(Context context, View view) {
		// Dispatches on the clicked view's id. The two store entries open their resource URL with
		// ACTION_VIEW, feedback opens a mail chooser with a fixed subject, and privacy and terms
		// append a path resource to the calbevel_url domain. Any other id does nothing.
		Resources resources = context.getResources();
		String domain = resources.getString(R.string.calbevel_url);
		switch(view.getId()) {
		case R.id.calbevel_more_apps_google_play:
			String url = resources.getString(R.string.calbevel_url_google_play);					
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(myIntent);
			break;
		case R.id.calbevel_more_apps_amazon:
			url = resources.getString(R.string.calbevel_url_amazon);					
			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(myIntent);
			break;
		case R.id.calbevel_email_feedback:
			String[] addresses = new String[1];
			addresses[0] = resources.getString(R.string.calbevel_email);
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Lab Counter");
			emailIntent.setType("text/plain");
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			break;
		case R.id.calbevel_privacy_policy:
			url = domain + resources.getString(R.string.calbevel_url_privacy);					
			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(myIntent);
			break;
		case R.id.calbevel_terms_of_service:
			url = domain + resources.getString(R.string.calbevel_url_terms_of_service);					
			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(myIntent);
			break;
		}
		
	}
	/**
	 * This one-argument form matches the signature Android requires for XML onClick handlers, and
	 * it forwards with this activity as the context.
	 */
	public void calbeVelClick(View view) {
		calbeVelClick(this, view);
	}
//	set highlighted theme button
	private void setThemeButtonStates() {
		// Walks buttons and check marks in parallel by index. Only the button whose tag matches
		// _theme shows its check mark and the enabled text color; all the others are dimmed.
		int i = 0;
		for (Button b : _themesButtons) {
			View imageView = _themesImageViews[i++];
			Integer tag = (Integer)b.getTag();
			if (tag == _theme) {
				imageView.setVisibility(View.VISIBLE);
				b.setTextColor(_buttonEnabledTextColor);
			} else {
				imageView.setVisibility(View.INVISIBLE);
				b.setTextColor(_buttonDisabledTextColor);
			}
		}
	}
//	initialize experiment
	public void initializeExperiment() {
		// Saved sample data takes precedence over the database: the experiment is rebuilt from it,
		// and it is then cleared so it is used only once.
		if (_sampleData != null) {
			_experiment = new Experiment(this, _sampleData.getExperimentData(), _sampleData);
			_sampleData = null;
		} else {
			_experiment = Experiment.getMostRecentExperiment(this); 		
		}
	}
//	initialize user interface elements
	private void initializeUIElements() {
		initializeButtons();
	}
//	initialize all of the main buttons
	private void initializeButtons() {
		initializeJournalButton();
		initializeSaveButton();
		initializeSampleButton();
		initializeAddCounterButton();
		initializeEditButton();
		initializeSounds();
	}
//	initialize journal button
	private void initializeJournalButton() {
		_journalButton = findViewById(R.id.journal_button);
		_journalButton.setTag(this);
		_journalButtonOnClickListener = new View.OnClickListener() {
	   		 public void onClick(View v) {
	   			LabCounterActivity.playSound(R.raw.open_journal);
	   			Intent journal = new Intent(LabCounterActivity.this, JournalActivity.class);
	   			startActivityForResult(journal, JOURNAL);
	   		 }
	    }; 
	    // Created here but installed only in edit mode, where setEditState puts it on the journal
	    // button.
	    _resetButtonOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
	   			LabCounterActivity.playSound(R.raw.alert);
	   			_resetDialog.show();
			}
		};
	    _journalButton.setOnClickListener(_journalButtonOnClickListener);
	}
//	initialize save button
	private void initializeSaveButton() {
		_saveButton = findViewById(R.id.save_button);
		_saveOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				LabCounterActivity.playSound(R.raw.alert);
				// Pre-fills the dialog from the two title fields via getActualText, so the user
				// starts from what the titles currently show.
				_experimentTextSaveAs.setText(((LabCounterEditText)findViewById(R.id.title_experiment)).getActualText());
				_sampleTextSaveAs.setText(((LabCounterEditText)findViewById(R.id.title_sample)).getActualText());
				// The sample warning set here is overwritten with the typed name by the Save
				// handler before the confirm dialog appears.
				_sampleExistsReplaceText.setText("Sample '" + _experiment.getSampleData().getName() + "'"
        				+ " already exists. Do you want to replace it?");
				_experimentExistsReplaceText.setText("Experiment '" + _experiment.getExperimentData().getName() + "'"
        				+ " already exists. Do you want to replace it?");				
				_saveAsDialog.show();
			}
		};
		_saveButton.setOnClickListener(_saveOnClickListener);
	}
//	initialize sample button
	private void initializeSampleButton() {
		_sampleButton = findViewById(R.id.sample_button);
		_themesOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				_themesDialog.show();
			}
		};
		_sampleOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// A sample with a database id above 0 needs confirmation first, and the true tag
				// makes the Replace handler call addNewSample afterwards. A sample with id 0 or
				// less is saved directly and a new sample started.
				ExperimentData experimentData = _experiment.getExperimentData();
				SampleData sampleData = experimentData.getSampleData();
				int experimentId = experimentData.getId();
				int sampleId = sampleData.getId();
				String sampleName = sampleData.getName();
				// If the sample exists replace it--otherwise save a new sample
            	if (sampleId > 0) {
            		_sampleExistsReplaceText.setText("Sample '" + sampleName + "'"
            				+ " already exists. Do you want to replace it?");
            		_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(experimentData);
            		_confirmReplaceSampleDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(true);
            		LabCounterActivity.playSound(R.raw.alert);
            		_confirmReplaceSampleDialog.show();
            	} else {
            		LabCounterActivity.playSound(R.raw.reset);
            		saveExperiment(experimentData.getName(), experimentId, sampleName, sampleId);
            		addNewSample();
            	}
			}
		};
		
		_sampleButton.setOnClickListener(_sampleOnClickListener);
	}
	/**
	 * Derives the next sample name by incrementing a trailing number, or by appending " 1" if
	 * there is none: "Run 9" becomes "Run 10", "Plate2" becomes "Plate 3" and "Trial" becomes
	 * "Trial 1". A trailing number beyond int range makes parseInt throw. The id of -1 puts the
	 * new sample on the direct-save path of the sample button.
	 */
	private void addNewSample() {
		Sample sample = _experiment.getSample();
		String sampleName = sample.getSampleData().getName();
		Pattern pattern = Pattern.compile("[0-9]+$");
		Matcher matcher = pattern.matcher(sampleName);
		if (matcher.find()) {
			String number = matcher.group(0);
			int num = Integer.parseInt(number);
			num++;
			// lastIndexOf finds the trailing digits, since the match is anchored to the end; text
			// before them is trimmed, so exactly one space precedes the new number.
			sampleName = sampleName.substring(0, sampleName.lastIndexOf(number)).trim() + " " + num;
		} else {
			sampleName += " 1";
		}
		sample.setName(sampleName);
		sample.getSampleData().setId(-1);
		sample.resetCounters();
	}
//	initialize edit button
	private void initializeEditButton(){
		_editButton = findViewById(R.id.edit_button);
	   	_editButton.setOnClickListener(new View.OnClickListener() {
	 	    public void onClick(View v) {
	 	    	toggleEdit();
	 	    }
	 	 });
	}
//	initialize add counter button
	private void initializeAddCounterButton() {
		_addCounterButton = findViewById(R.id.add_button);
		_addCounterButton.setText(getResources().getString(R.string.add_button));
		_addCounterButton.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				_scrollAfterAdding = true;
				Sample sample = _experiment.getSample();
				sample.addNewCounter();
				// Counts below 4 after adding pick the theme's short sound, otherwise its long
				// one. The button is then re-evaluated in case MAX_COUNTERS has been reached.
				playSound(sample.numCounters() < 4 ? _addCounterSounds[_theme] : _addLongCounterSounds[_theme]);
				setAddCounterButtonState();
			}
	   	});
		setAddCounterButtonState();
		_addCounterButton.setBackgroundResource(R.drawable.nav_button);
	}
//	initialize sounds
	private void initializeSounds() {
		_soundOnErrorListener  = new  
	    MediaPlayer.OnErrorListener()  
	    {  
	        @Override  
	        public boolean onError(MediaPlayer mp, int what, int  extra)  
	        {     
	            Log.e("LabCounterActivity","Media Player error what: "+what+" Extra: "+extra);     
	            // Errors are only logged; returning false makes MediaPlayer also call the
	            // completion listener, which releases the player.
	            return false;  
	        }  
	    };
	    _soundOnCompletionListener = new  
	    MediaPlayer.OnCompletionListener()  
	    {  
	        @Override  
	        public void onCompletion(MediaPlayer mp)  
	        {  
	        	// playSound creates a new player for every sound and keeps no reference, so each
	        	// player is released here when it finishes.
	        	mp.release();
	        }  
	    };
	    _soundOnPreparedListener = new  
	    MediaPlayer.OnPreparedListener()  
	    {  
	        @Override  
	        public void onPrepared(MediaPlayer mp)  
	        {  
	        }  
	    };	    	   
	}
	/**
	 * Does nothing while sound is off. MediaPlayer.create returns a prepared player or null, and
	 * on null a blank player is substituted before start is called.
	 */
	public static void playSound(int id) {
		if (_sound) {
			MediaPlayer player = MediaPlayer.create(_context, id);
			if (player == null) {
				player = new MediaPlayer();
			}
			if (player != null) {
				player.setOnPreparedListener(_soundOnPreparedListener);
				player.setOnCompletionListener(_soundOnCompletionListener);
				player.setOnErrorListener(_soundOnErrorListener);		
				player.start();
			}
		}
	}
	
	public static void enableButton(Button button, boolean enabled) {
		button.setEnabled(enabled);
		// Pairs the enabled state with the matching text color so disabled buttons look dimmed.
		button.setTextColor(enabled ? _buttonEnabledTextColor : _buttonDisabledTextColor);
	}
	public void setAddCounterButtonState() {
		// Enabled only outside edit mode and only while the sample has fewer than
		// Sample.MAX_COUNTERS counters.
		enableButton(_addCounterButton, !_edit && (_experiment.getSample().numCounters() < Sample.MAX_COUNTERS));
	}
	private void setEditState() {
		// Rewires all four buttons for the current mode. Edit mode repurposes the add button to
		// open the calbeVel dialog and forces it enabled. Leaving edit mode calls
		// _experiment.update() and rebuilds the add button through initializeAddCounterButton,
		// restoring its label, background and listener.
		if (_edit) {
	    	playSound(R.raw.edit_begin);	 	    	
	    	_editButton.setText("Done");
	    	_journalButton.setText("Reset All");
	    	_journalButton.setOnClickListener(_resetButtonOnClickListener);
	    	_saveButton.setText("Sound:" + (_sound ? "ON" : "OFF"));
	    	_saveButton.setOnClickListener(_toggleSoundOnClickListener);
	    	_sampleButton.setText("Themes");		    	
	    	_sampleButton.setOnClickListener(_themesOnClickListener);
	    	_sampleButton.setVisibility(_sound ? View.VISIBLE : View.INVISIBLE);
			_addCounterButton.setText("");
			_addCounterButton.setBackgroundResource(R.drawable.long_icon_button);
			_addCounterButton.setEnabled(true);
			_addCounterButton.setOnClickListener(_calbeVelClickListener);
		} else {
	    	playSound(R.raw.edit_ends);
	    	_editButton.setText(getResources().getString(R.string.edit_button));
	    	_experiment.update();
			_journalButton.setText(getResources().getString(R.string.journal_button));
			_journalButton.setOnClickListener(_journalButtonOnClickListener);
			_saveButton.setText(getResources().getString(R.string.save_button));
			_saveButton.setOnClickListener(_saveOnClickListener);
			_sampleButton.setText(getResources().getString(R.string.sample_button));
			_sampleButton.setOnClickListener(_sampleOnClickListener);
			_sampleButton.setEnabled(true);
			_sampleButton.setVisibility(View.VISIBLE);
			initializeAddCounterButton();
		}
    	// The experiment is told the mode and redrawn on both paths.
    	_experiment.setEdit(_edit);
    	_experiment.notifyDataSetChanged();
	}
	private void toggleEdit() {
		_edit = !_edit;
		setEditState();
	}
	public static LabCounterActivity getLabCounterActivity() {
		// The activity stored by the latest onCreate; null before any onCreate has run.
		return _context;
	}
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Requests a 32-bit window format for this activity's window.
	    this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	@Override
	protected void onPause() {
		super.onPause();
		Bundle savedInstanceState = new Bundle();
		this.onSaveInstanceState(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Persistence.close();
		// The four dialogs built in initializeDialogsAndButtons are dismissed together with the
		// activity.
		_themesDialog.dismiss();
		_saveAsDialog.dismiss();
		_confirmReplaceSampleDialog.dismiss();
		_resetDialog.dismiss();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ScrollingGridView layout = findViewById(R.id.counter_grid);
		// Saves the current sample data as a Serializable, the counter grid's scale factor and the
		// edit flag.
		outState.putSerializable("sampleData", _experiment.getSampleData());
		outState.putFloat("scaleFactor", layout.getScaleFactor());
		outState.putBoolean("edit", _edit);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ScrollingGridView layout = findViewById(R.id.counter_grid);
		// Reuses the _sampleData handoff: setting it and calling initializeExperiment rebuilds the
		// experiment from the saved sample. Edit mode is then reapplied, which also plays the edit
		// begin or end sound.
		_sampleData = (SampleData) savedInstanceState.getSerializable("sampleData");
		initializeExperiment();
		layout.setScaleFactor(savedInstanceState.getFloat("scaleFactor"));
		_edit = savedInstanceState.getBoolean("edit", _edit);
		setEditState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluates the add button on every resume, so its enabled state matches the current
		// counter count and edit mode.
		setAddCounterButtonState();
	}
	
}
