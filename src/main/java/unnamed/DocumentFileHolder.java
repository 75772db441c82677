/*
 * Resolves a folder inside the document tree whose URI is stored in the default preferences. It
 * walks the path's segments, creating missing ones after the first, then looks up the named file
 * there. Streams for that file come from the content resolver, and exists checks other names in
 * the same folder.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentFileHolder {

	public Context context;
	public DocumentFile folder;
	public DocumentFile targetFile = null;
	public String mimeType = "application/octet-stream";
	public SharedPreferences pref;

	public Uri treeUri;

	public DocumentFileHolder(Context context, String folderPath, String fileName, String fileType) {
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		treeUri = Uri.parse(pref.getString(
	            "uriTreeSDCardLabel", ""));

	    //for each subfolder, check or create it
		String[] masterPathSplitted = folderPath.split("/");
		// An empty folderPath splits to one empty element, so the tree root becomes the folder.
		// split drops trailing empty parts, so a path like A/ still takes the other branch.
		if (masterPathSplitted[masterPathSplitted.length - 1] == null || masterPathSplitted[masterPathSplitted.length - 1].equals("")) {
			folder = DocumentFile.fromTreeUri(context, treeUri);

		}
		else {
			folder = DocumentFile.fromTreeUri(context, treeUri);
		    DocumentFile tempDF = null;
		    // Example: A/B/C gives A, B and C. A must already exist, then B and C are each found
		    // or created below it.
		    String subfolders[] = folderPath.split("" + File.separator);
	        // The first folder is looked up but never created. If it is missing, folder ends up null.
	        tempDF = folder.findFile(subfolders[0]);
	        int i = 1; //we start from the second folder
	        while (tempDF != null && i < subfolders.length) {
	            if (tempDF.findFile(subfolders[i]) == null) {
	                // If createDirectory returns null, the loop stops and folder ends up null.
	                tempDF = tempDF.createDirectory(subfolders[i]);
	            }
	            else {
	                tempDF = tempDF.findFile(subfolders[i]);
	            }
	            i++;
	        }
	        folder = tempDF;

		}

        // The file is only looked up, never created, so targetFile stays null when it is absent.
        if (folder != null && fileName != null) {
            targetFile = folder.findFile(fileName);
        }

	}

	public boolean hasFile() {
		return (folder != null) || (targetFile != null);
	}

	public OutputStream openOutputStream() {
        try {
            // When the provider reports the file missing, the trace is printed and null is
            // returned.
            return context.getContentResolver().openOutputStream(targetFile.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

	public InputStream openInputStream() {
	    try {
	        return context.getContentResolver().openInputStream(targetFile.getUri());
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	//verify if filename exists
	public boolean exists(String filename) {

		// Checks the resolved folder rather than targetFile, so any name can be tested.
		if (folder == null || folder.findFile(filename) == null) {
			return false;
		}
		return true;
	}

}
