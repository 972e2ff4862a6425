/*
 * Exercises the page-to-app push bridge with lenient JSON requests carrying an id, a role and an
 * action. Replies arrive as JSON with the same id, an ok flag, and either data or an error
 * message. WebViewFeature and WebViewCompat are mocked statically before launch and closed after
 * each test. Some actions answer only after a permission dialog or Firebase work, so call() keeps
 * idling the main looper until a reply appears. NativePush state is read or set up directly where
 * a test needs it without going through the bridge.
 */
package com.ralnolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

/**
 * The tests stand in for the WebView host, which Robolectric lacks: they make the message
 * listener feature supported, take the listener that PushBridge registers, and post the page's
 * messages to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
  /**
   * Two distinct account keys; switching to OTHER_KEY shows that a key change replaces the role's
   * binding.
   */
  private static final String KEY = "ab".repeat(32), OTHER_KEY = "cd".repeat(32);
  private MockedStatic<WebViewFeature> feature;
  private MockedStatic<WebViewCompat> compat;
  private MainActivity activity;
  private WebView web;
  private WebViewCompat.WebMessageListener listener;
  /**
   * Every message posted through this proxy is parsed and appended to replies by the doAnswer in
   * setup.
   */
  private final JavaScriptReplyProxy reply = mock(JavaScriptReplyProxy.class);
  private final List<JSONObject> replies = new ArrayList<>();

  @Before public void start() throws Exception {
    feature = mockStatic(WebViewFeature.class);
    // Stubbed before launch so the activity sees the listener feature as supported when it sets up
    // the bridge.
    feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)).thenReturn(true);
    compat = mockStatic(WebViewCompat.class);
    activity = StartApp.launch(null).get();
    web = StartApp.web(activity);
    ArgumentCaptor<WebViewCompat.WebMessageListener> registered = ArgumentCaptor.forClass(WebViewCompat.WebMessageListener.class);
    // Checks registration under the bridge name for the site origin alone, and captures the
    // listener.
    compat.verify(() -> WebViewCompat.addWebMessageListener(eq(web), eq("RalnoLioNativePush"),
        eq(Collections.singleton("https://ralnolio.com")), registered.capture()));
    listener = registered.getValue();
    // Replies are strings, and parsing them here fails the test if one is not valid JSON.
    doAnswer(a -> replies.add(new JSONObject((String) a.getArgument(0)))).when(reply).postMessage(anyString());
  }

  /**
   * Static mocks stay registered on the thread until closed, and without this the next test's
   * mockStatic would throw.
   */
  @After public void stop() { feature.close(); compat.close(); }

  /**
   * Calls the listener as the WebView would, with the sender's origin and whether the message came
   * from the main frame.
   */
  private void post(String origin, boolean mainFrame, String request) {
    listener.onPostMessage(web, new WebMessageCompat(request), Uri.parse(origin), mainFrame, reply);
  }

  private JSONObject last() { return replies.get(replies.size() - 1); }

  /** Posts a request from the site's main frame and waits up to 5 s for its reply. */
  private JSONObject call(String request) throws Exception {
    int before = replies.size();
    post("https://ralnolio.com", true, request);
    // If no reply arrives the result is null, so data() and error() would then throw
    // NullPointerException.
    for (int i = 0; i < 100 && replies.size() == before; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return replies.size() > before ? last() : null;
  }

  private JSONObject data(String request) throws Exception { return call(request).getJSONObject("data"); }

  private String error(String request) throws Exception { return call(request).getString("error"); }

  private void allowNotifications() {
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test public void statusReportsTheRolesState() throws Exception {
    // Before any prepare, the role has an empty binding and key, is not wanted, and reports the
    // permission as "default".
    JSONObject first = call("{id:'s1',role:'user',action:'status'}");
    assertEquals("s1", first.getString("id"));
    assertTrue(first.getBoolean("ok"));
    JSONObject state = first.getJSONObject("data");
    assertEquals("", state.getString("binding_id"));
    assertEquals("", state.getString("account_key"));
    assertFalse(state.getBoolean("wanted"));
    assertEquals("default", state.getString("permission"));
    allowNotifications();
    JSONObject again = data("{id:'s2',role:'admin',action:'status'}");
    // Both roles report the same installation id.
    assertEquals(state.getString("installation_id"), again.getString("installation_id"));
    assertEquals("granted", again.getString("permission"));
  }

  @Test public void permissionAsksAndRepliesAfterTheAnswer() throws Exception {
    String ask = "{id:'p1',role:'user',action:'permission'}";
    // The permission action sends no reply until the dialog is answered, and it asks with request
    // code PushBridge.PERMISSION.
    post("https://ralnolio.com", true, ask);
    assertTrue(replies.isEmpty());
    assertEquals(PushBridge.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
    // A second ask while the dialog is open is rejected at once.
    assertEquals("A notification permission request is already open.", error(ask));
    MainActivityTest.answerPermission(activity, false);
    assertEquals("denied", last().getJSONObject("data").getString("permission"));
    post("https://ralnolio.com", true, ask);
    // Granting in the shadow before answering lets the later permission check see "granted".
    allowNotifications();
    MainActivityTest.answerPermission(activity, true);
    assertEquals("granted", last().getJSONObject("data").getString("permission"));
  }

  @Test public void prepareStoresABindingAndRepliesWithTheTokenThenConfirmActivates() throws Exception {
    String prepare = "{id:'r',role:'user',action:'prepare',account_key:'" + KEY + "'}";
    // prepare fails until notifications are allowed.
    assertEquals("Allow notifications in Android Settings first.", error(prepare));
    allowNotifications();
    // The token that Firebase keeps from an earlier registration, as no FCM server is here.
    new File(activity.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
    // prepare is expected to return exactly this token; the timestamp is set to now.
    activity.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*",
        new JSONObject().put("token", "fcm-token-0123456789abcdef").put("appVersion", "102")
            .put("timestamp", System.currentTimeMillis()).toString()).commit();
    JSONObject prepared = data(prepare);
    assertEquals("fcm-token-0123456789abcdef", prepared.getString("token"));
    assertEquals(KEY, prepared.getString("account_key"));
    String binding = prepared.getString("binding_id");
    // Preparing again with the same key keeps the same binding.
    assertEquals(binding, data(prepare).getString("binding_id"));

    String confirm = "{id:'c',role:'user',action:'confirm',account_key:'" + KEY + "',binding_id:'" + binding + "'}";
    // A confirm with a matching key and binding marks the role wanted and active, and changing
    // either value fails with "Account changed".
    assertTrue(data(confirm).getBoolean("wanted"));
    assertTrue(NativePush.prefs(activity).getBoolean("user_active", false));
    assertEquals("Account changed; try again.", error(confirm.replace(binding, "replaced")));
    assertEquals("Account changed; try again.", error(confirm.replace(KEY, OTHER_KEY)));

    // With the stored token cleared, registration fails. Yet prepare with the new key has already
    // replaced the binding and account and cleared the active flag.
    activity.getSharedPreferences("com.google.android.gms.appid", 0).edit().clear().commit();
    assertEquals("Unable to register with Firebase. Check Google Play services and your connection.",
        error(prepare.replace(KEY, OTHER_KEY)));
    assertNotEquals(binding, NativePush.prefs(activity).getString("user_binding", binding));
    assertEquals(OTHER_KEY, NativePush.prefs(activity).getString("user_account", ""));
    assertFalse(NativePush.prefs(activity).getBoolean("user_active", true));
  }

  @Test public void detachAndDisableClearTheRoleAndItsNotifications() throws Exception {
    // Set up directly through NativePush, then one notification is posted per role, tagged
    // "role:1".
    String binding = NativePush.prepare(activity, "user", KEY);
    NativePush.confirm(activity, "user", KEY, binding);
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    for (String role : new String[]{"user", "admin"})
      notifications.notify(role + ":1", 0, new Notification.Builder(activity, "ralnolio_" + role)
          .setSmallIcon(R.drawable.ic_notification).build());
    JSONObject detached = data("{id:'d',role:'user',action:'detach'}");
    assertEquals(binding, detached.getString("detached_binding_id"));
    assertEquals("", detached.getString("binding_id"));
    assertEquals("", detached.getString("account_key"));
    // Detach clears the binding and key but leaves the role wanted, and it cancels only that
    // role's notification.
    assertTrue(detached.getBoolean("wanted"));
    assertEquals(1, notifications.getActiveNotifications().length);
    assertEquals("admin:1", notifications.getActiveNotifications()[0].getTag());
    binding = NativePush.prepare(activity, "user", KEY);
    // Disable also reports the dropped binding, but it turns wanted off.
    JSONObject disabled = data("{id:'x',role:'user',action:'disable'}");
    assertEquals(binding, disabled.getString("detached_binding_id"));
    assertEquals("", disabled.getString("binding_id"));
    assertFalse(disabled.getBoolean("wanted"));
  }

  @Test public void settingsOpensTheAppsNotificationSettings() throws Exception {
    assertTrue(call("{id:'o',role:'admin',action:'settings'}").getBoolean("ok"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    // The settings intent names this app's package.
    assertEquals("com.ralnolio.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test public void badRequestsFailWithTheirMessageOrGetNoReply() throws Exception {
    // Messages from a sub-frame or from another port get no reply at all.
    post("https://ralnolio.com", false, "{id:'f',role:'user',action:'status'}");
    post("https://ralnolio.com:8443", true, "{id:'f',role:'user',action:'status'}");
    assertTrue(replies.isEmpty());
    // An 81-character id is invalid, yet it is still echoed in the error reply.
    String longId = "i".repeat(81);
    JSONObject tooLong = call("{id:'" + longId + "',role:'user',action:'status'}");
    assertEquals(longId, tooLong.getString("id"));
    assertFalse(tooLong.getBoolean("ok"));
    assertEquals("Invalid request.", tooLong.getString("error"));
    assertEquals("Invalid notification role.", error("{id:'e',role:'Admin',action:'status'}"));
    // An uppercase key is rejected with "Refresh your account" rather than "Account changed".
    assertEquals("Refresh your account and try again.",
        error("{id:'e',role:'user',action:'confirm',account_key:'" + KEY.toUpperCase() + "'}"));
    assertEquals("Unknown notification request.", error("{id:'e',role:'user',action:'remove',account_key:'" + KEY + "'}"));
  }
}
