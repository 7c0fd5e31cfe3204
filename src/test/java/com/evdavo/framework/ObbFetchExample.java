package com.evdavo.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evdavo.framework.obb.OBBDownloadCallback;
import com.evdavo.framework.obb.OBBDownloadManager;
import com.evdavo.framework.obb.UnityDownloaderNotificationService;
import com.evdavo.framework.obb.UnityDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as the game does: Android's part under Robolectric, then the calls of the
 * engine's scripts, printing what comes back. Run it with: mvn -B test -Dtest=ObbFetchExample
 */
@RunWith(RobolectricTestRunner.class)
public class ObbFetchExample
{
	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		ToiletMainActivity activity = launch();
		bind(activity.getApplication(), UnityDownloaderNotificationService.class);
		ServiceController<UnityDownloaderService> downloader = bind(activity.getApplication(), UnityDownloaderService.class);

		OBBDownloadManager manager = OBBDownloadManager.getInstance();
		System.out.println("OBB folder: " + manager.GetExpansionObbDir(activity));
		manager.ClearHistoryOBB(activity);
		manager.startFetch(activity, new OBBDownloadCallback()
		{
			@Override
			public void OnDownloadStateChanged(int newState)
			{
				System.out.println("Download state: " + newState);
			}

			@Override
			public void OnDownloadProgress(long overallProgress, long overallTotal, float currentSpeed, float timeRemaining)
			{
				System.out.println("Download progress: " + overallProgress + " of " + overallTotal + " bytes, speed " + currentSpeed + ", " + timeRemaining + " ms left");
			}
		});
		startRequestedService(activity.getApplication(), downloader);
	}

	/** Mounts external storage and launches the game's main activity. */
	public static ToiletMainActivity launch()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.setupActivity(ToiletMainActivity.class);
	}

	/** Builds the service and has each later bind to it get its binder, as Android would. */
	public static <T extends Service> ServiceController<T> bind(Application app, Class<T> serviceClass)
	{
		ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), controller.get().onBind(intent));
		return controller;
	}

	/**
	 * Runs the main looper, then starts the downloader service with the intent that asked for it, if
	 * any, and runs the looper again. Robolectric records each bind as a start too, after that one.
	 * Says whether it started the downloader.
	 */
	public static boolean startRequestedService(Application app, ServiceController<UnityDownloaderService> downloader)
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent : shadowOf(app).getAllStartedServices())
		{
			if (UnityDownloaderService.class.getName().equals(intent.getComponent().getClassName()))
			{
				downloader.withIntent(intent).startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}
}
