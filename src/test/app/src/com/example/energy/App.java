/*
 * Application that publishes itself through the static field context.
 */
package com.example.energy;

import android.app.Application;
import android.content.Context;

public class App extends Application {
	public static Context context;

	public void onCreate() {
		super.onCreate();
		// The field is null until onCreate has run.
		context = this;
	}
}
