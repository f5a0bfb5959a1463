package com.evrator.controllers;

import com.evrator.TestSupport;
import com.evrator.activities.MainActivity;
import com.evrator.utils.MyPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void passwordLoginStoresSessionAndReachesCourseChooser() {
		MainActivity activity = TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		assertTrue(TestSupport.atCourseChooser(activity));
		assertEquals(TestSupport.CPF, MyPreferences.getCPF(activity, ""));
	}
}
