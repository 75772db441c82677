/*
 * Shows one build's name and whether it is installed, with four rating bars (general, stability,
 * battery, performance) prefilled from any rating already stored locally for that build. onCreate
 * reads the build name from the intent and locks the bars unless that build is current or the
 * camePreviousBuild preference is set. It then opens RatingDatabase, starts a SyncRatingsTask when
 * online, and looks the build up in rating_table. Rating listeners and one shared click listener
 * all receive the activity, and the static accessors expose its private fields to any code holding
 * a reference to it. onDestroy closes the database opened in onCreate.
 */
package com.garvanix.cmromdownloader.MiaSocialBar;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.R;

import unnamed.AppUtils;
import unnamed.BatteryRatingListener;
import unnamed.BuildNameFormatter;
import unnamed.GeneralRatingListener;
import unnamed.PerformanceRatingListener;
import unnamed.RatingDatabase;
import unnamed.SendRatingClickListener;
import unnamed.StabilityRatingListener;
import unnamed.SyncRatingsTask;

public class RatingsActivity extends AppCompatActivity
{
	/**
	 * The four ratings hold whatever the static setters store; recordId is the stored online id,
	 * or -1 when no local row exists for this build.
	 */
	private int generalRating, stabilityRating, batteryRating, performanceRating, recordId;
	/**
	 * Becomes true when onCreate finds a stored row or when markRated is called.
	 */
	private boolean hasRating = false;

	private String buildName;
	private RatingDatabase ratingDb;
	private SharedPreferences preferences;

	/**
	 * Each setter returns the value it stores, so a caller can assign and use it in one
	 * expression.
	 */
	public static int setGeneralRating(RatingsActivity activity, int rating)
	{
		activity.generalRating = rating;
		return rating;
	}

	public static String getBuildName(RatingsActivity activity)
	{
		return activity.buildName;
	}

	public static int getStabilityRating(RatingsActivity activity)
	{
		return activity.stabilityRating;
	}

	public static int setStabilityRating(RatingsActivity activity, int rating)
	{
		activity.stabilityRating = rating;
		return rating;
	}

	public static int getBatteryRating(RatingsActivity activity)
	{
		return activity.batteryRating;
	}

	public static int setBatteryRating(RatingsActivity activity, int rating)
	{
		activity.batteryRating = rating;
		return rating;
	}

	public static int getPerformanceRating(RatingsActivity activity)
	{
		return activity.performanceRating;
	}

	public static int setPerformanceRating(RatingsActivity activity, int rating)
	{
		activity.performanceRating = rating;
		return rating;
	}

	public static int getGeneralRating(RatingsActivity activity)
	{
		return activity.generalRating;
	}

	public static int setRecordId(RatingsActivity activity, int id)
	{
		activity.recordId = id;
		return id;
	}

	public static int getRecordId(RatingsActivity activity)
	{
		return activity.recordId;
	}

	public static boolean hasRating(RatingsActivity activity)
	{
		return activity.hasRating;
	}

	public static RatingDatabase getRatingDb(RatingsActivity activity)
	{
		return activity.ratingDb;
	}

	/**
	 * Always returns true after setting the flag.
	 */
	public static boolean markRated(RatingsActivity activity)
	{
		activity.hasRating = true;
		return true;
	}

	public static SharedPreferences getPreferences(RatingsActivity activity)
	{
		return activity.preferences;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_rating_activity);

		// The extra must be present, because a null name would make toLowerCase below throw.
		buildName = getIntent().getStringExtra("name_buildIntentExtra");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean camePreviousBuild = preferences.getBoolean("camePreviousBuild",false);

		TextView nameView = ((TextView)findViewById(R.id.nameBuild_ratingsactivity));
		nameView.setText(BuildNameFormatter.format(buildName));
		// Lowercased only after display, so the screen keeps the original case while the
		// currentBuild comparison and the database lookup use lowercase.
		buildName = buildName.toLowerCase();

