package phonehost;

import apiserver.ApiServer;

/** Starts the API server stand-in once for the test run, at R.string.base_url's port. */
public class Api {

    private static ApiServer server;

    public static synchronized void start() {
        if (server == null) {
            try {
                server = ApiServer.start(8443, "../stubs/target/keystore.jks");
            } catch (java.net.BindException e) {
                // Already serving, from another sandbox of this run.
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
