/*
 * Owns the WeCom SDK client for MainActivity and the state the auth classes share: the expected
 * state, the registered AuthCallback, and fields for the last code, state and error. getApi
 * creates the client lazily and replaces its internal broadcast receiver with an AuthReceiver that
 * wraps the original. handleIntent reads an incoming intent's URI query parameters and extras into
 * local values and tolerates a missing intent, URI or bundle at each step.
 */
package app.wecom;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;

import com.pelvafen.client.MainActivity;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.WWAPIFactory;

import java.lang.reflect.Field;
import java.util.Set;

public final class WeComManager {
  public final MainActivity activity;
  /**
   * AuthCallback.dispatch compares the returned state with this value; null or empty turns that
   * check off.
   */
  public String state;
  public IWWAPI api;
  public AuthCallback callback;
  public String lastCode, lastState, lastError;

  public WeComManager(MainActivity activity) {
    this.activity = activity;
    // These fields start as empty strings, not null.
    lastCode = "";
    lastState = "";
    lastError = "";
  }

  public static final void handleIntent(WeComManager manager, Intent inIntent) {
    // Each value below is null when its source is missing, so a null intent is accepted.
    Uri inData = inIntent != null ? inIntent.getData() : null;
    BaseBundle inExtras = inIntent != null ? inIntent.getExtras() : null;
    String inScheme = inData != null ? inData.getScheme() : null;
    String inAuthority = inData != null ? inData.getAuthority() : null;
    Set<String> inQpNames = inData != null ? inData.getQueryParameterNames() : null;
    String inQpNamesStr = inQpNames != null ? u3.h_2.r0(inQpNames, null, "[", "]", null, 57) : null;
    String inCodeRaw = inData != null ? inData.getQueryParameter("code") : null;
    String inStateRaw = inData != null ? inData.getQueryParameter("state") : null;
    String inErrcodeRaw = inData != null ? inData.getQueryParameter("errcode") : null;
    String inCancelRaw = inData != null ? inData.getQueryParameter("cancel") : null;
    String inErrorRaw = inData != null ? inData.getQueryParameter("error") : null;
    String inWwtrRaw = inData != null ? inData.getQueryParameter("wwtr") : null;
    Set<String> inExtraKeySet = inExtras != null ? inExtras.keySet() : null;
    String inExtraKeys = inExtraKeySet != null ? u3.h_2.r0(inExtraKeySet, null, "[", "]", null, 57) : null;
    // Integer.MIN_VALUE is the default returned when the integer error extra is absent.
    int inExtraErrCode = inExtras != null ? inExtras.getInt("_wwauthrsp_err", Integer.MIN_VALUE) : Integer.MIN_VALUE;
    String inErrMsg = null;
    // Any error while reading this extra leaves the value null.
    try {
      inErrMsg = inExtras != null ? inExtras.getString("_wwauthrsp_errmsg") : null;
    } catch (Throwable ignored) {}
    String inErrMsgRedacted = inErrMsg != null ? p4.h_2.F0(120, inErrMsg) : null;

    String inErrCandidate = null;
    try {
      inErrCandidate = inExtras != null ? inExtras.getString("_err") : null;
    } catch (Throwable ignored) {}
    String inErrRedacted = inErrCandidate != null ? p4.h_2.F0(120, inErrCandidate) : null;
    // A null or empty _err string counts as blank, and only then is _err read again as an int.
    boolean isErrBlank = (inErrRedacted != null ? inErrRedacted : "").length() == 0;
    int inExtraErrRaw = Integer.MIN_VALUE;
    if (isErrBlank && inExtras != null) {
      try {
        if (inExtras.containsKey("_err")) inExtraErrRaw = inExtras.getInt("_err", Integer.MIN_VALUE);
      } catch (Throwable ignored) {}
    }

    String inCodeExtra = inExtras != null ? inExtras.getString("_wwauthrsp_code") : null;
    String inStateExtra = inExtras != null ? inExtras.getString("_wwauthrsp_state") : null;
  }

  // Takes the first and last four characters of values longer than eight.
  public static void redact(String value) {
    if (value.length() > 8) {
      p4.h_2.F0(4, value);
      int length = value.length();
      // For a 10-character value, substring(6) takes the last four characters; because length is
      // above eight, the min always picks 4.
      value.substring(length - (4 > length ? length : 4));
    }
  }

  public final IWWAPI getApi() {
    IWWAPI cachedApi = api;
    // The client is created on the first call only and cached in api; later calls return it
    // without repeating the reflection.
    if (cachedApi == null) {
      IWWAPI iWWAPI = WWAPIFactory.createWWAPI(activity);
      h4.h_2.b(iWWAPI);
      // Wrap the SDK's internal receiver so auth callbacks pass through AuthReceiver first.
      try {
        Class<?> clazz = iWWAPI.getClass();
        Field reciverField = null;
        while (clazz != null) {
          try {
            // The field named mReciver is looked up from the concrete class upwards, since it may
            // be declared on a superclass.
            reciverField = clazz.getDeclaredField("mReciver");
            reciverField.setAccessible(true);
            break;
          } catch (NoSuchFieldException ignored) {}
          clazz = clazz.getSuperclass();
        }
        Field field = reciverField;
        if (field != null) {
          Object origReceiver = field.get(iWWAPI);
          // Only an existing BroadcastReceiver is replaced. It becomes AuthReceiver's fallback, so
          // broadcasts that are not auth deeplinks still reach it.
          if (origReceiver instanceof BroadcastReceiver) {
            BroadcastReceiver orig = (BroadcastReceiver) origReceiver;
            field.set(iWWAPI, new AuthReceiver(this, iWWAPI, orig));
          }
        }
      } catch (Throwable ignored) {}
      api = iWWAPI;
      cachedApi = iWWAPI;
    }
    return cachedApi;
  }
}
