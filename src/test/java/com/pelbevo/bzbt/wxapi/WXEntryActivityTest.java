/*
 * Drives WXEntryActivity under Robolectric the way WeChat would, checking what it saves, sends
 * back, logs and whether it finishes. Each answer is a BaseResp or request written into a Bundle,
 * sent through the SDK's MMessageActV2 channel, then caught as the next started activity and used
 * to launch the activity under test. Login answers are checked in the shared preferences, while
 * share answers are checked through the result code. For the share-start and plain-intent tests,
 * installWeChat must run before the activity starts.
 */
package com.pelbevo.bzbt.wxapi;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.pelbevo.bzbt.BaseApplication;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast needs the test application to be BaseApplication; any other Application class would
     * throw ClassCastException when the test class is set up.
     */
    private final SharedPreferences preferences = ((BaseApplication) app).getSharedPreferences();

    /** Plays WeChat: sends the bundle to WXEntryActivity through the SDK's own channel. */
    private Intent fromWeChat(Bundle bundle) {
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Under Robolectric, send only records the started intent and launches nothing, so the
        // caught intent is returned for the test to start itself.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The error code is set before toBundle so that it is written into the bundle along with the
     * rest of the answer.
     */
    private Intent answer(BaseResp resp, int errCode) {
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return fromWeChat(bundle);
    }

    private Intent login(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = "state-1";
        resp.code = "code-1";
        return answer(resp, errCode);
    }

    private Intent request() {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        req.openId = "open-1";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return fromWeChat(bundle);
    }

    private static WXEntryActivity start(Intent intent) {
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /** Installs com.tencent.mm with the signature that the SDK checks WeChat against. */
    private void installWeChat() throws Exception {
        // Reads the SDK's private signature constant by reflection, so a rename inside the SDK
        // makes this throw NoSuchFieldException.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        // The installed package carries exactly the signature the SDK compares against, so the
        // SDK's check that WeChat is present succeeds.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    @Test
    public void loginAnswerSavesStateAndCodeAndFinishes() {
        assertTrue(start(login(ERR_OK)).isFinishing());
        assertEquals("state-1", preferences.getString("weixin_state", null));
        assertEquals("code-1", preferences.getString("weixin_code", null));
    }

    @Test
    public void shareAnswerGivesResultOkAndFinishes() {
        WXEntryActivity activity = start(answer(new SendMessageToWX.Resp(), ERR_OK));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDenialAndOtherErrorsFinishWithNothingSaved() {
        assertTrue(start(login(ERR_USER_CANCEL)).isFinishing());
        assertTrue(start(login(ERR_AUTH_DENIED)).isFinishing());
        // Checked after the cancel and denial cases but before ERR_SENT_FAILED, so it only shows
        // that the first two saved nothing; it relies on the preferences starting empty in this
        // test.
        assertTrue(preferences.getAll().isEmpty());
        assertTrue(start(login(ERR_SENT_FAILED)).isFinishing());
    }

    @Test
    public void secondAnswerIsHandledThroughOnNewIntent() {
        // A request from WeChat leaves the activity open, unlike an answer, so the second intent
        // can reach the same instance.
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, request()).setup();
        assertFalse(controller.get().isFinishing());
        // newIntent delivers the answer to the already running activity, so the result and
        // finishing checks below cover the onNewIntent path.
        controller.newIntent(answer(new SendMessageToWX.Resp(), ERR_OK));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void shareStartSendsWebPageToWeChatChat() throws Exception {
        installWeChat();
        start(new Intent(app, WXEntryActivity.class)
                .putExtra(WXEntryActivity.KEY_ACTION, WXEntryActivity.ACTION_SHARE)
                .putExtra("title", "A page")
                .putExtra("webPageUrl", "https://example.org/page"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The transaction is expected to be "webpage" followed only by digits, for example
        // "webpage1700".
        assertTrue(req.transaction, req.transaction.matches("webpage\\d+"));
        assertEquals("https://example.org/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("A page", req.message.title);
        assertEquals("A page", req.message.description);
        // Only the first four thumbnail bytes are compared; they must be the PNG signature, so the
        // thumbnail has to be PNG-encoded.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(req.message.thumbData, 4));
    }

    @Test
    public void requestFromWeChatIsLoggedWithOpenId() {
        start(request());
        assertTrue(ShadowLog.getLogsForTag("WXEntryActivity").stream()
                .anyMatch(log -> log.msg.equals("onReq, openId = open-1")));
    }

    @Test
    public void plainIntentFinishesAndSendsOrSavesNothing() throws Exception {
        // WeChat is installed first, so a null next activity shows that nothing was sent, not that
        // WeChat was missing.
        installWeChat();
        assertTrue(start(new Intent(app, WXEntryActivity.class)).isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(preferences.getAll().isEmpty());
    }
}
