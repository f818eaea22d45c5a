/*
 * Stand-in for the publisher's account, payment, user-centre and feedback SDK, a sign-in and billing
 * service that is not rebuilt here. It logs every call with its arguments. Payment answers unpaid,
 * and the price query fails, as there is no store, unless a test's own call has set prices.
 */
package com.dropbox.mfsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MFSdk {
    private static final String TAG = "MFSdk";
    private static MFSdk instance = new MFSdk();
    private Map<String, String> skuPrices = null;

    public interface OnSkuPriceInfoCallback {
        void onSuccess(Map<String, String> stringMap);

        void onField(Throwable throwable);
    }

    public static MFSdk getInstance() {
        return instance;
    }

    public void setChessClass(boolean value) {
        Log.d(TAG, "setChessClass " + value);
    }

    public void setStatistics(boolean value) {
        Log.d(TAG, "setStatistics " + value);
    }

    public void setDebug(boolean value) {
        Log.d(TAG, "setDebug " + value);
    }

    public void setTwCkeck(boolean value) {
        Log.d(TAG, "setTwCkeck " + value);
    }

    public void setKoLocal(boolean value) {
        Log.d(TAG, "setKoLocal " + value);
    }

    public void AppInit(Context context, String currency) {
        Log.d(TAG, "AppInit " + currency);
    }

    public void ActiveApp(Context context, String appKey) {
        Log.d(TAG, "ActiveApp " + appKey);
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity);
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity);
    }

    public void onDestory(Activity activity) {
        Log.d(TAG, "onDestory " + activity);
    }

    public void MFInit(Activity activity, String appkey, String channel, IMFListenter listenter) {
        Log.d(TAG, "MFInit " + appkey + " " + channel + " " + listenter);
    }

    public void Login(Activity activity) {
        Log.d(TAG, "Login " + activity);
    }

    public void Logout(Activity activity) {
        Log.d(TAG, "Logout " + activity);
    }

    public void openUserCenter() {
        Log.d(TAG, "openUserCenter");
    }

    public void openFeedback(Activity activity) {
        Log.d(TAG, "openFeedback " + activity);
    }

    public void updateUserInfo(String roleId, String guildId, String roleName, boolean facebookLogin) {
        Log.d(TAG, "updateUserInfo " + roleId + " " + guildId + " " + roleName + " " + facebookLogin);
    }

    public void tutorialCompletionEvent(Activity activity) {
        Log.d(TAG, "tutorialCompletionEvent " + activity);
    }

    public void OpenPayCenter(Activity activity, String productId, String price, int quantity, String extInfo) {
        Log.d(TAG, "OpenPayCenter " + productId + " " + price + " " + quantity + " " + extInfo + ": unpaid, no payment was made");
    }

    public void getManageSkuPriceInfo(Activity activity, List<String> skuIds, OnSkuPriceInfoCallback callback) {
        Log.d(TAG, "getManageSkuPriceInfo " + skuIds);
        if (skuPrices == null) {
            callback.onField(new IllegalStateException("no store here: no prices for " + skuIds));
            return;
        }
        Map<String, String> found = new HashMap<>();
        for (String id : skuIds) {
            if (skuPrices.containsKey(id)) {
                found.put(id, skuPrices.get(id));
            }
        }
        callback.onSuccess(found);
    }

    /**
     * For a test's own call only: the prices the store would know; null again for none.
     */
    public void setSkuPrices(Map<String, String> prices) {
        skuPrices = prices;
    }
}
