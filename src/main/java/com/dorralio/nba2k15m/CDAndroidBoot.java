package com.dorralio.nba2k15m;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

import org.fmod.FMODAudioDevice;

/**
 * Base activity that loads the game's native libraries, initializes EGL, and
 * forwards each of the activity life cycle calls made by Android to the native game code.
 */
public class CDAndroidBoot extends CDAndroidJavaUtils
{
	private static final boolean DEBUG = false;
	// Used for logging.
	private static final String TAG = "CDAndroidBoot";
	// EGL Constants, used frequently.
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	// FMOD sound device.
	private static FMODAudioDevice mFMODAudioDevice = null;
	// Flag for sending messages to the native layer.
	protected static boolean mSendMsgsToNative = false;
	// Were the native libraries loaded?
	protected static boolean mLibrariesLoaded = false;
	// The current game activity instance.
	protected static CDAndroidBoot mActivity = null;
	/**
	 * The libraries load in this order. If any fails, later ones are not tried and
	 * mLibrariesLoaded stays false, which every native call site checks. Only UnsatisfiedLinkError
	 * is caught.
	 */
	static
	{
		try
		{
			// Try loading libraries.
			System.loadLibrary("fmodex");
			System.loadLibrary("fmodevent");
			System.loadLibrary("nba2k15m");
			mLibrariesLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			mLibrariesLoaded = false;
		}
		// Only create the audio device if we have all the libraries loaded.
		if (mLibrariesLoaded)
		{
			mFMODAudioDevice = new FMODAudioDevice();
		}
	}
	// Screen size and the aspect corrected viewport within it.
	protected int mScreenWidth;
	protected int mScreenHeight;
	protected int mAspectCorrectedScreenWidth;
	protected int mAspectCorrectedScreenHeight;
	protected int mAspectCorrectedScreenWidthOffset;
	protected int mAspectCorrectedScreenHeightOffset;
	// Handler for posting runnables.
	protected Handler mHandler = null;
	// View for the app.
	protected SurfaceView mView = null;
	// Surface holder for EGL.
	protected SurfaceHolder mSurfaceHolder = null;
	// Did we run init yet?
	protected boolean mRanInit = false;
	// Are we paused?
	protected boolean mPaused = false;
	// EGL and related data.
	protected EGLDisplay mEGLDisplay = EGL10.EGL_NO_DISPLAY;
	protected EGLContext mEGLContext = EGL10.EGL_NO_CONTEXT;
	protected EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
	protected EGLConfig mEGLConfig = null;
	protected EGL10 mEGL = null;
	protected GL11 mGL = null;
	protected String mEGLExtensions = new String("");
	protected Runnable mInitRunnable = null;
	protected Runnable mPainter = null;
	// Surface size.
	protected int mSurfaceWidth = 0;
	protected int mSurfaceHeight = 0;
	// Fixed screen size.
	protected int mFixedWidth = 0;
	protected int mFixedHeight = 0;
	protected boolean mGameIsPortrait = false;
	protected boolean mEGLInitialized = false;
	// Constants to correspond to lifecycle events that we might take in JNI.
	protected final int CDAM_ON_CREATE = 1;
	protected final int CDAM_ON_START = 2;
	protected final int CDAM_ON_RESUME = 3;
	protected final int CDAM_ON_PAUSE = 4;
	protected final int CDAM_ON_STOP = 5;
	protected final int CDAM_ON_DESTROY = 6;
	protected final int CDAM_ON_TOUCH_EVENT = 7;
	protected final int CDAM_ON_KEY_DOWN = 8;
	protected final int CDAM_ON_KEY_UP = 9;
	protected final int CDAM_ON_SENSOR_CHANGED = 10;
	protected final int CDAM_TICK = 11;
	protected final int CDAM_SURFACE_CREATED = 12;
	protected final int CDAM_SURFACE_CHANGED = 13;
	protected final int CDAM_SURFACE_DESTROYED = 14;
	protected final int CDAM_ON_FOCUS_CHANGED = 15;
	protected final int CDAM_ON_LOW_MEMORY = 16;
	protected final int CDAM_ON_SAVE_INSTANCE_STATE = 17;
	// Life cycle ticking.
	protected Boolean mLifeCycleTicking = false;
	protected HandlerThread mLifeCycleDispatcherThread = null;
	protected LifeCycleDispatcher mLifeCycleDispatcher = null;
	// Assets cached for quick access later.
	protected AssetManager mAssets = null;
	// Cached network connectivity state.
	protected ConnectivityReceiver connectivityReceiver = null;
	// Pending dead key for combining characters.
	private int deadKey = 0;
	// Lifecycle states forwarded through activateState().
	public final int ANDROID_MSG_ON_CREATE = 1;
	public final int ANDROID_MSG_ON_START = 2;
	public final int ANDROID_MSG_ON_RESUME = 3;
	public final int ANDROID_MSG_ON_PAUSE = 4;
	public final int ANDROID_MSG_ON_STOP = 5;
	public final int ANDROID_MSG_ON_DESTROY = 6;
	public final int ANDROID_MSG_ON_SAVE_INSTANCE_STATE = 7;
	// Key event types sent to the native layer.
	protected final int CDKM_ON_KEY_DOWN = 0;
	protected final int CDKM_ON_KEY_UP = 1;
	protected final int CDKM_ON_KEY_MULTIPLE = 2;
	protected final int CDKM_ON_KEY_LONG_PRESS = 3;
	/** Gets the game activity instance that is currently being executed.
	 *  @return The game Activity instance currently in use.
	 */
	public synchronized static CDAndroidBoot getGameInstance()
	{
		return mActivity;
	}
	/**
	 * Checks for an EGL error and logs it if present along with the call stack where it happened.
	 */
	private void checkEGLError()
	{
		// Grab current error.
		final int eglError = mEGL.eglGetError();
		// If an error happened, output the relevant information.
		if (eglError != EGL10.EGL_SUCCESS)
		{
			switch (eglError)
			{
				case EGL10.EGL_NOT_INITIALIZED:
					Log.e(TAG, "EGL_NOT_INITIALIZED - EGL is not initialized, or could not be initialized, for the specified display. Any command may generate this error.");
					break;
				case EGL10.EGL_BAD_ACCESS:
					Log.e(TAG, "EGL_BAD_ACCESS - EGL cannot access a requested resource (for example, a context is bound in another thread). Any command accessing a named resource may generate this error.");
					break;
				case EGL10.EGL_BAD_ALLOC:
					Log.e(TAG, "EGL_BAD_ALLOC - EGL failed to allocate resources for the requested operation. Any command allocating resources may generate this error.");
					break;
				case EGL10.EGL_BAD_ATTRIBUTE:
					Log.e(TAG, "EGL_BAD_ATTRIBUTE - An unrecognized attribute or attribute value was passed in an attribute list. Any command taking an attribute parameter or attribute list may generate this error.");
					break;
				case EGL10.EGL_BAD_CONFIG:
					Log.e(TAG, "EGL_BAD_CONFIG - An EGLConfig argument does not name a valid EGLConfig. Any command taking an EGLConfig parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_CONTEXT:
					Log.e(TAG, "EGL_BAD_CONTEXT - An EGLContext argument does not name a valid EGLContext. Any command taking an EGLContext parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_CURRENT_SURFACE:
					Log.e(TAG, "EGL_BAD_CURRENT_SURFACE - The current surface of the calling thread is a window, pbuffer, or pixmap that is no longer valid.");
					break;
				case EGL10.EGL_BAD_DISPLAY:
					Log.e(TAG, "EGL_BAD_DISPLAY - An EGLDisplay argument does not name a valid EGLDisplay. Any command taking an EGLDisplay parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_MATCH:
					Log.e(TAG, "EGL_BAD_MATCH - Arguments are inconsistent; for example, an otherwise valid context requires buffers (e.g. depth or stencil) not allocated by an otherwise valid surface.");
					break;
				case EGL10.EGL_BAD_NATIVE_PIXMAP:
					Log.e(TAG, "EGL_BAD_NATIVE_PIXMAP - An EGLNativePixmapType argument does not refer to a valid native pixmap. Any command taking an EGLNativePixmapType parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_NATIVE_WINDOW:
					Log.e(TAG, "EGL_BAD_NATIVE_WINDOW - An EGLNativeWindowType argument does not refer to a valid native window. Any command taking an EGLNativeWindowType parameter may generate this error.");
					break;
				case EGL10.EGL_BAD_PARAMETER:
					Log.e(TAG, "EGL_BAD_PARAMETER - One or more argument values are invalid. Any command taking parameters may generate this error.");
					break;
				case EGL10.EGL_BAD_SURFACE:
					Log.e(TAG, "EGL_BAD_SURFACE - An EGLSurface argument does not name a valid surface (window, pbuffer, or pixmap) configured for rendering. Any command taking an EGLSurface parameter may generate this error.");
					break;
				default:
					Log.e(TAG, "EGLError: " + eglError);
					break;
			}
			Log.d(TAG, Arrays.toString(Thread.currentThread().getStackTrace()));
		}
	}
	/**
	 * Returns a single config attribute value from the config passed in.
	 * @param display
	 * @param config
	 * @param attribute
	 * @return The attribute value.
	 */
	private int getEGLConfigAttrib(EGLDisplay display, EGLConfig config, int attribute)
	{
		// The array starts at zero, so a failed query returns 0. Every minimum check in the
		// selection loop then treats that config as too small.
		int[] value = new int[1];
		mEGL.eglGetConfigAttrib(display, config, attribute, value);
		checkEGLError();
		return value[0];
	}
	/**
	 * Returns a single surface attribute value from the surface passed in.
	 * @param display
	 * @param surface
	 * @param attribute
	 * @return The attribute value.
	 */
	private int queryEGLSurface(EGLDisplay display, EGLSurface surface, int attribute)
	{
		int[] value = new int[1];
		mEGL.eglQuerySurface(display, surface, attribute, value);
		checkEGLError();
		return value[0];
	}
	// Set the current game to portrait only operation.
	public void gameIsPortraitOnly()
	{
		mGameIsPortrait = true;
	}
	/**
	 * Initializes the EGL system, creates a context and surface for rendering.
	 * 
	 * @return true if successful in setting up EGL, false otherwise.
	 */
	public boolean initializeEGL()
	{
		// Some quick checks to make sure we should even be here.
		if (mSurfaceHolder == null)
		{
			return false;
		}
		// Nothing to do if EGL is already initialized.
		if ((mEGLDisplay != EGL10.EGL_NO_DISPLAY) && (mEGLContext != EGL10.EGL_NO_CONTEXT) && (mEGLSurface != EGL10.EGL_NO_SURFACE))
		{
			return false;
		}
		// Grab the main native surface.
		Surface mainSurface = mSurfaceHolder.getSurface();
		if (mainSurface == null)
		{
			Log.e(TAG, "mainSurface == null!");
			return false;
		}
		// Fail if the surface is not valid.
		if (!mainSurface.isValid())
		{
			Log.e(TAG, "mainSurface.isValid() = false!");
			return false;
		}
		// Try to initialize opengl es 2.0 here or fail if not available.
		int[] contextAttrs = new int[]
		{
			// Require OpenGL ES 2.0 rendering.
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			// Window surface.
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
			// Minimum traits required of the frame buffer config.
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_DEPTH_SIZE, 16,
			// End context.
			EGL10.EGL_NONE
		};
		int contextManifest[] = new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		mEGL = (EGL10) EGLContext.getEGL();
		EGLDisplay mDisplay = null;
		EGLConfig mConfig = null;
	    EGLSurface mSurface = null;
	    EGLContext mContext = null;
        // Clear any pending error.
        mEGL.eglGetError();
	    mDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        checkEGLError();
		int[] version = new int[2];
		mEGL.eglInitialize(mDisplay, version);
	    checkEGLError();
	    Log.i(TAG, "initializeEGL(): EGL version " + version[0] + "." + version[1]);
		// At most 32 matching configs are examined, and any beyond that are ignored.
		EGLConfig[] configs = new EGLConfig[32];
		int[] num_config = new int[1];
		mEGL.eglChooseConfig(mDisplay, contextAttrs, configs, configs.length, num_config);
		checkEGLError();
		mConfig = configs[0];
		if (num_config[0] <= 0)
		{
			Log.e(TAG, "initializeEGL(): No EGL configurations to pick from!");
			return false;
		}
		int numConfigs = (int)num_config[0];
		// 0x7fff starts above any real bit sum, so the first qualifying config always wins.
		// bestConfigGuess stays -1 if none qualifies.
		int bestFitGuess = 0x7fff, fitGuess;
		int highestDepthGuess = 0, depthGuess;
		int bestConfigGuess = -1;
		for (int i=0;i<numConfigs;++i)
		{
			int attribVal;
			attribVal = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_RENDERABLE_TYPE);
			// Check if can render to gl es 2.
			if( (attribVal & EGL_OPENGL_ES2_BIT) == 0 )
			{
				Log.e(TAG, "*** Bad renderable type, not OpenGL ES 2.0!!");
				continue;
			}
			int red, green, blue, alpha, depth, cfg;
			red = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_RED_SIZE);
			green = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_GREEN_SIZE);
			blue = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_BLUE_SIZE);
			alpha = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_ALPHA_SIZE);
			depth = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_DEPTH_SIZE);
			cfg = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_CONFIG_ID);
			int stencil = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_STENCIL_SIZE);
			int buf = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_BUFFER_SIZE);
			int caveat = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_CONFIG_CAVEAT);
			int nativeRend = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_NATIVE_RENDERABLE);
			int colorBufferType = getEGLConfigAttrib(mDisplay, configs[i], EGL10.EGL_COLOR_BUFFER_TYPE);
			// Output data.
			Log.i(TAG, "[" + i + "] Type=" + attribVal + " RGBA=" + red + green + blue + alpha + " Depth=" + depth + " ID=" + cfg + " buffer=" + buf + " stencil=" + stencil + " caveat=" + caveat + " native=" + nativeRend + " colorBufferType=" + colorBufferType);
			// Require at least 5/6/5 color and a 16 bit depth buffer.
			if (red < 5 || green < 6 || blue < 5 || depth < 16) continue;
			// Prefer the deepest depth buffer, then the fewest color and stencil bits.
			fitGuess = red+green+blue+alpha+stencil;
			depthGuess = depth;
			// A config replaces the current best if its depth buffer is deeper, whatever its bit
			// count. It also replaces it if its depth is at least as deep and its color plus
			// stencil bits are fewer. For example, 565 with depth 24 (sum 16) beats 8888 with
			// depth 24 and stencil 8 (sum 40), and any depth 24 beats any depth 16.
			if
			(
				(fitGuess < bestFitGuess && depthGuess >= highestDepthGuess)
				|| (depthGuess > highestDepthGuess)
			)
			{
				bestFitGuess = fitGuess;
				highestDepthGuess = depthGuess;
				bestConfigGuess = i;
				mConfig = configs[i];
			}
		}
		// Fall back to the first config.
		if (bestConfigGuess == -1)
                {
                        bestConfigGuess = 0;
                        mConfig = configs[0];
                }
		// Output.
		Log.i(TAG, "smallestNumBits = " + bestFitGuess + " largestDepth = " + highestDepthGuess + " bestChoice = " + bestConfigGuess);
		// Get the format to handle surface changes.
		int attribVal = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_NATIVE_VISUAL_ID);
		checkEGLError();
		Log.i(TAG, "format = " + attribVal);
	    mSurface = mEGL.eglCreateWindowSurface(mDisplay, mConfig, mSurfaceHolder, null);
	    checkEGLError();
		// Create the context.
	    mContext = mEGL.eglCreateContext(mDisplay, mConfig, EGL10.EGL_NO_CONTEXT, contextManifest);
	    checkEGLError();
	    // Make the surface and context current.
	    boolean contextResult = mEGL.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	    if (!contextResult)
	    {
			Log.e(TAG, "initializeEGL(): eglMakeCurrent() returned false!");
			return false;
	    }
	    checkEGLError();
		// Figure out what screen data we are going to use and what scalings are necessary.
		mScreenWidth = queryEGLSurface(mDisplay, mSurface, EGL10.EGL_WIDTH);
		mScreenHeight = queryEGLSurface(mDisplay, mSurface, EGL10.EGL_HEIGHT);
		// Store active members.
		mEGLDisplay = mDisplay;
		mEGLContext = mContext;
		mEGLSurface = mSurface;
		mEGLConfig = mConfig;
		// Default to the full drawable space until we run through the ratio calculations.
		mAspectCorrectedScreenWidth = mScreenWidth;
		mAspectCorrectedScreenHeight = mScreenHeight;
		// Fail if the surface orientation doesn't match the game's orientation.
		if ( ( mGameIsPortrait && mScreenWidth > mScreenHeight) || (!mGameIsPortrait && mScreenHeight > mScreenWidth))
		{
			deinitializeEGL();
			Log.e(TAG, "initializeEGL() Bad EGL Init, incorrect orientation, deinitializing...");
			return false;
		}
		// Find the right size for best fit of our used space within the allotted screen and account for offsets.
		int bestPixelUsage = 0;
		int pixelsUsed;
		// Supported aspect ratios as width, height pairs.
		float ratioPairs[] =
		{
			// Landscape.
			16.f, 9.f,
			3.f, 2.f,
			4.f, 3.f,
			// Portrait.
			9.f, 16.f,
			2.f, 3.f,
			3.f, 4.f,
		};
		int iterateAt = 0, iterateTo = 0;
		// Portrait games only try the last three pairs (indices 6 to 11), and landscape games only
		// the first three.
		if (mGameIsPortrait)
		{
			iterateAt = 6;
			iterateTo = 12;
		}
		else
		{
			iterateAt = 0;
			iterateTo = 6;
		}
		for (int i=iterateAt;i<iterateTo;i+=2)
		{
			// Height to width ratio of this pair.
			float heightRatio = ratioPairs[i+1]/ratioPairs[i+0];
			// Try width first.
			int aspectCorrectedScreenHeight = 0;
			// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
			aspectCorrectedScreenHeight = (int)(mScreenWidth * heightRatio + 0.5f);
			if ( aspectCorrectedScreenHeight <= mScreenHeight && mScreenWidth*aspectCorrectedScreenHeight > bestPixelUsage )
			{
				bestPixelUsage = mScreenWidth*aspectCorrectedScreenHeight;
				mAspectCorrectedScreenWidth = mScreenWidth;
				mAspectCorrectedScreenHeight = aspectCorrectedScreenHeight;
			}
			// Try height now.
			int aspectCorrectedScreenWidth = 0;
			aspectCorrectedScreenWidth = (int)(mScreenHeight * (ratioPairs[i+0]/ratioPairs[i+1]) + 0.5f);
			if ( aspectCorrectedScreenWidth <= mScreenWidth && aspectCorrectedScreenWidth*mScreenHeight > bestPixelUsage )
			{
				
				bestPixelUsage = aspectCorrectedScreenWidth*mScreenHeight;
				mAspectCorrectedScreenWidth = aspectCorrectedScreenWidth;
				mAspectCorrectedScreenHeight = mScreenHeight;
			}
		}
		// Calculate the offset if any.
		mAspectCorrectedScreenWidthOffset = (mScreenWidth - mAspectCorrectedScreenWidth)/2;
		mAspectCorrectedScreenHeightOffset = (mScreenHeight - mAspectCorrectedScreenHeight)/2;
		// Print out some basic configuration information.
		int red, green, blue, alpha, depth;
		red = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_RED_SIZE);
		green = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_GREEN_SIZE);
		blue = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_BLUE_SIZE);
		alpha = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_ALPHA_SIZE);
		depth = getEGLConfigAttrib(mDisplay, mConfig, EGL10.EGL_DEPTH_SIZE);
		Log.i(TAG, "Window=" + mScreenWidth + "x" + mScreenHeight + " ((" + mAspectCorrectedScreenWidth + "+" + mAspectCorrectedScreenWidthOffset + ")x(" + mAspectCorrectedScreenHeight + "+" + mAspectCorrectedScreenHeightOffset + ")) RGBA=" + red + green + blue + alpha + " Depth=" + depth);
		// Output the vendor, version and extensions.
		Log.i(TAG, "initializeEGL(): Vendor = " + mEGL.eglQueryString(mDisplay, EGL10.EGL_VENDOR));
		Log.i(TAG, "initializeEGL(): Version = " + mEGL.eglQueryString(mDisplay, EGL10.EGL_VERSION));
		Log.i(TAG, "initializeEGL(): Extensions:");
		// Extensions are queried only while the cached string is empty. A non-empty value set
		// earlier is kept and logged as is.
		if (mEGLExtensions.length() == 0)
		{
			// Grab these only if we didn't initialize with something already.
			mEGLExtensions = mEGL.eglQueryString(mDisplay, EGL10.EGL_EXTENSIONS);
		}
		String extensions = mEGLExtensions;
		if ( extensions != null )
		{
			int currentIndex = 0, previousIndex = 0;
			currentIndex = extensions.indexOf(' ');
			while (currentIndex != -1)
			{
				// Print out string.
				String out = extensions.substring(previousIndex, currentIndex).trim();
				if ( out.length() > 0 )
				{
					Log.i(TAG, "  " + out);
				}
				previousIndex = currentIndex;
				currentIndex = extensions.indexOf(' ', previousIndex + 1);
			}
			// The last token has no trailing space, so the loop never prints it. It is printed
			// here.
			String out = extensions.substring(previousIndex).trim();
			if ( out.length() > 0 )
			{
				Log.i(TAG, "  " + out);
			}
		}
		// Notify the native layer.
		if (mLibrariesLoaded)
		{
			CDAndroidNativeCalls.initalizeEGLSuccessful
			(
				mScreenWidth,
				mScreenHeight,
				mAspectCorrectedScreenWidthOffset,
				mAspectCorrectedScreenHeightOffset,
				mAspectCorrectedScreenWidth,
				mAspectCorrectedScreenHeight
			);
		}
		// Notify we are done.
		mEGLInitialized = true;
		return true;
	}
	public void deinitializeEGL()
	{
		Log.i(TAG, "deinitializeEGL()");
		if ((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			// The context is unbound first so that the destroy calls below take effect immediately
			// rather than being deferred while the context is current.
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (mEGLContext != EGL10.EGL_NO_CONTEXT)
			{
				mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			}
			if (mEGLSurface != EGL10.EGL_NO_SURFACE)
			{
				mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
			}
			Log.i(TAG, "deinitializeEGL() terminating EGL");
			mEGL.eglTerminate(mEGLDisplay);	
			// With mEGL cleared, displayBackbuffer, getEGLString and the shared context calls do
			// nothing until initializeEGL fetches EGL again.
			mEGL = null;
		}
		mEGLDisplay = EGL10.EGL_NO_DISPLAY;
		mEGLContext = EGL10.EGL_NO_CONTEXT;
		mEGLSurface = EGL10.EGL_NO_SURFACE;
	}
	/**
	 * Holds a shared EGL context together with its surface.
	 */
	private final class EGLContextContainer
	{
		private EGLContext mContext;
		private EGLSurface mSurface;
		private EGLContextContainer()
		{
		}
		public EGLContextContainer(EGLContext newContext, EGLSurface newSurface)
		{
			mContext = newContext;
			mSurface = newSurface;
		}
		public EGLContext getContext()
		{
			return mContext;
		}
		public EGLSurface getSurface()
		{
			return mSurface;
		}
	}
	/**
	 * Sets up an additional GL context for a resource loading thread.
	 * 
	 * @param threadEGLContextContainer An existing shared context to make current, or null to create a new context shared with the main rendering context.
	 * @return The newly created context container, or null if none was created.
	 */
	public EGLContextContainer createSharedEGLContext(EGLContextContainer threadEGLContextContainer)
	{
		Log.i(TAG, "createSharedEGLContext()");
		EGLContextContainer newEGLContextContainer = null;
		// Build and confirm configuration, fail if we can't for any reason.
		if (mEGL != null)
		{
			try
			{
				// Make the existing shared context current.
				if (threadEGLContextContainer != null)
				{
					// Whatever is current on this thread is released first, so the rebind replaces
					// it.
					mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					checkEGLError();
					boolean contextResult = mEGL.eglMakeCurrent(mEGLDisplay, threadEGLContextContainer.getSurface(), threadEGLContextContainer.getSurface(), threadEGLContextContainer.getContext());
					if (!contextResult)
					{
						Log.e(TAG, "createSharedEGLContext(): eglMakeCurrent() returned false!");
					}
					checkEGLError();
				}
				// Otherwise create a new pbuffer backed context.
				else
				{
					// Share with the main rendering context if there is one.
					EGLContext shareContext = null;
					// Without a main context, EGL_NO_CONTEXT is passed and the new context shares
					// objects with nothing.
					if (mEGLContext == null)
					{
						shareContext = EGL10.EGL_NO_CONTEXT;
					}
					else
					{
						shareContext = mEGLContext;
					}
					// Set up our share context's config spec.
					int[] contextAttrs = new int[]
					{
						// Require OpenGL ES 2.0 rendering.
						EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
						// Pbuffer surface.
						EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
						// Minimum traits required of the frame buffer config.
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_DEPTH_SIZE, 16,
						// End context.
						EGL10.EGL_NONE
					};
					EGLConfig[] configs = new EGLConfig[32];
					int[] num_config = new int[1];
					mEGL.eglChooseConfig(mEGLDisplay, contextAttrs, configs, configs.length, num_config);
					checkEGLError();
					EGLConfig mConfig = configs[0];
					if (num_config[0] <= 0)
					{
						Log.e(TAG, "createSharedEGLContext(): No EGL configurations to pick from!");
					}
					else
					{
						// Create a buffer that we can use to render out this context without having anything on the screen.
						EGLSurface mSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mConfig, new int[]
							{
								EGL10.EGL_WIDTH, (int)1,
								EGL10.EGL_HEIGHT, (int)1,
								EGL10.EGL_NONE
							}
						);
						checkEGLError();
						// Create the context.
						EGLContext mContext = mEGL.eglCreateContext(mEGLDisplay, mConfig, shareContext, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
						checkEGLError();
						// Final check here.
						if ( mSurface != EGL10.EGL_NO_SURFACE && mContext != EGL10.EGL_NO_CONTEXT )	
						{
					        // Activate them both removing the previous ones if needed.
						    boolean contextResult = mEGL.eglMakeCurrent(mEGLDisplay, mSurface, mSurface, mContext);
						    // A container is returned only if binding succeeded, and otherwise the
						    // result is null.
						    if (contextResult)
						    {
							    newEGLContextContainer = new EGLContextContainer(mContext, mSurface);
						    }
						    checkEGLError();
					    }
					}
				}	
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error in createSharedEGLContext():");
    			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
			}
		}
		return newEGLContextContainer;
	}
	/**
	 * Destroys the context and surface held by a shared context container.
	 * 
	 * @param container The container to destroy.
	 */
	public void destroySharedEGLContext(EGLContextContainer container)
	{
		Log.i(TAG, "destroySharedEGLContext()");
		if ((mEGL != null) && (container != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			// The calling thread is unbound before the container's objects are destroyed.
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (container.getContext() != EGL10.EGL_NO_CONTEXT)
			{
				mEGL.eglDestroyContext(mEGLDisplay, container.getContext());
			}
			if (container.getSurface() != EGL10.EGL_NO_SURFACE)
			{
				mEGL.eglDestroySurface(mEGLDisplay, container.getSurface());
			}
		}
	}
	/**
	 * Unbinds the current EGL context from the calling thread.
	 */
	public void unbindSharedEGLContext()
	{
		Log.i(TAG, "unbindSharedEGLContext()");
		if ((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		}
	}
	/**
	 * Displays the current backbuffer.
	 */
	public void displayBackbuffer()
	{
		// This does nothing once deinitializeEGL has cleared the EGL state.
		if ( (mEGL != null) && (mEGLContext != EGL10.EGL_NO_CONTEXT) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY) && (mEGLSurface != EGL10.EGL_NO_SURFACE) )
		{
			mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface);
		}
	}
	/**
	 * Creates the surface view the game renders to and hooks up its callbacks.
	 */
	private void setupView()
	{
		// Build out the view for this game.
		if (mView == null)
		{
			// Pick the view type based on the current keyboard.
			boolean useNewKeyboardCode = false;
			// String.valueOf turns a null setting into the text "null", so toLowerCase cannot fail
			// on a missing default keyboard.
			String currentKeyboard = String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)).toLowerCase();
			if
			(
				   currentKeyboard.contains("aitype")
				|| currentKeyboard.contains("samsung")
				|| currentKeyboard.compareTo("com.android.inputmethod.latin/.latinime") == 0
				|| currentKeyboard.compareTo("com.swype.android.inputmethod/.swypeinputmethod") == 0
			)
			{
				useNewKeyboardCode = true;
			}
			Log.d(TAG, "III setupView() currentKeyboard = " + currentKeyboard + " useNewKeyboardCode = " + useNewKeyboardCode);
			// This view supplies its own input connection for these keyboards.
			if (useNewKeyboardCode)
			{
				// This view supplies its own input connection, which turns keyboard text into key
				// events.
				mView = new CDSurfaceView(this);
			}
			else
			{
				mView = new SurfaceView(this);
			}
			mView.setFocusable(true);
			mView.setFocusableInTouchMode(true);
			// Set to native type.
			mSurfaceHolder = mView.getHolder();
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			// Setup surface callbacks.
			mSurfaceHolder.addCallback
			(
				new SurfaceHolder.Callback()
				{
					public void surfaceCreated(SurfaceHolder holder)
					{
						Log.d(TAG, "surfaceCreated()");
						// Send a surface event.
						Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CREATED);
						mLifeCycleDispatcher.sendMessage(msg);
					}
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						Log.d(TAG, "surfaceChanged(" + format + ", " + width + ", " + height + ")");
						// Send a surface event.
						Bundle data = new Bundle();
						data.putInt("format", (int)format);
						data.putInt("width", (int)width);
						data.putInt("height", (int)height);
						Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_CHANGED, data);
						mLifeCycleDispatcher.sendMessage(msg);
					}
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						Log.d(TAG, "surfaceDestroyed()");
						// Send a surface event.
						Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_SURFACE_DESTROYED);
						mLifeCycleDispatcher.sendMessage(msg);
					}
				}
			);
			setContentView(mView);
			// Enable fullscreen on kitkat+.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				// Grab the decorview.
				final View decorView = getWindow().getDecorView();
				// Re-apply fullscreen whenever the system UI becomes visible.
				if (decorView != null)
				{
					decorView.setOnSystemUiVisibilityChangeListener
					(
						new View.OnSystemUiVisibilityChangeListener()
						{
							@Override
							public void onSystemUiVisibilityChange(int visibility)
							{
								Log.d(TAG, "onSystemUiVisibilityChange(" + visibility + ")");
								// Detect when we are in a non-fullscreen mode.
								if (   (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
								{
									// In this case, we force fullscreen again.
									decorView.setSystemUiVisibility
									(
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
										| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_FULLSCREEN
									);
									Log.d(TAG, "onSystemUiVisibilityChange(): setSystemUiVisibility(IMMERSIVE_STICKY)");
								}
							}
						}
					);
				}
			}
		}
	}
	// Get surface view.
	public SurfaceView getCurrentView()
	{
		return mView;
	}
	// Pull a string from EGL.
	public String getEGLString(int eglStringType)
	{
		// An empty string is returned when EGL is not set up.
		String out = new String("");
		if ((mEGL != null) && (mEGLDisplay != EGL10.EGL_NO_DISPLAY))
		{
			out = mEGL.eglQueryString(mEGLDisplay, eglStringType);
		}
		return out;
	}
	/*
	 *
	 *
	 * Activity management methods.
	 *
	 *
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	/**
	 * Caches the given activity and forwards the given lifecycle
	 * state to the native layer on the UI thread.
	 * @param ca The current activity.
	 * @param state The lifecycle state to forward.
	 * @param savedInstanceState The saved instance state, if any.
	 */
	public void activateState(Activity ca, int state, Bundle savedInstanceState)
	{
		mCachedActivity = ca;
		final Activity fActivity = ca;
		final int fState = state;
		final Bundle fSavedInstanceState = savedInstanceState;
		if (mLibrariesLoaded)
		{
			runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						switch (fState)
						{
							case ANDROID_MSG_ON_CREATE:
								CDAndroidNativeCalls.onCreate(fActivity, fSavedInstanceState);
								break;
							case ANDROID_MSG_ON_START:
								CDAndroidNativeCalls.onStart(fActivity);
								break;
							case ANDROID_MSG_ON_RESUME:
								CDAndroidNativeCalls.onResume();
								break;
							case ANDROID_MSG_ON_PAUSE:
								CDAndroidNativeCalls.onPause();
								break;
							case ANDROID_MSG_ON_SAVE_INSTANCE_STATE:
								CDAndroidNativeCalls.onSaveInstanceState(fSavedInstanceState);
								break;
							case ANDROID_MSG_ON_STOP:
								CDAndroidNativeCalls.onStop();
								break;
							case ANDROID_MSG_ON_DESTROY:
								CDAndroidNativeCalls.onDestroy();
								break;
							default:
								break;
						}
					}
				}
			);
		}
	}
	/**
	 * Sets the lifecycle tick state.
	 * @param state State of the tick, true is on, false is off.
	 * @return The previous state.
	 */
	public boolean setLifeCycleTick(boolean state)
	{
		// Return the previous state.
		boolean previousState;
		// This takes the same lock as the re-arm in handleMessage. The lock object is created in
		// onCreate, so this must not run before onCreate.
		synchronized (mLifeCycleDispatcherThread)
		{
			previousState = mLifeCycleTicking;
			// Are we starting an update flow which doesn't have one in process or pending?
			if ( !previousState && state )
			{
				// Start the update cycle.
				Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
				mLifeCycleDispatcher.sendMessage(msg);
			}
			mLifeCycleTicking = state;
		}
		return previousState;
	}
	// onCreate called.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate()");
		// Window features must be requested before any content is added, which is why this
		// precedes setupView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Grab the global context for this main instance.
		Context mContext = getApplicationContext();
		// Grab our package manager to check the program's permissions.
		PackageManager mPackageManager = mContext.getPackageManager();
		// Test to see if we can access the network state and internet before creating the receiver.
		if
		(
			   mPackageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, "com.dorralio.nba2k15m") == PackageManager.PERMISSION_GRANTED
			&& mPackageManager.checkPermission(Manifest.permission.INTERNET, "com.dorralio.nba2k15m") == PackageManager.PERMISSION_GRANTED
		)
		{
			connectivityReceiver = new ConnectivityReceiver(mContext);
		}
		// Assets manager can be cached at this point.
		mAssets = getAssets();
		// Initialize the life cycle event dispatching thread.
		if (mLifeCycleDispatcherThread == null)
		{
			// The dispatcher thread runs at display priority because it carries the tick messages.
			mLifeCycleDispatcherThread = new HandlerThread("LifeCycleDispatcher", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			mLifeCycleDispatcherThread.start();
			mLifeCycleDispatcher = new LifeCycleDispatcher(mLifeCycleDispatcherThread.getLooper());
		}
		// Make sure we set the volume control.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Make the window fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Forward onCreate to the native layer.
		Message onCreateMsg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_CREATE, savedInstanceState);
		mLifeCycleDispatcher.sendMessage(onCreateMsg);
		// Setup the main view.
		setupView();
		// Throw load errors if they exist.
		if ( !mLibrariesLoaded )
		{
			final CDAndroidBoot boot = this;
			runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder( boot );
						builder.setCancelable(false);
						builder.setMessage(R.string.bad_install_error);
						builder.setPositiveButton( R.string.bad_install_close, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								boot.finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			);
		}
	}
	protected void onRestart()
	{
		Log.d(TAG, "onRestart()");
		super.onRestart();
	}
	// Activity lifecycle.
	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart()");
		super.onStart();
		// The audio device is null when the libraries failed to load. It is started and stopped in
		// step with onStart and onStop.
		if (mFMODAudioDevice != null) mFMODAudioDevice.start();
		// Dispatch the start event to our handler.
		Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_START);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume()");
		super.onResume();
		// Bind to network state at this point.
		if (connectivityReceiver != null)
		{
			// bind and unbind must pair up across onResume and onPause. Unregistering a receiver
			// that is not registered throws.
			connectivityReceiver.bind(getApplicationContext()); 
		}
		// Grab intent data if it exists.
		Intent intent = getIntent();
		if (intent != null)
		{
			Uri uri = intent.getData();
			// The link goes to native directly on the UI thread, before the resume event is
			// queued, so native can see it before it handles CDAM_ON_RESUME.
			if (uri != null && mLibrariesLoaded == true)
			{
				Log.i(TAG, "Incoming deep link: " + uri.toString());
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_DEEP_LINK, uri.toString());
				intent.setData(null);	// Delivered once, not again on the next resume.
			}
		}
		// Send the event.
		Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_RESUME);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause()");
		super.onPause();
		// Unbind from network state at this point.
		if (connectivityReceiver != null)
		{
			connectivityReceiver.unbind(getApplicationContext()); 
		}
		// Dispatch event to our handler to pause the game.
		Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_PAUSE);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop()");
		super.onStop();
		if (mFMODAudioDevice != null) mFMODAudioDevice.stop();
		// Dispatch the stop event to our handler.
		Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_STOP);
		mLifeCycleDispatcher.sendMessage(msg);
	}
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Stop the tick loop.
		setLifeCycleTick(false);
		// Send this event to native directly, then quit the looper so the thread dies.
		if (mLibrariesLoaded)
		{
			// This runs on the UI thread while the dispatcher thread may still be inside an
			// earlier native call.
			CDAndroidNativeCalls.lifeCycleEvent(CDAM_ON_DESTROY, null, null, 0, 0, 0, 0);
		}
		// quit() drops any messages still queued, so lifecycle events that have not been handled
		// by now are never delivered. The native destroy above is called directly for this reason
		// rather than through the dispatcher.
		mLifeCycleDispatcher.getLooper().quit();
		// Force the process to exit.
		System.exit(0);
	}
	// Receives activity result calls, passes them on to the native layer.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		super.onActivityResult(requestCode, resultCode, data);
		// Forward on the UI Thread.
		final Activity activity = mCachedActivity == null ? this : mCachedActivity;
		final int fRequestCode = requestCode;
		final int fResultCode = resultCode;
		final Intent fData = data;
		final Activity fActivity = activity;
		runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (mLibrariesLoaded)
					{
						CDAndroidNativeCalls.onActivityResult(fActivity, fRequestCode, fResultCode, fData);
					}
				}
			}
		);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Send the state bundle to the native layer, and wait until it is written: the system parcels it once this returns.
		final CountDownLatch saved = new CountDownLatch(1);
		Message onCreateMsg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_SAVE_INSTANCE_STATE, outState);
		mLifeCycleDispatcher.sendMessage(onCreateMsg);
		// This runnable is posted after the save message on the same looper queue. It can only run
		// once handleMessage has returned from CDAM_ON_SAVE_INSTANCE_STATE, so the count down
		// means the native layer has finished with outState.
		mLifeCycleDispatcher.post(new Runnable() { public void run() { saved.countDown(); } });
		try
		{
			saved.await();
		}
		catch (InterruptedException e)
		{
			// On interrupt the method stops waiting and returns, and the interrupt flag is set
			// again for the caller. The native layer may not have finished writing the bundle yet.
			Thread.currentThread().interrupt();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "onWindowFocusChanged(" + hasFocus + ")");
		super.onWindowFocusChanged(hasFocus);
		// Re-apply immersive fullscreen when focus returns.
		if (hasFocus && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility
			(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
			);
			Log.d(TAG, "onWindowFocusChanged(): setSystemUiVisibility(IMMERSIVE_STICKY)");
		}
	   	// Convert boolean
	   	int focusAsInt = hasFocus ? 1 : 0;
	   	// Send this to native.
		Message msg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_FOCUS_CHANGED);
		// Focus is sent as 1 or 0 in arg1.
		msg.arg1 = focusAsInt;
		mLifeCycleDispatcher.sendMessage(msg);
	}
	// Event handling for keyboard/touch.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = false;
		// Pump event back to base implementation first.
		ret = super.onTouchEvent(event);
		// Already handled by the base implementation.
		if (ret != false) return ret;
		// Deal with multitouch integration if applicable.
		int historySize = event.getHistorySize();
		int pointerCount = event.getPointerCount();
		int androidAction = event.getAction();
		// Deal with historical events first so motion can be interpolated at the gaming level.
		for (int h = 0; h < historySize; h++)
		{
			long eventTime = event.getHistoricalEventTime(h);
			for (int p = 0; p < pointerCount; p++)
			{
				int pid = event.getPointerId(p);  // Pointer Id.
				// Historical samples are sent oldest first, with the true flag, index h and
				// historySize, before the current sample. The native side can then interpolate
				// between them.
				float x = event.getHistoricalX(p, h);
				float y = event.getHistoricalY(p, h);
				// If this is a secondary pointer action, grab a pid for it.
				int secondaryPid = -1;  // We default to -1 unless this is a transition type.
				if
				(
					   (androidAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN  // Secondary pointer was just down.
					|| (androidAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP  // Secondary pointer about to go up.
				)
				{
					// Grab the calculated pid.
					int secondaryIndex = (androidAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					secondaryPid = event.getPointerId(secondaryIndex);
				}
				// Forward to native if possible.
				boolean nativeResult = false;
				if (mLibrariesLoaded)
				{
					// ret becomes true if native accepts any pointer in any sample.
					nativeResult = CDAndroidNativeCalls.onTouchEvent(p, pointerCount, androidAction, pid, secondaryPid, x, y, eventTime, true, h, historySize);
				}
				if (nativeResult)
				{
					ret = true;
				}
			}
		}
		// Finally handle the current events.
		long eventTime = event.getEventTime();
		for (int p = 0; p < pointerCount; p++)
		{
			int pid = event.getPointerId(p);  // Pointer Id.
			float x = event.getX(p);
			float y = event.getY(p);
			// If this is a secondary pointer action, grab a pid for it.
			int secondaryPid = -1;  // We default to -1 unless this is a transition type.
			if
			(
				   (androidAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN  // Secondary pointer was just down.
				|| (androidAction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP  // Secondary pointer about to go up.
			)
			{
				// Grab the calculated pid.
				int secondaryIndex = (androidAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				secondaryPid = event.getPointerId(secondaryIndex);
			}
			// Forward to native if possible.
			boolean nativeResult = false;
			if (mLibrariesLoaded)
			{
				// Current samples carry the false flag and zero history index and size.
				nativeResult = CDAndroidNativeCalls.onTouchEvent(p, pointerCount, androidAction, pid, secondaryPid, x, y, eventTime, false, 0, 0);
			}
			if (nativeResult)
			{
				ret = true;
			}
		}
		return ret;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = false;
		// The key handlers below are reached through this base call.
		ret = super.dispatchKeyEvent(event);
		return ret;
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean ret = false;
		boolean nativeResult = false;
		// Check if any unicode char is a dead key.
		int c = event.getUnicodeChar();
		if( (c & KeyCharacterMap.COMBINING_ACCENT) != 0 )
		{
			int deadChar = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
			// Only the accent bits are stored, with the COMBINING_ACCENT flag masked off. The
			// stored value is combined with the next non-dead key.
			deadKey = deadChar;
			// Dead keys are reported as handled, so super.onKeyDown never sees them.
			nativeResult = true;  // Don't pass back dead keys, but we haven't failed yet.
		}
		else
		{
			// Process a combining key if available.
			if ( this.deadKey != 0 )
			{
				// getDeadChar returns 0 when the accent has no combined form with c, and native
				// then receives 0 as the character. For example, a dead acute followed by 'e'
				// gives 'é'.
				c = KeyCharacterMap.getDeadChar(deadKey, c);
			}
			if (mLibrariesLoaded)
			{
				nativeResult = CDAndroidNativeCalls.onKeyEvent
				(
					CDKM_ON_KEY_DOWN,
					event.getAction(),
					event.getKeyCode(),
					0,
					event.getMetaState(),
					event.getFlags(),
					event.getScanCode(),
					c,
					null,
					event.getEventTime()
				);
			}
		}
		if (nativeResult)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		boolean ret = false;
		boolean nativeResult = false;
		int unicodeChar = event.getUnicodeChar();
		int c = unicodeChar;
		if( (c & KeyCharacterMap.COMBINING_ACCENT) != 0 )
		{
			int deadChar = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
			deadKey = deadChar;
			nativeResult = true;
		}
		else
		{
			if ( this.deadKey != 0 )
			{
				// The key-down handler leaves deadKey set, so the down and up of the following key
				// both combine. The pending accent is cleared only here, on key-up.
				c = KeyCharacterMap.getDeadChar(deadKey, c);
				deadKey = 0;
			}
			if (mLibrariesLoaded)
			{
				nativeResult = CDAndroidNativeCalls.onKeyEvent
				(
					CDKM_ON_KEY_UP,
					event.getAction(),
					event.getKeyCode(),
					0,
					event.getMetaState(),
					event.getFlags(),
					event.getScanCode(),
					c,
					null,
					event.getEventTime()
				);
			}
		}
		if (nativeResult)
		{
			ret  = true;
		}
		else
		{
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		boolean ret = false;
		boolean nativeResult = false;
		// An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a character string instead of a
		// key, which getCharacters returns.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
		{
			// Send with the event's character string.
			if (mLibrariesLoaded)
			{
				nativeResult = CDAndroidNativeCalls.onKeyEvent
				(
					CDKM_ON_KEY_MULTIPLE,
					event.getAction(),
					event.getKeyCode(),
					0,
					event.getMetaState(),
					event.getFlags(),
					event.getScanCode(),
					event.getUnicodeChar(),
					event.getCharacters(),
					event.getEventTime()
				);
			}
		}
		else
		{
			// Send without a character string.
			if (mLibrariesLoaded)
			{
				nativeResult = CDAndroidNativeCalls.onKeyEvent
				(
					CDKM_ON_KEY_MULTIPLE,
					event.getAction(),
					event.getKeyCode(),
					0,
					event.getMetaState(),
					event.getFlags(),
					event.getScanCode(),
					event.getUnicodeChar(),
					null,
					event.getEventTime()
				);
			}
		}
		if (nativeResult)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyMultiple(keyCode, repeatCount, event);
		}
		return ret;
	}
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
		boolean ret = false;
		boolean nativeResult = false;
		if (mLibrariesLoaded)
		{
			nativeResult = CDAndroidNativeCalls.onKeyEvent
			(
				CDKM_ON_KEY_LONG_PRESS,
				event.getAction(),
				event.getKeyCode(),
				0,
				event.getMetaState(),
				event.getFlags(),
				event.getScanCode(),
				event.getUnicodeChar(),
				null,
				event.getEventTime()
			);
		}
		if (nativeResult)
		{
			ret = true;
		}
		else
		{
			ret = super.onKeyLongPress(keyCode, event);
		}
		return ret;
    }
    @Override
    public void onLowMemory()
    {
		Log.i(TAG, "onLowMemory()");
    	super.onLowMemory();
		// Notify the native layer.
		Message onLowMemoryMsg = Message.obtain(mLifeCycleDispatcher, CDAM_ON_LOW_MEMORY);
		mLifeCycleDispatcher.sendMessage(onLowMemoryMsg);
    }
	// Handler that forwards lifecycle events to the native layer on its own thread.
	private final class LifeCycleDispatcher extends Handler
	{
		LifeCycleDispatcher(Looper lifeCycleLooper)
		{
			super(lifeCycleLooper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			// Without the libraries, messages are consumed with no native call, but tick re-arming
			// below still runs.
			if (mLibrariesLoaded)
			{
				switch (msg.what)
				{
					case (CDAM_ON_CREATE):
						// ON_CREATE passes the static activity and the saved bundle, and
						// save-instance-state passes the bundle in the activity slot.
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, mActivity, msg.obj, 0, 0, 0, 0);
						break;
					case (CDAM_ON_DESTROY):
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
						// Once the looper quits, messages still queued are dropped.
						this.getLooper().quit();  // Tell the looper to stop so the lifecycle thread can die
						break;
					// Pass the events on to native.
					case (CDAM_ON_START):
					case (CDAM_ON_RESUME):
					case (CDAM_ON_PAUSE):
					case (CDAM_ON_STOP):
					case (CDAM_TICK):
					case (CDAM_SURFACE_CREATED):
						// Propagate the lifecycle event.
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
						break;
					case (CDAM_SURFACE_CHANGED):
						// Grab bundle and write back to the app.
						Bundle data = (Bundle)msg.obj;
						// A surface change without its bundle is dropped.
						if (data == null) break;
						int format = data.getInt("format");
						int width = data.getInt("width");
						int height = data.getInt("height");
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, format, width, height, 0);
						break;
					case (CDAM_SURFACE_DESTROYED):
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
						break;
					case (CDAM_ON_FOCUS_CHANGED):
						// We used arg1 to avoid boxing the boolean.
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, msg.arg1, 0, 0, 0);
						break;
					case (CDAM_ON_LOW_MEMORY):
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, null, null, 0, 0, 0, 0);
						break;
					case (CDAM_ON_SAVE_INSTANCE_STATE):
						CDAndroidNativeCalls.lifeCycleEvent(msg.what, msg.obj, null, 0, 0, 0, 0);
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
			// Keep ticking while enabled, with at most one tick message queued.
			synchronized (mLifeCycleDispatcherThread)
			{
				// Every handled message, not only ticks, re-arms the tick here while ticking is
				// on. The hasMessages check keeps at most one CDAM_TICK in the queue. It runs
				// under the same lock as setLifeCycleTick, so a tick queued there is not doubled.
				if (mLifeCycleTicking && !hasMessages(CDAM_TICK))
				{
					Message onTickMsg = Message.obtain(mLifeCycleDispatcher, CDAM_TICK);
					mLifeCycleDispatcher.sendMessage(onTickMsg);
				}
			}
		}
	}
	// Surface view that supplies its own input connection for soft keyboard input.
	private final class CDSurfaceView extends SurfaceView
	{
		private Context mContext = null;
		CDSurfaceView(Context c)
		{
			super(c);
			mContext = c;
		}
	    @Override
	    public boolean onCheckIsTextEditor()
	    {
	        return false;
	    }
	    @Override
	    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	    {
	    	// In the non-full-editor mode, committed text is turned into key events sent to this
	    	// view, which reach the key handlers above.
	    	InputConnection mInputConnection = new BaseInputConnection(this, false);
	    	outAttrs.actionLabel = "";
	    	outAttrs.hintText = "";
	    	outAttrs.initialCapsMode = 0;
	    	outAttrs.initialSelStart = -1;
	    	outAttrs.initialSelEnd = -1;
	    	outAttrs.label = "";
	    	outAttrs.inputType =
	    		  InputType.TYPE_CLASS_TEXT
	    		| InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
	    		| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	        outAttrs.imeOptions =
	        	  EditorInfo.IME_FLAG_NO_EXTRACT_UI
	        	| EditorInfo.IME_FLAG_NO_FULLSCREEN;
	    	return mInputConnection;
	    }
	}
	/**
	 * Receives connectivity state and caches it in a boolean that other
	 * code can freely access.
	 */
	private final class ConnectivityReceiver extends BroadcastReceiver
	{
		private boolean connection = false;
		private final ConnectivityManager cm;
		public ConnectivityReceiver(Context context)
		{
			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			checkConnectionOnDemand();
		}
		/**
		 * Binds the receiver to the connectivity service.
		 * @param context The context beign used at the time this was called.
		 */
		public void bind(Context context)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(this, filter);
			// Broadcasts missed while unregistered are not replayed, so the state is read directly
			// on every bind.
			checkConnectionOnDemand();
		}
		/**
		 * Unbinds the receiver from the connectivity service.
		 * @param context The context beign used at the time this was called.
		 */
		public void unbind(Context context)
		{
			context.unregisterReceiver(this);
		}
		/**
		 * Performs a direct query of the network state and assigns it to the cached value.
		 */
		private void checkConnectionOnDemand()
		{
			connection = false;
			NetworkInfo activeInfo = cm.getActiveNetworkInfo();
			// Use the active network if there is one.
			if (activeInfo != null)
			{
				if (activeInfo.isConnected())
				{
					connection = true;
				}
			}
			// Otherwise query wifi and mobile directly.
			else
			{
				NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			    if ( wifi != null && wifi.isConnected())
			    {
			        connection = true;
			    }
			    if ( mobile != null && mobile.isConnected())
			    {
			        connection = true;
			    }
			}
		}
		/**
		 * Gets the current cached connection state.
		 * @return True is connection is available, false is otherwise.
		 */
		public boolean hasConnection()
		{
			return connection;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the no-connectivity extra is read. The cached flag flips only when it disagrees
			// with that extra.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// Connection lost.
			if (connection && noConnectivity)
			{
				connection = false;
			}
			// Connection gained.
			else if (!connection && !noConnectivity)
			{
				connection = true;
			}
			Log.d(TAG, "ConnectivityReceiver.onReceive(): Has connection = " + connection);
		}
	};
    /**
     * Opens a file from the APK file.
     * @param fileName The file path/name in the APK to assign the file pointer to.
     * @return The asset file opened.
     */
    public AssetFileDescriptor assetOpen(String fileName)
    {
     	AssetFileDescriptor assetFile = null;
		try
		{
			// openFd throws FileNotFoundException for assets stored compressed, which is logged
			// here as not found. Null is returned on any failure.
			assetFile = mAssets.openFd(fileName);
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "File not found in APK: " + fileName);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error in CDAndroidBoot.assetOpen():" + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
		return assetFile;
    }
    /**
     * Grabs a handle to the file descriptor of the asset.
     * @param assetFile
     * @return The file descriptor handle.
     */
    public FileDescriptor assetGetFileDescriptor(AssetFileDescriptor assetFile)
    {
    	// assetFile must be the non-null result of assetOpen.
    	return assetFile.getFileDescriptor();
    }
   /**
     * Gets the byte offset to the start of the APK file asset.
     * @param assetFile The file descriptor to get an offset for.
     * @return The offset value.
     */
    public long assetGetStartOffset(AssetFileDescriptor assetFile)
    {
    	// The descriptor covers the whole package file, so reads must start at this offset and
    	// stop after assetGetLength bytes.
    	return assetFile.getStartOffset();
    }
    /**
     * Gets the length of the APK file asset.
     * @param assetFile The file descriptor to get an length for.
     * @return The length value.
     */
    public long assetGetLength(AssetFileDescriptor assetFile)
    {
    	return assetFile.getLength();
    }
    /**
     * Closes the APK file asset and performs cleanup.
     * @param assetFile The file descriptor to close.
     */
    public void assetClose(AssetFileDescriptor assetFile)
    {
		try
		{
			// After closing, the descriptor from assetGetFileDescriptor must not be used.
			assetFile.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Error in CDAndroidBoot.assetClose():" + e.toString());
			Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
		}
    }
}
