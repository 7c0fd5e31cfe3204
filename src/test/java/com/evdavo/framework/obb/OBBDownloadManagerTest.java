/*
 * Tests OBBDownloadManager and UnityDownloaderNotificationService under Robolectric with the
 * downloader stubs. Each test launches the main activity with storage mounted and registers
 * binders for both services. It then drives startFetch and checks the callback calls that arrive
 * and the service connections left bound or unbound. The stubbed download service always ends
 * unlicensed, so a fetch with no main OBB file ends in state 15 after state 2.
 */
package com.evdavo.framework.obb;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evdavo.framework.ObbFetchExample;
import com.evdavo.framework.ToiletMainActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OBBDownloadManagerTest
{
	/**
	 * The app's package name, which the expected OBB folder and file names embed.
	 */
	private static final String PACKAGE = "com.evteria.idletoilet";

	private final OBBDownloadManager manager = OBBDownloadManager.getInstance();

	/**
	 * Each callback call as text, in arrival order, so assertions can compare the exact sequence.
	 */
	private final List<String> calls = new ArrayList<>();

	private final OBBDownloadCallback callback = new OBBDownloadCallback()
	{
		@Override
		public void OnDownloadStateChanged(int newState)
		{
			calls.add("state " + newState);
		}

		@Override
		public void OnDownloadProgress(long overallProgress, long overallTotal, float currentSpeed, float timeRemaining)
		{
			calls.add("progress " + overallProgress + "/" + overallTotal + " " + currentSpeed + " " + timeRemaining);
		}
	};

	private Activity activity;

	private Application app;

	/**
	 * The notification service whose binder was registered; tests call its client methods directly
	 * in place of messages from the downloader.
	 */
	private UnityDownloaderNotificationService client;

	/**
	 * Kept as a controller so startRequestedService can deliver the recorded start intent to it.
	 */
	private ServiceController<UnityDownloaderService> downloader;

	@Before
	public void setUp()
	{
		activity = ObbFetchExample.launch();
		app = activity.getApplication();
		// Both binders are registered before any fetch, so later bindService calls find them.
		client = ObbFetchExample.bind(app, UnityDownloaderNotificationService.class).get();
		downloader = ObbFetchExample.bind(app, UnityDownloaderService.class);
	}

	/**
	 * Creates an empty file in the OBB folder, making the folder first; the assertion fails the
	 * test if the file already exists.
	 */
	private File obbFile(String name) throws IOException
	{
		File file = new File(manager.GetExpansionObbDir(activity), name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void getExpansionObbDirIsThePackagesObbFolderOnlyWhileStorageIsMounted()
	{
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + PACKAGE, manager.GetExpansionObbDir(activity));
		// Once storage is unmounted, the folder is expected to be null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(manager.GetExpansionObbDir(activity));
	}

	@Test
	public void clearHistoryObbKeepsOnlyTheCurrentVersionsFiles() throws IOException
	{
		// The test treats 12 as the current version code: these two files stay, while version 11
		// and the subfolder go.
		File main = obbFile("main.12." + PACKAGE + ".obb");
		File patch = obbFile("patch.12." + PACKAGE + ".obb");
		File old = obbFile("main.11." + PACKAGE + ".obb");
		File folder = new File(main.getParentFile(), "folder");
		assertTrue(folder.mkdir());

		// A null activity is expected to leave every file in place.
		manager.ClearHistoryOBB(null);
		assertTrue(old.exists());

		manager.ClearHistoryOBB(activity);
		// Sorting makes the check independent of the order in which the directory lists its
		// entries.
		assertEquals(Arrays.asList(main.getName(), patch.getName()), Arrays.asList(main.getParentFile().list()).stream().sorted().toList());
	}

	@Test
	public void startFetchWithoutObbFileEndsUnlicensedAndLetsBothBindingsGo()
	{
		manager.startFetch(activity, callback);
		// True because no main file exists, so the stub marshaller started the downloader.
		assertTrue(ObbFetchExample.startRequestedService(app, downloader));
		assertEquals(Arrays.asList("state " + STATE_FETCHING_URL, "state " + STATE_FAILED_UNLICENSED), calls);
		// Both the downloader binding and the notification binding are expected to be released
		// after the failure.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		// The downloader's notification opens the main activity.
		Intent start = shadowOf(app).getAllStartedServices().stream().filter(i -> i.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)).findFirst().get();
		PendingIntent notifier = start.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		assertTrue(shadowOf(notifier).isActivityIntent());
		assertEquals(ToiletMainActivity.class.getName(), shadowOf(notifier).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void startFetchWithMainObbCompletesWithoutTheDownloaderService() throws IOException
	{
		obbFile("main.12." + PACKAGE + ".obb");
		manager.startFetch(activity, callback);
		// The main file for version 12 exists, so the marshaller starts nothing and only
		// STATE_COMPLETED (5) arrives.
		assertFalse(ObbFetchExample.startRequestedService(app, downloader));
		assertEquals(Arrays.asList("state " + STATE_COMPLETED), calls);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void startFetchWithoutActivityBindsNothing()
	{
		manager.startFetch(null, callback);
		ObbFetchExample.startRequestedService(app, downloader);
		assertTrue(calls.isEmpty());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void progressReachesTheCallbackUntilTheServiceFinishes()
	{
		manager.startFetch(activity, callback);
		// Runs the queued bind callbacks so the client is connected before the calls below.
		shadowOf(Looper.getMainLooper()).idle();
		client.onDownloadProgress(new DownloadProgressInfo(100, 40, 5, 1.5f));
		// After this, the later progress and the completed state are expected not to reach the
		// callback.
		client.finishService();
		client.onDownloadProgress(new DownloadProgressInfo(100, 80, 2, 1.5f));
		client.onDownloadStateChanged(STATE_COMPLETED);
		// DownloadProgressInfo(100, 40, 5, 1.5f) is total, progress, time left and speed, so the
		// callback receives 40 of 100, speed 1.5 and 5.0.
		assertEquals(Arrays.asList("progress 40/100 1.5 5.0"), calls);
	}

	@Test
	public void downloadingKeepsTheServiceBoundWhileAFailureLetsItGo()
	{
		manager.startFetch(activity, callback);
		shadowOf(Looper.getMainLooper()).idle();
		client.onDownloadStateChanged(STATE_DOWNLOADING);
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		// STATE_FAILED (19), unlike STATE_DOWNLOADING, releases both bindings.
		client.onDownloadStateChanged(STATE_FAILED);
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
	}
}
