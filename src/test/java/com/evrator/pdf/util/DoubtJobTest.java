/*
 * Checks that a DoubtJob added while the server is down fails, is retried, and reaches the server
 * once it comes back. A JobManager callback counts the runs that end with RESULT_FAIL_WILL_RETRY,
 * so the test waits for at least one retry before restarting the server. It then calls the job's
 * retry policy directly to check the delays and the retry limit.
 */
package com.evrator.pdf.util;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.callback.JobManagerCallback;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.evrator.MedreaderApplication;
import com.evrator.TestSupport;
import com.evrator.beans.Doubt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DoubtJobTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Unlike the other tests, setUp starts no server, because the test needs it up only for
		// the login.
		TestSupport.newProcess();
	}

	@After
	public void tearDown() {
		TestSupport.end();
		TestSupport.stopServer();
	}

	@Test
	public void aDoubtThatCannotBeSentIsRetriedWithDoublingDelayUntilTheServerTakesIt() throws Exception {
		server = TestSupport.startServer();
		TestSupport.login(TestSupport.CPF, TestSupport.PASSWORD);
		TestSupport.stopServer();
		final AtomicInteger retries = new AtomicInteger();
		// The callback is added before the job, so the first failed run is counted.
		MedreaderApplication.getInstance().getJobManager().addCallback(new JobManagerCallbackAdapter() {
			@Override
			public void onJobRun(Job job, int resultCode) {
				if (resultCode == JobManagerCallback.RESULT_FAIL_WILL_RETRY) {
					retries.incrementAndGet();
				}
			}
		});
		Doubt doubt = new Doubt();
		doubt.setUid("16-1601-1-120-300-1700000000");
		doubt.setDoubt("Qual o exame inicial?");
		DoubtJob job = new DoubtJob(false, doubt);
		MedreaderApplication.getInstance().getJobManager().addJobInBackground(job);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return retries.get() > 0;
			}
		});
		server = TestSupport.startServer();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.doubts(TestSupport.CPF, "1601").contains("Qual o exame inicial?");
			}
		});

		// These calls do not run the job; they only ask its policy. Run count 1 gives a 1000 ms
		// delay and run count 3 gives 4000 ms, each count doubling the delay, and both still
		// retry.
		RetryConstraint first = job.shouldReRunOnThrowable(new Exception("Cannot send doubt"), 1, 100);
		RetryConstraint third = job.shouldReRunOnThrowable(new Exception("Cannot send doubt"), 3, 100);
		assertTrue(first.shouldRetry() && third.shouldRetry());
		assertEquals(1000L, (long) first.getNewDelayInMs());
		assertEquals(4000L, (long) third.getNewDelayInMs());
		assertEquals(100, job.getRetryLimit());
	}
}
