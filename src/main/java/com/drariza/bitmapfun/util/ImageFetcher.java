package com.drariza.bitmapfun.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.db.CreateDatabase;

/**
 * Loads each image by food id from the local database's Foods.photo column, not from a file path.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";

    /**
     * Initialize providing a target image width and height for the processing images.
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    /**
     * Initialize providing a single target image size (used for both width and height).
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    /**
     * Decodes and resizes a bitmap from a file.
     *
     * @param data The file path of the image
     * @return The resized bitmap, or null if no path was given
     */
    private Bitmap processBitmap(String data) {
        Bitmap imageBitmap = null;
        if(data!=null){
                imageBitmap = decodeSampledBitmapFromFile(data , mImageWidth, mImageHeight,
                    getImageCache());
        }
        return imageBitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // The data's string form must parse as an integer food id; anything else throws
        // NumberFormatException before the database is opened.
        int id = Integer.parseInt(String.valueOf(data));
        Bitmap foodBitMap = null;
        // 数据库路径
        String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
        // 创建数据库helper对象
        CreateDatabase dbHelper = new CreateDatabase(mContext, dbpath);
        // 以只读方式打开数据库
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 读取指定菜品的图片数据
        Cursor foodcursor = db.rawQuery("select photo from Foods where id=?", new String[]{String.valueOf(id)});
        // Only the first matching row is used; an id with no row, an empty photo, or a blob that does
        // not decode, yields null.
        if (foodcursor.moveToNext()) {
            byte[] photoBt = foodcursor.getBlob(foodcursor.getColumnIndex("photo"));
            if (photoBt != null)
                foodBitMap = BitmapFactory.decodeByteArray(photoBt, 0, photoBt.length);
        }
        // The cursor is closed before its database, and each call opens its own helper and
        // connection.
        foodcursor.close();
        db.close();
        return foodBitMap;
    }

}
