/*
 * Sets the certificate layout as this screen's content when it is created, with no further logic.
 */
package com.jalrelia.kmyjexamapp.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalrelia.kmyjexamapp.R;

public class Certificate extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_certificate);
	}
}
