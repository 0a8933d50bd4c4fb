/*
 * Runs one prepared OkHttp request off the UI thread and reports one of three outcomes to a
 * ResultCallback. doInBackground returns the body text for status 200, the status code as an
 * Integer for any other code, or the caught exception, and onPostExecute dispatches on that
 * runtime type. An optional progress dialog is opened in onPreExecute and dismissed after delivery
 * or on cancellation; the Context is held weakly.
 */
package network;

import http.HttpResponse;
import http.HttpService;
import okhttp3.Request;
import okhttp3.ResponseBody;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.teldatix.android.eyeguidecf.bauma16.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.settings.AppLogger;

/**
 * Task für das Abrufen von Daten aus dem Web
 */
public class HttpRequestTask extends AsyncTask<String, Void, Object> {

  private boolean showProgress;
  private ProgressDialog progressDialog;
  private Request request;
  private ResultCallback listener;
  private WeakReference<Context> contextRef;

  public HttpRequestTask(Context context, boolean showProgress, Request request, ResultCallback listener) {
    contextRef = new WeakReference<Context>(context);
    this.showProgress = showProgress;
    this.request = request;
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(String... params) {
    // A task cancelled before this point returns null without sending anything.
    if (isCancelled()) {
      AppLogger.info("is already cancelled");
      return null;
    }
    HttpService httpService = new HttpService.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .setDebug(false)
        .build();
    try {
      AppLogger.info("request: " + request.url().toString());
      HttpResponse response = httpService.send(request).get();
      ResponseBody body = response.getBody();
      // The body is read before the status check, so a missing body gives an empty string, and
      // non-200 bodies are read and then dropped.
      String result = body != null ? body.string() : "";
      if (response.getCode() == 200) {
        return result;
      } else {
        return response.getCode();
      }
    } catch (Exception ex) {
      return ex;
    }
  }

  @Override
  protected void onCancelled(Object result) {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    if (result instanceof String) {
      listener.onSuccess((String) result);
    } else if (result instanceof Integer){
      Integer status = (Integer) result;
      listener.onStatus(status, null);
    } else {
      AppLogger.logNetworkError(HttpRequestTask.class, (Exception) result);
      listener.onError((Exception) result);
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onPreExecute() {
    if (contextRef != null && showProgress) {
      progressDialog = ProgressDialog.show(contextRef.get(), "", contextRef.get().getString(R.string.loading_text), true);
    }
    super.onPreExecute();
  }
}
