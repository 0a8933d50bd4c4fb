package app.base2;

import app.config.AppConfig;

import app.controller.BaseController;

public class BaseSettingsController extends BaseController {

	/**
	 * Creates a new controller with a default configuration.
	 */
	public BaseSettingsController() {
		// Each controller built this way gets its own new AppConfig, passed up to BaseController.
		this(new AppConfig());
	}

	/**
	 * Creates a new controller with the specified config.
	 * 
	 * @param conf configuration
	 */
	public BaseSettingsController(AppConfig conf) {
		super(conf);
	}

}
