/*
 * Binds a job row: a logo from the cache or loaded in the background, or a first-letter
 * placeholder when there is no logo file. It then sets the job title and a company line, and
 * updates the favourite mode image unless drag is on.
 */
package app.listitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.exhibitor.Company;
import app.jobs.Job;
import app.model2.Item;
import app.settings.AppSettings;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.bauma16.R;

import java.io.File;

public final class JobViewHolder extends ModeViewHolder {
	private final ImageView logoView;
	private final TextView placeholderView, titleView, infoView;
	private final View itemRoot;
	
	JobViewHolder(View view) {
		super(view, 0);
		cachedMode = null;

		this.logoView = (ImageView) view.findViewById(R.id.list_item_job_logo);
		this.placeholderView = (TextView) view.findViewById(R.id.list_item_job_placeholder);
		this.titleView = (TextView) view.findViewById(R.id.list_item_job_text);
		this.infoView = (TextView) view.findViewById(R.id.list_item_job_info);
		this.itemRoot = view;
	}
	
	private static File resolveLogoFile(Job item) {
		String url = item.getLogo();
		
		return StorageManager.INSTANCE.getJobFile(url);
	}
	
	@Override
	public void bind(Item item) {
		Job job;
		Company company;
		String text;
		
		job = (Job) item;
		
		// entity must be set before updateModeView, which reads its editable and lock state.
		this.entity = job;

		File logoFile = resolveLogoFile(job);

		if (logoFile == null) {
			this.logoView.setVisibility(View.GONE);

			String title = job.getName();

			if(AppSettings.isLogoPlaceholderEnabled()) {
				if (!TextUtils.isEmpty(title)) {
					this.placeholderView.setVisibility(View.VISIBLE);
					// The placeholder is the name's first character, e.g. a job named Welder shows
					// W. An empty name leaves the placeholder untouched.
					this.placeholderView.setText(job.getName().substring(0, 1));
				}
			}
		} else {
			this.placeholderView.setVisibility(View.GONE);

			if (!ListItemUtils.loadBitmapInto(logoFile, this.logoView)) {
				loadImage(logoFile, item);
			}
		}

		// Colour 0 is transparent. getView colours pinned rows before calling bind, so this reset
		// also replaces that colour.
		itemRoot.setBackgroundColor(0);

		if (!isDragEnabled()) {
			updateModeView();
		}
		
		this.titleView.setText(job.getJobTitle());
		// The info line is the company name and info text joined with " - ", or the name alone
		// when the info is empty. With no company the text is empty, which hides the line.
		company = job.getFirma();
		if (company != null) {
			text = company.getInfoText();
			if (!TextUtils.isEmpty(text)) {
				text = company.getCompanyName() + " - " + text;
			} else {
				text = company.getCompanyName();
			}
		} else {
			text = "";
		}
		
		ListItemUtils.setTextOrHide(text, infoView);
	}

	@Override
	protected void reloadImage(Item entity) {
		File imageFile = resolveLogoFile((Job) entity);
	
		ListItemUtils.loadBitmapInto(imageFile, this.logoView);
	}
}
