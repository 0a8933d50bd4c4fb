/*
 * Rewrites page titles ending in " - oauth2" to end in " - Login"; other titles and null pass
 * through unchanged.
 */
package app.ui2;

public abstract class OAuthTitleFragment extends WebReturnFragment {

	@Override
	protected void setPageTitle(final String title) {
		super.setPageTitle((title != null && title.endsWith(" - oauth2")) ? (title.substring(0, title.length() - 9) + " - Login") : title);
	}

}
