// Stand-in for kankan android-wheel (kankan.wheel.widget.OnWheelScrollListener), not served by any registry.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
