/*
 * Declares an activity whose behaviour is all inherited from WXCallbackActivity.
 */
package com.welmetia.snake.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
