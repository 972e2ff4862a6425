/*
 * Keeps each installation's push state in one private preferences file and offers static helpers
 * to PushBridge and CyphMessagingService. A role moves through prepare, which ties a fresh random
 * binding id to an account key, then confirm, which checks that the pair is unchanged and marks
 * the role wanted and active. detach clears the binding and account and cancels that role's
 * notifications. tokenChanged re-posts a new Firebase token for each active, allowed role, using
 * the site's cookies. Writes use commit, so each change is on disk before the method returns.
 */
package com.ralnolio.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Push state lives in "ralnolio_push", with per-role keys "_binding", "_account", "_active" and
 * "_wanted".
 */
final class NativePush {
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("ralnolio_push", Context.MODE_PRIVATE);
  }

  /**
   * A random UUID is made on first use and reused until the app's data is cleared.
   */
  static String installation(Context c) {
    SharedPreferences p = prefs(c);
    String id = p.getString("installation_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      p.edit().putString("installation_id", id).commit();
    }
    return id;
  }

  static boolean validRole(String role) { return "user".equals(role) || "admin".equals(role); }

  static boolean allowed(Context c, String role) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so only the app-wide and
    // channel settings count.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationChannel channel = m.getNotificationChannel("ralnolio_" + role);
    // A channel not created yet counts as enabled, and only a channel set to IMPORTANCE_NONE
    // blocks the role.
    return m.areNotificationsEnabled()
        && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static void channels(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    // Creating a channel with an existing id does not reset an importance the user has changed, so
    // calling this again on each message or bridge start is fine.
    m.createNotificationChannel(new NotificationChannel("ralnolio_user",
        "RalnoLio account alerts", NotificationManager.IMPORTANCE_HIGH));
    m.createNotificationChannel(new NotificationChannel("ralnolio_admin",
        "RalnoLio admin alerts", NotificationManager.IMPORTANCE_HIGH));
  }

  static JSONObject state(Context c, String role) throws Exception {
    SharedPreferences p = prefs(c);
    boolean allowed = allowed(c, role);
    boolean askedAndroid = p.getBoolean("permission_asked", false);
    // notPrompted is true only on API 33 or later, while the permission is missing and no request
    // has been recorded.
    boolean notPrompted = Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !askedAndroid;
    // Example: on API 30 with notifications switched off, allowed is false and notPrompted is
    // false, so permission is denied.
    return new JSONObject().put("installation_id", installation(c))
        .put("binding_id", p.getString(role + "_binding", ""))
        .put("account_key", p.getString(role + "_account", ""))
        .put("wanted", p.getBoolean(role + "_wanted", false))
        .put("permission", allowed ? "granted" : notPrompted ? "default" : "denied");
  }

  /** Reuse a durable binding only for the unchanged signed-in account. */
  static String prepare(Context c, String role, String accountKey) {
    SharedPreferences p = prefs(c);
    String binding = p.getString(role + "_binding", "");
    // For the same account with a stored binding, the binding is returned and nothing is written.
    // An empty stored binding always leads to a new one.
    if (accountKey.equals(p.getString(role + "_account", "")) && !binding.isEmpty()) return binding;
    // In every other case the role is detached first with consent kept, which also cancels the old
    // account's notifications.
    detach(c, role, false);
    binding = UUID.randomUUID().toString();
    p.edit().putString(role + "_account", accountKey)
        .putString(role + "_binding", binding).commit();
    return binding;
  }

  /**
   * With disableConsent true the role's _wanted flag is also cleared. Otherwise the user's choice
   * stays for a later prepare.
   */
  static void detach(Context c, String role, boolean disableConsent) {
    SharedPreferences.Editor e = prefs(c).edit().remove(role + "_binding")
        .remove(role + "_account").putBoolean(role + "_active", false);
    if (disableConsent) e.putBoolean(role + "_wanted", false);
    e.commit();
    NotificationManager m = c.getSystemService(NotificationManager.class);
    // Only tags starting with the role and a colon match, which are the role:id tags that
    // CyphMessagingService posts.
    for (StatusBarNotification n : m.getActiveNotifications())
      if (n.getTag() != null && n.getTag().startsWith(role + ":")) m.cancel(n.getTag(), n.getId());
  }

  static void confirm(Context c, String role, String accountKey, String bindingId) throws Exception {
    SharedPreferences p = prefs(c);
    // Both the binding and the account must still match what prepare stored, so a detach or a
    // prepare for another account in between makes this throw.
    if (!bindingId.equals(p.getString(role + "_binding", "")) || !accountKey.equals(p.getString(role + "_account", "")))
      throw new Exception("Account changed; try again.");
    p.edit().putBoolean(role + "_wanted", true).putBoolean(role + "_active", true).commit();
    // Enables Firebase auto-init, which lets it create and refresh tokens on its own.
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
  }

  static void tokenChanged(Context c, String token) {
    // The token is stored even when no role is active.
    prefs(c).edit().putString("token", token).commit();
    for (String role : new String[]{"user", "admin"}) {
      SharedPreferences p = prefs(c);
      // Roles that are not active or that have notifications blocked are skipped, so the token
      // goes out only for confirmed roles.
      if (!p.getBoolean(role + "_active", false) || !allowed(c, role)) continue;
      HttpsURLConnection cn = null;
      try {
        String cookie = CookieManager.getInstance().getCookie("https://ralnolio.com");
        // With no cookie for the site, nothing is posted for this role.
        if (cookie == null) continue;
        JSONObject body = new JSONObject().put("role", role).put("action", "subscribe")
            .put("installation_id", installation(c))
            .put("binding_id", p.getString(role + "_binding", ""))
            .put("previous_binding_id", p.getString(role + "_binding", ""))
            .put("account_key", p.getString(role + "_account", "")).put("token", token);
        cn = (HttpsURLConnection) new URL("https://ralnolio.com/.netlify/functions/nativeDevicePush").openConnection();
        // Redirects are not followed, so the Cookie header goes only to this one URL.
        cn.setInstanceFollowRedirects(false); cn.setRequestMethod("POST");
        // Timeouts of 2.5 seconds bound the time spent on each role.
        cn.setConnectTimeout(2500); cn.setReadTimeout(2500);
        cn.setRequestProperty("Cookie", cookie); cn.setRequestProperty("Content-Type", "application/json");
        cn.setDoOutput(true);
        try (OutputStream out = cn.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code waits for the server's answer. The code and any exception are
        // ignored and nothing is retried.
        cn.getResponseCode();
      } catch (Exception ignored) {
      } finally { if (cn != null) cn.disconnect(); }
    }
  }
}
