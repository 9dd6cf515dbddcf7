package standin;

/** Stand-in for the app's HTTP servers (config, image upload and download, stat, emoticons, report). */
public final class HttpStandIn {
    private HttpStandIn() {
    }

    public static void start(int port) throws java.io.IOException {
    }
}
