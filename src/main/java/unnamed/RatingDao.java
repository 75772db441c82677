/*
 * Writes ratings of a build into rating_table through the shared database. insertRating adds a row
 * that includes the online record id. updateRating changes the four scores of every row whose
 * build matches, leaving idRecordOnline and the timestamp as stored.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

public class RatingDao {

	public DatabaseHelper helper;

	public RatingDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	public void insertRating(String build, int idServerRating, int rateGeneral, int rateStability, int rateBattery, int ratePerformance) {
		ContentValues values = new ContentValues();
		values.put("build", build);
		values.put("idRecordOnline", idServerRating);
		values.put("rateGeneral", rateGeneral);
		values.put("ratePerformance", ratePerformance);
		values.put("rateBattery", rateBattery);
		values.put("rateStability", rateStability);
		// The id and timestamp columns are filled by the table's AUTOINCREMENT and
		// CURRENT_TIMESTAMP defaults.
		helper.database.insert("rating_table", null, values);
	}

	public void updateRating(String build, int rateGeneral, int rateStability, int rateBattery, int ratePerformance) {
		ContentValues values = new ContentValues();
		values.put("rateGeneral", rateGeneral);
		values.put("ratePerformance", ratePerformance);
		values.put("rateBattery", rateBattery);
		values.put("rateStability", rateStability);


		String where = "build = ?";
		String whereArgs[] = new String[]{ build };
		helper.database.update("rating_table", values, where, whereArgs);

	}
}
