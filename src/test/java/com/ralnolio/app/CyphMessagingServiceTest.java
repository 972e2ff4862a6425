/*
 * Drives the app's Firebase messaging service under Robolectric by handing it raw intents, as the
 * Firebase runtime would, and checks the notifications it posts and the device token it uploads.
 * Each test starts from a fresh process in which the user and admin roles have both been prepared
 * and confirmed with the same account key. Because of that, a default push carries the stored
 * binding and passes. Notifications are read back from the NotificationManager by tag, which the
 * assertions expect to be the role, a colon and the message id.
 */
package com.ralnolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyphMessagingServiceTest {
  /**
   * One account key shared by both roles and by the default push; a push whose key differs from
   * the stored one is expected to be dropped.
   */
  private static final String KEY = "ab".repeat(32);
  private Application app;
  private NotificationManager notifications;
  /**
   * Resolved at setup from the manifest entry for the Firebase messaging action, so the test runs
   * whichever class the app registers.
   */
  private FirebaseMessagingService service;

  /** Both roles prepared with notifications allowed; the service as Firebase resolves it. */
  @Before public void start() throws Exception {
    // Clears Firebase statics and creates the manifest's providers, so the service below is built
    // against an initialized Firebase.
    app = StartApp.startProcess();
    // Posting needs this runtime permission; dropsMessagesForOtherBindingsRolesOrWithoutPermission
    // revokes it to show the push is then discarded.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = app.getSystemService(NotificationManager.class);
    // prepare returns the role's binding id, and confirming with the same key and binding leaves
    // the role active before any push arrives.
    NativePush.confirm(app, "user", KEY, NativePush.prepare(app, "user", KEY));
    NativePush.confirm(app, "admin", KEY, NativePush.prepare(app, "admin", KEY));
    // get(0) takes the first service found for the messaging action and throws if the manifest
    // declares none.
    String name = app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
        .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
    // create() runs the service's onCreate, so the instance is ready for handleIntent.
    service = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
  }

  /**
   * Builds the data message Firebase delivers with the receive action; every field is a string
   * extra, and the body is derived from the id, so id 1 gives "Body 1".
   */
  private void push(String role, String id, String title, String binding, String account) {
    service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("audience", role)
        .putExtra("id", id).putExtra("title", title).putExtra("body", "Body " + id)
        .putExtra("binding_id", binding).putExtra("account_key", account));
  }

  /**
   * Uses the binding stored under "<role>_binding" plus KEY, matching what setup confirmed; for a
   * role such as "User" nothing is stored and the binding is empty.
   */
  private void push(String role, String id, String title) {
    push(role, id, title, NativePush.prefs(app).getString(role + "_binding", ""), KEY);
  }

  /**
   * Returns the first active notification whose tag matches exactly, or null when there is none.
   */
  private Notification shown(String tag) {
    for (StatusBarNotification n : notifications.getActiveNotifications())
      if (tag.equals(n.getTag())) return n.getNotification();
    return null;
  }

  @Test public void showsEachRolesNotificationAndDetachCancelsOnlyThatRole() throws Exception {
    // Two admin pushes with id 1 share the tag "admin:1", so the second replaces the first: the
    // count stays at 2 and the admin title comes from the later push.
    push("user", "1", null);
    push("admin", "1", "Report");
    push("admin", "1", "Report 2");
    assertEquals(2, notifications.getActiveNotifications().length);
    Notification user = shown("user:1"), admin = shown("admin:1");
    assertEquals("ralnolio_user", user.getChannelId());
    // With a null title the user notification gets a fixed heading, while admin titles are
    // prefixed.
    assertEquals("RalnoLio", user.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body 1", user.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("ralnolio_admin", admin.getChannelId());
    assertEquals("Admin · Report 2", admin.extras.getString(Notification.EXTRA_TITLE));
    // The admin notification is private on the lock screen and shows a generic public version
    // instead of the report title.
    assertEquals(Notification.VISIBILITY_PRIVATE, admin.visibility);
    assertEquals("New account notification", admin.publicVersion.extras.getString(Notification.EXTRA_TEXT));
    // Tapping opens MainActivity with the role as an extra, which MainActivityTest shows choosing
    // the start page.
    Intent tap = shadowOf(admin.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("admin", tap.getStringExtra("notification_role"));

    // Detaching one role must cancel only notifications tagged with that role.
    NativePush.detach(app, "user", false);
    assertNull(shown("user:1"));
    assertNotNull(shown("admin:1"));
  }

  @Test public void dropsMessagesForOtherBindingsRolesOrWithoutPermission() {
    // A wrong binding with the right key, a role in the wrong case, and a revoked permission each
    // drop the push, so nothing is posted.
    push("user", "2", "x", "other-binding", KEY);
    push("User", "3", "x");
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    push("admin", "4", "x");
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test public void guardAcceptsOnlyWhenEveryCheckPasses() {
    // Takes a role, three flags, then two binding/key pairs; it accepts only an exact lowercase
    // known role, all flags true, and pairs that match with both values present.
    assertTrue(PushDeliveryGuard.accepts("user", true, true, true, "b", "k", "b", "k"));
    assertFalse(PushDeliveryGuard.accepts("User", true, true, true, "b", "k", "b", "k"));
    assertFalse(PushDeliveryGuard.accepts("guest", true, true, true, "b", "k", "b", "k"));
    assertFalse(PushDeliveryGuard.accepts("admin", false, true, true, "b", "k", "b", "k"));
    assertFalse(PushDeliveryGuard.accepts("admin", true, false, true, "b", "k", "b", "k"));
    assertFalse(PushDeliveryGuard.accepts("admin", true, true, false, "b", "k", "b", "k"));
    // Equal but empty bindings still fail, as do equal null keys below, so equality alone is not
    // enough.
    assertFalse(PushDeliveryGuard.accepts("admin", true, true, true, "", "k", "", "k"));
    assertFalse(PushDeliveryGuard.accepts("admin", true, true, true, "b", null, "b", null));
    assertFalse(PushDeliveryGuard.accepts("admin", true, true, true, "b", "k", "c", "k"));
    assertFalse(PushDeliveryGuard.accepts("admin", true, true, true, "b", "k", "b", "j"));
  }

  @Test public void newTokenIsStoredAndSentForActiveAllowedRolesWithTheSiteCookie() throws Exception {
    // Admin is detached first, so only the user role should appear in the upload.
    NativePush.detach(app, "admin", false);
    // Loads the test keystore so the local HTTPS server can present a certificate.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream("src/test/resources/ralnolio.p12"), "changeit".toCharArray());
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    // Listens on loopback at the default HTTPS port; the test expects the service's upload to
    // arrive here.
    HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    site.setHttpsConfigurator(new HttpsConfigurator(tls));
    List<String> received = new ArrayList<>();
    site.createContext("/", exchange -> {
      // Records method and URI, cookie, content type and body on separate lines; the body goes
      // last because it may contain newlines, which is why the split below stops at 4 parts.
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
          + exchange.getRequestHeaders().getFirst("Cookie") + "\n" + exchange.getRequestHeaders().getFirst("Content-Type")
          + "\n" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
      // A 204 status with length -1 sends no response body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    site.start();
    try {
      // With no site cookie yet, the new token is not uploaded, as the count of 0 shows.
      service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
      assertEquals(0, received.size());
      CookieManager.getInstance().setCookie("https://ralnolio.com", "session=s1");
      service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
    } finally {
      // Stopped in finally so a failed assertion does not leave the port bound for later tests.
      site.stop(0);
    }
    // The later token replaces the earlier one in the preferences.
    assertEquals("token-2", NativePush.prefs(app).getString("token", null));
    assertEquals(1, received.size());
    String[] request = received.get(0).split("\n", 4);
    assertEquals("POST /.netlify/functions/nativeDevicePush", request[0]);
    assertEquals("session=s1", request[1]);
    assertEquals("application/json", request[2]);
    JSONObject body = new JSONObject(request[3]);
    String binding = NativePush.prefs(app).getString("user_binding", "");
    assertEquals("user", body.getString("role"));
    assertEquals("subscribe", body.getString("action"));
    assertEquals(NativePush.installation(app), body.getString("installation_id"));
    assertEquals(binding, body.getString("binding_id"));
    // The previous binding equals the current one, because the role keeps its binding across a
    // token change.
    assertEquals(binding, body.getString("previous_binding_id"));
    assertEquals(KEY, body.getString("account_key"));
    assertEquals("token-2", body.getString("token"));
  }
}
