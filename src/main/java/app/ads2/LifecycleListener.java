/*
 * Receives pause, resume and destroy notifications, with no arguments or return values.
 */
package app.ads2;

public interface LifecycleListener
{
    void onPause();

    void onResume();

    void onDestroy();
}
