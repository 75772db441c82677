package unnamed;

import android.content.Context;
import android.os.AsyncTask;

public final class AutoDeleteZipsTask extends AsyncTask<Void, Void, Void> {

    public final int mode;
    public final Context context;
    public final boolean flag;


    public AutoDeleteZipsTask(int mode, Context context, boolean flag) {
        this.mode = mode;
        this.context = context;
        this.flag = flag;
    }

    /**
     * Runs the zip cleanup off the UI thread; the mode and flag are passed on unchanged.
     */
    protected Void doInBackground(Void... voids) {
        //auto delete mode 0 == off
        if (mode != 0) LineageUpdateHelper.autoDeleteZips(context, mode, flag);
        return null;
    }
}
