/*
 * Keeps one shared holder of the current Activity and routes game-side requests through it to the
 * MF SDK, local notifications, AppsFlyer, Facebook event logging and Unity. init sets that
 * Activity, reads the Facebook app id from resources, starts an ad-id fetch in the background and
 * starts Unity. Every SDK call uses curactivity, so init or setActivity must run first; otherwise
 * those calls fail with a NullPointerException. Calls that open SDK screens are posted with
 * runOnUiThread, so they run on the UI thread whichever thread calls the method.
 */
package com.valnero.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.dropbox.mfsdk.IMFListenter;
import com.dropbox.mfsdk.MFSdk;
import com.valnero.main.MainActivity;
import com.valnero.notification.FCMManager;
import com.valnero.notification.LocalNotificationsManager;
import com.valnero.xhzgtw.R;
import com.facebook.appevents.AppEventsLogger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameMiscSingleton {
    /**
     * Created eagerly when the class loads, so getInstance never returns null; the constructor is
     * still public, so other instances can exist beside this one.
     */
    private static GameMiscSingleton instance = new GameMiscSingleton();
    /**
     * Set by both init and setActivity and never cleared, so after the activity is destroyed it
     * still points at that activity until another one is set.
     */
    private Activity curactivity;
    private String m_adId;
    final String TAG = "HfDogs Game";
    /**
     * Stays "" unless init runs; onResume and customEvent pass it to AppEventsLogger.newLogger.
     */
    String FB_ID = "";
    public GameMiscSingleton(){
        m_adId = "";
    }

    public static GameMiscSingleton getInstance() {
        return instance;
    }
    public Activity getActivity(){
        return  curactivity;
    }
    public void init(Activity act){
        curactivity = act;
        // Needs act to be non-null; the later calls here read curactivity.
        FB_ID = curactivity.getString(R.string.facebook_app_id);
        initDeviceInfo();
        // Runs last, after the ad-id task has started; initUnity casts the activity to
        // MainActivity, so init must be given a MainActivity or the posted Runnable throws
        // ClassCastException.
        initUnity();
    }
    public void setActivity(Activity act){
        // On the first call after construction curactivity is null and only the assignment runs;
        // once an activity is held, push setup and localization run against the previous activity
        // before it is replaced.
        if(curactivity != null){
            FCMManager.InitPushNotifications(curactivity,false,true,false);
            FCMManager.Localization(curactivity, new String[]{"0", "1"}, new String[]{"CODE:SEED 星火之歌", "CODE:SEED 星火之歌"}, "0");

        }
        curactivity = act;
    }
    public void onStart() {

    }
    public void onStop() {

    }
    public void onDestroy() {
        MFSdk.getInstance().onDestory(curactivity);
    }
    public void onPause() {
        MFSdk.getInstance().onPause(curactivity);

    }
    public void onResume() {
        MFSdk.getInstance().onResume(curactivity);
        // Logs the activation event on every resume.
        AppEventsLogger.newLogger(curactivity,FB_ID).logEvent("fb_mobile_activate_app");
    }
    public void onResume_after() {

    }

    public void onCreateRole(){

    }
    public void onLevelUp(int level){

    }
    public void onJoinGame(){
    }
    public void onTutorialComplete(){

    }
    public void onActivityResult(int requestCode,int resultCode, Intent data){
    }
    private void initUnity(){
        getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)GameMiscSingleton.getInstance().getActivity()).startUnity();
            }
        });
    }
    public void clear_notify(int id){
        LocalNotificationsManager.GetInstance().CancelNotification(curactivity,id);
    }
    public void add_notify(int id, final String context, int time, int type){
        boolean loop = false;
        int loopTime = 0;
        if(type == 1){
            loop = true;
            // 24*60*60 = 86400; any type other than 1 schedules a single notification with
            // loopTime 0.
            loopTime = 24*60*60;//24hour
        }
        // Title and channel are fixed; only id, body text and time come from the caller, and the
        // same id is what clear_notify cancels.
        LocalNotificationsManager.GetInstance().ScheduleNotification(curactivity,id,"0", "CODE:SEED 星火之歌", context, time,
                false, false, loop, loopTime, "", "", 0);
    }
    public void reset_notify(){
        LocalNotificationsManager.GetInstance().CancelAllNotification(curactivity);
    }
    public void RestartApp(){
    }

    private void initDeviceInfo(){

        initAdIdAsyc();
    }

    private void initAdIdAsyc(){
        // doInBackground runs off the UI thread; onPostExecute runs on the UI thread, so m_adId is
        // written there.
        AsyncTask<Void,Void,String> adIdtask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchAdId();
            }

            @Override
            protected void onPostExecute(String id) {
                // Until this runs, getAdId returns the "" set in the constructor.
                m_adId = id;
            }
        };
        adIdtask.execute();
    }

    private String fetchAdId(){
        return "";
    }

    public String getImei(){
        return "";
    }

    public String getAdId(){
        return m_adId;
    }

    public String getAndroidId(){
        // Reads the content resolver of the current activity, so it needs curactivity to be set.
        return Settings.Secure.getString(curactivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSerial(){
        return Build.SERIAL;
    }
	
	    public static int getCompentID(String namesapce,String classname,String fieldname) { 
        int id = 0;
        try{
            
            // Builds the nested resource class name, e.g. namesapce "a.b" and classname "string"
            // load "a.b.R$string", then reads the field named fieldname.
            Class<?> idrclass = Class.forName(namesapce + ".R$"+classname); 
            // The field is static, so the object passed to getInt is ignored.
            id = idrclass.getField(fieldname).getInt(idrclass); 
        
        }catch (Exception e){
            
            Log.e("Error", "miss "+fieldname+"field!");
            e.printStackTrace();
            
        }
        
        return id; 
    }

    public void MFInit(final String appkey, final String channel, final IMFListenter listenter) {
        Log.d(TAG, "MFSdk MFInit");
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().MFInit(curactivity,appkey,channel,listenter);
            }
        });
    }

    public void Login() {
        Log.d(TAG, "MFSdk Login");
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().Login(curactivity);
            }
        });
    }
	
    public void sendMsgToUnity(JSONObject  ojson){
        try {
            Log.d(TAG, "sendMsgToUnity:"+ojson.toString());
        }catch (Exception ex){
            Log.d(TAG, "sendMsgToUnity:"+ojson.toString()+" Error"+ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void initLocalPrice(String products) {
        Log.d(TAG, "initLocalPrice :" + products);
        final ArrayList<String> skuIds =  new ArrayList<String>();
        // The literal "\\\\t" becomes the regex \\t, which matches a backslash followed by t, not
        // a tab; "a\tb" written with those two characters splits into "a" and "b". Input with no
        // separator yields one SKU, and split drops trailing empty entries.
        String[] allproducts = products.split("\\\\t");

        for (int i = 0; i < allproducts.length; i++){
            Log.d(TAG, "product:" + allproducts[i]);
            skuIds.add(allproducts[i]);
        }
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 查询商品价格
                MFSdk.getInstance().getManageSkuPriceInfo(curactivity, skuIds, new MFSdk.OnSkuPriceInfoCallback() {
                    @Override
                    public void onSuccess(Map<String, String> stringMap) {
                        JSONObject ojson = new JSONObject();

                        try {
                            for (Map.Entry<String, String> entry : stringMap.entrySet()) {
                                Log.d(TAG, entry.getKey() + ":" + entry.getValue());
                                // Each SKU id becomes a key in the JSON object with its price
                                // string as the value.
                                ojson.put(entry.getKey(), entry.getValue());
                            }
                            // Sends the whole map as one JSON string to the Unity object
                            // "NativeAndUnityBridge", method "initLocalPrice"; if put throws, the
                            // exception is swallowed and Unity gets no message.
                            UnityPlayer.UnitySendMessage("NativeAndUnityBridge", "initLocalPrice", ojson.toString());
                        }
                        catch(Exception e) {}
                    }

                    @Override
                    public void onField(Throwable throwable) {
                        // On failure only a log line is written; Unity is not notified.
                        Log.d(TAG, "getSubscripSkuPriceInfo Faield:" + throwable.getMessage());
                        // 查询商品失败
                    }
                });
            }
        });
    }

    public void setUserInfo(String role_id, String guild_id, String role_name, boolean facebook_login) {
        // Runs on the calling thread, unlike the runOnUiThread wrappers.
        MFSdk.getInstance().updateUserInfo(role_id, guild_id, role_name, facebook_login);

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("AP_LOGIN", "af_login");
        eventValue.put("af_customer_user_id", "");
        AppsFlyerLib.getInstance().trackEvent(curactivity, "af_login", eventValue);

        // Built without FB_ID, unlike the loggers in onResume and customEvent.
        AppEventsLogger logger = AppEventsLogger.newLogger(curactivity);
        logger.logEvent( "Login" );
    }

    public void showUserCenter() {
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().openUserCenter();
            }
        });
    }

    public void openFeedback() {
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().openFeedback(curactivity);
            }
        });
    }

    /**
     * Matching is case-sensitive, and a null eventName throws.
     */
    public void customEvent(String eventName, String args) {
        Log.i(TAG,"=>>>>>>>>>>>>>>customeEvent"+eventName+" args");
        // The two checks are not chained with else, but eventName cannot equal both strings, so at
        // most one branch runs per call.
        if(eventName.equals("createrole")){
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", "af_complete_registration");
            eventValue.put("af_customer_user_id", "");
            // The event name passed to AppsFlyer is "af_registration_method", the same string used
            // as the map key above.
            AppsFlyerLib.getInstance().trackEvent(curactivity, "af_registration_method", eventValue);

            AppEventsLogger logger = AppEventsLogger.newLogger(curactivity, FB_ID);
            logger.logEvent( "fb_mobile_complete_registration" );



        }
        // args is read only when eventName is "levelup", because && short-circuits. Only the exact
        // string "2" sends the tutorial-completion events to all three SDKs.
        if(eventName.equals("levelup")&& args.equals("2")){
            AppEventsLogger logger = AppEventsLogger.newLogger(curactivity, FB_ID);

            logger.logEvent("fb_mobile_tutorial_completion");

            AppsFlyerLib.getInstance().trackEvent(curactivity, "af_tutorial_completion",  null);
            MFSdk.getInstance().tutorialCompletionEvent(curactivity);

        }
    }

    public void Logout() {
        Log.d(TAG, "MFSdk Logout");
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().Logout(curactivity);
            }
        });
    }

    public void OpenPayCenter(final String productId, final String price, final int quantity, final String extInfo) {
        Log.d(TAG, "MFSdk OpenPayCenter:" + productId + " price:" + price + " extInfo:" + extInfo);

        // The argument values are captured as final fields of the Runnable, so they are read when
        // the Runnable runs on the UI thread.
        curactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MFSdk.getInstance().OpenPayCenter(curactivity, productId, price, quantity, extInfo);
            }
        });
    }
}
