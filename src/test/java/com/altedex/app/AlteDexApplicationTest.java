/*
 * Starts the application under Robolectric and checks that process start leaves the Firebase app
 * initialized and a periodic played-media cleanup job pending with the system job scheduler.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlteDexApplicationTest {
    @Test
    public void processStartConfiguresPushAndSchedulesPlayedMediaCleanup() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AlteDexApplication);
        assertNotNull(FirebaseApp.getInstance());

        // The job is looked up by the runtime's fixed id, and the service class check ties that id
        // to the cleanup job.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(AppPlayedMediaCacheRuntime.JOB_ID);
        assertNotNull(job);
        assertEquals(AppPlayedMediaCleanupJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
    }
}
