/*
 * Callback reporting whether an update was found, with its version string.
 */
package androidmads.updatehandler.app;

public interface UpdateListener{
    void onUpdateFound(boolean isFound, String version);
}
