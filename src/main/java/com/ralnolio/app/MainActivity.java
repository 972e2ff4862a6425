/*
 * Hosts the web app in one WebView and keeps navigation, camera access, file uploads and APK
 * downloads limited to the https origin that trusted checks. Main-frame https, mailto and tel
 * links to other places are handed to outside apps. Notification taps arrive through the
 * notification_role extra in onCreate or onNewIntent and choose the start page. The upload and
 * cameraRequest fields each hold at most one pending WebView callback, which is answered when the
 * system result returns or on destroy. PushBridge is built before the first load, so its message
 * listener is in place for that page.
 */
package com.ralnolio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public final class MainActivity extends Activity {
  /**
   * Start page when no notification role applies, and the page the offline retry button loads.
   */
  private static final String HOME = "https://ralnolio.com/login.html";
  private WebView web;
  private ValueCallback<Uri[]> upload;
  private LinearLayout offline;
  private PermissionRequest cameraRequest;
  private PushBridge pushBridge;

  /**
   * Only https on ralnolio.com at the default port matches; subdomains, http and other ports do
   * not.
   */
  private boolean trusted(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme())
        && "ralnolio.com".equalsIgnoreCase(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    // Appends tokens to the default agent string, giving for example RalnoLioAndroid/1.1.1
    // RalnoLioBuild/102 followed by the signing generation.
    s.setUserAgentString(s.getUserAgentString() + " RalnoLioAndroid/"
        + BuildConfig.VERSION_NAME + " RalnoLioBuild/" + BuildConfig.VERSION_CODE
        + " RalnoLioSigning/" + BuildConfig.SIGNING_GENERATION);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setBackgroundColor(Color.rgb(6, 9, 20));
    web.setDownloadListener((url, agent, name, mime, length) -> {
      Uri uri = Uri.parse(url);
      String path = uri.getPath();
      // Only .apk files under /downloads/ on the checked origin go to an outside viewer, and every
      // other download is dropped silently.
      if (!trusted(uri) || path == null || !path.startsWith("/downloads/") || !path.endsWith(".apk")) return;
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, "Open ralnolio.com/download.html in your browser to download the update", Toast.LENGTH_LONG).show();
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // Returning false lets the WebView load pages on the origin itself.
        if (trusted(u)) return false;
        // Off-origin subframe navigations are cancelled and nothing is opened.
        if (!r.isForMainFrame()) return true;
        String scheme = u.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)
            || "tel".equalsIgnoreCase(scheme)) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
          catch (ActivityNotFoundException e) { Toast.makeText(MainActivity.this, "No app can open this link", Toast.LENGTH_SHORT).show(); }
        }
        // https, mailto and tel links are handed to another app but still not loaded here, and any
        // other scheme is just blocked.
        return true;
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        // Only a main-frame failure swaps in the offline screen, so failed subresources leave the
        // page as it is.
        if (r.isForMainFrame()) showOffline();
      }
      // Flushing after each page writes cookies to storage, where NativePush.tokenChanged later
      // reads them through CookieManager.
      @Override public void onPageFinished(WebView v, String url) { CookieManager.getInstance().flush(); }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // WebView calls this callback off the UI thread, so the work moves there before calling
        // getUrl and the permission methods.
        runOnUiThread(new Runnable() { public void run() {
          // The requesting origin and the current page must both pass trusted, and video capture
          // must be among the resources. Only video is ever granted, even when audio is also asked
          // for.
          if (!trusted(request.getOrigin()) || !trusted(Uri.parse(web.getUrl()==null?"":web.getUrl()))
              || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny();
          } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
          } else {
            // A newer request replaces a pending one, and the older request is denied so that page
            // is not left waiting.
            if (cameraRequest != null) cameraRequest.deny();
            cameraRequest = request;
            // Request code 2 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
          }
        }});
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (cameraRequest == request) cameraRequest = null;
      }
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // For other pages, returning false lets the WebView handle the chooser as cancelled.
        if (!trusted(Uri.parse(v.getUrl() == null ? "" : v.getUrl()))) return false;
        // An unanswered earlier chooser is completed with null before its callback is replaced.
        if (upload != null) upload.onReceiveValue(null);
        upload = cb;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // EXTRA_MIME_TYPES narrows the wildcard type to images and PDFs.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        try { startActivityForResult(intent, 1); }
        catch (ActivityNotFoundException e) { upload.onReceiveValue(null); upload = null; }
        return true;
      }
    });

    pushBridge = new PushBridge(this, web);
    setContentView(web);
    // A notification tap that cold-starts the activity opens its role's page here.
    web.loadUrl(notificationTarget(getIntent()));
  }

  /**
   * Example: role admin gives the dashboard page, user gives the notifications page, and any other
   * value or a null intent gives HOME.
   */
  private String notificationTarget(Intent intent) {
    String role = intent == null ? null : intent.getStringExtra("notification_role");
    if ("admin".equals(role)) return "https://ralnolio.com/dashboard.html";
    if ("user".equals(role)) return "https://ralnolio.com/notifications.html";
    return HOME;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current when the activity is reused instead of recreated.
    setIntent(intent);
    web.loadUrl(notificationTarget(intent));
  }

  /**
   * Each call builds a fresh layout, and a non-null offline field tells onBackPressed the offline
   * screen is showing.
   */
  private void showOffline() {
    offline = new LinearLayout(this);
    offline.setOrientation(LinearLayout.VERTICAL);
    offline.setPadding(48, 96, 48, 48);
    offline.setBackgroundColor(Color.rgb(6, 9, 20));
    TextView text = new TextView(this);
    text.setText("Can't connect to RalnoLio\n\nCheck your connection, then try again.");
    text.setTextColor(Color.WHITE);
    text.setTextSize(20);
    Button retry = new Button(this);
    retry.setText("Try again");
    retry.setOnClickListener(new View.OnClickListener() {
      // Retry always loads HOME, not the page that failed.
      public void onClick(View v) { offline = null; setContentView(web); web.loadUrl(HOME); }
    });
    offline.addView(text); offline.addView(retry);
    setContentView(offline);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // PushBridge.PERMISSION is 41, so it cannot clash with camera code 2.
    if (requestCode == PushBridge.PERMISSION && pushBridge != null) pushBridge.permissionResult();
    else if (requestCode == 2 && cameraRequest != null) {
      // The page is checked again because it may have changed while the system dialog was open.
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
          && trusted(Uri.parse(web.getUrl()==null?"":web.getUrl())))
        cameraRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
      else cameraRequest.deny();
      cameraRequest = null;
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Code 1 is the file chooser started in onShowFileChooser.
    if (code != 1 || upload == null) return;
    // A cancel or missing data yields null, which the WebView takes as no file chosen.
    Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
    upload.onReceiveValue(uri == null ? null : new Uri[]{uri});
    upload = null;
  }

  @Override public void onBackPressed() {
    // Back first leaves the offline screen, then walks WebView history, and only then closes the
    // activity.
    if (offline != null) { offline = null; setContentView(web); }
    else if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onPause() {
    // Cookies are flushed before the WebView pauses, so they reach storage while the app is in the
    // background.
    CookieManager.getInstance().flush();
    web.onPause();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) {
      web.onResume();
      // The resume event is dispatched only into a page that passes trusted.
      if (trusted(Uri.parse(web.getUrl()==null?"":web.getUrl())))
        web.evaluateJavascript("window.dispatchEvent(new Event('ralnolio:native-resume'))", null);
    }
  }

  @Override protected void onDestroy() {
    // Pending callbacks are answered before destroy, so no WebView request is left open.
    if (cameraRequest != null) cameraRequest.deny();
    if (upload != null) upload.onReceiveValue(null);
    web.destroy();
    super.onDestroy();
  }
}
