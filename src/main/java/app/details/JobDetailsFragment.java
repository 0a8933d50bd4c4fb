/*
 * Shows the details screen for one job. createContentView inflates the layout, binds the shared
 * view fields and fetches the job named by the uri. loadInBackground then fetches the job's
 * persons. populateViews fills in the logo, the favorite button, the gallery, an HTML info block
 * built from the job's fields, an optional web-link button, the company row and the person list.
 * onClick and onMenuItem handle the favorite, web-link, add-note and share actions, and all of
 * them read the job field.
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

import app.exhibitor.Company;
import app.jobs.Job;
import app.lookup.RequestFactory;
import app.settings.AppLogger;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.FragmentRouter;
import app.util.UriUtils;

import symevex.person.Person;

import java.io.File;
import java.util.List;

public class JobDetailsFragment extends DetailFragment implements View.OnClickListener {
	/**
	 * Set once in createContentView, and read by every other method here.
	 */
	private Job job;
	/**
	 * Stays null when the job has no URL, because populateViews only creates the button when a URL
	 * is present.
	 */
	private Button webLinkButton;
	private ImageView logoView;
	/**
	 * Filled by loadInBackground and handed to populatePersonList in populateViews.
	 */
	private List<Person> persons;
	
	@Override
	protected boolean isReady() {
		return true;
	}

	/**
	 * Adds one <p> block for each non-empty field, with the bold label string on top and the value
	 * below it, then appends the job's info text. For example, a job with only a location and a
	 * start date gives two paragraphs, and a job with none of the fields gives the empty string.
	 */
	private String buildInfoHtml() {
		String html = "";
		if (!TextUtils.isEmpty(job.getOrt())) {
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_location_text), job.getOrt());
		}
		if (!TextUtils.isEmpty(job.getGehalt())) {
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_salary_text),job.getGehalt());
		}else if(job.hasFlag(2)){
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_salary_text),getString(R.string.job_salary_negotiable_text));
		}

		if (job.getStartDate() != null) {
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_entry_date_text),AppUtils.formatDate(job.getStartDate()));
		}
		else if(job.hasFlag(1)){
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_entry_date_text),getString(R.string.job_entry_date_immediately_text));
		}
		
		if (!TextUtils.isEmpty(job.getThumbUrl())) {
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_level_text), job.getThumbUrl());
		}
		if (!TextUtils.isEmpty(job.getLogoUrl())) {
			html += String.format("<p><strong>%s</strong><br/>%s</p>",
					getString(R.string.job_contract_type_text), job.getLogoUrl());
		}
		if (!TextUtils.isEmpty(job.getInfo())) {
			// The info text is appended as-is, without a label paragraph, so any markup it holds
			// passes through unchanged.
			html += job.getInfo();
		}
		return html;
	}
	
	/**
	 * Returns at once when the job has no company id, leaving the container as the layout defines
	 * it. Otherwise it shows the container with the company's name, and adds the logo only when
	 * both the logo file and its bitmap can be loaded. The whole container then opens the
	 * company's space uri when tapped.
	 */
	private void showCompany() {
		if (TextUtils.isEmpty(job.getFirmaId())) {
			return;
		}
		LinearLayout companiesContainer = (LinearLayout) rootView.findViewById(R.id.job_details_companies_container);
		companiesContainer.setVisibility(View.VISIBLE);
		Company company  = job.getFirma();
		TextView companyTitle = (TextView) rootView.findViewById(R.id.job_details_company_title);
		companyTitle.setText(company.getCompanyName());
		File logoFile = StorageManager.INSTANCE.getLogoFile(company.getLogo());
		if (logoFile != null) {
			Bitmap bitmap = SymeVexCFApp.getInstance().getBitmapCache().loadBitmap(logoFile);
			if (bitmap != null) {
				BitmapDrawable image = new BitmapDrawable(getResources(),bitmap);
				ImageView companyLogo = (ImageView) rootView.findViewById(R.id.job_details_company_logo);
				companyLogo.setVisibility(View.VISIBLE);
				companyLogo.setImageDrawable(image);
			}
		}
		companiesContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openUri(UriUtils.spaceUri(job.getFirmaId()));
			}
		});
	}
	
	/**
	 * Skips the placeholder logo name and any name for which getJobFile returns null, so logoView
	 * keeps its layout content in those cases.
	 */
	private void loadLogo() {
		if ("placeholder.png".equals(job.getLogo())) {
			return;
		}
		File logoFile = StorageManager.INSTANCE.getJobFile(job.getLogo());
		if (logoFile != null) {
			super.showLogo(logoView, logoFile);
		}
	}
	

	@Override
	protected void populateViews() {
		loadLogo();
		// favorite
		setFavoriteButton(job.getTitle(), job, this);
		// Runs before loadGalleryImages so the data-change listener is already registered by the
		// time items reach the gallery.
		galleryBindings();

		showItemImage(job);

		// image gallery
		loadGalleryImages(job);

		loadHtmlContent(buildInfoHtml(), R.id.job_details_info_container);
		// When the job has no URL, webLinkButton stays null, and the web-link branch in onClick
		// can then never match.
		if (!TextUtils.isEmpty(job.getUrl())) {
			webLinkButton = setupButton(getString(R.string.job_web_link_text),
					R.id.job_details_webbt, this);
		}
		showCompany();

		populatePersonList(layoutInflater, rootView, R.id.job_details_person_container,persons);
	}
	
	private void galleryBindings(){
		gallery.setLongClickable(true);
		gallery.setOnItemClickListener(new GalleryItemClickListener());
		gallery.setOnDataChangedListener(new SymeVexCFGallery.OnDataChangedListener()
		{
			public void onDataChanged()
			{
				// Shows the media container only while the gallery holds at least one item. With 0
				// items it is set to GONE, so it takes up no space.
				if(gallery.getAdapter().getCount() > 0)
				{
					mediaContainer.setVisibility(View.VISIBLE);
				}
				else
				{
					mediaContainer.setVisibility(View.GONE);
				}
			}
		});

	}

	
	@Override
	public void onClick(View view) {
		if (view.equals(favoriteButton)) {
			// The result of job.save() goes straight to updateFavoriteIcon, so the icon follows
			// the outcome of the save.
			updateFavoriteIcon(job, job.save());
		} else if (view.equals(webLinkButton)) {
			openResourceUri(job.getUrl());
		} 
	}
	@Override
	public boolean onMenuItem(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_note) {
			String homeUrl = SymeVexCFApp.getInstance().uriHostJobs;
			// Opens the note screen for this job's id under the jobs uri host. Returning true
			// marks the item as handled, and items that match neither id fall through to the
			// superclass.
			listener.openUri(UriUtils.idTypeUri(job.getId(), homeUrl));
			return true;
		}
		if (item.getItemId() == R.id.default_menu_share) {
			shareItemNoNote(job);
			return true;
		}
		return super.onMenuItem(item);
	}
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_job_details, container, false);
		this.layoutInflater = inflater;
		webView = (WebView) rootView.findViewById(R.id.job_details_info);
		logoView = (ImageView) rootView.findViewById(R.id.job_details_logo_iv);
		favoriteButton = (Button) rootView.findViewById(R.id.job_details_title);
		// summaryView and favoriteButton refer to the same Button.
		summaryView = favoriteButton;
		titleView = (TextView) rootView.findViewById(R.id.notes_view);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);
		gallery = (SymeVexCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
		mediaContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);

		String jobId = FragmentRouter.getId(uri);
		searchTerm = uri.getQueryParameter("q");
		// loadInBackground reads job.getId(), so job has to be fetched before it runs.
		job = RequestFactory.fetchJob(jobId);
		handleTitle(uri);
		sessionItem = job;
		if(!trackingDisabled){
			// An exception from tracking is logged and swallowed, so it does not abort view
			// creation.
			try {
				AnalyticsTracker.getInstance().trackView(job);	
			} catch (Exception e) {
				AppLogger.error(e);
			}
		}
		logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Posting delays hiding the keyboard to a later pass of the main thread's message loop,
		// after createContentView has returned.
		new Handler().post(hideKeyboardRunnable);
		return rootView;
	}

	@Override
	protected void loadInBackground() {
		persons = RequestFactory.fetchPersonsBy(job.getId());
	}

	@Override
	protected String getFileName() {
		// Name for a saved image, e.g. key 7 gives "jobs_7_" + formatNow() + ".jpg".
		StringBuilder sb = new StringBuilder(uri.getHost() + "_");
		sb.append(job.getKey()).append('_').append(AppUtils.formatNow()).append(".jpg");
		return sb.toString();
	}
	
	@Override
	protected boolean requiresLogin() {
		return true;
	}
	
	@Override
	protected String splashId() {
		return "";
	}
}
