/*
 * Receives responses from the WeCom SDK event callback, converts them into the auth result types
 * and passes them to the manager's current AuthCallback. An auth response with errCode 0 becomes
 * Success. errCode 1 becomes Cancelled only when an error message is present. Every other code,
 * and every other message type, becomes Failed.
 */
package app.wecom;

import app.trace.FileUtils;

import com.tencent.wework.api.IWWAPIEventHandler;
import com.tencent.wework.api.model.BaseMessage;
import com.tencent.wework.api.model.WWAuthMessage;

public final class AuthEventHandler implements IWWAPIEventHandler {
  public final WeComManager manager;

  public AuthEventHandler(WeComManager manager) {
    this.manager = manager;
  }

  @Override
  public final void handleResp(BaseMessage resp) {
    // If no callback is registered, the result is still built but then dropped.
    AuthCallback authCallback = manager.callback;
    FileUtils result;
    
    if (resp instanceof WWAuthMessage.Resp) {
      WWAuthMessage.Resp authResp = (WWAuthMessage.Resp) resp;
      int authErrCode = authResp.errCode;
      String authCode = authResp.code;
      String authState = authResp.state;
      
      switch (authResp.errCode) {
        case 0:
          String code = authResp.code;
          if (code == null) {
            code = "";
          }
          String state = authResp.state;
          if (state == null) {
            state = "";
          }
          Success success = new Success(code, state);
          result = success;
          break;
        case 1:
          // For example, errCode 1 with an empty errMsg gives Failed("errCode=1 missing WeCom auth
          // payload") instead of a cancellation.
          if (authResp.errMsg == null || authResp.errMsg.length() == 0) {
            result = new Failed("errCode=1 missing WeCom auth payload");
          } else {
            result = Cancelled.INSTANCE;
          }
          break;
        default:
          // For example, errCode -2 with a null errMsg gives the reason "errCode=-2 ", with a
          // trailing space.
          StringBuilder errorReason = new StringBuilder("errCode=").append(authResp.errCode)
              .append(" ");
          String errMsg = authResp.errMsg;
          if (errMsg == null) {
            errMsg = "";
          }
          result = new Failed(errorReason.append(errMsg).toString());
          break;
      }
    } else {
      result = (new Failed("unexpected WeCom response"));
    }
    if (authCallback != null) {
      authCallback.dispatch(result);
    }
  }
}
