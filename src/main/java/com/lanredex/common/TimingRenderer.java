/*
 * Drives a GL render loop by handing view setup, per-frame drawing and screen sizing to native
 * methods, and draws text into alpha-only bitmaps that are uploaded as OpenGL textures. drawFrame
 * works in two phases: while setupDone is false it picks a native view setup from the host's
 * current screen, then later frames clear the buffer and call drawView. stop clears active, so the
 * next drawFrame resets setupDone and setup repeats once drawing resumes; restart forces the same.
 * MeasureText and CreateCommentText use the same Paint settings and width-based wrapping.
 */
package com.lanredex.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class TimingRenderer implements TimingSurfaceView.Renderer 
{
	/**
	 * Static, so every instance shares it and each constructor call replaces it.
	 */
	public static timing mContext; 
	private TimingSurfaceView mSurfaceView;
	/**
	 * Static, so it outlives any one renderer and startApp runs at most once per process.
	 */
	public static boolean appentry = true;
	public boolean setupDone;
	public boolean active;
	
	
	public TimingRenderer(timing context, TimingSurfaceView thisSurfaceView)
	{
		super();
		mContext = context;
		mSurfaceView = thisSurfaceView;
		setupDone = false;
		active = false;
	}
	public void stop()
	{
		active = false;
	}
	public void restart()
	{
		active = true;
		setupDone = false;
	}
	public void start()
	{
		active = true;
	}
	/**
	 * True only once setup has finished and the renderer is active.
	 */
	public boolean isDrawing()
	{
		if( setupDone && active )
			return true;
		else
			return false;
	}
	
	public void drawFrame(GL10 gl, float fTimestep) 
	{
		// When inactive, setupDone is cleared so the next active frame runs setup again.
		if( active )
		{
			if( setupDone )
			{
				// Fragments with alpha at or below 0.01 are discarded, so empty texels of the
				// alpha glyph textures leave the cleared buffer untouched.
				gl.glEnable(GL10.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				
				drawView(fTimestep);
			}
			else
			{
				timing.eScreenID eNewScreen =  mContext.getCurrentScreen();
				
				// The splash screen is set up as the race view. Any screen not listed runs no view
				// setup, yet setupDone is still set below.
				switch(eNewScreen)
				{
				case eSplashScreen:
				case eRaceScreen:
					eNewScreen = timing.eScreenID.eRaceScreen;
					setupRaceView();
					break;
				case eNewsScreen:
					setupNewsView();
					break;
				}
				
				active = true;
				//Start should only occur once at launch time
				if(appentry == true)
				{
					startApp();
					appentry = false;
				}
				
				setupDone = true;
				timing.myDebug(timing.TAG, "setup of " + eNewScreen + " done");
			}
		}
		else
			setupDone = false;
	}
	
	/**
	 * A zero width or height is ignored. Otherwise the host's bar heights and orientation are
	 * refreshed before being passed to native sizing, and the race view is redone for the new
	 * size.
	 */
	public void surfaceChanged(GL10 gl, int width, int height) 
	{
		if((width != 0) && (height != 0))
		{
			mContext.setupScreenHeights();
			mContext.setDimAndOri();
			setScreenSize(width, height, mContext.curOrientation, mContext.statusBarHeight, mContext.tabBarHeight);
			
			timing.myDebug(timing.TAG, "surface changed w: " + width + " h: " + height );
			setupRaceViewAfterRotate();
		}
	}
	
	public void surfaceCreated(GL10 gl) 
	{
		timing.myDebug(timing.TAG, "Renderer SurfaceCreated Created" );
	}

	/**
	 * Asks for no depth buffer. EGL_NONE ends the attribute list.
	 */
	public int[] getConfigSpec() {
		 // We don't need a depth buffer, and don't care about our
		 // color depth.
		 int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
		 return configSpec;
	 }

	public void sizeChanged(GL10 gl, int width, int height) {
		mContext.setupScreenHeights();
		mContext.setDimAndOri();
		setScreenSize(width, height, mContext.curOrientation, mContext.statusBarHeight, mContext.tabBarHeight);
	 }

	/**
	 * Builds a 512x512 atlas of characters 32 to 125 and uploads it to whatever texture is bound
	 * to GL_TEXTURE_2D on the current context. charwidth_info needs 6 floats per character, 564 in
	 * all: width, height and the u0, v0, u1, v1 texture corners, each divided by 512.
	 */
	public void cacheFonts( float fontsize, float[ ] charwidth_info )
	{
	    // render at a whole pixel size
	    fontsize = Math.round(fontsize);
	    int sz = 512;
	    float maxH=0;
	    // Starting at -fontsize makes the line height at least fontsize plus the descent.
	    float maxA=-fontsize;
	    float offsetx=0;
	    float offsety=2;
	    // "b&W" Bitmap
	    Bitmap.Config config = android.graphics.Bitmap.Config.ALPHA_8;
		Bitmap fontBMP= Bitmap.createBitmap( sz, sz, config);
		Canvas mCanvas = new Canvas(fontBMP);

		Paint paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		paint.setTextSize( fontsize );
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.SANS_SERIF);	

		fontBMP.eraseColor(0);
		
	    // Ascent and descent do not depend on the character, so this loop gives the same result as
	    // one call. With size 20, ascent -18.5 and descent 4.9, maxA stays -20, maxH is 4.9, and
	    // the line height becomes 24.9.
	    for ( int char_num = 32 ; char_num < 126 ; char_num++ )
	    {
	        char[ ] c = new char[] { (char) char_num };
	        float h1 = paint.ascent(); //must be negative
	        float h2 = paint.descent();
	        if (h1<maxA) {maxA=h1;}
	        if (h2>maxH) {maxH=h2;}
	    }
	    maxH=maxH-maxA;
	    for ( int char_num = 32 ; char_num < 126 ; char_num++ )
	    {
	        // Six slots per character, so character 65 starts at index 198.
	        int h=(char_num-32)*6;
	        char[ ] c = new char[] { (char) char_num };
	        String ch=new String(c);
	        float wid[]={-1};
	        paint.getTextWidths(ch, wid);   
	        float w = wid[0];
	        
	        /* texture coords for character */
	        charwidth_info[h]=w/sz;
	        charwidth_info[h+1]=maxH/sz;
	        charwidth_info[h+2]=offsetx/sz;
	        charwidth_info[h+3]=offsety/sz;
	        charwidth_info[h+4]=(offsetx+w)/sz;
	        charwidth_info[h+5]=(offsety+maxH)/sz;
	        // The baseline sits fontsize-2 below the cell top.
	        mCanvas.drawText(ch, offsetx, offsety+fontsize-2, paint);
	        offsetx=offsetx+w+5;
	        /* new line? */
	        if (offsetx+w+5>sz)
	        {
	            offsetx=0;
	            offsety+=maxH+2;
	        }
	     }

	    // Generate OpenGL texture images
	     GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, fontBMP, 0);
	}
	
	/**
	 * iFontRect[0] is the wrap width on entry and the widest line, rounded up, on return.
	 * iHeight[0] receives the total height. Returns the line count. Each line is ceil(descent) -
	 * floor(ascent) tall: ascent -11.2 and descent 2.9 give 15, so three lines give 45.
	 */
	public int MeasureText(String string, float textsize, int[ ] iFontRect, int[ ] iHeight, int breakAtWord)
	{
		Paint paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		paint.setTextSize(textsize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.SANS_SERIF);	

		float widthRet = 0;
		float heightRet = 0;
		float fLineWidth = 0;
		float fDescent = paint.descent();
		float fAscent = paint.ascent();
		float fDescMasc = ((float)Math.ceil(fDescent) - (float)Math.floor(fAscent));
		heightRet = fDescMasc;
		float fWid[]=new float[1];
		int iNumberOfLines = 1;
		float fLastSpaceWidth = 0;
		int iLastSpacePos = -1;
		int iLineStart = 0;
		
		for ( int char_num = 0 ; char_num < string.length() ; char_num++ )
		{
			char c[ ] = new char[] {string.charAt(char_num)};
			if( c[0] == ' ')
			{
				iLastSpacePos = char_num;
				fLastSpaceWidth = fLineWidth;
			}
			String str = new String(c);
			paint.getTextWidths(str, fWid);   
			fLineWidth = fLineWidth + fWid[0];
	    
			// Without word breaking, the character that crossed the limit counts toward the
			// finished line.
			if(fLineWidth > iFontRect[0])
			{
				if(breakAtWord == 1 && iLastSpacePos >= iLineStart)
				{
					// Word breaking resumes just after the most recent space on this line. The width
					// up to that space counts toward the finished line. A line with no space breaks
					// as without word breaking.
					char_num = iLastSpacePos;
					fLineWidth = fLastSpaceWidth;
				}
				iLineStart = char_num + 1;
				if(fLineWidth > widthRet)
					widthRet = fLineWidth;
				fLineWidth = 0;
				heightRet = heightRet + fDescMasc;
				iNumberOfLines++;
			}
		}
		if(fLineWidth > widthRet)
			widthRet = fLineWidth;

	    iFontRect[0] = (int)Math.ceil(widthRet);
	    iHeight[0] = (int)Math.ceil(heightRet);
	    return iNumberOfLines;
	}
	
	/**
	 * 100 gives 128, 128 stays 128, and zero or a negative value gives 1.
	 */
	private int RoundUpToPowerOf2(int val)
	{
		int ret = 1;
		while(ret < val)
			ret = ret << 1;
		return ret;
	}
	
	/**
	 * Each of the first iNumStrings strings starts on a new line. The bitmap is the power-of-two
	 * size above the given width and height, so text below that height is cut off. On return, the
	 * arrays hold the texture size, not the text size.
	 */
	public void CreateCommentText(String  string[ ], int iNumStrings, float textsize, int[ ]iFontRect, int[ ] iHeight, int breakAtWord)
	{
		Paint paint = new Paint();
		paint.setColor(0xFFFFFFFF);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		paint.setTextSize(textsize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.SANS_SERIF);	    

	    Bitmap.Config config = android.graphics.Bitmap.Config.ALPHA_8;
		Bitmap tweetBMP = Bitmap.createBitmap(
				RoundUpToPowerOf2(iFontRect[0]), 
				RoundUpToPowerOf2(iHeight[0]), config);
		Canvas mCanvas = new Canvas(tweetBMP);

		tweetBMP.eraseColor(0);
		float fDescent = paint.descent();
		float fAscent = paint.ascent();
		// The first baseline is ceil(-ascent), so the tallest glyph tops start at row 0.
		float fX = 0; float fY = (float)Math.ceil(-fAscent);
		float fDescMasc = ((float)Math.ceil(fDescent) - (float)Math.floor(fAscent));
		
		float fSpaceWid[]=new float[1];
	    paint.getTextWidths(" ", fSpaceWid);   
		float fWid[]=new float[1];
		
		for(int i = 0; i < iNumStrings; i++)
		{
			fX = 0;
			int char_num = 0;
			float fLineWidth = 0;
			fWid[0]=0;
			int iStrLen = string[i].length();
			int iLineStart = 0;
			int iLastSpacePos = -1;
			for ( ; char_num < iStrLen ; char_num++ )
			{
			    char c [ ] = new char[] {string[i].charAt(char_num)};
			    String str = new String(c);
			    paint.getTextWidths(str, fWid);   
			    fLineWidth=fLineWidth+fWid[0];
		        if (fLineWidth > iFontRect[0])
		        {
		        	if(breakAtWord == 1 && iLastSpacePos >= iLineStart)
		        	{
		        		// The line is drawn up to its last space, which is dropped. The next line
		        		// begins just after it. A line with no space breaks as without word breaking.
		        		char_num = iLastSpacePos + 1;
		        		mCanvas.drawText(string[i], iLineStart, iLastSpacePos, fX, fY, paint);
		        		fX = 0;
		        	}
		        	else
		        	{
		        		// If the limit is crossed at index 10, characters through index 8 are
		        		// drawn, the next line starts at index 9, and measuring resumes at index
		        		// 10.
		        		char_num--;
		        		mCanvas.drawText(string[i], iLineStart, char_num, fX, fY, paint);
		        		fX = 0;
		        	}
		        	iLineStart = char_num;
		        	fY=fY+fDescMasc;
		        	fLineWidth = 0;
		        }
		        else
		        {
		        	// Only spaces that fit on the line are recorded as break points.
		        	if(c[0] == ' ')
		        		iLastSpacePos = char_num;
		        }
			}
			// Draws the rest of the string. An empty string draws nothing and takes no vertical
			// space.
			if(iLineStart != char_num) 
			{
	    		mCanvas.drawText(string[i], iLineStart, char_num, fX, fY, paint);
	    		fY=fY+fDescMasc;
			}
		}
		// Generate OpenGL texture images
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tweetBMP, 0);
	    iFontRect[0] = tweetBMP.getWidth();
	    iHeight[0] = tweetBMP.getHeight();
	}
	
	/**
	 * Logs at verbose level only when timing.myDebugOn is set.
	 */
	private void myDebug(String atag, String d)
	{
        if(timing.myDebugOn){Log.v(atag, d);}
	}
	
	/**
	 * These getters query the object returned by timing.getTimingObject() rather than mContext.
	 */
	public int getDeviceWidth()
	{
		timing t = timing.getTimingObject();
		return t.getDeviceWidth();
	}
	public int getDeviceHeight()
	{
		timing t = timing.getTimingObject();
		return t.getDeviceHeight();
	}
	public String getLang()
	{
		timing t = timing.getTimingObject();
	    return t.getLang();
	}
	public String getCarrierName()
	{
		timing t = timing.getTimingObject();
	    return t.getCarrierName();
	}
	public int isWifiActive()
	{
		timing t = timing.getTimingObject();
		return t.isWifiActive();
	}
	
    /**
     * Native methods: each call goes through JNI, and a missing implementation throws
     * UnsatisfiedLinkError when called.
     */
    public native void startApp();
    public native void drawView(float fTimestep);
    public native void setupRaceView();
    public native void setupRaceViewAfterRotate();
    public native void setupNewsView();
    public native void setScreenSize(int iWidth, int iHeight, int iOrientation, int statusBarHeight, int tabBarHeight);
}
