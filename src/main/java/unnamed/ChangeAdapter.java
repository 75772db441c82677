package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.models.Change;

import java.util.ArrayList;

/**
 * Renders each change as a title and project line, colouring translation changes and
 * device-specific projects differently.
 */
public class ChangeAdapter extends ArrayAdapter<Change> {

    public Context context;
    public ArrayList<Change> changes;

    public ChangeAdapter(Context context, int textViewResourceId, ArrayList<Change> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.changes = objects;
    }

    /**
     * Empties the shared list directly instead of calling the superclass, so the caller's list is
     * cleared as well.
     */
    @Override
    public void clear() {
        if (changes != null) {
            changes.clear();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChangeViewHolder holder;
        // Inflates and caches the two text views only for a new row; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.changelog_textview, null);
            holder = new ChangeViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.changelog_textview_title);
            holder.project = (TextView) convertView.findViewById(R.id.changelog_textview_project);
            convertView.setTag(holder);
        } else {
            holder = (ChangeViewHolder) convertView.getTag();
        }
        // Reads from the list given to the constructor, so changes made to that list show up
        // without copying.
        Change change = changes.get(position);
        String changeTitle = change.getSubject();
        String repositoryName = change.getProject();

        // The colour is set on both branches because a recycled row may still carry the other
        // colour.
        if (LineageUpdateHelper.isTranslationChange(changeTitle)) {
            holder.title.setTextColor(context.getResources().getColor(R.color.textview_translation));
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.primary_text_light));
        }
        holder.title.setText(changeTitle);

        // Both branches set a colour for the same recycling reason as the title.
        if (LineageUpdateHelper.isDeviceMatch(repositoryName)) {
            holder.project.setTextColor(context.getResources().getColor(R.color.textview_project_device_specific));
        } else {
            holder.project.setTextColor(context.getResources().getColor(R.color.textview_project));
        }
        holder.project.setText(repositoryName);

        return convertView;
    }

    static class ChangeViewHolder {
        public TextView title;
        public TextView project;

        public ChangeViewHolder() {}
    }
}
