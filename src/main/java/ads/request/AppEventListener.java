/*
 * Callback interface receiving an app event as a name and data string.
 */
package ads.request;

public interface AppEventListener {
    void onAppEvent(String name, String data);
}
