/*
 * Hosts the web app in a full-screen WebView and adds the native features it calls for: printing,
 * saving files the page produces, file upload with an optional camera capture, and sending links
 * outside the app's host to other apps. After each page load, the injected script routes
 * window.print() and download link clicks to the Bridge, which runs on a JavaScript thread and
 * posts its work to the UI thread. Uploads and saves each start a system activity whose result
 * returns through onActivityResult. Fields hold each request's state between the start call and
 * the result.
 */
package com.fenlania.fleetdz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-screen WebView shell around the web app. Adds the native parts a plain WebView lacks:
 * printing, file picking (with camera) and saving downloaded files.
 */
public class MainActivity extends Activity {
  /**
   * The host is compared exactly, so subdomains and plain http on this host open outside the
   * WebView.
   */
  static final String APP_HOST = "portal.example";
  static final String APP_URL = "https://" + APP_HOST + "/";

  // Injected into every page: routes window.print() and blob:/API downloads to the Bridge.
  private static final String BRIDGE_JS = "(function () {\n  if (window.__fleetdzApp) return;\n  window.__fleetdzApp = true;\n  window.print = function () { FleetDZApp.print(); };\n  // The app's CSP (connect-src 'self') forbids fetch() on blob: URLs, so keep the Blob behind each one.\n  var blobs = {}, create = URL.createObjectURL, revoke = URL.revokeObjectURL;\n  URL.createObjectURL = function (o) { var u = create.call(URL, o); if (o instanceof Blob) blobs[u] = o; return u; };\n  URL.revokeObjectURL = function (u) { delete blobs[u]; return revoke.call(URL, u); };\n  function save(b, name) {\n    var r = new FileReader();\n    r.onload = function () { FleetDZApp.save(name, b.type || 'application/octet-stream', String(r.result).split(',')[1] || ''); };\n    r.readAsDataURL(b);\n  }\n  document.addEventListener('click', function (e) {\n    var a = e.target.closest && e.target.closest('a[href]');\n    if (!a) return;\n    var u = new URL(a.href, location.href);\n    if (u.protocol === 'blob:') {\n      if (!blobs[a.href]) return;\n      e.preventDefault();\n      save(blobs[a.href], a.getAttribute('download') || 'export');\n      return;\n    }\n    if (u.origin !== location.origin || !/^\\/(api|uploads)\\//.test(u.pathname)) return;\n    e.preventDefault();\n    fetch(a.href, { credentials: 'same-origin' }).then(function (res) {\n      if (!res.ok) throw new Error(res.status);\n      var m = /filename\\*?=(?:UTF-8'')?\"?([^\";]+)/i.exec(res.headers.get('content-disposition') || '');\n      var name = a.getAttribute('download') || (m && decodeURIComponent(m[1])) || u.pathname.split('/').pop() || 'fichier';\n      return res.blob().then(function (b) { save(b, name); });\n    }).catch(function () { FleetDZApp.failed(); });\n  }, true);\n})();\n";

  /**
   * These codes tell onActivityResult whether a result belongs to the upload chooser or to the
   * save dialog.
   */
  private static final int REQ_FILE = 1;
  private static final int REQ_SAVE = 2;

