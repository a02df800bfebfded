/*
 * Stores the application in a static for global context access, initializes the helpers in a fixed
 * order, and clears the image memory cache on low memory.
 */
package com.lanrono.maraplayer;

import android.app.Application;
import android.content.Context;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.net.Http;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.L;
import com.lanrono.maraplayer.web.WebServer;

public class App extends Application
{
	private static App instance;

	public static Context ctx() { return instance; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the init calls, so ctx() is non-null while they run.
		instance = this;
		Prefs.init(this);
		L.init(this);
		Http.init(this);
		Db.init(this);
		ImageLoader.init(this);
		WebServer.start(this);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		ImageLoader.get().clearMemory();
	}
}
