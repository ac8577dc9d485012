/*
 * Application subclass with no members; PhoneMatchActivity only casts getApplication() to it.
 */
package com.selvatro.lovematch;

import android.app.Application;

public class LoveMatchApplication extends Application {

}
