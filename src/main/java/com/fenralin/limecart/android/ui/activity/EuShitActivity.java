/*
 * Consent screen that ItemListActivity opens on resume for as long as the stored status is not
 * AGREED. Agreeing stores AGREED and opens ItemListActivity. Disagreeing stores NOT_AGREED and
 * sends the user to the home screen.
 */
package com.fenralin.limecart.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.fenralin.limecart.android.application.LimeCartActivity;
import com.fenralin.limecart.android.service.EuShitService;
import com.fenralin.limecart3.R;

public class EuShitActivity extends LimeCartActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_eu_shit);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Disagree
		findViewById(R.id.eu_shit_button_disagree).setOnClickListener(view -> {
			trackButtonClick("not-agreed");
			euShitService.setStatus(EuShitService.Status.NOT_AGREED);

			// A HOME-category MAIN intent with NEW_TASK brings up the launcher, and finishing
			// removes this screen from the back stack.
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			finish();
		});

		// Agree
		findViewById(R.id.eu_shit_button_agree).setOnClickListener(view -> {
			trackButtonClick("agreed");
			euShitService.setStatus(EuShitService.Status.AGREED);

			startActivity(new Intent(this, ItemListActivity.class));
			finish();
		});
	}
}
