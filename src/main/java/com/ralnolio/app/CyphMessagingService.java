/*
 * Receives Firebase pushes, passes token refreshes to NativePush, and turns each accepted data
 * message into a system notification. A message gets through only if its audience is a valid role,
 * notifications for that role are allowed, and PushDeliveryGuard.accepts returns true. That guard
 * is given the stored per-role active, wanted, binding and account prefs plus the message's
 * binding_id and account_key. Tapping the notification reopens MainActivity with the role, which
 * then picks the page to load.
 */
package com.ralnolio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class CyphMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { NativePush.tokenChanged(this, token); }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String role = data.get("audience");
    // A missing audience, or one other than user or admin, drops the message before any prefs are
    // read.
    if (!NativePush.validRole(role) || !NativePush.allowed(this, role)) return;
    SharedPreferences prefs = NativePush.prefs(this);
    if (!PushDeliveryGuard.accepts(role,
        prefs.getBoolean(role + "_active", false), prefs.getBoolean(role + "_wanted", false),
        NativePush.allowed(this, role), prefs.getString(role + "_binding", ""),
        prefs.getString(role + "_account", ""), data.get("binding_id"), data.get("account_key"))) return;
    NativePush.channels(this);
    Intent open = new Intent(this, MainActivity.class).putExtra("notification_role", role)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request codes 2 and 1 give each role its own PendingIntent, so FLAG_UPDATE_CURRENT on one
    // role cannot overwrite the other role's extras.
    PendingIntent intent = PendingIntent.getActivity(this, "admin".equals(role) ? 2 : 1, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = data.get("title") == null ? "RalnoLio" : data.get("title");
    if ("admin".equals(role)) title = "Admin · " + title;
    String rawBody = data.get("body") == null ? "" : data.get("body");
    // The public version shown on a locked screen hides the title and body behind a generic line.
    Notification notification = new Notification.Builder(this, "ralnolio_" + role)
        .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(rawBody)
        .setStyle(new Notification.BigTextStyle().bigText(rawBody)).setContentIntent(intent)
        .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(new Notification.Builder(this, "ralnolio_" + role)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("RalnoLio")
            .setContentText("New account notification").build())
        .build();
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The tag role:id lets NativePush.detach cancel one role's notifications by prefix. A repeated
    // id replaces the earlier notification, and a missing id gives the tag role:null.
    manager.notify(role + ":" + data.get("id"), 0, notification);
  }
}
