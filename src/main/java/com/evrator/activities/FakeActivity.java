/*
 * Shows the main activity layout and does nothing else.
 */
package com.evrator.activities;

import android.app.Activity;
import android.os.Bundle;

import br.com.medgrupo.medreader.R;

public class FakeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
	}
}
