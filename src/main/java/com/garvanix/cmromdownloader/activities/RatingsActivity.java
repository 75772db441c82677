package com.garvanix.cmromdownloader.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import unnamed.LineageUpdateHelper;
import unnamed.RatingsLoadTask;
import unnamed.RatingButtonsListener;
import unnamed.RatingSubmitClickListener;
import unnamed.RatingsApi;
import unnamed.DatabaseHelper;
import unnamed.RatingDao;

/**
 * Lets the user rate a build on four aspects and sends the rating online; only builds shown as
 * flashed, or matching the running build, can be rated.
 */
public class RatingsActivity extends AppCompatActivity{

	public String buildName;
	public int generalRating, stabilityRating, batteryRating, performanceRating;
	public int recordId;
	public boolean alreadyRated = false;

	public RatingDao ratingsDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete_rating_activity);

		Intent starter = getIntent();
		// The name can be null if the extra is missing, and the toLowerCase call below would then
		// throw.
		buildName = starter.getStringExtra("name_buildIntentExtra");

		PreferenceManager.getDefaultSharedPreferences(this);
		DatabaseHelper helper = DatabaseHelper.getInstance(this);
		TextView nameView = (TextView) findViewById(R.id.nameBuild_ratingsactivity);
		// The name is shown as passed in, before it is lowercased for the lookups below.
		nameView.setText(RatingsApi.extractBuildName(buildName));

		/*
		 * ensure given name is lowercase
		 */
		buildName = buildName.toLowerCase();

		//get rating bars
		RatingBar generalBar = (RatingBar) findViewById(R.id.generalRatingBar);
		RatingBar stabilityBar = (RatingBar) findViewById(R.id.stabilityRatingBar);
		RatingBar batteryBar = (RatingBar) findViewById(R.id.batteryRatingBar);
		RatingBar performanceBar = (RatingBar) findViewById(R.id.performanceRatingBar);

		TextView notInstalledTxt = (TextView) findViewById(R.id.installedIndication_txtView);

		/*
		Check if build has been installed (only installed build can be voted)
		 */
		boolean buildInstalled = false;
		boolean hasBeenFlashed = true;
		String query  = "SELECT * FROM builds_downloaded WHERE name = ? AND has_been_flashed= ?";
		// Only rows marked as flashed count; a build that was downloaded but never flashed stays
		// unrated.
		Cursor c = helper.database.rawQuery(query, new String[]{buildName, (hasBeenFlashed) ? "1" : "0" });
		if (c != null) {
			if (c.getCount() > 0) buildInstalled = true;
			c.close();
		}

		if (!buildInstalled) {
			//check if this is the respective current build
			String runningBuildName = LineageUpdateHelper.getZipName();
			// Covers a build that is running but was never recorded in builds_downloaded.
			if (buildName.equals(runningBuildName)) buildInstalled = true;
		}

		if (!buildInstalled) {
			String never = getString(R.string.neverInstalled);
			notInstalledTxt.setText("(" + never + ")");
			notInstalledTxt.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
		}

		if (!buildInstalled) {
			// The bars stay disabled, so the saved ratings can still be shown but not changed.
			generalBar.setEnabled(false);
			stabilityBar.setEnabled(false);
			batteryBar.setEnabled(false);
			performanceBar.setEnabled(false);
		}

		ratingsDatabase = new RatingDao(this);
		/*
		If network is available, refresh ratings online
		 */
		if (LineageUpdateHelper.isNetworkAvailable(this)) {
			// The refresh runs asynchronously and shows the build's online rating once it
			// finishes; the local values read below stay on the bars.
			new RatingsLoadTask(this, this).execute();
		}

		/*
		Get previous ratings, if any ({-1} when there are none)
		 */
		int[] ratings;
		// The build name is put inline with single quotes doubled, so a name with an apostrophe
		// still matches as a literal.
		Cursor ratingsCursor = ratingsDatabase.helper.query("SELECT idRecordOnline, rateGeneral, rateStability, rateBattery, ratePerformance FROM rating_table WHERE build = '"
				+ buildName.replace("'", "''") + "'", null);
		if (ratingsCursor != null) {
			if (ratingsCursor.moveToFirst()) {
				int generalIndex = ratingsCursor.getColumnIndex("rateGeneral");
				int stabilityIndex = ratingsCursor.getColumnIndex("rateStability");
				int batteryIndex = ratingsCursor.getColumnIndex("rateBattery");
				int performanceIndex = ratingsCursor.getColumnIndex("ratePerformance");
				int idRecordOnline = ratingsCursor.getInt(ratingsCursor.getColumnIndex("idRecordOnline"));
				int general = ratingsCursor.getInt(generalIndex);
				int stability = ratingsCursor.getInt(stabilityIndex);
				int battery = ratingsCursor.getInt(batteryIndex);
				int performance = ratingsCursor.getInt(performanceIndex);
				ratingsCursor.close();
				// Index 0 holds the online record id and 1 to 4 hold the ratings, in the same
				// order as the bars.
				ratings = new int[]{idRecordOnline, general, stability, battery, performance};
			} else {
				ratingsCursor.close();
				ratings = new int[]{-1};
			}
		} else {
			ratings = new int[]{-1};
		}
		// No stored row means nothing was rated, so later sends use the insert endpoint instead
		// of modify; a stored row keeps modify even when its online id is -1.
		recordId = ratings[0];
		if (ratings.length > 1) {
			alreadyRated = true;
			generalBar.setRating(ratings[1]);
			stabilityBar.setRating(ratings[2]);
			batteryBar.setRating(ratings[3]);
			performanceBar.setRating(ratings[4]);
		}

		Button sendButton = (Button) findViewById(R.id.sendRatingButton);
		Button sendCommentButton = (Button) findViewById(R.id.sendCommentButton);
		/*
		set onRatingBarListener to all rating bars
		 */
		generalBar.setOnRatingBarChangeListener(new RatingButtonsListener(this, sendCommentButton, sendButton));
		stabilityBar.setOnRatingBarChangeListener(new RatingButtonsListener(this, sendCommentButton, sendButton));
		batteryBar.setOnRatingBarChangeListener(new RatingButtonsListener(this, sendCommentButton, sendButton));
		performanceBar.setOnRatingBarChangeListener(new RatingButtonsListener(this, sendCommentButton, sendButton));

		//set onClick listener to buttons
		RatingSubmitClickListener clickListener = new RatingSubmitClickListener(this, this, generalBar, stabilityBar, batteryBar, performanceBar);
		sendButton.setOnClickListener(clickListener);
		sendCommentButton.setOnClickListener(clickListener);

	}

	/**
	 * Posts the encoded rating JSON and, if the reply starts with "OK", saves the rating locally
	 * and switches the activity to modify mode.
	 */
	public class SendRatingTask extends AsyncTask<JSONObject, Void, String> {

		public Context context;
		public ProgressDialog progressDialog;
		public boolean finishOnSuccess;

		public SendRatingTask(Context context, boolean finishOnSuccess) {
			this.context = context;
			this.finishOnSuccess = finishOnSuccess;
			progressDialog = new ProgressDialog(context);
			// getString comes from the enclosing activity, not from the context passed in.
			progressDialog.setMessage(getString(R.string.sendingRating));
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		public String doInBackground(JSONObject... params) {
			// Any exception puts its text here, so onPostExecute shows it instead of a success.
			String feedback = "";
			JSONObject jsonToSend = params[0];

			try {
				URL url = null;
				/*
				If there are no previous ratings, insert them into database, otherwise modify them
				 */
				if (!alreadyRated) url = new URL("https://ratings.example/app/logs_api/v2/ratings_insert.php");
				else url = new URL("https://ratings.example/app/logs_api/v2/ratings_modify.php");


				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				/*
			    * Necessary for data output
			    */
				connection.setDoOutput(true);
				/*
				* Necessary for data input
				*/
				connection.setDoInput(true);

				connection.setRequestMethod("POST");

				String encodedJsonString = RatingsApi.signPayloadAlt(jsonToSend.toString());
				//write data to send
				byte[] data = encodedJsonString.getBytes();
				// A fixed length has to be set before connect(); it makes the body stream without
				// buffering and must equal the exact byte count written.
				connection.setFixedLengthStreamingMode(data.length);
				connection.connect();

				//write encoded json to stream
				DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
				outStream.write(data);
				outStream.flush();


				// Read the response.
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				//read stream
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				// Only the first line of the reply is read, so the status has to be on line one.
				feedback = reader.readLine();

				outStream.close();
				reader.close();
				in.close();
				connection.disconnect();
			}
			catch (MalformedURLException e) {
				// Probably an url error
				e.printStackTrace();
				feedback = e.toString();
			}
			catch (IOException e) {
				e.printStackTrace();
				feedback = e.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
				feedback = e.toString();
			}

			return feedback;
		}

		@Override
		public void onPostExecute(String response) {
			super.onPostExecute(response);
			progressDialog.dismiss();
			/*
			if backend returns correctly, "OK" string is returned
			 */
			if (response != null && response.startsWith("OK")) {
				/*
				In case of success returned string is OK-<idRecordOnline>
				e.g. OK-50
				 */
				/*
				Get idRecordOnline if case of successful ratings insertion
				(it may be -1 on ratings modification)
			 	 */
				int idOnline = -1;
				// For example "OK-50" splits into {"OK","50"}, giving idOnline 50; a plain "OK"
				// keeps -1. A non-numeric id would make parseInt throw here.
				String splitted[] = response.split("-");
				if (splitted.length == 2) idOnline = Integer.parseInt(splitted[1]);

				String msg = getString(R.string.ratingSentSuccess) + ". " + getString(R.string.thanksForVote);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

				/*
				if build has been rated, update rating value in db
				and set user as benefit of ads reduction
			     */
				if (!alreadyRated){
					// On the first send the rating is inserted and the ads-reduction preference is
					// granted; later sends only update it.
					ratingsDatabase.insertRating(buildName, idOnline, generalRating, stabilityRating, batteryRating, performanceRating);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					prefs.edit().putBoolean("reductionAdsRights", true).apply();
				}
				/*
				if build has been modified, update rating value in db
				 */
				else ratingsDatabase.updateRating(buildName, generalRating, stabilityRating, batteryRating, performanceRating);

				// After this, any later send from the same screen goes to the modify endpoint.
				alreadyRated = true;
				// The id is kept when the server returns none, which can happen on modify.
				if (idOnline != -1) recordId = idOnline;

				if (finishOnSuccess) {
					/*
					finish this activity
					 */
					RatingsActivity.this.finish();
					/*
					open the comments page of the current build
					 */
					Uri commentsUri = LineageUpdateHelper.getCommentsUri(LineageUpdateHelper.getZipName());
					// The comments page opened is for the running build, which may not be the
					// build just rated.
					LineageUpdateHelper.openUrl(context, commentsUri);
				}
			}
			else {
				/*
				In case of failure, the thrown Exception or more details are returned by server
				and shown using a toast.
			 	 */
				Toast.makeText(context, response, Toast.LENGTH_LONG).show();
			}

		}
	}

	//GETTERS AND SETTER


	public static int getGeneralRating(RatingsActivity activity) {
		return activity.generalRating;
	}

	public static int getStabilityRating(RatingsActivity activity) {
		return activity.stabilityRating;
	}

	public static int getBatteryRating(RatingsActivity activity) {
		return activity.batteryRating;
	}

	public static int getPerformanceRating(RatingsActivity activity) {
		return activity.performanceRating;
	}

	public static int getRecordId(RatingsActivity activity) {
		return activity.recordId;
	}

	public static boolean isAlreadyRated(RatingsActivity activity) {
		return activity.alreadyRated;
	}

	public static String getBuildName(RatingsActivity activity) {
		return activity.buildName;
	}

	public static RatingDao getRatingsDatabase(RatingsActivity activity) {
		return activity.ratingsDatabase;
	}

	/**
	 * Each setter returns the value it stored, so it can be used inside an expression.
	 */
	public static int setGeneralRating(RatingsActivity activity, int rating) {
		activity.generalRating = rating;
		return rating;
	}

	public static int setStabilityRating(RatingsActivity activity, int rating) {
		activity.stabilityRating = rating;
		return rating;
	}

	public static int setBatteryRating(RatingsActivity activity, int rating) {
		activity.batteryRating = rating;
		return rating;
	}

	public static int setPerformanceRating(RatingsActivity activity, int rating) {
		activity.performanceRating = rating;
		return rating;
	}

	public static int setRecordId(RatingsActivity activity, int id) {
		activity.recordId = id;
		return id;
	}

	public static boolean setAlreadyRated(RatingsActivity activity, boolean rated) {
		activity.alreadyRated = rated;
		return rated;
	}
}
