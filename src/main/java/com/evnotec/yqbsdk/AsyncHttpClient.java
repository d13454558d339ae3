/*
 * Runs form POST requests off the calling thread through one shared executor. Callers obtain the
 * lazily created singleton and call post. onStart then runs synchronously on the caller's thread.
 * Later, onSuccess or onFailure runs on a pool thread once HttpUtils.doPost returns or throws an
 * IOException.
 */
package com.evnotec.yqbsdk;

import com.evnotec.util.HttpUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile AsyncHttpClient client;

    private ExecutorService executor;

    public static AsyncHttpClient getInstance() {
        if (client == null) {
            synchronized (AsyncHttpClient.class) {
                if (client == null) {
                    client = new AsyncHttpClient();
                }
            }
        }
        return client;
    }

    private AsyncHttpClient() {
        // A cached pool starts a thread for each concurrent request and reuses idle ones; nothing
        // here ever shuts it down.
        executor = Executors.newCachedThreadPool();
    }

    public void post(String url, Map<String, String> params,
                     AsyncHttpResponseHandler responseHandler) {
        responseHandler.onStart();
        executor.execute(new AsyncPostTask(url, params, responseHandler));
    }

    private class AsyncPostTask implements Runnable {
        private String url;

        private Map<String, String> params;

        private AsyncHttpResponseHandler responseHandler;

        private AsyncPostTask(String url, Map<String, String> params,
                              AsyncHttpResponseHandler responseHandler) {
            this.url = url;
            this.params = params;
            this.responseHandler = responseHandler;
        }

        @Override
        public void run() {
            try {
                String result = HttpUtils.doPost(params, url);
                // This runs on the executor's thread, so a handler cannot assume it is on the
                // thread that called post.
                responseHandler.onSuccess(result);
            } catch (IOException e) {
                responseHandler.onFailure(e);
            }
        }

    }
}
