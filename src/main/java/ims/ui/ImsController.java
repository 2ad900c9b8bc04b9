package ims.ui;

import android.content.Context;

/**
 * Gains LABEL through ImsConstants; its constructor, start and stop have empty bodies.
 */
public class ImsController implements ImsConstants {

	public ImsController(Context context, PrefKeys config) {
	}

	public void start() {
	}

	public void stop() {
	}

}
