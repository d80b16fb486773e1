// Stand-in for the bilibili game SDK's H5 cashier: the Activity an app's WeChat pay entry extends.
package com.gsc.cashier_h5;

import android.app.Activity;

public class BaseWXEntryActivity extends Activity {
}
