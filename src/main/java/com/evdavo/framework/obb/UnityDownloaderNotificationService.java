/*
 * Bound service that drives an expansion-file download and relays its events to an
 * OBBDownloadCallback. OBBDownloadManager binds it and sets the context, connection and callback
 * before calling startDownload. That order matters because startDownload may report completion and
 * unbind straight away. When a download is needed, it connects a client stub; the stub's
 * onServiceConnected gives the downloader this client's messenger, so state and progress messages
 * come back here. A completed or failed state runs finishService, which disconnects the stub,
 * drops the callback and unbinds using the stored context and connection.
 */
package com.evdavo.framework.obb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evdavo.framework.ToiletMainActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class UnityDownloaderNotificationService extends Service implements IDownloaderClient
{

	private static final String LOG_TAG = "OBBDownloaderService";

	/**
	 * Proxy to the download service, set in onServiceConnected and cleared by finishService.
	 */
	private IDownloaderService mRemoteService;

	/**
	 * Created only when a download is required; it stays null otherwise, which finishService
	 * checks.
	 */
	private IStub mDownloaderClientStub;

	/**
	 * Activity that bound this service; finishService uses it together with serviceConnection to
	 * unbind.
	 */
	private Context context;

	private ServiceConnection serviceConnection;

	private OBBDownloadCallback mCallback;

	/**
	 * Local binder that hands the caller the service instance itself, so OBBDownloadManager can
	 * reach the setters.
	 */
	public class Binder extends android.os.Binder
	{
		public UnityDownloaderNotificationService getService()
		{ return UnityDownloaderNotificationService.this; }
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(LOG_TAG, "onBind");
		return new Binder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(LOG_TAG, "onCreate");
	}

	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(LOG_TAG, "onUnbind");
		return super.onUnbind(intent);
	}


	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setServiceConnection(ServiceConnection serviceConnection)
	{
		this.serviceConnection = serviceConnection;
	}

	public void setCallback(OBBDownloadCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * Can run more than once: every field is nulled after use, and the unbind only happens while
	 * both context and connection are still set.
	 */
	public void finishService()
	{
		if(mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}

		mRemoteService = null;
		mDownloaderClientStub = null;

		// Dropping the callback means no further state or progress reaches the caller after a
		// terminal state.
		mCallback = null;


		if(context != null && serviceConnection != null)
		{
			// Copies to locals and nulls the fields before unbinding, so a repeated call finds
			// them null and doesn't unbind twice.
			ServiceConnection serviceConnection = this.serviceConnection;
			Context context = this.context;
			this.context = null;
			this.serviceConnection = null;
			context.unbindService(serviceConnection);
		}
	}

	/**********************Downloader client stuff ****************/

	public void startDownload()
	{
		try
		{
			// Pending intent handed to the downloader for its notification
			Intent notifierIntent = new Intent(this, ToiletMainActivity.class);
			// Tapping the downloader's notification opens ToiletMainActivity; FLAG_UPDATE_CURRENT
			// reuses a matching pending intent but replaces its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Start the download service (if required)
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(getApplicationContext(), pendingIntent, UnityDownloaderService.class);

			// If a download is needed, connect the client stub to receive progress
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The stub is tied to UnityDownloaderService, the same class started above, so
				// that service's messages reach this client.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
				mDownloaderClientStub.connect(this);

				Log.d(LOG_TAG, "Start download OBB.");
				// Returning here keeps the service bound; teardown then waits for a terminal state
				// in onDownloadStateChanged.
				return;
			}

		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LOG_TAG, "Cannot find own package!");
			e.printStackTrace();
		}

		// Reached when no download is needed or the package lookup failed, and both cases are
		// reported to the caller as STATE_COMPLETED before unbinding.
		if(mCallback != null)
			mCallback.OnDownloadStateChanged(STATE_COMPLETED);

		finishService();
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		// The stub calls this once it reaches the download service; the proxy then allows cellular
		// downloads and registers this client's messenger for updates.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		Log.d(LOG_TAG, "On download state changed -> " + newState);

		// The caller sees every state, including the terminal one, before finishService clears the
		// callback.
		if(mCallback != null)
			mCallback.OnDownloadStateChanged(newState);

		switch (newState)
		{
			// Completion and each listed failure end the binding, while paused and in-progress
			// states keep it alive for further updates.
			case STATE_COMPLETED:
				finishService();
				break;

			case STATE_FAILED_UNLICENSED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_SDCARD_FULL:
			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
				finishService();
				break;

			case STATE_CONNECTING:
			case STATE_FETCHING_URL:
			case STATE_DOWNLOADING:
			case STATE_PAUSED_NETWORK_UNAVAILABLE:
			case STATE_PAUSED_BY_REQUEST:
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_WIFI_DISABLED:
			case STATE_PAUSED_NEED_WIFI:
			case STATE_PAUSED_ROAMING:
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
			default:
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Progress values pass through unchanged; nothing is sent once finishService has cleared
		// the callback.
		if(mCallback != null)
			mCallback.OnDownloadProgress(progress.mOverallProgress, progress.mOverallTotal, progress.mCurrentSpeed, progress.mTimeRemaining);
	}
}
