/*
 * Holds two per-user feature flags that Gson fills from the JSON keys named in SerializedName; a
 * key missing from the input leaves its flag false.
 */
package com.talleto.shiptrack.object_models;

import com.google.gson.annotations.SerializedName;

public class UserConfig
{
	@SerializedName("EnableViewingItemStatusOnMobile")
	private boolean EnableViewingItemStatus;

	@SerializedName("AllowLoadingJobsForOtherDrivers")
	private boolean AllowLoadingJobsForOtherDrivers;

	public boolean isEnableViewingItemStatus()
	{
		return EnableViewingItemStatus;
	}

	public boolean isAllowLoadingJobsForOtherDrivers()
	{
		return AllowLoadingJobsForOtherDrivers;
	}
}
