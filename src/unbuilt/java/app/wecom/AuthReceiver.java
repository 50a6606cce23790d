/*
 * Stands in for the WeCom SDK's own broadcast receiver and is installed by WeComManager.getApi.
 * Each broadcast first goes to handleIntent and is then parsed as a deeplink. If parsing yields a
 * result, the SDK's stored callback entry for the wwtr parameter is removed and the result goes to
 * the manager's AuthCallback. Otherwise the broadcast is forwarded unchanged to the original
 * receiver.
 */
package app.wecom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.trace.FileUtils;

import com.tencent.wework.api.IWWAPI;

import java.lang.reflect.Field;
import java.util.Map;

public final class AuthReceiver extends BroadcastReceiver {
  public final WeComManager manager;
  public final IWWAPI api;
  public final BroadcastReceiver fallbackReceiver;

  public AuthReceiver(WeComManager manager, IWWAPI api, BroadcastReceiver fallbackReceiver) {
    this.manager = manager;
    this.api = api;
    this.fallbackReceiver = fallbackReceiver;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    FileUtils codeResult;
    final WeComManager weComManager = this.manager;
    try {
      WeComManager.handleIntent(weComManager, intent);
      Uri dataUri = intent == null ? null : intent.getData();
      codeResult = FileUtils.parseDeeplink(dataUri);
    } catch (Throwable ignored) {
      codeResult = null;
    }
    if (codeResult != null) {
      FileUtils result = codeResult;
      String string = null;
      IWWAPI iWWAPI = this.api;
      if (intent != null) {
        Uri dataObj = intent.getData();
        if (dataObj != null) {
          string = dataObj.getQueryParameter("wwtr");
        }
      }
      if (string != null && string.length() != 0) {
        // Remove the SDK's stored callback keyed by the "wwtr" parameter.
        try {
          Class<?> clazz = iWWAPI.getClass();
          Field callbacksField = null;
          // The search walks up the class hierarchy because the field may be declared on a
          // superclass of the concrete SDK class.
          while (clazz != null) {
            try {
              callbacksField = clazz.getDeclaredField("callbacks");
              callbacksField.setAccessible(true);
              break;
            } catch (NoSuchFieldException ignored) {}
            clazz = clazz.getSuperclass();
          }
          if (callbacksField != null) {
            Map map = null;
            Object callbacks = callbacksField.get(iWWAPI);
            if (callbacks instanceof Map
                && (!(callbacks instanceof i4.a_2) || callbacks instanceof i4.b_2)) {
              map = (Map) callbacks;
            }
            if (map != null) {
              map.remove(string);
            }
          }
        } catch (Throwable ignored) {}
      }
      AuthCallback authCallback = weComManager.callback;
      if (authCallback != null) {
        authCallback.dispatch(result);
      }
    } else {
      // Broadcasts that do not parse as an auth deeplink keep flowing to the SDK's original
      // receiver.
      this.fallbackReceiver.onReceive(context, intent);
    }
  }
}
