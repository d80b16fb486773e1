// Stand-in for Umeng's WeChat callback activity: the Activity an app's WXEntryActivity extends.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public abstract class WXCallbackActivity extends Activity {
}
