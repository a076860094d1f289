package ie.dalmetix.ie.spin1038.android.application;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.ApptentiveInternal;
import com.apptentive.android.sdk.Log;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.helpers.Constants;

/**
 * Application entry point that sets up crash logging, Parse push, Apptentive, Facebook and Flurry
 * once per process.
 */
public class SpinApp extends Application
{
	@Override
	@TargetApi ( Build.VERSION_CODES.KITKAT )
	public void onCreate ( )
	{
		super.onCreate();

		// Installed before any SDK setup, so an uncaught exception thrown during the setup below
		// is already caught and logged.
		registerExceptionReporter();

		//initialize parse
		Parse.initialize ( this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY" );

		//get installarion currenlty registered on parse
		ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation ( );
		//if we having an device token already associated to installation
		if ( parseInstallation != null && parseInstallation.get ( "deviceToken" ) != null )
		{
			// Only reached when the key holds a value; the cast expects it to be stored as a
			// String.
			String deviceToken = ( String ) parseInstallation.get ( "deviceToken" );

			//register device token on apptentive
			Apptentive.addParsePushIntegration ( SpinApp.this, deviceToken );
		}
		//no device associated to installarion
		else
		{
			//save installation.
			ParseInstallation.getCurrentInstallation ( ).saveInBackground ( new SaveCallback ( )
			{
				@Override
				public void done ( final ParseException e )
				{
					// Runs once the save attempt ends, whether or not it succeeded, and reads the
					// token again from the current installation at that point; only a save that
					// succeeded with a token registers it.
					String deviceToken = ( String ) ParseInstallation.getCurrentInstallation ( ).get ( "deviceToken" );
					if ( e == null && deviceToken != null )
						Apptentive.addParsePushIntegration ( getApplicationContext ( ), deviceToken );
				}
			} );
		}

		//Ensure the installation is saved
		ParseInstallation.getCurrentInstallation ( ).saveInBackground ( );

		//set the activity that should be opened when a user clicks on a push notification.
		ApptentiveInternal.pushCallbackActivityName = ActivityHome.class.getName ( );

		// The first argument is a format string; %s is filled with the activity name.
		Log.d ( "Setting push callback activity name to %s", ApptentiveInternal.pushCallbackActivityName );

		// Subscribes this installation to the "apptentive" push channel.
		ParsePush.subscribeInBackground ( "apptentive" );

		FacebookSdk.sdkInitialize ( getApplicationContext ( ) );
		// Call this just after your call to FacebookSdk.sdkInitialize().
		FacebookSdk.publishInstallAsync ( getApplicationContext ( ), getString ( R.string.facebook_app_id ) );

		RWLog.i ( "Install id = " + ParseInstallation.getCurrentInstallation ( ).getInstallationId ( ) );

		// Logging is switched off before init so it is already off when the agent starts.
		FlurryAgent.setLogEnabled ( false );
		FlurryAgent.init ( this, Constants.FLURRY_KEY );
	}

	/*
	* register the exception reporter.
	* */
	private void registerExceptionReporter ( )
	{
		// Keeps the handler that was in place before, so it still runs after this one logs the
		// stack trace.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler ( );
		Thread.setDefaultUncaughtExceptionHandler ( new Thread.UncaughtExceptionHandler ( )
		{
			@Override
			public void uncaughtException ( Thread t, Throwable e )
			{
				RWLog.buildStackTraceMessage ( android.util.Log.getStackTraceString ( e ) );
				//call original handler
				defaultHandler.uncaughtException ( t, e );
			}
		} );
	}
}