		RatingBar generalRatingBar = ((RatingBar)findViewById(R.id.generalRatingBar)), stabilityRatingBar = ((RatingBar)findViewById(R.id.stabilityRatingBar));
		RatingBar batteryRatingBar = ((RatingBar)findViewById(R.id.batteryRatingBar)),performanceRatingBar = ((RatingBar)findViewById(R.id.performanceRatingBar));

		String stringStatus = "(" + (buildName.equals(AppUtils.currentBuild()) ? getString(R.string.installed) : getString(R.string.notInstalled)) + ")";
		((TextView)findViewById(R.id.installedIndication_txtView)).setText(stringStatus);

		// For example, viewing a build that is not installed with camePreviousBuild false disables
		// all four bars, and the listeners set below can then never fire.
		if(!buildName.equals(AppUtils.currentBuild()) && !camePreviousBuild)
		{
			generalRatingBar.setEnabled(false);
			stabilityRatingBar.setEnabled(false);
			batteryRatingBar.setEnabled(false);
			performanceRatingBar.setEnabled(false);
		}

		ratingDb = new RatingDatabase(this);

		// The sync is started only when online and runs alongside the local lookup that follows.
		if(AppUtils.isOnline(this))
			(new SyncRatingsTask(this,this)).execute();

		// Looks up a rating already stored locally for this build; {-1} when there is none
		int[] ratings;
		// The build name is bound as a query parameter, and only the first matching row is read.
		Cursor cursor = ratingDb.database.rawQuery("SELECT idRecordOnline, rateGeneral, rateStability, rateBattery, ratePerformance FROM rating_table WHERE build = ?", new String[]{buildName});
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				int generalIndex = cursor.getColumnIndex("rateGeneral");
				int idIndex = cursor.getColumnIndex("idRecordOnline");
				int stabilityIndex = cursor.getColumnIndex("rateStability");
				int batteryIndex = cursor.getColumnIndex("rateBattery");
				int performanceIndex = cursor.getColumnIndex("ratePerformance");
				int id = cursor.getInt(idIndex);
				int general = cursor.getInt(generalIndex);
				int stability = cursor.getInt(stabilityIndex);
				int battery = cursor.getInt(batteryIndex);
				int performance = cursor.getInt(performanceIndex);
				cursor.close();
				ratings = new int[]{id, general, stability, battery, performance};
			}
			else
			{
				cursor.close();
				ratings = new int[]{-1};
			}
		}
		else
			ratings = new int[]{-1};
		// Either the stored idRecordOnline or -1; in the -1 case the array has one element, so
		// indices 1 to 4 are read only inside the branch below. A stored id of -1 is also treated
		// as no rating.
		recordId = ratings[0];

		if(recordId != -1)
		{
			hasRating = true;
			generalRatingBar.setRating(ratings[1]);
			stabilityRatingBar.setRating(ratings[2]);
			batteryRatingBar.setRating(ratings[3]);
			performanceRatingBar.setRating(ratings[4]);
		}

		// Both buttons are passed to every rating listener and share one click listener.
		Button ratingButton = ((Button)findViewById(R.id.sendRatingButton));
		Button commentButton = ((Button)findViewById(R.id.sendCommentButton));

		generalRatingBar.setOnRatingBarChangeListener(new GeneralRatingListener(this, commentButton, ratingButton));
		stabilityRatingBar.setOnRatingBarChangeListener(new StabilityRatingListener(this, commentButton, ratingButton));
		batteryRatingBar.setOnRatingBarChangeListener(new BatteryRatingListener(this, commentButton, ratingButton));
		performanceRatingBar.setOnRatingBarChangeListener(new PerformanceRatingListener(this, commentButton, ratingButton));

		// The listener gets the activity twice and the four bars, so it can read their current
		// values when either button is pressed.
		OnClickListener clickListener = new SendRatingClickListener(this,this,generalRatingBar,stabilityRatingBar,batteryRatingBar,performanceRatingBar);
		ratingButton.setOnClickListener(clickListener);
		commentButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the database opened in onCreate; skipping this would leave it open after the
		// activity is gone.
		ratingDb.close();
	}
}
