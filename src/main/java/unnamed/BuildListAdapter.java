/*
 * Binds each UpdateInfo to a build card and opens the dialogs behind it. getView shows the name
 * cut by RatingsApi.extractBuildName, coloured when it equals the installed version read at
 * construction, plus the size, a download or flash button and a changelog row. A click on the row
 * goes through ChangeListClickListener and the static showChangelog helper to showChangelogDialog,
 * which refills one shared ChangeAdapter. confirmDownload asks for confirmation and hands a yes
 * answer to UpdateDownloadListener. Changelogs are looked up by each item's full name in the map
 * the caller passes in.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.models.Change;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuildListAdapter extends ArrayAdapter<UpdateInfo>
{

    /**
     * One ChangeAdapter serves every changelog dialog; showChangelogDialog refills it on each call
     * rather than creating a new one.
     */
    public ChangeAdapter changelogAdapter;

    /**
     * Read once in the constructor. getView compares each extracted build name to it, so a
     * different installed version is only seen by a new adapter.
     */
    public String installedVersion;
    /**
     * Keyed by the full UpdateInfo name, not the extracted one. getView dereferences it without a
     * null check, so it must be non-null while cards are bound.
     */
    public HashMap<String, ArrayList<Change>> changelogs;
    public Context context;

    public BuildListAdapter(Context context, List<UpdateInfo> list, HashMap<String, ArrayList<Change>> changelogs)
    {
        // The -1 layout id is never inflated, because getView creates every card from
        // build_cardview itself.
        super(context, -1, list);
        this.context = context;
        this.changelogs = changelogs;
        changelogAdapter = new ChangeAdapter(context, R.layout.changelog_textview, new ArrayList<Change>());
        PreferenceManager.getDefaultSharedPreferences(context);
        installedVersion = LineageUpdateHelper.getLineageVersionLower();
    }

    public final void confirmDownload(UpdateInfo updateinfo)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.download));
        // The prompt is the areYouSure text, a space, the build name, then the fullZip text in
        // parentheses.
        builder.setMessage((new StringBuilder()).append(context.getString(R.string.areYouSure)).append(" ").append(updateinfo.getName()).append(" (").append(context.getString(R.string.fullZip)).append(")").toString());
        // Yes goes to UpdateDownloadListener with this item; No only cancels the dialog.
        builder.setPositiveButton(context.getString(R.string.yes), new UpdateDownloadListener(this, updateinfo));
        builder.setNegativeButton(context.getString(R.string.no), new CancelUpdateDialogListener(this));
        builder.show();
    }

    /**
     * Empties only the changelog map. ArrayAdapter.clear is not called, so the list items stay and
     * getView then finds no changelog for any of them.
     */
    public void clear()
    {
        if(changelogs != null)
            changelogs.clear();
    }

    public View getView(int index, View v, ViewGroup parent)
    {
        UpdateInfo item = getItem(index);
        // A non-null v is a recycled card. The name colour, visibilities, button image, listener and
        // changelog text below are therefore set on every call.
        if(v == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.build_cardview, parent, false);
        }

        TextView nameText = (TextView)v.findViewById(R.id.nameBuildTextView); //taking name build textview

        //found extracted build name
        String extractedBuildName = RatingsApi.extractBuildName(item.getName());
        nameText.setText(extractedBuildName);

        //highlight the build that is installed

        if (extractedBuildName.equals(installedVersion)) {

            nameText.setTextColor(context.getResources().getColor(R.color.textview_project_device_specific));

        }
        else
            nameText.setTextColor(context.getResources().getColor(R.color.primary_text_light));

        // Null when the map has no entry for this full name, which the check further down treats
        // like an empty list.
        ArrayList<Change> changes = changelogs.get(item.getName());

        View row_layout = v.findViewById(R.id.changelogRowLayout);
        row_layout.setVisibility(View.VISIBLE);
        TextView changelogStatus = (TextView) v.findViewById(R.id.changelogStatusTextView);
        changelogStatus.setVisibility(View.VISIBLE);
        TextView newBuildIcon = (TextView)v.findViewById(R.id.newBuildIndication);
        TextView sizeText = (TextView)v.findViewById(R.id.buildSizeTextView);
        sizeText.setText(LineageUpdateHelper.getSizeText(context, false, item.getSizeFullZip()));
        // BUTTON ======================================================
        ImageView updateButton = (ImageView)v.findViewById(R.id.downloadButtonCardView);


        // Reset on every bind so a recycled card does not keep a visible newBuildIndication view
        // or a hidden button.
        newBuildIcon.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);

        // The inline changelog list always stays hidden; changes are shown in a dialog instead.
        v.findViewById(R.id.changelogListView).setVisibility(View.GONE);
        // The same flag picks the flash or download icon and is handed to UpdateInfoClickListener.
        boolean fileDownloaded = LineageUpdateHelper.isFileDownloaded(context, item.getFileName());
        if(fileDownloaded)
        {
            updateButton.setImageResource(R.drawable.ic_flash_on_white_24dp);

        }
        else
            updateButton.setImageResource(R.drawable.ic_get_app_white_24dp);
        // FLASH ICON SHOW
        updateButton.setOnClickListener(new UpdateInfoClickListener(this, fileDownloaded, item));

        // An empty list counts as no changelog, the same as a missing entry.
        if(changes != null && changes.size() > 0)
        {
            // show changelog
            //if build has a changelog the icon becomes visible
            v.findViewById(R.id.changelogImageExpander).setVisibility(View.VISIBLE);
            // The listener captures the extracted name and this item's list of changes.
            row_layout.setOnClickListener(new ChangeListClickListener(this, extractedBuildName, changes));
            row_layout.setVisibility(View.VISIBLE);
            changelogStatus.setText(context.getString(R.string.changelog_category));
        }
        else
        {
            changelogStatus.setText(context.getString(R.string.noChangelog));
            v.findViewById(R.id.changelogImageExpander).setVisibility(View.GONE);

            // Without changes the row stops taking clicks and the expander icon is hidden.
            row_layout.setClickable(false);
        }
        return v;
    }

    public final void showChangelogDialog(String title, ArrayList<Change> changes)
    {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.changelog_dialog_old_builds_fragment);
        dialog.setTitle(title);
        ListView changelogView = (ListView)dialog.findViewById(R.id.changelogOldBuild_Dialog);
        // Clears the shared adapter's changes list, if it exists, before adding this build's
        // entries and notifying it; the adapter is then attached to the new dialog's list.
        if(changelogAdapter.changes != null)
            changelogAdapter.changes.clear();
        changelogAdapter.addAll(changes);
        changelogAdapter.notifyDataSetChanged();
        changelogView.setAdapter(changelogAdapter);
        changelogView.setOnItemClickListener(new ChangeItemClickListener(this));
        dialog.show();
    }

    /**
     * Static pass-throughs give the listener classes access to this adapter's dialog methods,
     * context and changelog adapter.
     */
    public static void startDownload(BuildListAdapter adapter, UpdateInfo updateInfo)
    {
        adapter.confirmDownload(updateInfo);
    }

    public static ChangeAdapter getChangelogAdapter(BuildListAdapter adapter)
    {
        return adapter.changelogAdapter;
    }

    public static Context getContext(BuildListAdapter adapter)
    {
        return adapter.context;
    }

    /**
     * Takes a raw ArrayList, so the element type is not checked when it is passed on to
     * showChangelogDialog.
     */
    public static void showChangelog(BuildListAdapter adapter, String title, ArrayList changes)
    {
        adapter.showChangelogDialog(title, changes);
    }

}
