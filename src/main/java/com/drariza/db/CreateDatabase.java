/*
 * SQLite helper that creates five tables on first open: Ftypes, Foods with price and a photo blob,
 * Floors, Seats with a floor_id and service charge, and Payments holding bills. The shorter
 * constructors fill in a null cursor factory and version 1; onUpgrade does nothing, so raising the
 * version keeps the existing tables unchanged.
 */
package com.drariza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CreateDatabase extends SQLiteOpenHelper {

	/**
	 * Schema version used by the name-only constructor; SQLiteOpenHelper calls onCreate only when
	 * the file's stored version is 0.
	 */
	private static final int VERSION = 1;
    
    public CreateDatabase(Context context,String name,SQLiteDatabase.CursorFactory factory,int version) {
        super(context, name, factory, version);
    }
    public CreateDatabase(Context context,String name, int version) {
        this(context, name, null, version);
    }
    public CreateDatabase(Context context,String name) {
    	this(context, name, VERSION);
    }
	/**
	 * The tables declare no foreign keys, so Foods.type_id and Seats.floor_id refer to Ftypes and
	 * Floors only by matching id values.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/* id 对应序号
		 * info 记录有关此项的描述信息
		 */
		db.execSQL("create table Ftypes(" +
				"id\t INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name\t\t\tvarchar(50)," +
				"printtype\tint," +
				"info      \tvarchar(100))");
		
		/* id 对应序号
		 * code 记录编码
		 * name
		 * type_id 所赖类别
		 * price 价格
		 * unit 最小单位
		 * rebate 0不打折 1打折
		 * helpcode 助记码
		 * photo 保存图片 blob 类型
		 * info 其他说明
		 */
		db.execSQL("create table Foods(" +
				"id\t INTEGER PRIMARY KEY AUTOINCREMENT," +
				"code\t\t\tvarchar(10)," +
				"name\t\t\tvarchar(50)," +
				"type_id\t\t\tint," +
				"price\t\t\tfloat," +
				"unit  \t\tvarchar(10)," +
				"rebate\t\tint," +
				"helpcode\t\tvarchar(10)," +
				"photo\t\tblob," +
				"recommend       int," +
				"buildtime   varchar(30)," +
				"info      \tvarchar(300))");
		
		/*  id 序号，唯一
		 */
		db.execSQL("create table Floors(" +
				"id\t INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name\t\t\tvarchar(50)," +
				"info      \tvarchar(100))");
		
		/*  id 序号，唯一
		 *  name 桌位名
		 *  floor_id 所在楼层
		 *  sites 底座人数
		 *  servicemoney 服务费
		 */
		db.execSQL("create table Seats(" +
				"id\t INTEGER PRIMARY KEY AUTOINCREMENT," +
				"code\t\t\tvarchar(10)," +
				"name\t\t\tvarchar(50)," +
				"floor_id\t\t\tint," +
				"sites\t\t\tint," +
				"servicemoney\t\t\tfloat," +
				"info      \tvarchar(100))");	
		
		// Payments keeps each bill's food list as free text with a count and several float money
		// columns; paydt and seatname are plain strings, not links to Seats.
		db.execSQL("create table Payments(" +
				"id\t INTEGER PRIMARY KEY AUTOINCREMENT," +
				"billid\t\t\tvarchar(30)," +
				"foodlist\t\t\ttext," +
				"foodcounts\t\tint," +
				"paymoney\t\t\tfloat," +
				"servicemoney\t\t\tfloat," +
				"clearmoney\t\t\tfloat," +
				"kouchumoney\t\t\tfloat," +
				"realpaymoney\t\t\tfloat," +
				"paydt\t\t\t\tvarchar(30)," +
				"seatname\t\t\t\tvarchar(30)," +
				"info      \tvarchar(100))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
