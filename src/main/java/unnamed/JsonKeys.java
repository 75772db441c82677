package unnamed;

/**
 * Keys of the ratings server's JSON reply.
 */
public final class JsonKeys {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    /**
     * RatingsLoadTask reads these two keys, and a reply lacking either shows the error text.
     */
    public static final String VOTE_COUNT = "vote_count";
    public static final String AVERAGE_RATING = "average_rating";

    private JsonKeys() {
    }
}
