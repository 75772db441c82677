package unnamed;

import com.garvanix.cmromdownloader.models.Change;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The type Gson reads a changes list into.
 */
public class ChangeListTypeToken extends TypeToken<ArrayList<Change>> {
}
