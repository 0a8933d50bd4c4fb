/*
 * Shows the details screen for one press release. loadInBackground reads the press record from the
 * local database by the uri's id, together with its company, person and role record. populateViews
 * then fills in the logo, favorite button, subtitle, optional HTML info, an optional company row,
 * a person row added at most once, and the image gallery. The getImage*Parts overrides split the
 * record's pipe-separated image fields, and resolveFile and getImageBaseUrl give the base class
 * the storage location and URL for press images. createContentView only binds views and registers
 * the company click handler.
 */
package app.details;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.gallery.GalleryItemClickListener;

import de.teldatix.android.eyeguidecf.SymeVexCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;
import de.teldatix.android.eyeguidecf.views.SymeVexCFGallery;

import app.database2.AppDatabase;
import app.lookup.RequestFactory;
import app.model3.Company;
import app.model3.PressInfo;
import app.util.AppUtils;
import app.util.DetailItemView;
import app.util.FragmentRouter;
import app.util.UriUtils;

import data.roles.RoleRecord;
import symevex.person.Person;

import java.io.File;

public class PressInfoFragment extends BaseProductFragment implements
		View.OnClickListener {

	/**
	 * Loaded in loadInBackground and also stored in entity.
	 */
	private PressInfo press;
	private ImageView logoView;
	private TextView subtitleView ;
	
	/**
	 * company, person and personDetails are filled in loadInBackground. When company or person is
	 * null, populateViews leaves its row as laid out.
	 */
	private Company company;
	private Person person;
	private RoleRecord personDetails;
	private LinearLayout companyContainer;
	private LinearLayout companyLayout;
	private ImageView companyLogo;
	private TextView companyTitle;
	private LinearLayout personContainer;
	private TextView personLabel;

	
	
	/**
	 * A null name passes the placeholder test, because equals(null) is false. The separate null
	 * check then stops it before it reaches getPressFile.
	 */
	private void loadLogo() {
		if ("placeholder.png".equals(press.getLogo())) {
			return;
		}
		String logoPath = press.getLogo();
		if (logoPath == null) {
			return;
		}
		File logoFile = StorageManager.INSTANCE.getPressFile(logoPath);
		if (logoFile != null) {
			super.showLogo(logoView, logoFile);
		}
	}
	
	
	@Override
	String[] getImageTextParts() {
		// Splits on a literal pipe; the backslashes are needed because split takes a regex. For
		// example, "a|b|" gives ["a","b"] because split drops trailing empty strings. Null or
		// empty text returns null, not an empty array.
		if (press.getImageTexts()!=null && press.getImageTexts().length()>0) {
			return press.getImageTexts().split("\\|");
		}
		return null;
	}
	
	
	@Override
	protected void populateViews() {
		loadLogo();
		// favorite
		setFavoriteButtonLegacy(press.getTitle(), press, this);
		
		subtitleView.setText(press.getSubtitle());
		
		// info
		if(!TextUtils.isEmpty(press.getInfo())){
			// The info section is shown only when there is info text; otherwise it is hidden, so
			// no empty block appears.
			setInfoVisible(true);
			loadHtmlContent(press.getInfo(), R.id.press_info_info);
		} else {
			setInfoVisible(false);
		}
		// The logo is added only when both the logo file and its bitmap load; otherwise only the
		// title is shown.
		if (company != null) {
			companyContainer.setVisibility(View.VISIBLE);
			companyTitle.setText(company.getTitle());
			
			File logoFile = StorageManager.INSTANCE.getLogoFile(company.getLogo());
			if (logoFile != null) {
				Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().loadBitmap(logoFile);
				if (bitmap != null) {
					BitmapDrawable image = new BitmapDrawable(getResources(),bitmap);
					companyLogo.setVisibility(View.VISIBLE);
					companyLogo.setImageDrawable(image);
				}
			}
			
		}
		
		// The GONE check makes this run once: after the first bind the container is VISIBLE, so a
		// later populateViews call does not add a second person row.
		if (person != null && personContainer.getVisibility()==View.GONE) {
			// populate it if needed!
			personContainer.setVisibility(View.VISIBLE);
			// When the singular text is empty, the label keeps the text from the layout.
			if(!TextUtils.isEmpty(personDetails.getSingularText())) {
				personLabel.setText(personDetails.getSingularText());
			}
			final DetailItemView detailItem = new DetailItemView(layoutInflater,personContainer,getResources());
			detailItem.setTexts(person.getDisplayName(), person.getPosition(), person.getCompany());
			String pictureName = person.getPicture();
			File personPicFile = StorageManager.INSTANCE.getPersonFile(pictureName);
			if (personPicFile != null) {
				detailItem.setLeftImageFile(personPicFile);
			} else {
				// Falls back to the bundled person drawable when no picture file is found.
				detailItem.setLeftImageResource(R.drawable.person);
			}
			
			View view = detailItem.getView();
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Tapping the row opens the person's own detail uri, built from the person
					// host and the person's id.
					listener.openUri(UriUtils.idUri(SymeVexCFApp.getInstance().uriHostPerson, person.getId()));
				}
			});
			
			personContainer.addView(view);
		}
		// The listener is bound before loadGalleryImagesLegacy, so the media container follows
		// whatever the load puts into the gallery.
		galleryBindings();
		
		// image gallery
		showEntityImage(press);		
		loadGalleryImagesLegacy(press);
		
	}
	
	private void galleryBindings(){
		gallery.setOnItemClickListener(new GalleryItemClickListener());
		
		gallery.setOnDataChangedListener(new SymeVexCFGallery.OnDataChangedListener() {
			public void onDataChanged() {
				if (gallery.getAdapter().getCount() > 0) {
					mediaContainer.setVisibility(View.VISIBLE);
				} else {
					mediaContainer.setVisibility(View.GONE);
				}
			}
		});
	}
	
	
	@Override
	String[] getImageParts() {
		if (press.getImages()!=null && press.getImages().length()>0) {
			return press.getImages().split("\\|");
		}
		return null;
	}
	
	@Override
	String[] getImageDescriptionParts() {
		// Uses the same pipe split and null rule as getImageTextParts, applied to the
		// image-version field.
		if (press.getImageVersions()!=null && press.getImageVersions().length()>0) {
			return press.getImageVersions().split("\\|");
		}
		return null;
	}
	
	@Override
	protected void loadInBackground() {
		// Loads everything populateViews reads: first the press record by the uri's id, then the
		// company, person and role record by ids taken from that record. press must therefore be
		// found before the three lookups that follow.
		String pressId = FragmentRouter.getId(uri);
		searchTerm = uri.getQueryParameter("q");
		press = AppDatabase.INSTANCE.findPressInfo(pressId);
		entity = press;
		company = AppDatabase.INSTANCE.findCompany(press.getCompanyId());
		person = RequestFactory.fetchPerson(press.getPersonId());
		personDetails = RequestFactory.fetchVehicle(press.getRole());
	}
	
	
	
	@Override
	public void onClick(View view) {
		if (view.equals(favoriteButton)) {
			// The favorite icon is updated with the value press.fetchCount() returns.
			updateFavoriteIconLegacy(press, press.fetchCount());
		} 
		else if (view.equals(companyLayout)) {
			// Reached only through companyLayout, whose listener is set in createContentView. It
			// opens the space uri of the company loaded in loadInBackground.
			listener.openUri(UriUtils.spaceUri(company.getId()));
		} 
	}
	
	@Override
	public boolean onMenuItem(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_note) {
			String homeUrl = SymeVexCFApp.getInstance().uriHostInfo;
			// Opens the note screen for this press id under the info uri host; items that match
			// neither id go to the superclass.
			listener.openUri(UriUtils.idTypeUri(press.getId(), homeUrl));
			return true;
		}
		if (item.getItemId() == R.id.default_menu_share) {
			shareEntity(press);
			return true;
		}
		return super.onMenuItem(item);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentInflated = true;
		rootView = inflater.inflate(R.layout.fragment_press_info, container, false);
		this.layoutInflater = inflater;
		logoView = (ImageView) rootView.findViewById(R.id.press_details_logo_iv);
		
		
		favoriteButton = (Button) rootView.findViewById(R.id.press_info_title);
		summaryView = favoriteButton;
		subtitleView = (TextView) rootView.findViewById(R.id.press_info_subtitle);
		
		webView = (WebView) rootView.findViewById(R.id.press_info_info);
		
		companyContainer = (LinearLayout) rootView.findViewById(R.id.press_info_details_company_container);
		companyLayout = (LinearLayout) rootView.findViewById(R.id.press_info_details_company);		
		companyTitle = (TextView) rootView.findViewById(R.id.press_info_details_company_title);		
		companyLogo = (ImageView) rootView.findViewById(R.id.press_info_details_company_logo);
		
		personContainer = (LinearLayout) rootView.findViewById(R.id.press_info_details_person_container);
		personLabel = (TextView) rootView.findViewById(R.id.press_info_details_person_label);
		
		logoContainerFirst = (LinearLayout) rootView.findViewById(R.id.press_info_logo_container_first);
		logoContainer = (LinearLayout) rootView.findViewById(R.id.press_info_logo_container);
		titleView = (TextView) rootView.findViewById(R.id.notes_view);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
		gallery = (SymeVexCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
		mediaContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
		
		// Routes taps on the company row to this class's onClick, which matches them against
		// companyLayout.
		companyLayout.setOnClickListener(this);

		
		// Defers hiding the keyboard until after the view has been created and returned.
		new Handler().post(hideKeyboardRunnable);
		
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return rootView;
	}
	
	@Override
	protected boolean isReady() {
		return true;
	}
	@Override
	File resolveFile(String image) {
		return StorageManager.INSTANCE.getPressFile(image);
	}

	@Override
	protected String getImageBaseUrl() {
		return SymeVexCFApp.getInstance().getPressImageUrl();
	}
	
	
	@Override
	protected String getFileName() {
		// Name for a saved image, e.g. key 42 gives "info_42_" + formatNow() + ".jpg".
		StringBuilder sb = new StringBuilder(uri.getHost() + "_");
		sb.append(press.getKey());
		sb.append('_');
		sb.append(AppUtils.formatNow());
		sb.append(".jpg");
		return sb.toString();
	}
	
	@Override
	protected boolean requiresLogin() {
		return true;
	}
}
