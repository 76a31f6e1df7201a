package app.net;

/**
 * The one setting that points the app's fixed hosts at a server on this machine: the system
 * property {@value #PROPERTY}, e.g. "http://127.0.0.1:8080". Off (unset) by default, and then every
 * URL stays as written. When set, "https://host/path" becomes "<setting>/host/path", so the server
 * there still sees which host was meant.
 */
public final class LocalBackend {
    public static final String PROPERTY = "app.localBackend";

    private LocalBackend() {
    }

    public static String rewrite(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^https?://", base.endsWith("/") ? base : base + "/");
    }
}
