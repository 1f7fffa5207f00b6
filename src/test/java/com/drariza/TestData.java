/*
 * Builds test fixtures in the app's own SQLite file and offers two screen helpers. db() points
 * GlobalVar.programpath at the app files directory and opens the database there; shop() fills it
 * once per fresh database. waitFor and text serve the Robolectric tests that read screens.
 */
package com.drariza;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.db.CreateDatabase;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test data: a small shop in the app's own database, made with its CreateDatabase schema. */
public final class TestData {

	/** The database where the app reads it (GlobalVar.programpath set as LogoActivity sets it). */
	public static SQLiteDatabase db() {
		Context context = RuntimeEnvironment.getApplication();
		// Set first: the database path below is built from it.
		GlobalVar.programpath = context.getFilesDir().getAbsolutePath();
		// Each call opens a new helper and writable handle; the caller closes it, as shop() does.
		return new CreateDatabase(context, GlobalVar.programpath + "/swy_db.sqlite").getWritableDatabase();
	}

	/** Floor 1 大厅 with tables A1 (id 1) and A2 (id 2); type 1 热菜 (printed) with dishes
	 *  宫保鸡丁 28 (id 1) and 鱼香肉丝 22 (id 2); type 2 饮料 (not printed) with 可乐 5 (id 3). */
	public static void shop() {
		SQLiteDatabase db = db();
		// The ids named above hold only if these tables start empty.
		db.execSQL("insert into Floors(name,info) values(?,?)", new Object[] { "大厅", "" });
		// A1 seats 4 and carries service money 10, which the bill tests add to every total; A2
		// carries none.
		db.execSQL("insert into Seats(code,name,floor_id,sites,servicemoney,info) values(?,?,?,?,?,?)",
				new Object[] { "1001", "A1", 1, 4, 10, "" });
		db.execSQL("insert into Seats(code,name,floor_id,sites,servicemoney,info) values(?,?,?,?,?,?)",
				new Object[] { "1002", "A2", 1, 6, 0, "" });
		db.execSQL("insert into Ftypes(name,printtype,info) values(?,?,?)", new Object[] { "热菜", 1, "" });
		db.execSQL("insert into Ftypes(name,printtype,info) values(?,?,?)", new Object[] { "饮料", 0, "" });
		food(db, "1001", "宫保鸡丁", 1, 28, "gbjd");
		food(db, "1002", "鱼香肉丝", 1, 22, "yxrs");
		food(db, "2001", "可乐", 2, 5, "kl");
		db.close();
	}

	/** Idles the main looper until done holds (about 5 s at most); fails if it never does. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// 100 tries with a 50 ms sleep each bound the wait near 5 s; done is checked before each
		// idle.
		for (int i = 0; i < 100 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// Checks once more so a condition met on the last idle still passes.
		assertTrue(done.call());
	}

	/** Text of the TextView with this id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void food(SQLiteDatabase db, String code, String name, int type, float price, String helpcode) {
		// Every food gets rebate 100 (full price), unit 份, not recommended, and empty buildtime
		// and info.
		db.execSQL("insert into Foods(code,name,type_id,price,unit,rebate,helpcode,recommend,buildtime,info)"
				+ " values(?,?,?,?,?,?,?,?,?,?)", new Object[] { code, name, type, price, "份", 100, helpcode, 0, "", "" });
	}
}
