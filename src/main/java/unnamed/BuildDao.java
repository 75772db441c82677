/*
 * Reads and writes rows of builds_downloaded for UpdateInfo objects through the shared database
 * handle from DatabaseHelper. toContentValues and fromCursor convert between objects and rows.
 * save checks by name whether a row exists, then updates that row or inserts a new one. Lookups go
 * by name, by delta file name or by latest build_date, and each returns null when no row matches.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garvanix.cmromdownloader.models.UpdateInfo;

public class BuildDao {
	public DatabaseHelper helper;

	public BuildDao(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Returns null for a null build. Only one of the two size columns is written, chosen by
	 * isDelta; a delta also stores its file name in name_delta, where findBuild looks it up.
	 */
	public final ContentValues toContentValues(UpdateInfo updateInfo) {
		if (updateInfo != null) {
			ContentValues values = new ContentValues();
			values.put("name", updateInfo.getName());
			values.put("version", updateInfo.getVersion());
			values.put("build_date", updateInfo.getDate());
			values.put("download_url", updateInfo.getDownloadUrl());
			values.put("checksum", updateInfo.getChecksum());
			values.put("is_delta", updateInfo.isDelta());
			if (updateInfo.isDelta()) {
				values.put("size_delta", updateInfo.getSizeDelta());
				values.put("name_delta", updateInfo.getFileName());
			} else
				values.put("size_full_zip", updateInfo.getSizeFullZip());
			values.put("has_been_flashed", updateInfo.isHasBeenFlashed());
			return values;
		}
		return null;
	}

	/**
	 * When a row with this name exists, returns the number of rows updated; otherwise it returns
	 * insert's row id, which is -1 on error. It calls getName on its argument first, so the build
	 * must not be null.
	 */
	public long save(UpdateInfo updateInfo) {
		if (isDownloaded(updateInfo.getName())) {
			ContentValues values = toContentValues(updateInfo);
			String where = "name=?";
			String whereArgs[] = new String[]{updateInfo.getName()};
			return helper.database.update("builds_downloaded", values, where, whereArgs);
		} else {
			return insert(updateInfo);
		}
	}

	public long insert(UpdateInfo updateInfo) {
		if (updateInfo != null) {
			ContentValues values = toContentValues(updateInfo);
			return helper.database.insert("builds_downloaded", null, values);
		}
		// -1 is the same value SQLiteDatabase.insert returns on error, so callers see one failure
		// value for both cases.
		return -1;
	}


	/**
	 * True when at least one row has exactly this name. The cursor is closed before returning, and
	 * a null cursor counts as not downloaded.
	 */
	public boolean isDownloaded(String name) {
		String sql = "SELECT * FROM builds_downloaded WHERE name = ?";
		String[] args = new String[]{name};
		Cursor c = helper.database.rawQuery(sql, args);
		if (c != null) {
			boolean answer = (c.getCount() > 0);
			c.close();
			return answer;
		} else
			return false;
	}

	/**
	 * Delta builds are matched on name_delta, which toContentValues fills with the file name; full
	 * builds are matched on name. Only the first matching row is read.
	 */
	public UpdateInfo findBuild(String fileName, boolean isDelta) {
		String textQuery;
		if (isDelta)
			textQuery = "SELECT * FROM builds_downloaded WHERE name_delta = ?";
		else
			textQuery = "SELECT * FROM builds_downloaded WHERE name = ?";

		String args[] = new String[]{fileName};
		Cursor c = helper.database.rawQuery(textQuery, args);
		UpdateInfo upd = null;
		if (c != null) {
			if (c.moveToFirst()) {
				upd = fromCursor(c);
			}
			c.close();
		}
		return upd;
	}

	/**
	 * Picks the row with the largest build_date. With an empty table moveToFirst fails and null is
	 * returned.
	 */
	public UpdateInfo findLatestBuild() {
		String textQuery = "SELECT * FROM builds_downloaded ORDER BY build_date DESC LIMIT 1";
		Cursor c = helper.database.rawQuery(textQuery, null);
		UpdateInfo upd = null;
		if (c != null) {
			if (c.moveToFirst()) {
				upd = fromCursor(c);
			}
			c.close();
		}
		return upd;
	}

	/**
	 * Expects a cursor already placed on a row that holds every column read here.
	 */
	public final UpdateInfo fromCursor(Cursor c) {
		UpdateInfo ui = new UpdateInfo();

		ui.setName(c.getString(c.getColumnIndex("name")));
		// The file name is copied from name, not from name_delta, so a delta read back has its
		// primary name as its file name.
		ui.setFileName(ui.getName());

		ui.setBuildDate(c.getLong(c.getColumnIndex("build_date")));
		ui.setVersion(c.getString(c.getColumnIndex("version")));
		ui.setDownloadUrl(c.getString(c.getColumnIndex("download_url")));
		ui.setChecksum(c.getString(c.getColumnIndex("checksum")));

		// is_delta was stored from a boolean, so any value above 0 reads back as true.
		ui.setDelta(c.getInt(c.getColumnIndex("is_delta")) > 0);
		// size_full_zip is read for every row, though toContentValues writes it only for full
		// builds; size_delta is read only for deltas.
		ui.setSizeFullZip(c.getLong(c.getColumnIndex("size_full_zip")));
		if (ui.isDelta())
			ui.setSizeDelta(c.getLong(c.getColumnIndex("size_delta")));

		ui.setHasBeenFlashed(c.getInt(c.getColumnIndex("has_been_flashed")) > 0);
		return ui;
	}

}
