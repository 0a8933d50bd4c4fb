/*
 * Lets a settings page be given the SettingsHost that handles its actions.
 */
package app.settings2;

interface SettingsPage {

	public void setHost(final SettingsHost host);
}
