/*
 * A View that plays an animated GIF through a native library. setGifImage reads image bytes fully
 * into memory from a path, stream, raw resource or array and passes them to Decode, whose int
 * handle is kept in m_jniobj for every later native call. Each onDraw has the native side Render
 * the current frame into a direct buffer, copies it into an ARGB_8888 bitmap and draws it, scaled
 * when setScale was called. Frames only advance when a caller invokes MoveFrame, which is
 * throttled by GIF_SLEEP. Until an image is set, onDraw draws nothing and onMeasure uses a 1x1
 * content size.
 */
package com.norraVik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class GifView extends View
{
  /**
   * Minimum milliseconds between frame advances in MoveFrame, so at most 1000 / 125 = 8 advances
   * per second.
   */
  public static final int GIF_SLEEP = 125;
  /**
   * Native decoder handle; 0 means no image has been decoded yet.
   */
  private int m_jniobj = 0;
  private boolean m_pause = false;
  /**
   * -1 marks the size as not yet read; GetWidth and GetHeight fetch it from the decoder in that
   * case.
   */
  private int m_width = -1;
  private int m_height = -1;
  /**
   * Time of the last frame advance or image load; MoveFrame measures GIF_SLEEP from here.
   */
  private long m_lastTime = 0; //ms
  private  float m_scale = 1f;
  /**
   * Only controls whether onDraw scales the canvas; GetWidth, GetHeight and onMeasure always
   * multiply by m_scale, which is 1 until setScale.
   */
  private boolean m_isScale = false;

  /**
   * Receives the pixels of each rendered frame; it is reallocated for every new image.
   */
  private ShortBuffer m_bufferAsShort = null;
  
  public enum GifImageType
  {
      /**
       * Each constant carries an int code in nativeInt.
       */
      WAIT_FINISH(0), SYNC_DECODER(1), COVER(2);
     
       GifImageType(int i)
       {
         this.nativeInt = i;
       }
       final int nativeInt;
  };
   private GifImageType animationType = GifImageType.SYNC_DECODER;
   
   /**
    * Frees the native decoder behind the current handle.
    */
   public void Destory()
   {
     Release(this.m_jniobj);
   }
   
  public GifView(Context context)
  { 
    super(context);
  }
  
  public GifView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public GifView(Context context, AttributeSet attrs, int defStyle)
  { 
    super(context, attrs, defStyle);
  }
  

  /**
   * Copies the stream one byte at a time until read returns -1. It returns null if an IOException
   * occurs before the copy completes. The caller closes the input stream.
   */
  private byte[] InputStreamToByte(InputStream is)
  {
    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
    int ch;
    byte imgdata[] = null;
    try
    {
      while ((ch = is.read()) != -1)
        bytestream.write(ch);
      imgdata = bytestream.toByteArray();
      bytestream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    return imgdata;
  }
  
  private void setGifDecoderImage(byte[] gif)
  {
    // The handle returned by Decode is passed to every native call. A value of 0 is treated as
    // "nothing decoded" by onMeasure and onDraw. The decoder of an earlier image is released first.
    Release(this.m_jniobj);
    this.m_jniobj = Decode(gif);
    this.m_width = GetDecodeWidth(this.m_jniobj);
    this.m_height = GetDecodeHeight(this.m_jniobj);
    // Four bytes per pixel matches the ARGB_8888 bitmap built in onDraw. For example, a 100x50 GIF
    // gets 20000 bytes, seen as 10000 shorts.
    this.m_bufferAsShort = ByteBuffer.allocateDirect(m_width * m_height * 4).asShortBuffer();
    // Restarts the throttle, so the first frame advance waits a full GIF_SLEEP.
    this.m_lastTime = System.currentTimeMillis();
  } 
  
  public void setGifImage(byte[] gif)
  {
    setGifDecoderImage(gif);
  }
  
  /**
   * If the file cannot be opened, the exception is printed and the previous image stays.
   */
  public void setGifImage(String imgname)
  {
    InputStream is;
    try
    {
      File f = new File(imgname);
      is = new FileInputStream(f);
      setGifImage(is);
      is.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public void setGifImage(InputStream is)
  {
    byte imgdata[] = InputStreamToByte(is);
    setGifDecoderImage(imgdata);
  }
  
  public void setGifImage(int resid)
  {
     // The stream is closed before decoding, since the bytes are already in memory.
     InputStream is = getResources().openRawResource(resid);
     byte imgdata[] = InputStreamToByte(is);
     try
     {
       is.close();
     }
     catch (IOException e)
     {
       e.printStackTrace();
     }
     setGifDecoderImage(imgdata);
  }
  
  
  @Override 
  protected void onDraw(Canvas canvas) 
  { 
    super.onDraw(canvas); 
    if (this.m_jniobj == 0)
    {
      return;
    }
    // Fills the buffer with the current frame. The position is reset afterwards because
    // copyPixelsFromBuffer reads from the buffer's current position.
    Render(this.m_jniobj, this.m_bufferAsShort);  
    // A new bitmap is made on every draw and recycled once it has been drawn.
    Bitmap bmp = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
    this.m_bufferAsShort.position(0);
    bmp.copyPixelsFromBuffer(this.m_bufferAsShort);  
    if (m_isScale)
    {
    	// Scaling the canvas enlarges the bitmap drawn at the origin. For example, 2f makes a
    	// 100x50 frame cover 200x100 pixels.
    	canvas.scale(m_scale, m_scale);
    }
    canvas.drawBitmap(bmp, 0, 0, null); 
    bmp.recycle(); 
  } 
  
  public void showCover()
  {
    this.m_pause = true;
    SetIsPause(this.m_jniobj, this.m_pause);
  }
  
  /**
   * Acts only when paused: it resumes and rewinds to frame 0. If the animation is already playing,
   * nothing changes.
   */
  public void showAnimation()
  {
    if (this.m_pause)
    {
      this.m_pause = false;
      SetIsPause(this.m_jniobj, this.m_pause);
      SetCurrentFrame(this.m_jniobj, 0);
    }
  }
  
  public boolean IsPause()
  {
    return m_pause;
  }
  
  /**
   * Unlike showAnimation, unpausing here does not rewind.
   */
  public void setPause(boolean flag)
  {
    this.m_pause = flag;
    SetIsPause(this.m_jniobj, this.m_pause);
  }
  
  
  public void setGifImageType(GifImageType gifImageType)
  {
    this.animationType = gifImageType;
  }
  
  /**
   * The caller must call this periodically and redraw. With GIF_SLEEP at 125, a call 100 ms after
   * the last advance does nothing, and a call at 130 ms advances one frame.
   */
  public void MoveFrame()
  {
    long time = System.currentTimeMillis();
    if (time - this.m_lastTime >= GIF_SLEEP)
    {
      MoveFrameJni(this.m_jniobj);
      this.m_lastTime = System.currentTimeMillis();
    }
  }
  
  public int GetWidth()
  {
    if (this.m_width == -1)
    {
      this.m_width = GetDecodeWidth(this.m_jniobj);
    }
    // Returns the scaled size. For example, a width of 100 at scale 1.5 gives 150.
    return (int)(m_width * m_scale);
  }
  
  public int GetHeight()
  {
    if (this.m_height == -1)
    {
      this.m_height = GetDecodeHeight(this.m_jniobj);
    }
    return (int)(m_height * m_scale);
  }
  
  public int GetGifDecodeSize()
  {
    return GetDecodeSize(this.m_jniobj);
  }
  
  /**
   * Unscaled width, read straight from the decoder on each call.
   */
  public int getFirstWidth()
  {
	  return GetDecodeWidth(this.m_jniobj);
  }
  
  /**
   * The content size is the scaled GIF size plus padding, raised to the suggested minimum and then
   * fitted to the spec by resolveSize. For example, a 100x50 GIF at scale 2 with padding 10 on
   * every side asks for 220x120.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int pleft = getPaddingLeft();
    int pright = getPaddingRight();
    int ptop = getPaddingTop();
    int pbottom = getPaddingBottom();
    int desiredWidth = 1;
    int desiredHeight = 1;
    if (this.m_jniobj != 0)
    {
      desiredWidth = (int)(GetDecodeWidth(this.m_jniobj) * m_scale);
      desiredHeight = (int)(GetDecodeHeight(this.m_jniobj) * m_scale);
    }
    desiredWidth += pleft + pright;
    desiredHeight += ptop + pbottom;
   
    desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
    desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
    setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
        resolveSize(desiredHeight, heightMeasureSpec));
  }
  
  /**
   * Neither re-measures nor redraws by itself; the new scale shows on the next layout and draw.
   */
  public void setScale(float scale)
  {
	  this.m_scale = scale;
	  this.m_isScale = true;
  }
  
  /*
   * gif库操作接口
   */
  private native int Decode(byte[] in);
  private native void Release(int jniobj);
  private native int GetDecodeWidth(int jniobj);
  private native int GetDecodeHeight(int jniobj);
  private native void Render(int jniobj, ShortBuffer bufferAsShort);
  private native void MoveFrameJni(int jniobj);
  private native void SetIsPause(int jniobj, boolean pause);
  private native void SetCurrentFrame(int jniobj, int nFrame);
  private native int GetDecodeSize(int jniobj);
  /**
   * Loads the native library when the class is initialized, before any native method can run.
   */
  static
  {
    System.loadLibrary("gifView");
  }
  
}
