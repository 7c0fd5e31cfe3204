// Stand-in for the APK-expansion downloader library: the download service. It keeps the flags and
// the client that it is sent, and tells that client each change of state. The files' URLs come from
// Google Play's licence server, which can't be had here: its stand-in refuses every request, so the
// service ends in STATE_FAILED_UNLICENSED and downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private int mFlags;

	private Messenger mClient;

	// 0 until the service reaches its first state.
	private int mState;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					mFlags = msg.arg1;
					break;

				case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
					mClient = msg.replyTo;
					if (mState != 0)
						sendState();
					break;
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (!licenceServerGrants())
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	// Stand-in for the licence server that hands out the files' URLs: it always refuses.
	private boolean licenceServerGrants()
	{
		return false;
	}

	private void setState(int state)
	{
		mState = state;
		if (mClient != null)
			sendState();
	}

	private void sendState()
	{
		try
		{
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
