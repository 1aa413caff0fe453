/*
 * Serves as the WeChat SDK callback screen. It registers the app with the SDK and hands the
 * launching intent to the SDK, which reports back through onReq and onResp. If the intent carries
 * the share action, it also builds a webpage message and sends it to a WeChat chat. A successful
 * login response stores its state and code in the application's shared preferences, a successful
 * send sets RESULT_OK, and every response closes the activity.
 */
package com.pelbevo.bzbt.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.weixin.callback.WXCallbackActivity;
import com.pelbevo.bzbt.BaseApplication;
import com.pelbevo.bzbt.R;

import java.io.ByteArrayOutputStream;

public class WXEntryActivity extends WXCallbackActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    /**
     * Intent extra read by handleIntent: ACTION_SHARE starts a share, while a missing or other
     * value falls back to ACTION_UNKNOWN and nothing happens.
     */
    public static final String KEY_ACTION = "action";
    public static final int ACTION_UNKNOWN = -1;
    public static final int ACTION_SHARE = 1;


    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "WXEntryActivity onCreate");

        // 通过WXAPIFactory工厂，获取IWXAPI的实例, 注册到微信
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        final Intent intent = getIntent();
        // finish() does not return from onCreate, so handleIntent below still runs even when the
        // SDK rejects the intent.
        if (!api.handleIntent(intent, this)) {
            Log.d(TAG, "onCreate api handleIntent return false.");
            finish();
        }

        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // With no extra present, the default ACTION_UNKNOWN lands in the default branch.
        int action = intent.getIntExtra(KEY_ACTION, ACTION_UNKNOWN);
        switch (action) {
            case ACTION_SHARE: {
                String title = intent.getStringExtra("title");
                String webPageUrl = intent.getStringExtra("webPageUrl");
                share(title, webPageUrl);
                break;
            }
            default:
                break;
        }
    }

    private void share(String title, String webPageUrl) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webPageUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = title;
        // The launcher icon serves as the message thumbnail. PNG is lossless, so the quality value
        // 100 is ignored.
        Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        originBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession; // 0为聊天界面 1为朋友圈

        api.sendReq(req);

    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, giving "webpage" followed by
        // digits. A null type yields just the digits.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the new one; otherwise the SDK would be
        // handed the original intent again. The share action is not re-run here.
        setIntent(intent);
        if (!api.handleIntent(getIntent(), this)) {
            Log.d(TAG, "onNewIntent api handleIntent return false.");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "onReq, openId = " + baseReq.openId);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "onResp, type = " + baseResp.getType() + ", errCode = " + baseResp.errCode);

        // Only ERR_OK is examined further. Cancel, denial and every other code just close the
        // activity without setting a result.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        // The COMMAND_SENDAUTH case above is what makes this cast valid.
                        SendAuth.Resp auth = (SendAuth.Resp) baseResp;
                        Log.i(TAG, "resp.state = " + auth.state);
                        // 保存state和code
                        {
                            BaseApplication me = (BaseApplication) getApplication();
                            SharedPreferences sp = me.getSharedPreferences();
                            SharedPreferences.Editor editor = sp.edit();
                            // Stored under "weixin_state" and "weixin_code". apply() writes in the
                            // background, so a reader right after this may briefly see the old
                            // values.
                            editor.putString("weixin_state", auth.state);
                            editor.putString("weixin_code", auth.code);
                            editor.apply();
                        }

                        break;

                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        // Set only for a successful send; failed or cancelled sends leave the
                        // default result.
                        setResult(RESULT_OK);
                        break;

                    default:
                        break;
                }

                // Runs for every successful response type, including ones with no handling.
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                finish();
                break;
        }
    }
}
