/*
 * Answers JSON requests that site pages post to the RalnoLioNativePush web message object,
 * replying through the same proxy with id, ok, and then data or error. status, detach, disable,
 * settings and permission need only a valid role, while confirm and prepare also need a
 * 64-character lowercase hex account_key. The permission flow spans calls: it stores a reply in
 * permissionReply, requests POST_NOTIFICATIONS with code PERMISSION, and MainActivity calls
 * permissionResult when the result arrives. Any exception thrown while handling a request becomes
 * an error reply carrying its message.
 */
package com.ralnolio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;

import org.json.JSONObject;

/** Exposes explicit, signed-in notification methods to the first-party website. */
final class PushBridge {
  /**
   * Request code matched in MainActivity.onRequestPermissionsResult.
   */
  static final int PERMISSION = 41;
  private final Activity activity;
  /**
   * At most one pending permission reply. The permission action sets it, and permissionResult runs
   * it once.
   */
  private Runnable permissionReply;

  PushBridge(Activity activity, WebView web) {
    this.activity = activity;
    NativePush.channels(activity);
    // Without WEB_MESSAGE_LISTENER no RalnoLioNativePush object is exposed to the page.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    // The origin rule limits which pages get the object, and each message's origin is checked
    // again below.
    WebViewCompat.addWebMessageListener(web, "RalnoLioNativePush", Collections.singleton("https://ralnolio.com"),
      (view, message, origin, main, reply) -> {
        String id = "";
        try {
          // Messages from subframes or other origins get no reply at all, not even an error.
          if (!main || !"https".equals(origin.getScheme()) || !"ralnolio.com".equals(origin.getHost())
              || (origin.getPort() != -1 && origin.getPort() != 443)) return;
          JSONObject req = new JSONObject(message.getData());
          // id is set early so later errors can echo it. requestId is a copy the lambdas can
          // capture, because id is reassigned.
          String requestId = req.optString("id"); id = requestId;
          if (id.length() > 80) throw new Exception("Invalid request.");
          String role = req.optString("role");
          if (!NativePush.validRole(role)) throw new Exception("Invalid notification role.");
          String action = req.optString("action");
          if ("status".equals(action)) respond(reply, id, NativePush.state(activity, role), null);
          else if ("detach".equals(action) || "disable".equals(action)) {
            String old = NativePush.prefs(activity).getString(role + "_binding", "");
            NativePush.detach(activity, role, "disable".equals(action));
            respond(reply, id, NativePush.state(activity, role).put("detached_binding_id", old), null);
          }
          else if ("settings".equals(action)) {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            respond(reply, id, new JSONObject(), null);
          } else if ("permission".equals(action)) {
            // Below API 33, or with the permission already granted, the reply goes back at once
            // without a prompt.
            if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) respond(reply, id, NativePush.state(activity, role), null);
            else if (permissionReply != null) throw new Exception("A notification permission request is already open.");
            else {
              // permission_asked makes state report denied rather than default after the first
              // prompt.
              NativePush.prefs(activity).edit().putBoolean("permission_asked", true).commit();
              permissionReply = () -> {
                try { respond(reply, requestId, NativePush.state(activity, role), null); }
                catch (Exception permissionError) { respond(reply, requestId, null, "Unable to check permission."); }
              };
              activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            }
          } else {
            String accountKey = req.optString("account_key");
            // Example: 64 characters of 0-9 and a-f pass, while uppercase hex or 63 characters
            // fail.
            if (!accountKey.matches("[0-9a-f]{64}")) throw new Exception("Refresh your account and try again.");
            if ("confirm".equals(action)) {
              NativePush.confirm(activity, role, accountKey, req.optString("binding_id"));
              respond(reply, id, NativePush.state(activity, role), null);
            }
            else if ("prepare".equals(action)) {
              // Notifications must already be allowed before any binding is created.
              if (!NativePush.allowed(activity, role)) throw new Exception("Allow notifications in Android Settings first.");
              NativePush.prepare(activity, role, accountKey);
              // The reply waits for the token task, then the token is stored and added to the
              // status data.
              FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                  if (!task.isSuccessful()) throw new Exception("Unable to register with Firebase. Check Google Play services and your connection.");
                  String token = task.getResult();
                  NativePush.prefs(activity).edit().putString("token", token).commit();
                  respond(reply, requestId, NativePush.state(activity, role).put("token", token), null);
                } catch (Exception tokenError) { respond(reply, requestId, null, tokenError.getMessage()); }
              });
            } else throw new Exception("Unknown notification request.");
          }
        } catch (Exception e) {
          respond(reply, id, null, e.getMessage());
        }
      });
  }

  /**
   * Failures while building or posting the reply are ignored, and data is included only when error
   * is null.
   */
  private static void respond(JavaScriptReplyProxy reply, String id, JSONObject data, String error) {
    try {
      JSONObject out = new JSONObject().put("id", id).put("ok", error == null);
      if (error == null) out.put("data", data); else out.put("error", error);
      reply.postMessage(out.toString());
    } catch (Exception ignored) {}
  }

  void permissionResult() {
    // The field is cleared before running, so the reply can finish and a new permission request
    // can be accepted.
    Runnable work = permissionReply; permissionReply = null;
    if (work != null) work.run();
  }
}
