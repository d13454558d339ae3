/*
 * Callback contract for AsyncHttpClient.post: onStart first, then onSuccess or onFailure.
 */
package com.evnotec.yqbsdk;

public interface AsyncHttpResponseHandler {
    public void onSuccess(String result);

    public void onFailure(Throwable failure);

    public void onStart();
}
