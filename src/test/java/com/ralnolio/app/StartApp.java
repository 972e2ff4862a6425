/*
 * Launches the app under Robolectric for the other tests, and also runs as a test that prints the
 * opened page. startProcess resets Firebase and creates the manifest's content providers. launch
 * calls it first, then resolves the launcher intent, adds an optional notification role and runs
 * the activity through setup. web takes the WebView as the first child of the content view.
 */
package com.ralnolio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;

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
  /**
   * Starts the app's process as Android does: none of Firebase's statics from an earlier run
   * (Robolectric keeps them across tests), then the manifest's content providers, Firebase's init
   * provider among them, which Robolectric does not create by itself.
   */
  @SuppressWarnings("unchecked")
  static Application startProcess() throws Exception {
    FirebaseApp.clearInstancesForTest();
    // clearStoreForTest is not public, so it is called by reflection, with a null receiver because
    // it is static.
    Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
    clearStore.setAccessible(true);
    clearStore.invoke(null);
    Application app = RuntimeEnvironment.getApplication();
    // Each provider is created with its manifest ProviderInfo.
    for (ProviderInfo info : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
    return app;
  }

  @SuppressWarnings("unchecked")
  static ActivityController<MainActivity> launch(String role) throws Exception {
    Application app = startProcess();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (role != null) intent.putExtra("notification_role", role);
    // The class comes from the launcher intent's component, so the test follows the manifest
    // instead of naming the activity.
    Class<MainActivity> type = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
    // setup runs the activity through create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(type, intent).setup();
  }

  static WebView web(MainActivity activity) {
    // Assumes the WebView is the content view's first child; while the offline screen is shown,
    // this cast would fail.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void start() throws Exception {
    // Without the system property the role is null, so the login page opens.
    WebView web = web(launch(System.getProperty("notification_role")).get());
    System.out.println("Opened: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
  }
}
