/*
 * Stand-in for Umeng's share SDK class of this name, which no registry serves: only the Activity
 * base that WXEntryActivity extends. None of Umeng's own work is done here.
 */
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
