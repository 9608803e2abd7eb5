/*
 * Pairs a RequestInfo with a Bundle of extras, both stored in final fields by the single
 * constructor.
 */
package app.ads2;

import android.os.Bundle;

import app.ads.RequestInfo;

public class AdLoadResult
{

    private final RequestInfo adRequest;
    private final Bundle extras;

    public AdLoadResult(RequestInfo adRequest, Bundle extras)
    {
        this.adRequest = adRequest;
        this.extras = extras;
    }
}
