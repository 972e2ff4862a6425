/*
 * Launches MainActivity through StartApp under Robolectric and checks how its WebView is wired:
 * start page and settings, which links stay in the WebView and which go to other apps, the offline
 * screen, back navigation, APK downloads, camera permission, file uploads, and what happens on
 * pause, resume and destroy. Each test takes a client from the WebView's shadow and calls its
 * callbacks directly with Mockito requests. It then reads the activity's response from the shadow
 * activity's started intents, toasts and permission requests. answerPermission is shared with
 * PushBridgeTest to answer the system permission dialog.
 */
package com.ralnolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Short alias for the only web resource the activity may grant.
   */
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadowWeb;
  private ShadowActivity shadowActivity;

  @Before public void start() throws Exception {
    // A null role launches from the plain launcher intent, so the login page loads.
    controller = StartApp.launch(null);
    activity = controller.get();
    web = StartApp.web(activity);
    shadowWeb = shadowOf(web);
    shadowActivity = shadowOf(activity);
  }

  /**
   * Only the URL and main-frame flag are stubbed; any other getter returns Mockito's default
   * value.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    WebResourceRequest r = mock(WebResourceRequest.class);
    when(r.getUrl()).thenReturn(Uri.parse(url));
    when(r.isForMainFrame()).thenReturn(mainFrame);
    return r;
  }

  /**
   * With no resources given, the request asks for video capture only.
   */
  private static PermissionRequest cameraRequest(String origin, String... resources) {
    PermissionRequest r = mock(PermissionRequest.class);
    when(r.getOrigin()).thenReturn(Uri.parse(origin));
    when(r.getResources()).thenReturn(resources.length == 0 ? new String[]{VIDEO} : resources);
    return r;
  }

  /** Answers the open runtime permission dialog as Android does. */
  static void answerPermission(MainActivity activity, boolean granted) {
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(dialog, MainActivity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
            new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  /**
   * checkActivities(true) makes startActivity fail when no activity resolves the intent, which
   * drives the activity's no-app path.
   */
  private void noAppCanOpen() { shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); }

  @Test public void startOpensLoginWithSettingsAndUserAgent() {
    assertEquals("https://ralnolio.com/login.html", shadowWeb.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    // The default WebView user agent is kept, and the app, build and signing tokens are appended
    // at the end.
    assertTrue(web.getSettings().getUserAgentString()
        .endsWith(" RalnoLioAndroid/1.1.1 RalnoLioBuild/102 RalnoLioSigning/ralnolio-release-2"));
  }

  @Test public void notificationRolePicksThePageAtStartAndOnNewIntent() throws Exception {
    // Role admin opens the dashboard and role user opens notifications, both at launch and through
    // onNewIntent; a role in the wrong case falls back to login.
    assertEquals("https://ralnolio.com/dashboard.html",
        shadowOf(StartApp.web(StartApp.launch("admin").get())).getLastLoadedUrl());
    controller.newIntent(new Intent().putExtra("notification_role", "user"));
    assertEquals("https://ralnolio.com/notifications.html", shadowWeb.getLastLoadedUrl());
    controller.newIntent(new Intent().putExtra("notification_role", "Admin"));
    assertEquals("https://ralnolio.com/login.html", shadowWeb.getLastLoadedUrl());
  }

  @Test public void linksStayOnSiteOrGoToAnotherApp() {
    WebViewClient client = shadowWeb.getWebViewClient();
    // Only main-frame HTTPS loads on the site host stay in the WebView (false); the host is
    // matched case-insensitively and an explicit default port is accepted.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://ralnolio.com/a.html", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://RALNOLIO.com:443/a", true)));
    // A plain HTTP load and a sub-frame load elsewhere are both blocked, and as the null check
    // shows, neither opens another app.
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://ralnolio.com/", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://sub.ralnolio.com/", false)));
    assertNull(shadowActivity.getNextStartedActivity());
    // Other ports, subdomains and non-web schemes in the main frame go to another app as
    // ACTION_VIEW with the exact URL.
    for (String external : new String[]{"https://ralnolio.com:8443/", "https://sub.ralnolio.com/", "mailto:a@b.c"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(external, true)));
      Intent started = shadowActivity.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(external, started.getDataString());
    }
    noAppCanOpen();
    // When no app can open the link, the load is still blocked and a toast says so.
    assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123", true)));
    assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
  }

  private ViewGroup content() { return activity.findViewById(android.R.id.content); }

  @Test public void failedPageShowsOfflineScreenWithRetryAndBack() {
    WebViewClient client = shadowWeb.getWebViewClient();
    // A failed subresource leaves the WebView in place; only a main-frame failure swaps in the
    // offline layout.
    client.onReceivedError(web, request("https://ralnolio.com/app.css", false), null);
    assertSame(web, content().getChildAt(0));
    client.onReceivedError(web, request("https://ralnolio.com/dashboard.html", true), null);
    LinearLayout offline = (LinearLayout) content().getChildAt(0);
    assertTrue(((TextView) offline.getChildAt(0)).getText().toString().startsWith("Can't connect to RalnoLio"));
    // A different URL is loaded before retry to show that retry does not reload the last URL: the
    // assertion expects the login page.
    web.loadUrl("https://ralnolio.com/dashboard.html");
    Button retry = (Button) offline.getChildAt(1);
    assertEquals("Try again", retry.getText().toString());
    retry.performClick();
    assertSame(web, content().getChildAt(0));
    assertEquals("https://ralnolio.com/login.html", shadowWeb.getLastLoadedUrl());
    client.onReceivedError(web, request("https://ralnolio.com/", true), null);
    // Back on the offline screen brings the WebView back instead of finishing the activity.
    activity.onBackPressed();
    assertSame(web, content().getChildAt(0));
    assertFalse(activity.isFinishing());
  }

  @Test public void backWalksHistoryThenLeaves() {
    // Back goes through WebView history while it can, and finishes the activity only once no
    // history is left.
    shadowWeb.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowWeb.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowWeb.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void onlySiteApkDownloadsGoToAnotherApp() {
    DownloadListener downloads = shadowWeb.getDownloadListener();
    // A wrong extension, a wrong path, a foreign host and plain HTTP are each ignored; only an
    // HTTPS APK under the site's downloads path is handed to another app.
    for (String dropped : new String[]{"https://ralnolio.com/downloads/app.zip", "https://ralnolio.com/app.apk",
        "https://evil.com/downloads/app.apk", "http://ralnolio.com/downloads/app.apk"}) {
      downloads.onDownloadStart(dropped, "", "", "", 0);
      assertNull(shadowActivity.getNextStartedActivity());
    }
    downloads.onDownloadStart("https://ralnolio.com/downloads/app.apk", "", "", "", 0);
    assertEquals("https://ralnolio.com/downloads/app.apk", shadowActivity.getNextStartedActivity().getDataString());
    noAppCanOpen();
    downloads.onDownloadStart("https://ralnolio.com/downloads/app.apk", "", "", "", 0);
    // With no handler, the toast points the user to the download page instead.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Open ralnolio.com/download.html"));
  }

  @Test public void cameraIsGrantedOnlyToSiteVideoCapture() {
    WebChromeClient chrome = shadowWeb.getWebChromeClient();
    // A foreign origin and a non-video resource are each denied without asking Android.
    PermissionRequest offSite = cameraRequest("https://evil.com");
    PermissionRequest audio = cameraRequest("https://ralnolio.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(offSite);
    chrome.onPermissionRequest(audio);
    verify(offSite).deny();
    verify(audio).deny();

    PermissionRequest first = cameraRequest("https://ralnolio.com");
    PermissionRequest second = cameraRequest("https://ralnolio.com");
    chrome.onPermissionRequest(first);
    // The runtime CAMERA request uses request code 2.
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowActivity.getLastRequestedPermission().requestedPermissions);
    assertEquals(2, shadowActivity.getLastRequestedPermission().requestCode);
    // A second request while the dialog is open denies the earlier one and takes its place, so the
    // denial that follows answers the second.
    chrome.onPermissionRequest(second);
    verify(first).deny();
    answerPermission(activity, false);
    verify(second).deny();

    PermissionRequest cancelled = cameraRequest("https://ralnolio.com");
    chrome.onPermissionRequest(cancelled);
    // A cancelled request is dropped, so the later grant must not reach it.
    chrome.onPermissionRequestCanceled(cancelled);
    answerPermission(activity, true);
    verify(cancelled, never()).grant(new String[]{VIDEO});

    PermissionRequest asked = cameraRequest("https://ralnolio.com");
    chrome.onPermissionRequest(asked);
    answerPermission(activity, true);
    verify(asked).grant(new String[]{VIDEO});

    // With CAMERA already held, no dialog is shown, and only the video resource of a mixed request
    // is granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    PermissionRequest held = cameraRequest("https://ralnolio.com", VIDEO, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(held);
    verify(held).grant(new String[]{VIDEO});
  }

  @SuppressWarnings("unchecked")
  @Test public void siteFileChooserReturnsThePickedFileOrNull() {
    WebChromeClient chrome = shadowWeb.getWebChromeClient();
    ValueCallback<Uri[]> picked = mock(ValueCallback.class), cancelled = mock(ValueCallback.class);
    // The chooser opens documents limited to images and PDFs, and a picked file comes back as a
    // one-element array.
    assertTrue(chrome.onShowFileChooser(web, picked, null));
    ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
    assertArrayEquals(new String[]{"image/*", "application/pdf"}, chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri file = Uri.parse("content://docs/1");
    shadowActivity.receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(file));
    verify(picked).onReceiveValue(new Uri[]{file});

    chrome.onShowFileChooser(web, cancelled, null);
    // Cancelling delivers null rather than an empty array.
    shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
    verify(cancelled).onReceiveValue(null);

    // Once the page is off the site, the chooser is refused (false) and no activity starts.
    web.loadUrl("https://evil.com/");
    assertFalse(chrome.onShowFileChooser(web, mock(ValueCallback.class), null));
    assertNull(shadowActivity.getNextStartedActivityForResult());
  }

  @Test public void pauseFlushesCookiesAndResumeNotifiesSitePagesOnly() {
    CookieManager cookies = mock(CookieManager.class);
    // CookieManager is mocked only inside this block so that pause's flush can be verified; the
    // static mock is closed before resume.
    try (MockedStatic<CookieManager> manager = mockStatic(CookieManager.class)) {
      manager.when(CookieManager::getInstance).thenReturn(cookies);
      controller.pause();
      verify(cookies).flush();
    }
    controller.resume();
    // Resume on a site page dispatches a custom window event to the page.
    assertEquals("window.dispatchEvent(new Event('ralnolio:native-resume'))", shadowWeb.getLastEvaluatedJavascript());
    controller.pause();
    web.loadUrl("https://evil.com/");
    // The marker script shows that resume on a foreign page evaluates no further script.
    web.evaluateJavascript("marker", null);
    controller.resume();
    assertEquals("marker", shadowWeb.getLastEvaluatedJavascript());
  }

  @SuppressWarnings("unchecked")
  @Test public void destroyAnswersPendingCameraAndUpload() {
    PermissionRequest camera = cameraRequest("https://ralnolio.com");
    ValueCallback<Uri[]> upload = mock(ValueCallback.class);
    shadowWeb.getWebChromeClient().onPermissionRequest(camera);
    shadowWeb.getWebChromeClient().onShowFileChooser(web, upload, null);
    // Destroying while both are pending denies the camera request and hands null to the upload, so
    // neither is left waiting.
    controller.pause().stop().destroy();
    verify(camera).deny();
    verify(upload).onReceiveValue(null);
  }
}
