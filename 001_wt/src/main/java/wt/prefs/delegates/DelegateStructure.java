package wt.prefs.delegates;

/**
 * A preference delegate with the context key ("$DEFAULT", "$CONTAINER", "$USER", ...) it serves.
 */
public class DelegateStructure {

    private final String key;
    private final PreferenceDelegate delegate;

    /**
     * The key is stored as given and is never checked against the delegate.
     */
    public DelegateStructure(String key, PreferenceDelegate delegate) {
        this.key = key;
        this.delegate = delegate;
    }

    public String getKey() {
        return key;
    }

    public PreferenceDelegate getDelegate() {
        return delegate;
    }
}
