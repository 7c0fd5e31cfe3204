/*
 * Callback that receives expansion-download state codes and overall progress, speed and
 * remaining-time updates.
 */
package com.evdavo.framework.obb;

public interface OBBDownloadCallback
{
	void OnDownloadStateChanged(int newState);
	void OnDownloadProgress(long overallProgress, long overallTotal, float currentSpeed, float timeRemaining);
}
