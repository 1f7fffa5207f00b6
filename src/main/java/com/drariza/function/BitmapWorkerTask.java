/*
 * Async task that loads one Foods photo by row id from the app's SQLite file and shows it in a
 * RecyclingImageView. The id is the first execute argument; the query, decode and close run on the
 * worker thread, and onPostExecute hands the result to the view on the UI thread, a null bitmap
 * when the row or blob is missing.
 */
package com.drariza.function;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.db.CreateDatabase;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap>{
	private RecyclingImageView imageView = null;
	
	private Context mContext = null;
	
	public BitmapWorkerTask(Context context,RecyclingImageView imageview,int reqsquare){
		
		mContext = context;
		imageView = imageview;
		setImageSize(reqsquare, reqsquare);
	 }
		
	public void setImageSize(int width,int height){
	}
	
	public void setImageSize(int square){
		
		setImageSize(square,square);
	}
	
	// Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
	 
    	int id = params[0];
    	Bitmap bitmap = null;
    	
    	// Opens the same database file under GlobalVar.programpath that CreateDatabase builds,
    	// creating the tables if the file is new.
    	String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(mContext,dbpath);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
		// id is bound as a string parameter; only the first matching row is read.
		Cursor foodcursor = db.rawQuery("select photo from Foods where id=?", new String[]{String.valueOf(id)});
		if(foodcursor.moveToNext()){

			byte[] photoBlobbtes = foodcursor.getBlob(foodcursor.getColumnIndex("photo"));
			if(photoBlobbtes != null)
				bitmap = BitmapFactory.decodeByteArray(photoBlobbtes, 0, photoBlobbtes.length);
		}
		foodcursor.close();
		db.close();

        return bitmap;
    }

     // Once complete, set the bitmap on the ImageView.
    @Override
    protected void onPostExecute(Bitmap value) {
    	
        imageView.setImageBitmap(value);
    }
    
    /**
     * Takes the smaller rounded height or width ratio, then raises it by one until the sampled
     * pixel count is at most twice the requested area; an image within the request on both sides
     * gives 1. Example: 1000 wide, 100 high, request 100x100: ratios 1 and 10 give 1, then
     * 100000/1 and 100000/4 exceed 20000 while 100000/9 = 11111 does not, so 3.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        
    	// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
        	
        	final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // An image with a strange aspect ratio may still have too many pixels, so sample it down further
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        
        Log.d("ExGridAdapter","the inSampleSize is: "+inSampleSize);
        return inSampleSize;
    }
}