  private WebView web;
  /**
   * This is the WebView's pending upload callback; it must receive exactly one value, which may be
   * null, before WebView shows another chooser.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * The file the camera should write to; it is null when the camera was not offered for the
   * current chooser.
   */
  private Uri cameraUri;
  /**
   * These bytes wait here from Bridge.save until the user has chosen where to write them.
   */
  private byte[] pendingSave;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inspect the app from Chrome's chrome://inspect while debugging, debug builds only
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);

    web = new WebView(this);
    setContentView(web);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // "FleetDZApp" lets the web app detect the shell.
    s.setUserAgentString(s.getUserAgentString() + " FleetDZApp");
    // Session cookies keep the user logged in across page loads; onPause flushes them to storage.
    CookieManager.getInstance().setAcceptCookie(true);

    web.addJavascriptInterface(new Bridge(), "FleetDZApp");
    web.setWebViewClient(new AppClient());
    web.setWebChromeClient(new ChromeClient());
    // Downloads that the injected script does not handle go to whichever external app can open the
    // URL.
    web.setDownloadListener((url, agent, disposition, mime, length) -> openExternal(Uri.parse(url)));

    web.loadUrl(APP_URL);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Flushing persists cookies in case the process is killed while in the background.
    CookieManager.getInstance().flush();
  }

  @Override
  public void onBackPressed() {
    // Back steps through the page history first and leaves the activity only when there is no page
    // to return to.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  private void openExternal(Uri uri) {
    try {
      // If no app can handle the URI, the exception is swallowed and nothing happens.
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException ignored) {
    }
  }

  private void toast(int resId) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
  }

  // JavaScript bridge, called by the script injected in onPageFinished

  public class Bridge {
    @JavascriptInterface
    public void print() {
      // JavaScript interface methods run off the UI thread, but WebView and the print adapter must
      // be used on it.
      runOnUiThread(() -> {
        PrintManager pm = getSystemService(PrintManager.class);
        pm.print("FleetDZ", web.createPrintDocumentAdapter("FleetDZ"), null);
      });
    }

    // Receives a file read by the injected script and asks the user where to save it.
    @JavascriptInterface
    public void save(String filename, String mime, String base64) {
      // The script sends only the part after the comma of a data URL, so this is raw base64; an
      // empty string decodes to an empty array.
      byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
      // This drops parameters, so "text/csv; charset=utf-8" becomes "text/csv".
      String baseMime = mime.split(";")[0].trim();
      String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(baseMime);
      // If the name has no dot, an extension is added, so "export" with text/csv becomes
      // "export.csv" when MimeTypeMap knows that type; "report.pdf" and "v1.2" are kept as they
      // are.
      String finalName = !filename.contains(".") && extension != null ? filename + "." + extension : filename;
      runOnUiThread(() -> {
        // The field is set on the UI thread, the same thread that reads it in onActivityResult.
        pendingSave = bytes;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(baseMime)
          .putExtra(Intent.EXTRA_TITLE, finalName);
        try {
          startActivityForResult(i, REQ_SAVE);
        } catch (ActivityNotFoundException e) {
          // If no app can save documents, the bytes are dropped at once so that a later result
          // cannot write them.
          pendingSave = null;
          toast(R.string.download_failed);
        }
      });
    }

    @JavascriptInterface
    public void failed() {
      runOnUiThread(() -> toast(R.string.download_failed));
    }
  }

  private class AppClient extends WebViewClient {
    // Only the app's own https host stays in the WebView; anything else opens externally.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Returning false lets the WebView load the URL itself; returning true means the link was
      // sent to another app.
      if ("https".equals(uri.getScheme()) && APP_HOST.equals(uri.getHost())) return false;
      openExternal(uri);
      return true;
    }

    // Injected after every page load; the script guards against running twice.
    @Override
    public void onPageFinished(WebView view, String url) {
      view.evaluateJavascript(BRIDGE_JS, null);
    }

    // Same friendly screen whatever the reason (no internet, DNS, the site itself is down...):
    // no raw ERR_NAME_NOT_RESOLVED/ERR_INTERNET_DISCONNECTED exposed to the user either way.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Only a main-frame failure replaces the page, so a failed image or script leaves the
      // current page on screen.
      if (request.isForMainFrame()) view.loadDataWithBaseURL(null, getString(R.string.offline_html), "text/html", "utf-8", null);
    }
  }

  // File upload: needs a native picker

  private class ChromeClient extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> callback, FileChooserParams params) {
      // WebView expects the previous request to be answered, and null cancels it.
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = callback;

      List<String> mimeTypes = new ArrayList<>();
      for (String raw : params.getAcceptTypes()) {
        for (String part : raw.split(",")) {
          String type = part.trim().toLowerCase();
          if (type.startsWith(".")) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
          if (type != null && type.contains("/") && !mimeTypes.contains(type)) mimeTypes.add(type);
        }
      }

      Intent picker = new Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*");
      if (!mimeTypes.isEmpty()) picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
      if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

      // When images may be accepted, also offer the camera directly in the chooser.
      Intent chooser = Intent.createChooser(picker, getString(R.string.choose_file));
      // An empty accept list means any file is allowed, and a photo counts as one.
      boolean mightBePhoto = mimeTypes.isEmpty();
      for (String type : mimeTypes) mightBePhoto |= type.startsWith("image/");
      // The URI is cleared so that a camera file from an earlier chooser can never be returned.
      cameraUri = null;
      if (mightBePhoto) {
        File dir = new File(getCacheDir(), "camera");
        dir.mkdirs();
        // The authority must match the app's FileProvider setup, and the time-based name gives
        // each capture its own file.
        cameraUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files",
          new File(dir, "photo-" + System.currentTimeMillis() + ".jpg"));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
          .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData lets the URI permission grant reach the camera app.
        camera.setClipData(ClipData.newRawUri("", cameraUri));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
      }

      try {
        startActivityForResult(chooser, REQ_FILE);
      } catch (ActivityNotFoundException e) {
        // Returning false tells WebView that no chooser opened, so the callback must not be kept.
        fileCallback = null;
        return false;
      }
      return true;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQ_FILE && fileCallback != null) {
      Uri[] result = null;
      if (resultCode == Activity.RESULT_OK) {
        // A multiple selection arrives as ClipData and a single one as getData; the camera, when
        // given EXTRA_OUTPUT, usually returns no data, so cameraUri is the fallback.
        if (data != null && data.getClipData() != null) {
          ClipData clip = data.getClipData();
          result = new Uri[clip.getItemCount()];
          for (int i = 0; i < result.length; i++) result[i] = clip.getItemAt(i).getUri();
        } else if (data != null && data.getData() != null) {
          result = new Uri[] { data.getData() };
        } else if (cameraUri != null) {
          result = new Uri[] { cameraUri };
        }
      }
      // A cancel gives null, which WebView treats as no file chosen.
      fileCallback.onReceiveValue(result);
      fileCallback = null;
      return;
    }

    if (requestCode == REQ_SAVE && pendingSave != null) {
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
        // If openOutputStream returns null, os.write throws, and the catch shows the failure
        // toast.
        try (OutputStream os = getContentResolver().openOutputStream(data.getData())) {
          os.write(pendingSave);
          toast(R.string.download_saved);
        } catch (Exception e) {
          toast(R.string.download_failed);
        }
      }
      // Cleared whatever the outcome, including a cancelled dialog.
      pendingSave = null;
    }
  }
}
