/*
 * Keeps per-id float arrays, per-id model ints and a line count in the private "BiaodingUtils"
 * preference file. Writes fill one half of a 14-slot array chosen by state, reads return all 14
 * slots, and saving the count erases everything else.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BiaodingUtils {
	private static Context mContext = null;
	/**
	 * Static, so the latest constructor call sets the file for all instances; before any
	 * constructor runs, every method hits a null reference.
	 */
	private static SharedPreferences preference = null;
	private static final String KEY_LINE = "biaoding_line";
	private static final String KEY_SKIN = "biaoding_skin";
	private static final String KEY_LINE_COUNTS = "biaoding_counts";
  private static final String KEY_MODEL = "biaoding_model";

	public BiaodingUtils(Context context)
	{
		mContext = context;
		preference = mContext.getSharedPreferences("BiaodingUtils",
				Context.MODE_PRIVATE);
	}

	public void saveBiaodingZhi(int id, float[] bdzhi, int state)
	{
		SharedPreferences.Editor editor = preference.edit();
		// state 1 shifts keys by 7, so a 7-value array lands in B7..B13 instead of B0..B6; e.g. id
		// 3, state 1, i 0 writes "biaoding_line3/B7".
		int offset = 0;
		if (1 == state)
			offset = 7;

		// id 0 goes to the skin keys, which readBiaodingZhiBySkin reads back.
		if (0 == id)
		{
			for (int i = 0; i < bdzhi.length; i++)
			{
				editor.putFloat(KEY_SKIN + "/B" + (i + offset), bdzhi[i]);
			}
		}
		else
		{
			for (int i = 0; i < bdzhi.length; i++)
			{
				editor.putFloat(KEY_LINE + id + "/B" + (i + offset), bdzhi[i]);
			}
		}
		editor.commit();
	}

	public void saveBiaodingModel(int id, int model)
	{
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(KEY_MODEL + id, model);
		editor.commit();
	}

	public void saveBiaodingCounts(int linecounts)
	{
		SharedPreferences.Editor editor = preference.edit();
		// The clear comes before the put, so the new count survives while every stored array and
		// model is erased.
		editor.clear();
		editor.putInt(KEY_LINE_COUNTS, linecounts);
		editor.commit();
	}

	public int readBiaodingLineCounts()
	{
		return preference.getInt(KEY_LINE_COUNTS, 0);
	}

	public float[] readBiaodingZhiBySkin()
	{
		// Slots never written read as 1.0F.
		float[] biaodingzhi = new float[14];
		for (int i = 0; i < biaodingzhi.length; i++)
		{
			biaodingzhi[i] = preference.getFloat(
					KEY_SKIN + "/B" + i, 1.0F);
		}
		return biaodingzhi;
	}

	public float[] readBiaodingZhiById(int id)
	{
		float[] biaodingzhi = new float[14];
		for (int i = 0; i < biaodingzhi.length; i++)
		{
			biaodingzhi[i] = preference.getFloat(
					KEY_LINE + id + "/B" + i, 1.0F);
		}
		return biaodingzhi;
	}
	
	public int readBiaodingModelById(int id)
	{
		return preference.getInt(KEY_MODEL + id, 0);
	}
}
