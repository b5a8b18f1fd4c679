package com.fenlania.fleetdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView web;
  private ShadowWebView shadow;

  private void start(Intent launch) {
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    shadow = shadowOf(web);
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
    assertTrue(s.getUserAgentString().endsWith(" FleetDZApp"));
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertTrue(shadow.getJavascriptInterface("FleetDZApp") instanceof MainActivity.Bridge);

    ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
    assertEquals("FleetDZ", info.loadLabel(activity.getPackageManager()).toString());
    assertNotNull(activity.getDrawable(info.applicationInfo.icon));
    assertEquals(R.style.AppTheme, info.getThemeResource());
    TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowActionBar });
    assertFalse(a.getBoolean(0, true));
  }
}
