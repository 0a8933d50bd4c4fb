/*
 * Shows a full-screen tour overlay: a tinted background, a WebView showing the current step's
 * page, and a transparent circle cut out at the current target's point. Targets are added with
 * addTarget, and their points are set through setPoint on the objects returned by getTargetList. A
 * tap shorter than the long-press timeout advances to the next target: it loads that target's page
 * and passes its payload to the TargetChangedListener. After the last target, the tap marks the
 * tour finished and calls the CloseListener.
 */
package app.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import map.util.DrawUtils;
import app.settings.AppLogger;
import app.settings.AppSettings;
import app.util.UriUtils;
import app.util.WebViewConfig;

import java.util.ArrayList;
import java.util.List;

public class TourOverlayView extends LinearLayout {

    private List<OverlayTarget> targets = new ArrayList<>();
    private Paint circlePaint;
    private WebView webView;
    /**
     * The view's y position in its window, or -1 if not yet measured. dispatchDraw subtracts it
     * from target points, which are therefore taken as window coordinates.
     */
    private int cachedCircleY = -1;
    private int radius;
    private int currentIndex;
    /**
     * Url of the page now in the WebView, so the same page is not loaded again.
     */
    private String lastUrl;
    private long pressTime;
    private int cachedHeight;
    private TargetChangedListener touchListener;
    private CloseListener closeListener;
    private boolean finished;
    private LinearLayout container;

    private PageFinishedListener pageFinishedListener;

    public TourOverlayView(Context context) {
        super(context);
        this.initView();

    }

    private void appendTarget(OverlayTarget target) {
        this.targets.add(target);
        this.loadCurrentPage();
    }

    /**
     * The paint has zero alpha and uses SRC_OUT, so drawing the circle clears the tint under it
     * instead of painting over it. The software layer gives the view its own buffer for the
     * transfer mode to act on. For example, the 36 dp radius is 108 px at density 3.
     */
    private void initView() {
        this.targets.clear();

        radius = DrawUtils.dpToPx(36, getResources().getDisplayMetrics());
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.circlePaint = new Paint();
        this.circlePaint.setARGB(0, 255, 0, 0);
        this.circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.setBackgroundColor(AppSettings.getTabBarHighlightingBackgroundColor());

        this.buildWebView();
    }

    /**
     * The WebView is transparent so the tint and the cut-out circle show through it. The container
     * is clickable so it takes the touch events, while this view still sees them in
     * onInterceptTouchEvent.
     */
    private void buildWebView() {
        this.container = new LinearLayout(this.getContext());
        this.container.setClickable(true);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.webView = new WebView(this.getContext());
        this.webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        WebViewConfig.applyDefaults(this.webView);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                if (TourOverlayView.this.pageFinishedListener != null) {
                    TourOverlayView.this.pageFinishedListener.onPageFinished();
                }
            }
        });
        this.container.addView(this.webView);
        this.addView(this.container);
    }



    /**
     * Does nothing when currentIndex is past the list. Because appendTarget calls it, the first
     * target's page loads as soon as it is added, and later additions find the same url and skip
     * the load.
     */
    private void loadCurrentPage() {
        if (this.currentIndex < this.targets.size()) {
            AppLogger.info("updateWebView");
            String url = UriUtils.localFileUri(this.targets.get(this.currentIndex).url).toString();
            if (TextUtils.isEmpty(this.lastUrl) || !this.lastUrl.equals(url)) {
                AppLogger.info("load url " + url);
                this.webView.loadUrl(url);
                this.lastUrl = url;
            }
        }
    }

    public void addTarget(String filename, Object payload) {
        this.appendTarget(new OverlayTarget(filename, payload));
    }

    /**
     * The circle is drawn after the children, so it also cuts through the WebView. For example, a
     * target at y 500 with the view's top at 80 in the window gives a circle centred at y 420.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.targets.size() > this.currentIndex) {
            if (this.cachedCircleY == -1) {
                this.cachedCircleY = this.measureWindowY();
            }
            OverlayTarget target = this.targets.get(this.currentIndex);
            canvas.drawCircle(target.point.x, target.point.y - this.cachedCircleY, this.radius, this.circlePaint);
        }
    }

    /**
     * With 3 targets, taps move the index 0 to 1 to 2, and the next tap closes. At the last target
     * without a CloseListener, nothing happens and finished stays false.
     */
    public void advance() {
        if (this.currentIndex < this.targets.size() - 1) {
            this.currentIndex++;
            this.invalidate();
            this.loadCurrentPage();
            if (this.touchListener != null) {
                this.touchListener.onTargetChanged(this.targets.get(this.currentIndex).payload);
            }
        } else if (this.closeListener != null) {
            this.finished = true;
            this.closeListener.onClose();
        }
    }

    /**
     * Only measures tap length. It returns the superclass result, so events still reach the
     * children; a press held longer than the long-press timeout does not advance.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.pressTime = SystemClock.uptimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (SystemClock.uptimeMillis() - this.pressTime < ViewConfiguration.getLongPressTimeout()) {
                this.advance();
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Re-reads the window position whenever the measured height changes, so the circle stays
     * aligned after a resize.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.cachedHeight != this.getMeasuredHeight()) {
            this.cachedCircleY = this.measureWindowY();
            this.cachedHeight = this.getMeasuredHeight();
        }
    }

    /**
     * Sets the top padding of the container and keeps the current right padding.
     */
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
        container.setPadding(0, this.marginTop, paddingRight,0);
    }
    int marginTop, paddingRight;

    /**
     * The right padding is the current width minus menuWidth, which leaves the WebView menuWidth
     * wide on the left. getWidth is 0 until the view has been laid out.
     */
    public void setWidth(int menuWidth) {
        paddingRight = getWidth() - menuWidth;
        container.setPadding(0, this.marginTop, paddingRight,0);
    }

    private int measureWindowY() {
        int[] location = new int[2];
        this.getLocationInWindow(location);
        return location[1];
    }

    /**
     * Leaves currentIndex, lastUrl and finished as they are.
     */
    public void clearTargets() {
        this.targets.clear();
    }

    /**
     * Returns the live list, so points set on its entries affect the next draw.
     */
    public List<OverlayTarget> getTargetList() {
        return this.targets;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setOnCloseListener(CloseListener handler) {
        this.closeListener = handler;
    }

    public void setOnTouchListener(TargetChangedListener handler) {
        this.touchListener = handler;
    }

    public void setOnWebPageFinishedListener(PageFinishedListener pageFinishedListener) {
        this.pageFinishedListener = pageFinishedListener;
    }

    public interface PageFinishedListener {
        void onPageFinished();
    }

    public interface CloseListener {
        void onClose();
    }

    public interface TargetChangedListener {
        void onTargetChanged(Object payload);
    }


    /**
     * Equality and hash use the point and url only, not the payload.
     */
    public class OverlayTarget {
        private String url;
        private Point point = new Point(0, 0);
        private Object payload;

        OverlayTarget(String url, Object payload) {
            this.url = url;
            this.payload = payload;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OverlayTarget that = (OverlayTarget) o;

            return this.point.equals(that.point) && this.url.equals(that.url);
        }

        @Override
        public int hashCode() {
            int result = point.hashCode();
            result = 31 * result + url.hashCode();
            return result;
        }

        public Object getPayload() {
            return this.payload;
        }

        public void setPoint(Point point) {
            this.point = point;
        }
    }
}
