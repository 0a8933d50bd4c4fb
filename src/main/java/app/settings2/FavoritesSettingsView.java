/*
 * Builds the favourites settings page, with a sort-order radio group for each favourite type that
 * has entries and a reminder section shown when talks are favourited. Radio buttons carry integer
 * tags that tagToSortOrder maps to SortOrder values, and each group carries its favourite class as
 * a tag, so one onCheckedChanged handler serves all groups and stores the choice through
 * ExhibitorSync. The reminder delay button passes an action to the host, and while attached the
 * view listens to ExhibitorSync so that a finished load refreshes the button text.
 */
package app.settings2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.bauma16.R;

import app.ordering.SortOrder;

import app.api.ActionListener;
import app.api.ExhibitorSync;

import app.exhibitor.Company;
import app.lecture.Talk;
import app.query.ProductItem;
import app.vehicles.NoteItem;
import app.model.brand.Brand;
import app.pressinfo.PressInfo;
import app.topics.Topic;
import symevex.person.Person;

import app.favourites.ReminderType;

import app.settings.AppSettings;

final class FavoritesSettingsView extends ScrollView implements RadioGroup.OnCheckedChangeListener, SettingsPage, ActionListener {

	// favourite type and the id of its sort settings container
	private final static Object[][] containers = { { Company.class, R.id.page_settings_favourites_exhibitors_container }, { Talk.class, R.id.page_settings_favourites_talks_container },
			{ ProductItem.class, R.id.page_settings_favourites_products_container }, { NoteItem.class, R.id.page_settings_favourites_vehicles_container },
			{ Brand.class, R.id.page_settings_favourites_brands_container }, { PressInfo.class, R.id.page_settings_favourites_infos_container },
			{ Topic.class, R.id.page_settings_favourites_themes_container }, { Person.class, R.id.page_settings_favourites_persons_container } };

	/**
	 * Receives the delay button's action, so it must be set through setHost before that button is
	 * clicked.
	 */
	SettingsHost host;
	private CompoundButton remindersToggle;
	private Button delayButton;

	public FavoritesSettingsView(final Context context) {
		super(context);
		buildViews();
	}

	/**
	 * Checks the first button whose tag maps to the stored sort for the class; if none maps, the
	 * group keeps its layout default. The alphabetical tag maps to AppSettings.defaultSortOrder,
	 * so a stored default sort checks that button.
	 */
	private void checkSortOption(final Class clazz, final RadioGroup group) {
		final SortOrder sort = ExhibitorSync.getInstance().getFavoriteSort(clazz);

		for (int i = 0; i < group.getChildCount(); i++) {
			final View view = group.getChildAt(i);
			if (sort == tagToSortOrder(view.getTag())) {
				group.check(view.getId());
				break;
			}
		}
	}

	/**
	 * Searches only the container's direct children and returns the first RadioGroup, or null when
	 * there is none.
	 */
	private RadioGroup findRadioGroup(final int id) {
		final ViewGroup viewGroup = (ViewGroup) findViewById(id);
		for (int j = 0; j < viewGroup.getChildCount(); j++) {
			final View view = viewGroup.getChildAt(j);
			if (view instanceof RadioGroup) {
				return (RadioGroup) view;
			}
		}

		return null;
	}
	
	/**
	 * Accepts an Integer tag or anything whose string form is a number: the tag string "12"
	 * becomes Integer 12 and is compared with the four tag resources in turn. A non-numeric string
	 * makes Integer.valueOf throw, and an unmatched number gives SortOrder.NONE.
	 */
	private SortOrder tagToSortOrder(final Object t) {
		final Integer tag = t instanceof Integer ? (Integer) t : Integer.valueOf(t.toString());

		if (SymeVexCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_alpha).equals(tag)) {
			return AppSettings.defaultSortOrder;
		}

