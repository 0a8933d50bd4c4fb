/*
 * Holds the title, availability type and enabled flag of one downloadable entry, plus a numeric
 * id. The package-private constructor sets everything except the id, which stays 0 until setId is
 * called.
 */
package app.api;

/**
 * Represents a single entry that is available for download.
 */
public class DownloadEntry {

	private long id;
	private String title;
	private EventRegistration.AvailabilityStatus type;
	private boolean enabled;

	private DownloadEntry() {

	}

	DownloadEntry(String title, EventRegistration.AvailabilityStatus type, boolean enabled) {
		super();
		this.title = title;
		this.type = type;
		this.enabled = enabled;
	}

	public long getId() {
		return id;
	}

	public EventRegistration.AvailabilityStatus getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setType(EventRegistration.AvailabilityStatus type) {
		this.type = type;
	}


}
