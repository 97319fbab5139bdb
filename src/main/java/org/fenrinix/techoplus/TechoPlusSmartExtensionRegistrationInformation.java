/*
 * Supplies the one source configuration the smart extension framework asks for, taking its name
 * from the context given at construction.
 */
package org.fenrinix.techoplus;

import android.content.ContentValues;
import android.content.Context;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public class TechoPlusSmartExtensionRegistrationInformation extends RegistrationInformation {

	/**
	 * Held for the string lookup made when the framework asks for the configuration.
	 */
	Context ctx;

	public TechoPlusSmartExtensionRegistrationInformation(Context context) {
		ctx = context;
	}

	@Override
	public ContentValues[] getSourceRegistrationConfigurations() {
		// The extension's one source, named after the app.
		ContentValues sourceValues = new ContentValues();
		sourceValues.put("name", ctx.getString(R.string.app_name));
		sourceValues.put("extension_specific_id", TechoPlusSmartExtensionService.EXTENSION_SPECIFIC_ID);
		return new ContentValues[] {sourceValues};
	}
}
