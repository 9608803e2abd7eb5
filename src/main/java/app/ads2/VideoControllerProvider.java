/*
 * Supplies a VideoControllerHandle through its single getter.
 */
package app.ads2;

import app.adclient.VideoControllerHandle;

public interface VideoControllerProvider
{

    VideoControllerHandle getVideoController();
}
