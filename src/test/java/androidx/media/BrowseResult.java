package androidx.media;

/** Keeps what a MediaBrowserServiceCompat sends for a browse request (its Result is package-private). */
public class BrowseResult<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public BrowseResult() {
        // The argument only labels the result; its value does not matter.
        super("test");
    }

    /**
     * Called with whatever the service passes to sendResult, so the test can read the browse list
     * from sent.
     */
    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
