/*
 * Starts expansion-file downloads and tidies the app's expansion folder on external storage.
 * startFetch binds the notification service with auto-create. Once the service is bound, it hands
 * over the activity, the connection itself and the caller's callback, then starts the download, so
 * the service can later unbind itself. ClearHistoryOBB gets the folder from GetExpansionObbDir and
 * deletes every entry except the main and patch files named for the installed version code.
 */
package com.evdavo.framework.obb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class OBBDownloadManager
{
	private static final String LOG_TAG = "OBBDownloadManager";

	/**
	 * Created on the first getInstance call and never reset in this class.
	 */
	private static OBBDownloadManager instance;

	// use getInstance() method directly
	private OBBDownloadManager() {
	}

	////////////////////////////
	/*  Singleton interfaces  */

	// this is the singleton access point
	public static OBBDownloadManager getInstance() {
		if (instance == null) {
			instance = new OBBDownloadManager();
			instance.init();
		}
		return instance;
	}

	private void init() {

	}

	public void startFetch(final Activity context, final OBBDownloadCallback callback)
	{
		Log.d(LOG_TAG, "startFetch");
		// Without an activity there is nothing to bind the service from, so the fetch is skipped
		// and the callback never fires.
		if(context == null) return;

		ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cast relies on the service's onBind returning its inner Binder, which
				// exposes the service object itself.
				UnityDownloaderNotificationService downloader = ((UnityDownloaderNotificationService.Binder)service).getService();

				downloader.setContext(context);
				// Passing this connection lets the service unbind itself in finishService once the
				// download ends.
				downloader.setServiceConnection(this);
				downloader.setCallback(callback);
				downloader.startDownload();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{

			}
		};

		// BIND_AUTO_CREATE creates the service if it is not running; all further work happens in
		// onServiceConnected.
		context.bindService(new Intent(context, UnityDownloaderNotificationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void ClearHistoryOBB(Context context)
	{
		if(context == null) return;
		
		String ObbDir = GetExpansionObbDir(context);
		
		// Null means external storage isn't mounted or the path lookup failed, and then nothing is
		// deleted.
		if (ObbDir != null && !ObbDir.isEmpty())
		{
			File obbfile = new File(ObbDir);
			if(obbfile.exists())
			{
				PackageInfo info = null;
				
				try
				{
					info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
					// Without the version code the files to keep can't be named, so nothing is
					// deleted.
					return;
				}
				
				// For example, versionCode 12 and package a.b give main.12.a.b.obb and
				// patch.12.a.b.obb, and only these two names are kept.
				String mainObbFileName = "main." + info.versionCode + "." + context.getPackageName() + ".obb";
                String patchObbFileName = "patch." + info.versionCode + "." + context.getPackageName() + ".obb";
				
                File[] files = obbfile.listFiles();
                // listFiles returns null when the path is not a directory or on an I/O error.
                if (files == null)
                    return;
                for (int i=0; i<files.length; ++i)
                {
                    File f = files[i];
                    String filename = f.getName();
                    Log.d(LOG_TAG, "check obb file " + filename);
					// && binds tighter than ||, so an entry is deleted when it is a directory or
					// when its name matches neither kept file; a non-empty directory makes delete
					// return false, which is only logged.
					if (f.isDirectory() || !mainObbFileName.equals(filename) && !patchObbFileName.equals(filename))
					{
						if (f.delete())
							 Log.d(LOG_TAG, "delete obb file " + filename + " success");
						else
							Log.d(LOG_TAG, "delete obb file " + filename + " failed");
					}
				}
			}
		}
	}
	
	public String GetExpansionObbDir(Context context)
	{
		if(context == null) return null;
		
		// Any state other than mounted, including read-only, yields null.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return null;
		}

		try
		{
			// If external storage is at /sdcard and the package is a.b, the result is
			// /sdcard/Android/obb/a.b.
			return Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "obb" + File.separator + context.getPackageName();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
