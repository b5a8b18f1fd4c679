/*
 * Robolectric tests for MainActivity, covering the launch entry, WebView setup, URL routing, the
 * offline page, the JavaScript bridge's save, failure and print calls, file upload, downloads,
 * back navigation and cookie flushing. Each test first calls start, which builds and resumes the
 * activity and captures its WebView and that view's shadow in fields the other helpers read. Tests
 * then call the WebView's registered clients and listeners directly instead of loading real pages.
 * Intents the activity starts are taken with next and answered through answer, which feeds
 * onActivityResult, so a test must take an intent before it can answer it.
 */
package com.fenlania.fleetdz;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Kept so a test can move the lifecycle on after setup, as pauseFlushesTheCookies does with
   * pause.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * This field and shadow stay null until start runs, so every helper below needs start to have
   * been called first.
   */
  private WebView web;
  private ShadowWebView shadow;

  // FileProvider caches its roots for good, but each test gets a new data folder.
  @Before
  public void forgetFileProviderRoots() {
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  /**
   * setup drives the activity through create, start and resume; most tests pass a null intent
   * because they do not depend on how the activity was launched.
   */
  private void start(Intent launch) {
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    // Takes the WebView to be the first child of the content frame; the cast fails if the activity
    // puts another view there first.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadow = shadowOf(web);
  }

  private MainActivity.Bridge bridge() {
    // The name must match the one the activity registers with addJavascriptInterface and the one
    // the injected script calls.
    return (MainActivity.Bridge) shadow.getJavascriptInterface("FleetDZApp");
  }

  private Intent next() {
    // Each call removes and returns the oldest started intent, so repeated calls step through them
    // in order and give null once none remain.
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * The shadow delivers the result under the request code the activity used when it started that
   * exact intent.
   */
  private void answer(Intent request, int resultCode, Intent result) {
    shadowOf(activity).receiveResult(request, resultCode, result);
  }

  // Answers the save picker with a document whose bytes land in the returned stream.
  private ByteArrayOutputStream chooseDocument(Intent pick, int resultCode) {
    Uri doc = Uri.parse("content://docs/" + pick.getStringExtra(Intent.EXTRA_TITLE));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
    // The answer is sent even on RESULT_CANCELED, so a test can check that the stream stays empty.
    answer(pick, resultCode, new Intent().setData(doc));
    return out;
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only getUrl and boolean methods such as isForMainFrame can be used, because every other
    // method returns the boxed mainFrame flag.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] { WebResourceRequest.class },
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
    // createIntent returns null, so these tests pass only if the activity builds its picker from
    // the mode and accept types.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  private void assertToast(int resId) {
    assertEquals(activity.getString(resId), ShadowToast.getTextOfLatestToast());
  }

  // Job 1: the launcher opens the portal in a WebView set up for the web app.
  @Test
  public void start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.fenlania.fleetdz");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    start(launch);

    assertEquals(MainActivity.APP_URL, shadow.getLastLoadedUrl());
    WebSettings s = web.getSettings();
    assertTrue(s.getJavaScriptEnabled());
    assertTrue(s.getDomStorageEnabled());
    // The suffix is added to the default user agent rather than replacing it, so the page can
    // still see the browser's own string.
    assertTrue(s.getUserAgentString().endsWith(" FleetDZApp"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertNotNull(bridge());

    ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
    assertEquals("FleetDZ", info.loadLabel(activity.getPackageManager()).toString());
    assertNotNull(activity.getDrawable(info.applicationInfo.icon));
    assertEquals(R.style.AppTheme, info.getThemeResource());
    TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowActionBar });
    // A false windowActionBar means the theme shows no action bar above the WebView.
    assertFalse(a.getBoolean(0, true));
  }

  @Test
  public void bridgeScriptIsEvaluatedOnPageFinished() {
    start(null);
    // Calling onPageFinished directly stands in for a finished page load.
    shadow.getWebViewClient().onPageFinished(web, MainActivity.APP_URL);
    assertTrue(shadow.getLastEvaluatedJavascript().contains("FleetDZApp.save("));
  }

  @Test
  public void onlyTheAppsHttpsHostStaysInTheWebView() {
    start(null);
    WebViewClient client = shadow.getWebViewClient();
    // A false return keeps the load in the WebView, and the null from next shows no outside app
    // was started.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/trips", true)));
    assertNull(next());
    // A subdomain, plain http and a non-web scheme all leave the WebView, each as an ACTION_VIEW
    // with the URL unchanged.
    for (String url : new String[] { "https://m.portal.example/", "http://portal.example/", "mailto:a@portal.example" }) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      Intent view = next();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
    // No app takes it: nothing happens.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, request("geo:0,0", true)));
  }

  @Test
  public void mainFrameErrorShowsTheOfflinePage() {
    start(null);
    // A failed image on the page is a subresource, so it must not replace the page with the
    // offline HTML.
    shadow.getWebViewClient().onReceivedError(web, request(MainActivity.APP_URL + "logo.png", false), null);
    assertNull(shadow.getLastLoadDataWithBaseURL());
    shadow.getWebViewClient().onReceivedError(web, request(MainActivity.APP_URL, true), null);
    String html = shadow.getLastLoadDataWithBaseURL().data;
    assertEquals(activity.getString(R.string.offline_html), html);
    assertTrue(html.startsWith("<!DOCTYPE html><html lang=\"fr\">"));
  }

  @Test
  public void saveWritesTheBytesToTheChosenDocument() {
    start(null);
    // A name with no dot gets its extension from the MIME type, so "export" with application/pdf
    // becomes "export.pdf".
    bridge().save("export", "application/pdf", "aGk=");
    Intent pick = next();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    assertEquals("application/pdf", pick.getType());
    assertEquals("export.pdf", pick.getStringExtra(Intent.EXTRA_TITLE));

    assertEquals("hi", chooseDocument(pick, RESULT_OK).toString());
    assertToast(R.string.download_saved);
  }

  @Test
  public void saveKeepsDottedNamesAndReportsFailures() {
    start(null);
    // Parameters after the semicolon are dropped from the picker type, and a dotted name such as
    // "trips.v2" is kept without ".csv" added.
    bridge().save("trips.v2", "text/csv; charset=utf-8", "aGk=");
    Intent pick = next();
    assertEquals("text/csv", pick.getType());
    assertEquals("trips.v2", pick.getStringExtra(Intent.EXTRA_TITLE));

    // Cancelled: nothing written, no toast.
    assertEquals(0, chooseDocument(pick, RESULT_CANCELED).size());
    assertEquals(0, ShadowToast.shownToastCount());

    // No provider behind the chosen document: the write fails.
    bridge().save("a", "text/plain", "aGk=");
    // No stream is registered for this URI, so opening it fails and the failure toast is shown.
    answer(next(), RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/a")));
    assertToast(R.string.download_failed);

    // No app to pick a place.
    ShadowToast.reset();
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge().save("a", "text/plain", "aGk=");
    assertToast(R.string.download_failed);
  }

  @Test
  public void failedDownloadShowsTheToast() {
    start(null);
    bridge().failed();
    assertToast(R.string.download_failed);
  }

  @Test
  public void printReachesThePrintManager() {
    start(null);
    bridge().print();
    // Robolectric has no print service, so PrintManager logs that it is missing and returns.
    assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
  }

  @Test
  public void uploadOpensAChooserAndAnswersThePage() {
    start(null);
    List<Uri[]> answers = new ArrayList<>();
    // True tells the WebView the activity has taken the callback and will answer it.
    assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, answers::add, params(MODE_OPEN, "image/*")));
    Intent chooser = next();
    assertEquals(activity.getString(R.string.choose_file), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertArrayEquals(new String[] { "image/*" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

    Uri file = Uri.parse("content://docs/a.jpg");
    answer(chooser, RESULT_OK, new Intent().setData(file));
    // With a single file, the URI comes from the result's getData.
    assertArrayEquals(new Uri[] { file }, answers.get(0));
  }

  @Test
  public void uploadFiltersTypesAndTakesSeveralFiles() {
    start(null);
    List<Uri[]> answers = new ArrayList<>();
    shadow.getWebChromeClient().onShowFileChooser(web, answers::add,
      params(MODE_OPEN_MULTIPLE, ".pdf, .PDF", ".nosuchext", "text/csv"));
    Intent chooser = next();
    Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[] { "application/pdf", "text/csv" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // No accepted type is an image, so no camera intent is offered.
    assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

    // Several files come as ClipData, read before getData().
    Uri a = Uri.parse("content://docs/a.pdf"), b = Uri.parse("content://docs/b.csv");
    ClipData clip = ClipData.newRawUri("", a);
    clip.addItem(new ClipData.Item(b));
    // The data is also set to a, so code that read only getData would give [a] and fail this
    // check.
    Intent result = new Intent().setData(a);
    result.setClipData(clip);
    answer(chooser, RESULT_OK, result);
    assertArrayEquals(new Uri[] { a, b }, answers.get(0));
  }

  @Test
  public void uploadOffersTheCameraAndAnswersEachRequestOnce() {
    start(null);
    WebChromeClient chrome = shadow.getWebChromeClient();
    List<Uri[]> first = new ArrayList<>(), answers = new ArrayList<>();
    // The first request has no accept types, and the second replaces it before any answer.
    chrome.onShowFileChooser(web, first::add, params(MODE_OPEN));
    chrome.onShowFileChooser(web, answers::add, params(MODE_OPEN, ".jpg"));
    // The pending request is answered null when a new one comes.
    assertEquals(1, first.size());
    assertNull(first.get(0));

    Intent chooser = next();
    // The ".jpg" filter is an image type, so the chooser offers the camera as its first initial
    // intent.
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.fenlania.fleetdz.files", photo.getAuthority());
    // A successful result with no data means the user took a photo, so the page gets the
    // FileProvider URI prepared for the capture.
    answer(chooser, RESULT_OK, null);
    assertArrayEquals(new Uri[] { photo }, answers.get(0));

    // Cancelled: the page gets null.
    chrome.onShowFileChooser(web, answers::add, params(MODE_OPEN, "image/png"));
    // The page's callback is still called exactly once, with null, so a later request is not
    // blocked.
    answer(next(), RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));

    // No camera this time, so no photo from the last request either.
    chrome.onShowFileChooser(web, answers::add, params(MODE_OPEN, "text/csv"));
    // The earlier photo URI must not carry over, so an empty success for a non-image request gives
    // null.
    answer(next(), RESULT_OK, null);
    assertNull(answers.get(2));
  }

  @Test
  public void otherDownloadsGoToAnotherApp() {
    start(null);
    String url = "https://portal.example/files/a.zip";
    // The arguments are URL, user agent, content disposition, MIME type and a content length of 3
    // bytes.
    shadow.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/zip", 3);
    Intent view = next();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  @Test
  public void backGoesBackInTheWebViewThenLeaves() {
    start(null);
    shadow.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadow.setCanGoBack(false);
    activity.onBackPressed();
    // The count stays at 1, so with no history back finishes the activity instead of calling
    // goBack again.
    assertEquals(1, shadow.getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseFlushesTheCookies() {
    boolean[] flushed = { false };
    // Replaced before start, so the CookieManager instance the activity gets is this one, whose
    // flush records the call.
    ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
      @Override public void flush() { flushed[0] = true; }
    });
    start(null);
    controller.pause();
    assertTrue(flushed[0]);
  }
}
