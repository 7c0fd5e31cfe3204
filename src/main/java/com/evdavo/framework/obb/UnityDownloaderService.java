package com.evdavo.framework.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The game's download service, which UnityDownloaderNotificationService hands to the downloader.
 */
public class UnityDownloaderService extends DownloaderService
{
}
