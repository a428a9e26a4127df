/*
 * Draws line segments onto an offscreen bitmap, which the view paints each time it draws. Point
 * coordinates arrive in a fixed image space (320x568) and are scaled to the screen size (default
 * 720x1280, settable through SetScreenDimensions). The bitmap is first made in onSizeChanged, so
 * drawmypath and redrawd rely on the view having been sized.
 */
package com.renroza.salesdiary.trainingplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CView extends View {

	private Bitmap mBitmap;
	private Canvas mCanvas;
	Path NobjPath;

	Paint NobjPaint;
	private Paint mBitmapPaint;
	
	private int ww,hh;

	int NintScreenWidth = 720;
	int NintScreenHeight = 1280;
	int NintImageWidth = 320;
	int NintImageHeight = 568;
	boolean bpp1 = false;
	Canvas cn;
	
	public int width, height;
	
	public CView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CView(Context context) {
		super(context);
		init();
	}
	public void SetScreenDimensions(int SW, int SH)
	{
		NintScreenWidth = SW;
		NintScreenHeight = SH;
	}
	public int getX(int XPosInImage)
	{
		int XPosInScreen = 0;
		
		// Multiplying before dividing keeps integer precision; with the defaults, 160 maps to
		// 720*160/320 = 360, and any fraction is dropped.
		XPosInScreen = (NintScreenWidth * XPosInImage) / NintImageWidth;
		return XPosInScreen;
	}
	public int getY(int YPosInImage)
	{
		 int YPosInScreen = 0;
		YPosInScreen = (NintScreenHeight * YPosInImage) / NintImageHeight;
		return YPosInScreen;
	}

	private void init() {
		NobjPaint = new Paint();
		NobjPaint.setColor(Color.BLUE);  
		NobjPaint.setStrokeWidth(5);
		NobjPaint.setStyle(Paint.Style.STROKE);
		NobjPath = new Path();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ww = w;
		hh = h;
		// Bitmap.createBitmap throws if either size is zero.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		System.out.println("Canvas");
		
	}
	
	public void redrawd()
	{
		init();
		// Reuses the last size from onSizeChanged; the new blank bitmap wipes every line drawn so
		// far.
		mBitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		invalidate();
		
	}
 
	private int getColorFrom_Name(String ColorName)
	{
		// Any other name, including a lowercase one, falls back to black.
		int RetColor = Color.BLACK;
		if(ColorName.equals("BLACK"))
		{
			RetColor = Color.BLACK;
		}
		else if(ColorName.equals("BLUE"))
		{
			RetColor = Color.BLUE;
		}
		else if(ColorName.equals("RED"))
		{
			RetColor = Color.RED;
		}
		else if(ColorName.equals("GREEN"))
		{
			RetColor = Color.GREEN;
		}
		return RetColor;
	}

	// Input is "|"-separated "x-y" points in image coordinates, optionally
	// prefixed by "LINE|strokeWidth|colorName|"; each point is joined to the next.
	public void drawmypath(String cord) {
		
		String []arr=cord.split("\\|",-1);
			String PointPair1 = "";
			String PointPair2 = "";
			String XCord1 = "", YCord1 = "", XCord2 = "", YCord2 = "";
			int indx = 0;
            
			// Restores the default style so a previous LINE call's colour and width do not carry
			// over.
			NobjPaint.setColor(Color.BLUE);  
			NobjPaint.setStrokeWidth(5);
			NobjPaint.setStyle(Paint.Style.STROKE);

			if(cord.startsWith("LINE"))
			{
				// For "LINE|8|RED|10-20|30-40", arr[1] is the width 8, arr[2] is RED, and the
				// points start at index 3.
				NobjPaint.setColor(getColorFrom_Name(arr[2]));
				NobjPaint.setStrokeWidth(Integer.parseInt(arr[1]));
				NobjPaint.setStyle(Paint.Style.STROKE);
				indx = 3;
			}
			// Each point joins the next, so n points give n-1 segments, and the loop stops at the
			// last point.
			for(int i = indx; i < arr.length; i++)
			{
				PointPair1 = arr[i];
				if( (i + 1) < arr.length)
					PointPair2 = arr[i + 1];
				else
					break;
				 
				// Each point is split on "-" and needs both halves, or arr1[1] fails.
				String arr1[] = PointPair1.split("\\-", -1);
				String arr2[] = PointPair2.split("\\-", -1);
				
				XCord1 = arr1[0];
				YCord1 = arr1[1];
				XCord2 = arr2[0];
				YCord2 = arr2[1];
				
				float x1 = getX( Integer.parseInt(  XCord1  ) );
				float y1 = getY( Integer.parseInt(  YCord1  ) );
				float x2 = getX( Integer.parseInt(  XCord2  ) );
				float y2 = getY( Integer.parseInt(  YCord2  ) );
				
				NobjPath.moveTo(x1, y1);
				NobjPath.lineTo(x2, y2);
				invalidate();
			}
			// The whole path is stamped onto the bitmap once, then reset so onDraw does not draw
			// it again.
			mCanvas.drawPath(NobjPath, NobjPaint);
	  
		invalidate();
		NobjPath.reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		cn = canvas;
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(NobjPath, NobjPaint);
	}
}
