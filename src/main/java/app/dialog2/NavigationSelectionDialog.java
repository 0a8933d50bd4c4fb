/*
 * Lets the user pick a navigation destination and a starting location from tabbed pager lists,
 * then hands both to a NavigationListener together with the state of the barrier-free switch.
 * selectionMode drives a three-step flow: 0 shows the target tabs, 1 the location tabs and 2 a
 * summary with both titles and validation. Picking a page in the target adapter moves on to step
 * 1, picking one in the location adapter moves on to step 2, and tapping a title in the summary
 * returns to that step. Without a listener set, the start button only dismisses.
 */
package app.dialog2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.api.RouteMapManager;
import androidx.core.content.ContextCompat;
import app.data.NodeByTypeQuery;
import app.exhibitor.Company;
import app.link.LinkRequest;
import app.model2.BaseItem;
import app.model2.LoadMode;
import app.settings.AppSettings;
import app.ui.PlanPagerAdapter;
import app.util.AppUtils;
import app.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationSelectionDialog extends DialogFragment implements PlanPagerAdapter.PlanSelectionListener {

    /**
     * The origin comes first and the destination second; onStartClick takes them from the location
     * adapter and the target adapter respectively.
     */
    public interface NavigationListener {
        void onNavigationRequested(BaseItem origin, BaseItem destination, boolean barrierFree);
    }

    private Toolbar toolbar;
    private ViewPager locationPager;
    private ViewPager targetPager;
    private PlanPagerAdapter locationTabs;
    private PlanPagerAdapter targetTabs;
    private LinearLayout targetWrapper;
    private LinearLayout locationWrapper;
    private ScrollView infoWrapper;
    private TextView targetInfoView;
    private TextView locationInfoView;
    private LinearLayout errorWrapper;
    private TextView errorText;
    private Switch barrierFreeSwitch;
    private LinearLayout barrierFreeWrapper;
    private NavigationListener listener;
    /**
     * 0 is the target step, 1 the location step and 2 the summary. With any other value
     * updateViews leaves every wrapper as it is.
     */
    private int selectionMode = 0;
    private ProgressBar loadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_navigation_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d;
        d = super.onCreateDialog(savedInstanceState);
        // The layout brings its own toolbar, so the platform title bar is removed. This request
        // has to come before the dialog's content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    /**
     * Called from onViewCreated. It must run before updateViews or validateSelection, which use
     * the fields assigned here.
     */
    protected void setupViews(View container) {
        toolbar = container.findViewById(R.id.dialog_toolbar);
        setupToolbar();
        List<LinkRequest> targetItems = buildTargetItems();
        // Both adapters report back to this dialog as PlanSelectionListener, and onPageSelected
        // tells them apart by reference.
        targetTabs = new PlanPagerAdapter(getChildFragmentManager(), targetItems).setListener(this);
        targetPager = (ViewPager) container.findViewById(R.id.target_view);
        // A limit equal to the tab count keeps every tab's page in memory, so pages are not
        // recreated when the user swipes away and back.
        targetPager.setOffscreenPageLimit(targetItems.size());
        targetPager.setAdapter(targetTabs);
        TabLayout tabs = (TabLayout) container.findViewById(R.id.target_view_tabs);
        tabs.setupWithViewPager(targetPager);
        List<LinkRequest> locationItems = buildLocationItems();
        locationTabs = new PlanPagerAdapter(getChildFragmentManager(), locationItems).setListener(this);
        locationPager = (ViewPager) container.findViewById(R.id.location_view);
        locationPager.setOffscreenPageLimit(locationItems.size());
        locationPager.setAdapter(locationTabs);
        TabLayout locTabs = (TabLayout) container.findViewById(R.id.location_view_tabs);
        locTabs.setupWithViewPager(locationPager);
        targetWrapper = (LinearLayout) container.findViewById(R.id.target_wrapper);
        locationWrapper = (LinearLayout) container.findViewById(R.id.location_wrapper);
        infoWrapper = (ScrollView) container.findViewById(R.id.info_wrapper);
        NavigationSelectionDialog self = this;
        targetInfoView = (TextView) container.findViewById(R.id.info_target);
        targetInfoView.setOnClickListener(v -> self.onTargetClick(v));
        locationInfoView = (TextView) container.findViewById(R.id.info_location);
        locationInfoView.setOnClickListener(v -> self.onLocationClick(v));
        errorText = (TextView) container.findViewById(R.id.info_error);
        errorWrapper = (LinearLayout) container.findViewById(R.id.info_error_wrapper);
        barrierFreeSwitch = (Switch) container.findViewById(R.id.barrier_free_switch);
        barrierFreeSwitch.setChecked(AppSettings.isBarrierFreeNavigationEnabled());
        barrierFreeWrapper = (LinearLayout) container.findViewById(R.id.barrier_free_wrapper);
        // The barrier-free option is shown only when the node type query returns at least one
        // item; the query runs while the view is being built.
        barrierFreeWrapper.setVisibility(new NodeByTypeQuery(93).loadItems(LoadMode.LIST).size() > 0 ? View.VISIBLE : View.GONE);
        loadProgress = (ProgressBar) container.findViewById(R.id.progress_load_navigation);
        Drawable progressIndicator = loadProgress.getIndeterminateDrawable();
        if (progressIndicator != null) {
            progressIndicator.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color),
                    PorterDuff.Mode.SRC_IN);
        }
        Button navigateButton = (Button) container.findViewById(R.id.button_start_navigation);
        // The button is passed along so that onStartClick can hide it once navigation is
        // requested.
        navigateButton.setOnClickListener((v) -> self.onStartClick(navigateButton, v));
        RouteMapManager rmm = RouteMapManager.getInstance();
        // An existing destination is preselected in the target tabs, taking its POI before its
        // place, and the dialog then opens on the location step instead of the target step.
        RouteMapManager.NavPoint current = rmm.getDestination();
        if (current != null) {
            if (current.getPoi() != null) {
                targetTabs.setSelection(current.getPoi());
            } else {
                targetTabs.setSelection(current.getPlace());
            }
            selectionMode = 1;
        }
        this.updateViews();
    }

    protected void setupToolbar() {
        // Without a navigation icon the toolbar keeps its layout styling and has no close action.
        // Otherwise the title and icon are drawn white or black depending on how dark the primary
        // color is.
        if (toolbar != null && toolbar.getNavigationIcon() != null) {
            NavigationSelectionDialog self = this;
            toolbar.setNavigationOnClickListener(v -> self.onNavigationIconClick(v));
            int barColor = ContextCompat.getColor(getContext(), R.color.primary_color);
            int contentColor = AppUtils.isDarkColor(barColor) ? Color.WHITE : Color.BLACK;
            toolbar.setBackgroundColor(barColor);
            toolbar.setTitleTextColor(contentColor);
            toolbar.getNavigationIcon().setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void onNavigationIconClick(View v) {
        this.dismiss();
    }

    private List<LinkRequest> buildTargetItems() {
        List<LinkRequest> linkRequests = new ArrayList<>();
        RouteMapManager rmm = RouteMapManager.getInstance();
        RouteMapManager.NavPoint currentTarget = rmm.getDestination();
        // There are three target tabs: exhibitors, POIs and booths. Only the booths request is
        // given the current destination.
        Uri targetAll = UriUtils.pathQueryUri(SymeVexCFApp.getInstance().uriHostCompanies, "navDialogCompanies", "true");
        linkRequests.add(new LinkRequest(R.string.navigation_dialog_exhibitors, targetAll));
        targetAll = UriUtils.pathQueryUri("navDialog", "navDialogPois", "true");
        linkRequests.add(new LinkRequest(R.string.navigation_dialog_pois, targetAll));
        targetAll = UriUtils.pathQueryUri("navDialog", "navDialogStands", "true");
        linkRequests.add(new LinkRequest(R.string.navigation_dialog_booths, targetAll).setListener(currentTarget));
        return linkRequests;
    }

    private List<LinkRequest> buildLocationItems() {
        List<LinkRequest> linkRequests = new ArrayList<>();
        RouteMapManager rm = RouteMapManager.getInstance();
        RouteMapManager.NavPoint navigationPoint = rm.getCurrentPoint();
        // The current point goes to exactly one location tab: the exhibitors tab when its POI is a
        // Company, otherwise the booths tab, which then receives null if there is no current
        // point.
        boolean hasCompanyLocation = navigationPoint != null && navigationPoint.getPoi() instanceof Company;
        Uri companyAll = UriUtils.pathQueryUri(SymeVexCFApp.getInstance().uriHostCompanies, "navDialogCompanies", "true");
        linkRequests.add(new LinkRequest(R.string.navigation_dialog_exhibitors, companyAll).setListener(hasCompanyLocation ? navigationPoint : null));
        Uri locationAll = UriUtils.pathQueryUri("navDialog", "navDialogStands", "true");
        linkRequests.add(new LinkRequest(R.string.navigation_dialog_booths, locationAll).setListener(hasCompanyLocation ? null : navigationPoint));
        return linkRequests;
    }

    private void onTargetClick(View v) {
        selectionMode = 0;
        this.updateViews();
    }

    private void onLocationClick(View v) {
        selectionMode = 1;
        this.updateViews();
    }

    /**
     * Shows exactly one of the three wrappers for the current mode. In the summary mode it also
     * fills in both titles and validates, so an error appears together with the summary.
     * Exceptions, such as those from a call before setupViews has assigned the views, are only
     * logged.
     */
    protected void updateViews() {
        try {
            if (selectionMode == 0) {
                locationWrapper.setVisibility(View.GONE);
                infoWrapper.setVisibility(View.GONE);
                targetWrapper.setVisibility(View.VISIBLE);
            } else if (selectionMode == 1) {
                targetWrapper.setVisibility(View.GONE);
                infoWrapper.setVisibility(View.GONE);
                locationWrapper.setVisibility(View.VISIBLE);
            } else if (selectionMode == 2) {
                targetWrapper.setVisibility(View.GONE);
                locationWrapper.setVisibility(View.GONE);
                infoWrapper.setVisibility(View.VISIBLE);

                if (targetTabs != null && targetTabs.getSelection() != null) {
                    targetInfoView.setText(targetTabs.getSelection().getTitle());
                } else {
                    targetInfoView.setText(null);
                }
                if (locationTabs != null && locationTabs.getSelection() != null) {
                    locationInfoView.setText(locationTabs.getSelection().getTitle());
                } else {
                    locationInfoView.setText(null);
                }
                validateSelection();
            }
        } catch (Exception ex) {
            Log.e("NavSelDialog", "error while updating view: " + ex.getMessage());
        }
    }

    /**
     * On success the dialog is not dismissed; it stays open with the progress bar in place of the
     * start button. Without a listener nothing is requested and the dialog simply closes.
     */
    private void onStartClick(Button view, View v) {
        if (validateSelection()) {
            if (listener != null) {
                listener.onNavigationRequested(locationTabs.getSelection(), targetTabs.getSelection(), isBarrierFreeEnabled());
                loadProgress.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            } else {
                this.dismiss();
            }
        }
    }

    /**
     * Requires both a location and a target, and the two must not be equal by equals. Example:
     * choosing the same booth as start and goal shows the "same" error and returns false. Errors
     * are shown in errorWrapper, which is hidden again once the check passes.
     */
    private boolean validateSelection() {
        if (locationTabs.getSelection() == null || targetTabs.getSelection() == null) {
            errorText.setText(R.string.navigation_dialog_error_entries);
            errorWrapper.setVisibility(View.VISIBLE);
            return false;
        }
        if (locationTabs.getSelection().equals(targetTabs.getSelection())) {
            errorText.setText(R.string.navigation_dialog_error_same);
            errorWrapper.setVisibility(View.VISIBLE);
            return false;
        }
        errorText.setText(null);
        errorWrapper.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onPageSelected(PlanPagerAdapter source, int position, BaseItem item) {
        if (targetTabs == source) {
            selectionMode = 1;
        } else if (locationTabs == source) {
            selectionMode = 2;
        }
        this.updateViews();
    }

    @Override
    public void onPageLoaded(PlanPagerAdapter source, int position, BaseItem item) {
        if (item != null) {
            if (targetTabs == source) {
                this.scrollPager(targetPager, position);
            } else if (locationTabs == source) {
                this.scrollPager(locationPager, position);
            }
            updateViews();
        }
    }

    /**
     * Negative positions are ignored, and any exception from setCurrentItem is swallowed.
     */
    private void scrollPager(ViewPager pager, int position) {
        try {
            if (position >= 0) {
                pager.setCurrentItem(position);
            }
        } catch (Exception scrollEx) {

        }
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public NavigationSelectionDialog setListener(NavigationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns false until setupViews has assigned the switch.
     */
    protected boolean isBarrierFreeEnabled() {
        return barrierFreeSwitch != null && barrierFreeSwitch.isChecked();
    }
}
