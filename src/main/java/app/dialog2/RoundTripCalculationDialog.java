/*
 * Runs a round-trip calculation in a background AsyncTask while this framework DialogFragment
 * shows its progress, then passes the result to a CalculationListener. setRequest must be called
 * before the view is created, because onCreateView reads the origin name. setListener must be
 * called before the task finishes, because onPostExecute calls the listener unconditionally. The
 * running task is handed to the calculator, which can push progress through publishUpdates, and
 * destroying the dialog cancels the task.
 */
package app.dialog2;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.teldatix.android.eyeguidecf.bauma16.R;

import app.roundtrip.RouteNode;
import app.roundtrip.RoundTripCalculator;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;

import java.util.ArrayList;

public class RoundTripCalculationDialog extends DialogFragment {

    public interface CalculationListener {
        /**
         * The result is either the ArrayList of RouteNode from the calculation or the Exception it
         * threw, so receivers must check its type.
         */
        void onCalculationFinished(RoundTripCalculationDialog sender, Object result);
    }

    CalculationTask calculationTask;
    CalculationListener listener;
    private RoundTripCalculator request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_round_trip_calculation, container, false);
        TextView calculationMessage = (TextView) v.findViewById(R.id.rt_text_calculation_msg);
        calculationMessage.setText(getString(R.string.round_trip_calculating, request.getOrigin().getName()));

        // Hidden until a Boolean progress update arrives. A click only sets the task's cancel flag
        // and does not stop the task itself.
        Button cancelBtn = (Button) v.findViewById(R.id.rt_btn_ok);
        cancelBtn.setVisibility(View.GONE);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                calculationTask.setCancelRequested(true);
            }
        });

        // Dismissing destroys the fragment, and onDestroy then cancels the task.
        Button cancelBtnTwo = (Button) v.findViewById(R.id.rt_btn_cancel);
        cancelBtnTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RoundTripCalculationDialog.this.dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread if it is running, and AsyncTask then skips
        // onPostExecute, so the listener is not called after the dialog is gone.
        calculationTask.cancel(true);
        calculationTask = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window size and background can only be set once the dialog exists, which is the case
        // by onStart.
        getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.rt_calculation_progress_bar);
        TextView progressText = (TextView) getView().findViewById(R.id.rt_text_calculation_progress);
        Button btnOk = (Button) getView().findViewById(R.id.rt_btn_ok);

        // onStart runs again each time the dialog becomes visible. The null check ensures that
        // only one calculation is started for each dialog instance.
        if (this.calculationTask == null) {
            this.calculationTask = new CalculationTask(progressBar, progressText, btnOk);
            AppLogger.info("starting round-trip calculation");
            // The serial executor runs this task after any task already queued on it. The activity
            // becomes params[0], which is the Context passed to calculate.
            calculationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this.getActivity());
        }
    }

    public void setListener(CalculationListener listener) {
        this.listener = listener;
    }

    public void setRequest(RoundTripCalculator request) {
        this.request = request;
    }

    public final class CalculationTask extends AsyncTask<Object, Object, Object> {

        private final ProgressBar progressBar;
        private final TextView statusText;
        private final Button okButton;
        private boolean cancelRequested;
        /**
         * Covers only the time spent in calculate and is set only on success; it is reported to
         * analytics.
         */
        private long elapsedMillis;

        public CalculationTask(ProgressBar progressBar, TextView statusText, Button okButton) {
            this.progressBar = progressBar;
            this.statusText = statusText;
            this.okButton = okButton;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Exceptions are returned instead of thrown, so failures reach onPostExecute and the
            // listener as an ordinary result.
            try {
                long startTime = System.currentTimeMillis();
                ArrayList<RouteNode> result = request.calculate((Context) params[0], this);
                this.elapsedMillis = System.currentTimeMillis() - startTime;
                return result;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            if (o instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<RouteNode> nodes = (ArrayList<RouteNode>) o;
                // Analytics receives the station count, the segment name of the first node and the
                // run time.
                AnalyticsTracker.getInstance().trackRoundtrip(request.getStations().size(), nodes.get(0).getSegment().getName(), this.elapsedMillis);
            }
            listener.onCalculationFinished(RoundTripCalculationDialog.this, o);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Each value is dispatched by its type. An Integer sets the bar, a String sets the
            // status text, and any Boolean, true or false, reveals the OK button; other types are
            // ignored. Example: publishUpdates(40, text) sets the bar to 40 and shows the text.
            for (Object value : values) {
                if (value instanceof Integer) {
                    progressBar.setProgress((Integer) value);
                } else if (value instanceof String) {
                    statusText.setText((String) value);
                } else if (value instanceof Boolean) {
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Set only by the OK button. Nothing inside the task reads it.
         */
        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void setCancelRequested(boolean cancelRequested) {
            this.cancelRequested = cancelRequested;
        }

        /**
         * A public wrapper, needed because publishProgress is protected. The calculator receives
         * this task and can call this from the background thread, and the values are delivered to
         * onProgressUpdate on the UI thread.
         */
        public void publishUpdates(Object... updates) {
            this.publishProgress(updates);
        }
    }
}
