/*
 * Static Android helpers that read one Application held in a static field. setApp must run before
 * DPtoPx, pxToDp, Toast, getString, the screen-size getters, the debug and TV checks or
 * initSpecificResource, since each of them dereferences that field. setApp also initializes
 * AppContext, and both Toast overloads use its runOnMainThread to show the toast on the main
 * thread. The other helpers join and test strings, capture stack traces as text, and report or
 * force the software layer type on a view or an activity's content view.
 */
package kr.co.sysavan.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.AppContext;

public final class AppUtils
{
	public enum RenderingType
	{
		Hardware, Sofeware, Unknown
	}

	/**
	 * Assigned only in setApp, so it is null until then, and any method that reads it would throw
	 * NullPointerException if called earlier.
	 */
	private static Application application;

	/**
	 * dp를 픽셀 수로 변환
	 *
	 * @param dp
	 * @return
	 */
	public static int DPtoPx( float dp )
	{
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels, where plain truncation
		// would give 4.
		return (int)(dp * application.getResources().getDisplayMetrics().density + 0.5);
	}

	public static String JoinString( Collection< ? > list, String delimiter )
	{
		StringBuilder sb = new StringBuilder();

		// The delimiter is appended only when another element follows, so there is no trailing
		// delimiter. An empty collection yields "", and one element yields just that element.
		for ( Iterator< ? > iter = list.iterator(); iter.hasNext(); )
		{
			sb.append( iter.next() );

			if ( iter.hasNext() )
				sb.append( delimiter );
		}

		return sb.toString();
	}

	public static void Toast( final int resId )
	{
		// 다른 쓰레드에서 호출하는 경우를 대비해 UI Thread에서 수행하도록 한다.
		AppContext.runOnMainThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The resource id is resolved inside the runnable, so the lookup also happens on
				// the main thread.
				Toast.makeText( application, application.getString( resId ), Toast.LENGTH_SHORT ).show();
			}
		} );
	}

	public static void Toast( final String message )
	{
		// 다른 쓰레드에서 호출하는 경우를 대비해 UI Thread에서 수행하도록 한다.
		AppContext.runOnMainThread( new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText( application, message, Toast.LENGTH_SHORT ).show();
			}
		} );
	}

	public static Application getApp()
	{
		return application;
	}

	public static DisplayMetrics getDisplayMetrics()
	{
		return application.getResources().getDisplayMetrics();
	}

	@SuppressLint( "NewApi" )
	public static RenderingType getRenderingType( View view )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// A view with no layer type falls through to Unknown, as does every device older than
			// Honeycomb.
			int type = view.getLayerType();

			if ( type == View.LAYER_TYPE_HARDWARE )
				return RenderingType.Hardware;
			if ( type == View.LAYER_TYPE_SOFTWARE )
				return RenderingType.Sofeware;
		}

		return RenderingType.Unknown;
	}

	public static View getRootViewFromActivity( Activity activity )
	{
		try
		{
			// Any exception thrown here is swallowed, and that case returns null, just as a null
			// activity does.
			if ( activity != null )
				return activity.getWindow().getDecorView().findViewById( android.R.id.content );
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	public static int getScreenHeight()
	{
		return getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth()
	{
		return getDisplayMetrics().widthPixels;
	}

	public static String getString( int resId )
	{
		return application.getString( resId );
	}

	@Deprecated
	public static void initSpecificResource( String localeStr, boolean fixedSWVGAMode )
	{
		Resources resources = application.getResources();

		// 강제로 레이아웃을 xlarge 사이즈로 하고 밀도를 기본값으로 맞춘다.
		DisplayMetrics metrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();

		if ( !TextUtils.isEmpty( localeStr ) )
		{
			// Only the language is replaced; the current country and variant are kept. For
			// example, "ko" applied to en_US gives ko_US.
			configuration.locale = new Locale( localeStr, configuration.locale.getCountry(), configuration.locale.getVariant() );
		}

		// The size bits are masked out and compared, and any layout smaller than xlarge is forced
		// to xlarge. Density is reset to 1 at the 160 dpi baseline, so one dp equals one pixel.
		if ( fixedSWVGAMode && ( configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) < Configuration.SCREENLAYOUT_SIZE_XLARGE )
		{
			configuration.screenLayout = ( configuration.screenLayout & ~Configuration.SCREENLAYOUT_SIZE_MASK ) | Configuration.SCREENLAYOUT_SIZE_XLARGE;
			metrics.density = 1;
			metrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
			metrics.scaledDensity = 1;
		}

		// 적용
		resources.updateConfiguration( configuration, metrics );
	}

	public static boolean isAndroidTVMode()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			PackageManager pm = application.getPackageManager();
			// The leanback feature is checked only on Lollipop or later, so earlier versions
			// always report false.
			if ( pm.hasSystemFeature( "android.software.leanback" ) )
				return true;
		}
		return false;
	}

	public static boolean isDebugMode()
	{
		try
		{
			ApplicationInfo appInfo = application.getApplicationInfo();
			// This reads the debuggable flag of the installed package, and any exception leaves
			// the result false.
			if ( ( appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 )
			{
				return true;
			}
		}
		catch ( Exception e )
		{
		}

		return false;
	}

	/**
	 * 문자열이 Empty상태인지 체크한다. 즉, 아래 상태중 하나인 경우 true를 반환
	 * <ul>
	 * <li>null인 경우</li>
	 * <li>길이가 0인경우</li>
	 * <li>문자열 trim()결과, 길이가 0인경우</li>
	 * </ul>
	 *
	 * @param string 검사할 문자열
	 * @return
	 */
	public static boolean isEmptyString( String string )
	{
		// trim strips leading and trailing characters up to the space character, so "  " counts as
		// empty.
		return string == null || string.trim().length() == 0;
	}

	public static String makeStackTrace( Throwable e )
	{
		if ( e == null )
			return "";

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The trace is printed into an in-memory buffer and decoded with the platform default
			// charset.
			PrintStream ps = new PrintStream( bos );

			e.printStackTrace( ps );
			bos.flush();

			return new String( bos.toByteArray() );
		}
		catch ( Exception mayForSurelyHappen )
		{
			return "";
		}
	}

	/**
	 * 픽셀 수를 dp 단위로 변환
	 *
	 * @param px
	 * @return
	 */
	public static float pxToDp( int px )
	{
		// This is the inverse of DPtoPx without rounding, so 5 px at density 1.5 gives about 3.33
		// dp.
		return px / application.getResources().getDisplayMetrics().density;
	}

	public static void setActivityForceSoftWareRendering( Activity activity )
	{
		View rootView = getRootViewFromActivity( activity );

		if ( rootView != null )
			setViewForceSoftWareRendering( rootView );
	}

	public static void setApp( Application app )
	{
		application = app;

		// AppContext is initialized with the same application, which makes its main-thread posting
		// available to the Toast methods.
		AppContext.initialize( app );
	}

	@SuppressLint( "NewApi" )
	public static void setViewForceSoftWareRendering( View view )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// On versions older than Honeycomb the view is left unchanged; a null paint keeps the
			// default layer paint.
			view.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
	}
}
