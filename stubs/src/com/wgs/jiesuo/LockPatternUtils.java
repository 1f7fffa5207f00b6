// Stand-in for the jiesuo library's LockPatternUtils (not served anywhere): keeps the lock pattern in SharedPreferences.
package com.wgs.jiesuo;

import android.content.Context;
import android.content.SharedPreferences;

import com.wgs.jiesuo.LockPatternView.Cell;

import java.util.List;

public class LockPatternUtils {
	private static final String KEY_PATTERN = "lock_pattern";
	private final SharedPreferences preferences;

	public LockPatternUtils(Context context) {
		preferences = context.getSharedPreferences("lock_pattern", Context.MODE_PRIVATE);
	}

	/** Each cell as one digit row * 3 + column, in the order drawn. */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		if (pattern != null) {
			for (Cell cell : pattern) {
				sb.append(cell.getRow() * 3 + cell.getColumn());
			}
		}
		return sb.toString();
	}

	/** The stored pattern, "" when none is set. */
	public String getLockPaternString() {
		return preferences.getString(KEY_PATTERN, "");
	}

	/** 1 on a match, 0 on no match, -1 when no pattern is set. */
	public int checkPattern(List<Cell> pattern) {
		String stored = getLockPaternString();
		if (stored.length() == 0) {
			return -1;
		}
		return stored.equals(patternToString(pattern)) ? 1 : 0;
	}

	public void saveLockPattern(List<Cell> pattern) {
		preferences.edit().putString(KEY_PATTERN, patternToString(pattern)).commit();
	}

	public void clearLock() {
		preferences.edit().remove(KEY_PATTERN).commit();
	}
}
