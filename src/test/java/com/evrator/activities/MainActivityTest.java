/*
 * Starts the launcher activity under Robolectric, runs the main looper for 15 s of app time so
 * startup finishes, and checks that the login form's CPF field and enter button are visible and
 * actually shown on screen.
 */
package com.evrator.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import br.com.medgrupo.medreader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsLoginForm() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		View cpf = activity.findViewById(R.id.login_cpf);
		View entrar = activity.findViewById(R.id.login_entrar);
		assertEquals(View.VISIBLE, cpf.getVisibility());
		assertEquals(View.VISIBLE, entrar.getVisibility());
		// isShown also needs every ancestor to be visible, so this proves more than the two
		// visibility checks above.
		assertTrue(cpf.isShown() && entrar.isShown());
	}
}
