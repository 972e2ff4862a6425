package com.ralnolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host here, Robolectric, from the manifest's launcher intent as Android
 * would, and prints the page that the WebView opened and its user agent:
 * mvn -q test -Dtest=StartApp [-Dnotification_role=admin]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch(String role) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (role != null) intent.putExtra("notification_role", role);
    Class<MainActivity> type = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup();
  }

  static WebView web(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void start() throws Exception {
    WebView web = web(launch(System.getProperty("notification_role")).get());
    System.out.println("Opened: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
  }
}