		if (SymeVexCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_manual).equals(tag)) {
			return SortOrder.MANUAL;
		}

		if (SymeVexCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_location).equals(tag)) {
			return SortOrder.HALL_AND_BOOTH;
		}

		if (SymeVexCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_date).equals(tag)) {
			return SortOrder.CUSTOM;
		}

		return SortOrder.NONE;
	}

	private void buildViews() {
		inflate(getContext(), R.layout.page_settings_favourites, this);

		// Types without favourites have their whole container hidden. For the rest, the group is
		// tagged with its class so onCheckedChanged can tell which type changed, and the listener
		// is added after checkSortOption so the initial check does not write the sort back.
		for (final Object[] config : containers) {
			final Class clazz = (Class) config[0];
 			final Integer id = (Integer) config[1];
			if (ExhibitorSync.getInstance().hasFavourites(clazz)) {
				final RadioGroup group = findRadioGroup(id);
				if (group != null) {
					group.setTag(clazz);
					checkSortOption(clazz, group);
					group.setOnCheckedChangeListener(this);
				}
			} else {
				findViewById(id).setVisibility(View.GONE);
			}
		}

		final View productHall = findViewById(R.id.page_settings_favourites_products_hall);
		if (productHall != null) {
			// The hall sort option for products appears only when product stand relations are
			// enabled.
			productHall.setVisibility(SymeVexCFApp.getInstance().hasProductStandRelationsEnabled() ? View.VISIBLE : View.GONE);
		}
		
		// Reminders only apply to talks, so without talk favourites the section is hidden and
		// remindersToggle and delayButton stay null.
		if (!ExhibitorSync.getInstance().hasFavourites(Talk.class)) {
			findViewById(R.id.page_settings_favourites_reminders_container).setVisibility(View.GONE);
		} else {
			remindersToggle = (CompoundButton) findViewById(R.id.page_settings_favourites_reminders_toggle);
			remindersToggle.setChecked(ExhibitorSync.getInstance().isTalkRemindersOn());
			// The picker container follows the toggle's state, both here and in the listener
			// below.
			findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(remindersToggle.isChecked() ? View.VISIBLE : View.GONE);
			remindersToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(remindersToggle.isChecked() ? View.VISIBLE : View.GONE);
					ExhibitorSync.getInstance().setTalkReminders(isChecked);
				}
			});
			
			delayButton = (Button) findViewById(R.id.page_settings_favourites_reminders_delay_button);
			delayButton.setStateListAnimator(null);
			updateDelayButtonText();
			delayButton.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					// SettingsFragment answers action 1 by opening the reminder settings dialog.
					host.onPageAction(FavoritesSettingsView.this, 1);
				}
			});
		}		
	}
	
	/**
	 * Picks the plural label array for amounts above 1 and the singular one otherwise, including
	 * 0, then indexes it by the reminder type's ordinal, so both arrays must follow ReminderType
	 * order. AT_START shows its label alone; other types prefix the amount, e.g. amount 15 gives
	 * "15 " plus the plural label at that type's ordinal.
	 */
	private void updateDelayButtonText() {
		final ReminderType type = ExhibitorSync.getInstance().getReminderType();
		final int amount = ExhibitorSync.getInstance().getReminderAmount();
		
		String[] reminderLabels;
		if (amount > 1) {
			reminderLabels = getResources().getStringArray(R.array.reminder_delays_plural);
		} else {
			reminderLabels = getResources().getStringArray(R.array.reminder_delays_singular);
		}
		
		if (type != ReminderType.AT_START) {
			delayButton.setText(amount + " " + reminderLabels[type.ordinal()]);
		} else {
			delayButton.setText(reminderLabels[type.ordinal()]);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the removal in onDetachedFromWindow, so sync callbacks reach the page only
		// while it is attached.
		ExhibitorSync.getInstance().addStateListener(this);
	}

	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		final Class clazz = (Class) group.getTag();
		// The checked button's tag is converted the same way as in checkSortOption, and the sort
		// is stored for the class taken from the group's tag.
		final SortOrder sort = tagToSortOrder(group.findViewById(checkedId).getTag());
		ExhibitorSync.getInstance().setFavoriteSort(clazz, sort);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ExhibitorSync.getInstance().removeStateListener(this);
	}
	
	public void onLoadStarted() {
	}
	
	public void onLoadFinished() {
		// Refreshes the delay text so reminder type or amount changes seen after a load show on
		// the button.
		updateDelayButtonText();
	}
	
	public void onStateChanged(final boolean onError) {
	}
	
	public void setHost(final SettingsHost host) {
		this.host = host;
	}
	
	public void onActionRequested(final String action, final Class clazz, final Integer nr) {
	}
}
