/*
 * The Builder collects timeouts and a debug flag and creates one OkHttpClient. send wraps a
 * blocking call on that client in a FutureTask and runs it on the client's dispatcher executor. A
 * failure in execute is rethrown from Future.get as an ExecutionException.
 */
package http;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.settings.AppLogger;

/**
 * Sends requests on an OkHttp client; each send runs on the client's dispatcher threads and its
 * result is read from the returned Future.
 */
public class HttpService {
    private final OkHttpClient client;
    private final boolean debug;

    /**
     * Private, so instances come only from Builder.build().
     */
    private HttpService(OkHttpClient client, boolean debug) {
        this.client = client;
        this.debug = debug;
    }

    public Future<HttpResponse> send(final Request request) {
        FutureTask<HttpResponse> task = new FutureTask<>(() -> {
            // execute blocks this pool thread until the response headers arrive; the body stays
            // open for the caller.
            HttpResponse response = new HttpResponse(client.newCall(request).execute());
            if (debug) {
                AppLogger.info(request.method() + " " + request.url() + " -> " + response.getCode());
            }
            return response;
        });
        // The task is handed to the executor before it is returned, so the caller may call get()
        // at once.
        client.dispatcher().executorService().execute(task);
        return task;
    }

    public static class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        private boolean debug;

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /**
         * When on, each request is logged with its response code.
         */
        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public HttpService build() {
            return new HttpService(builder.build(), debug);
        }
    }
}
