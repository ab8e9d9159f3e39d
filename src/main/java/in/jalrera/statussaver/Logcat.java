/*
 * Logging helpers: Error(Exception) reports to Crashlytics and logs under the top stack frame's
 * class and method. The other two only write to the Android log.
 */
package in.jalrera.statussaver;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logcat {
    public static void Error(Exception exception) {
        Crashlytics.logException(exception);
        Log.e(exception.getStackTrace()[0].getClassName(), exception.getStackTrace()[0].getMethodName(), exception);
    }
    public static void  Info(String tag,String Message){
        Log.i(tag,Message);
    }
    public static void  Error(String tag,String Message,Exception e){
        Log.e(tag,Message,e);
    }
}
