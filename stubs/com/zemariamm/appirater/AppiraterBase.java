// Replacement for zemariamm's AppiraterBase, which no registry here serves, written from what
// LabCounterActivity calls: when the activity is created it asks shoulAppiraterdRun() and, if that
// answers true, shows a rate-this-app dialog whose buttons call processRate, processRemindMe and processNever.
package com.zemariamm.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class AppiraterBase extends Activity {
	private static final String PREFERENCES = "appirater";
	private static final String NEVER = "never";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (shoulAppiraterdRun()) {
			new AlertDialog.Builder(this)
				.setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
				.setPositiveButton("Rate it now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { processRate(); }
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { processRemindMe(); }
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { processNever(); }
				})
				.show();
		}
	}

	public boolean shoulAppiraterdRun() {
		return !getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(NEVER, false);
	}

	public void processRate() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public void processRemindMe() {
	}

	public void processNever() {
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(NEVER, true).commit();
	}
}
