/*
 * Sets up app-wide logging and crash reporting when the process starts. Log output goes both to
 * the Android log and to fcdremote.log in the app's private files directory. ACRA is then
 * initialised from the class annotation, and the instance is published in _instance.
 * sendACRAReport lets other code raise a crash report on demand.
 */
package com.galrorex.fcdremote;

import android.app.Application;

import com.galrorex.android.log.Log;
import com.galrorex.android.log.LogOutputAndroid;
import com.galrorex.android.log.LogOutputBase;
import com.galrorex.android.log.LogOutputFile;

import java.io.File;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA reads this annotation at init: reports are announced through a notification that uses these
 * strings, and each report carries only the listed fields.
 */
@ReportsCrashes(
	    resToastText = R.string.acra_crash_toast_text,
        mode = ReportingInteractionMode.NOTIFICATION,

        resNotifTickerText = R.string.acra_crash_notif_ticker_text,
        resNotifTitle = R.string.acra_crash_notif_title,
        resNotifText = R.string.acra_crash_notif_text,
        
        //These params send report to its own server
        formUri = "https://crash-reports.example/crash.php",
        formKey = "",
        formUriBasicAuthLogin = "YOUR_CRASH_REPORT_LOGIN",
        formUriBasicAuthPassword = "YOUR_CRASH_REPORT_PASSWORD",

        
        customReportContent = { 
    		ReportField.REPORT_ID,
    		ReportField.PACKAGE_NAME,
    		ReportField.APP_VERSION_CODE,
    		ReportField.APP_VERSION_NAME,
    	    ReportField.USER_COMMENT,
    	    ReportField.USER_EMAIL,
    	    ReportField.ANDROID_VERSION,
    	    ReportField.BRAND,
    	    ReportField.PHONE_MODEL,
    	    ReportField.PRODUCT,
    	    ReportField.BUILD,
    	    ReportField.USER_APP_START_DATE,
    	    ReportField.USER_CRASH_DATE,
    	    ReportField.CUSTOM_DATA,
    	    ReportField.FILE_PATH,
    	    ReportField.INITIAL_CONFIGURATION,
    	    ReportField.CRASH_CONFIGURATION,
    	    ReportField.INSTALLATION_ID,
    	    ReportField.SHARED_PREFERENCES,
    	    ReportField.STACK_TRACE
    },
    

    resDialogText = R.string.acra_crash_dialog_text,
    
    resDialogCommentPrompt = R.string.acra_crash_dialog_comment_prompt,
    
    resDialogEmailPrompt = R.string.acra_crash_dialog_email_prompt
    
)
public class MyApplication extends Application 
{
	
	private static final String TAG = "Application";
	
	
	public static MyApplication _instance = null;
	
	@Override
	public void onCreate()
	{

		//
		// Setting up logging
		//
		
		Log.getLogLevel().setLevel(255);
		
        // Each output gets its own level on top of the global one set above, and the Android log
        // and the file use different levels.
        LogOutputBase output_android = new LogOutputAndroid();
        output_android.getLogLevel().setLevel(32);
        Log.addLogOutput(output_android);

        File log_file = new File(getFilesDir(), "fcdremote.log");
        
		// Runs after the Android output is added but before the file output, so this line never
		// reaches the log file itself. A missing file reports 0 for both time and size.
		Log.v(TAG,"log file:" + log_file.getAbsolutePath() + " last_mod:" + log_file.lastModified() + " size:" + log_file.length() );

        LogOutputBase output_file = new LogOutputFile(log_file);
        output_file.getLogLevel().setLevel(Log.DEBUG);
        Log.addLogOutput(output_file);      
        
		Log.i(TAG, "onCreate " + getPackageName());

		try
		{
			// Wrapped so that a failing crash-reporter setup is logged and startup continues.
			// Logging is configured first, so this error has somewhere to go.
			ACRA.init(this);
		}
		catch(Exception ex)
		{
			Log.e(TAG,ex.getMessage());
		}
		
		super.onCreate();
		
		// Set last, so _instance is non-null only after logging and ACRA setup have run.
		MyApplication._instance = this;
		
	}
	
	
	
	// Relies on ACRA.init having run in onCreate. It passes null as the exception to ACRA's shared
	// ErrorReporter.
	public static void sendACRAReport()
	{
		ErrorReporter.getInstance().handleException(null);
	}
	
	
}
