package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public final class SystemCommandTask extends AsyncTask<Void, Void, Void> {

    public final int mode;
    public final Context context;
    public final boolean deleteLastZip;


    public SystemCommandTask(int mode, Context context, boolean deleteLastZip) {
        this.mode = mode;
        this.context = context;
        this.deleteLastZip = deleteLastZip;
    }

    /**
     * Runs the zip cleanup off the UI thread; the mode and the deleteLastZip flag are passed on unchanged.
     */
    protected Void doInBackground(Void... voids) {
        //auto delete mode 0 == off
        if (mode != 0) LineageUpdateHelper.autoDeleteZips(context, mode, deleteLastZip);
        return null;
    }
}
