/*
 * Gives LoadingActivity a new site configuration as the model to load, and stores that
 * configuration and a Site built on it in the application. Once loading succeeds it starts either
 * the data download (UPDATE extra true) or the download options screen, then finishes itself.
 */
package net.rendavia.orpheodroid.ui;

import android.content.Intent;
import android.util.Log;

import net.rendavia.orpheodroid.model.IModel;
import net.rendavia.orpheodroid.model.site.Site;
import net.rendavia.orpheodroid.model.site.SiteConf;
import net.rendavia.orpheodroid.ui.download.SiteDownloadDataActivity;
import net.rendavia.orpheodroid.ui.download.SiteDownloadOptionsActivity;
import net.rendavia.orpheodroid.ui.services.MyExceptionHandler;

/**
 * Launcher : load the site configuration, register it in the application,
 * then open the download options (or, with UPDATE=true, the download itself)
 */
public class SiteConfLoadingActivity extends LoadingActivity {
	static final String TAG = "SiteConfLoadingActivity";

	@Override
	protected IModel createModel() {
		// The application object holds the shared conf and site, so later screens reach them
		// through it; the Site is built on the same conf instance that is returned for loading.
		OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		SiteConf conf = new SiteConf(app);
		app.setConf(conf);
		app.setSite(new Site(app, conf));
		return conf;
	}

	@Override
	public void modelDidFinishLoad() {
		Log.d(TAG, "modelDidFinishLoad");
		OrpheoApplication app = (OrpheoApplication) getApplicationContext();
		// The restart-on-error handler is installed only after loading, since the flag is read
		// from the loaded conf.
		if (app.getConf().isSiteRestartAppOnError()) {
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(app));
		}
		Intent intent;
		// A missing UPDATE extra counts as false, so a plain launch goes to the options screen.
		if (getIntent().getBooleanExtra("UPDATE", false)) {
			intent = new Intent(this, SiteDownloadDataActivity.class);
			intent.putExtra("UPDATE", true);
			intent.putExtra("PartialMode", false);
		} else {
			intent = new Intent(this, SiteDownloadOptionsActivity.class);
			intent.putExtra("DisplayLabels", false);
		}
		startActivity(intent);
		// finish removes this launcher from the back stack, so Back from the next screen does not
		// come here.
		finish();
	}

	@Override
	public void modelDidFailLoadWithError() {
		Log.e(TAG, "modelDidFailLoadWithError");
	}
}
