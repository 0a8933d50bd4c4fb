/*
 * A BaseController whose no-argument constructor passes in a new default Options object.
 */
package app.base3;

import app.config.Options;

import app.controller.BaseController;

public class ConfiguredBase extends BaseController {
	public ConfiguredBase() {
		this(new Options());
	}
	public ConfiguredBase(Options meta) {
		super(meta);
	}
}
