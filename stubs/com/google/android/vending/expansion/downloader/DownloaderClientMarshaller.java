// Stand-in for the APK-expansion downloader library: starts the download service when the main
// expansion file is missing, and links a client to that service.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	private static final int DOWNLOAD_REQUIRED = 2;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final String EXTRA_PENDING_INTENT = "EXTRA_PENDING_INTENT";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "obb" + File.separator + packageName);
		if (new File(obbDir, "main." + versionCode + "." + packageName + ".obb").exists())
			return NO_DOWNLOAD_REQUIRED;

		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Only state changes reach the client here; the library's stub also passes
					// progress messages on to onDownloadProgress.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			@Override
			public void connect(Context c)
			{
				c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c)
			{
				// Unbinds without checking that connect bound first, unlike the library's stub,
				// which unbinds only while bound.
				c.unbindService(mConnection);
			}

			@Override
			public Messenger getMessenger()
			{
				return mMessenger;
			}
		};
	}
}
