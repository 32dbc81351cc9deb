/*
 * Stores a Status in the settings service under key EU_SHIT as the enum constant's name, and reads
 * it back with NOT_AGREED as the default when nothing is stored.
 */
package com.fenralin.limecart.android.service.impl;

import com.fenralin.limecart.android.application.LimeCartApplication;
import com.fenralin.limecart.android.application.LimeCartService;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart.android.service.SettingsService;

public class DefaultEuShitService extends LimeCartService implements EuShitService {

	public DefaultEuShitService(LimeCartApplication application) {
		super(application);
	}

	@Override
	public void setStatus(Status status) {
		application.getSettingsService().set(SettingsService.Key.EU_SHIT, status.name());
	}

	@Override
	public Status getStatus() {
		// valueOf throws IllegalArgumentException if the stored text is not a Status name.
		return Status.valueOf(application.getSettingsService().get(
			SettingsService.Key.EU_SHIT, Status.NOT_AGREED.name()));
	}
}
