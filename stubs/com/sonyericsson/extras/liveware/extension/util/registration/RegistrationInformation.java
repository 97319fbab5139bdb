// Stands in for RegistrationInformation of Sony's SmartExtension SDK: what the host registers of an extension,
// its sources, each a row with at least the column "extension_specific_id".
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

	public abstract ContentValues[] getSourceRegistrationConfigurations();
}
