/*
 * Runs an item exchange for a YqbSDK against the server, then reports the outcome through dialogs
 * and an ExchangeListener. exchange posts a signed request. ExchgHandler and AutoRegHandler parse
 * the replies and turn them into Messages for mHandler, which shows the spinner and the success,
 * registration or shortage dialogs on its looper thread. A 1008 reply leads to autoReg, and
 * confirming the registration dialog calls exchange again with the same item and count.
 * setExchangeListener must come before exchange, and after onDestroy mHandler ignores any further
 * message.
 */
package com.evnotec.yqbsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evnotec.util.DeviceUuidFactory;
import com.evnotec.util.Resources;
import com.evnotec.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Exchange {    
    /**
     * Local error codes go through sendError alongside server retcodes. None of them equals 1003,
     * so they never open the shortage dialog or the SDK; they only lead to the listener's onError.
     */
    private static final int JSON_ERROR = -1002;
    private static final int LISTENER_ERROR = -1003;    
    private static final int NETWORK_ERROR = -1000;
    private static final int NUMBER_ERROR = -1001;
    
    private AlertDialog alertDialog;
    private Context context;
    private ProgressDialog dialog;
    private ExchangeListener exchangeListener;
    /**
     * Set only by onDestroy. Once it is true, handleMessage drops every message, so no dialog is
     * built on a context that is going away.
     */
    private boolean exit;
    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs
     * Exchange. Dialogs and listener callbacks run there whatever thread the HTTP callbacks use.
     */
    private Handler mHandler = new Handler(){
        
        public void handleMessage(Message msg) {
            if(!exit){
            //load has finished
            if(dialog!=null&&dialog.isShowing()){
                // Every handled message hides the spinner first, MSG_DIALOG included; that case
                // then shows it again through showDialog.
                dialog.dismiss();
            }
            Bundle data;
            switch (msg.what) {
            case Constants.MSG_SUCCESS:
                data = msg.getData();
                // An empty or missing okTip skips the dialog, but the listener is still called by
                // the Runnable that sendSuccess queued.
                String okTip = data.getString("okTip");
                if(!TextUtils.isEmpty(okTip)){
                    showSuccess(okTip);
                }                
                break;
            case Constants.MSG_FAIL:
                // Only errorCode 1003 reacts here. yqbLackTip 1 shows showFail, and any other
                // value, such as the default 0, calls yqbSDK.open(true) directly; all other codes
                // show nothing.
                int errorCode = msg.arg1;
                int yqbLackTip = msg.arg2;
                //金币不够
                if(errorCode==1003){
                    if(yqbLackTip==1){
                        showFail();
                    }else{
                        yqbSDK.open(true);
                    }
                }
                break;
            case Constants.MSG_REGOK:
                data = msg.getData();
                // AutoRegHandler puts the original request here so that the confirm button can
                // retry it.
                String itemID = data.getString("itemID");
                int exchgNum = data.getInt("exchgNum");
                showRegOk(itemID, exchgNum);
                break;
            case Constants.MSG_DIALOG:
                showDialog();
                break;
            default:
                break;
            }
            }
        }
    };
    private YqbSDK yqbSDK;
    
    /**
     * Dialogs are built on the Context that yqbSDK.getContext returns; the SDK also supplies the
     * keys and is opened on code 1003.
     */
    protected Exchange(YqbSDK yqbSDK){
        this.yqbSDK = yqbSDK;
        this.context = yqbSDK.getContext();
    }
    
    protected void setExchangeListener(ExchangeListener exchangeListener){
        this.exchangeListener = exchangeListener;
    }
    
    /**
     * show dialogue when trying to get data from server
     */
    private void showDialog() {
        // Built once and reused on later exchanges. It cannot be cancelled, so it stays up until
        // the next message reaches mHandler or onDestroy dismisses it.
        if(dialog==null){
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            int strID = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting");
            dialog.setMessage(context.getString(strID));
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);  
        }
        if(!dialog.isShowing()){
            dialog.show();
        }            
    }
    
    /**
     * Nothing is shown here; the spinner appears when ExchgHandler.onStart sends MSG_DIALOG. A
     * null listener or a negative count fails at once through sendError, while a count of 0 is
     * sent to the server.
     */
    protected void exchange(String itemID,int exchgNum){
        if(exchangeListener==null){
            sendError(LISTENER_ERROR);
        }else if(exchgNum<0){
            sendError(NUMBER_ERROR);
        }else{
            //start load, show dialogue
            Map<String, String> params = new HashMap<String, String>();
            params.put("u", yqbSDK.getUserkey());
            params.put("gameID", yqbSDK.getGameid());
            params.put("itemID", itemID);
            params.put("exchgNum", String.valueOf(exchgNum));
            // The same timestamp string goes into mod and into the e hash. For userkey u1, time
            // 123 and appkey k, e is the md5 of u1123k.
            String time = String.valueOf(System.currentTimeMillis());
            params.put("mod", time);
            params.put("e", Tools.md5(yqbSDK.getUserkey()+time+yqbSDK.getAppkey()));
            params.put("iap", "1");
            params.put("sdk", "2");
            params.put("locale", context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language")));
            AsyncHttpClient.getInstance().post(Constants.URL_EXCHG, params, new ExchgHandler(itemID, exchgNum, this)); 
        }
    }
    
    /**
     * It carries the item and count into AutoRegHandler so the exchange can be retried after
     * registration. No MSG_DIALOG is sent for this request, so the spinner from the exchange stays
     * up until the registration reply produces a message.
     */
    private void autoReg(String itemID, int exchgNum) {
        Map<String,String> params = new HashMap<String, String>();
        params.put("entrance", "UserService.autoRegLogin");
        params.put("language", "12");
        params.put("userkey", yqbSDK.getUserkey());
        params.put("gameid", yqbSDK.getGameid());
        params.put("uuid", DeviceUuidFactory.getDeviceUuid(context).toString());
        AsyncHttpClient.getInstance().post(Constants.URL_AUTOREG, params, new AutoRegHandler(itemID, exchgNum, this));
        
    }
    
    /**
     * send success message to UI thread
     * @param itemID
     * @param num
     * @param yqbBalance 
     * @param okTip 
     */
    private void sendSuccess(final String itemID, final int num, final int yqbBalance, final String okTip) {
        // The message is queued before the listener Runnable on the same Handler, so the success
        // dialog is handled before onSuccess runs. getData creates the Bundle on demand, so
        // putString writes into the message that is sent.
        Message msg = mHandler.obtainMessage(Constants.MSG_SUCCESS);
        msg.getData().putString("okTip", okTip);
        mHandler.sendMessage(msg);
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                exchangeListener.onSuccess(itemID, num, yqbBalance);                
            }
        });
    }
    
    /**
     * Passes yqbLackTip 0, the same default ExchgHandler uses when a failure reply has no data
     * object.
     */
    private void sendError(int errorCode){
        sendError(errorCode, 0);
    }
    
    /**
     * send error message to UI thread
     * @param errorCode
     */
    private void sendError(int errorCode,int yqbLackTip) {
        // As in sendSuccess, the MSG_FAIL message is handled before onError. The listener is
        // null-checked because the LISTENER_ERROR path arrives here with no listener set.
        Message msg = mHandler.obtainMessage(Constants.MSG_FAIL);
        msg.arg1 = errorCode;
        msg.arg2 = yqbLackTip;
        mHandler.sendMessage(msg);
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if(exchangeListener!=null){
                    exchangeListener.onError();
                }
            }
        });
    }
    
    /**
     * The get-coin button opens the SDK with the no-argument open, and the next-time button only
     * closes the dialog. The dialog is kept in alertDialog so that onDestroy can dismiss it.
     */
    private void showFail(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
        builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_coin_notenough"));
        
        builder.setNegativeButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_get_coin"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yqbSDK.open();                
            }
        });
        builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_nexttime"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        alertDialog = builder.create();
        alertDialog.show();        
    }
    
    /**
     * The only button calls exchange again with the original item and count, which builds a
     * freshly timestamped and signed request.
     */
    private void showRegOk(final String itemID, final int exchgNum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
        builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_reg_ok"));
        builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"), new DialogInterface.OnClickListener() {            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exchange(itemID, exchgNum);                
            }
        });        
        alertDialog = builder.create();
        alertDialog.show();
    }
    
    private void showSuccess(String okTip){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
        builder.setMessage(okTip);
        builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });        
        alertDialog = builder.create();
        alertDialog.show();        
    }
    
    /**
     * Retcode "1" sends MSG_REGOK with the stored item and count. Any other retcode is parsed as
     * an int and passed to sendError, and bad JSON or a missing retcode reports JSON_ERROR. The
     * weak reference lets Exchange be collected while the request is in flight; in that case the
     * reply is dropped.
     */
    private static class AutoRegHandler implements AsyncHttpResponseHandler{

        private String itemID;
        private int exchgNum;
        private WeakReference<Exchange> exchangeRef;
        
        private AutoRegHandler(String itemID, int exchgNum,Exchange exchange){
            this.itemID = itemID;
            this.exchgNum = exchgNum;
            this.exchangeRef = new WeakReference<Exchange>(exchange);
        }
        
        @Override
        public void onStart() {        
            
        }

        @Override
        public void onSuccess(String content) {
            Exchange exchange = exchangeRef.get();
            if(exchange!=null){
                try {
                    JSONObject jo = new JSONObject(content);
                    String retcode = jo.getString("retcode");
                    if(retcode.equals("1")){
                        Message msg = exchange.mHandler.obtainMessage(Constants.MSG_REGOK);
                        Bundle data = new Bundle();
                        data.putString("itemID", itemID);
                        data.putInt("exchgNum", exchgNum);
                        msg.setData(data);
                        exchange.mHandler.sendMessage(msg); 
                    }else{
                        exchange.sendError(Integer.parseInt(retcode));
                    }
                }catch(JSONException e){
                    exchange.sendError(JSON_ERROR);
                }       
            }
        }

        @Override
        public void onFailure(Throwable e) {
            Exchange exchange = exchangeRef.get();
            if(exchange!=null){
                exchange.sendError(NETWORK_ERROR);
            }
        }
        
    }
    
    /**
     * On retcode "1", earnItemID and earnItemNum are required, and a missing one reports
     * JSON_ERROR. The balance defaults to 0 when absent and is stored on the SDK. The listener
     * receives the earned item and count from the reply, not the requested ones.
     */
    private static class ExchgHandler implements AsyncHttpResponseHandler{

        private int exchgNum;
        private String itemID;
        private WeakReference<Exchange> exchangeRef;
        
        private ExchgHandler(String itemID, int exchgNum,Exchange exchange){
            this.itemID = itemID;
            this.exchgNum = exchgNum;
            this.exchangeRef = new WeakReference<Exchange>(exchange);
        }
        
        @Override
        public void onStart() {
            Exchange exchange = exchangeRef.get();
            if(exchange!=null){
                exchange.mHandler.sendEmptyMessage(Constants.MSG_DIALOG);
            }            
        }

        @Override
        public void onSuccess(String content) {
            Exchange exchange = exchangeRef.get();
            if(exchange!=null){
                try {
                    JSONObject jo = new JSONObject(content);
                    String retcode = jo.getString("retcode");
                    if(retcode.equals("1")){
                        JSONObject data = jo.getJSONObject("data");
                        int balance = data.optInt("yqbBalance");
                        String earnItemID = data.getString("earnItemID");
                        int earnItemNum = data.getInt("earnItemNum");
                        String okTip = data.optString("okTip");
                        exchange.yqbSDK.setYqbBalance(balance);
                        exchange.sendSuccess(earnItemID, earnItemNum, balance,okTip);
                    }else if(retcode.equals("1008")){
                        //auto register and try again
                        exchange.autoReg(itemID, exchgNum);
                    }else{
                        // Failure replies may omit data, so yqbLackTip stays 0; for code 1003 that
                        // means opening the SDK instead of showFail.
                        JSONObject data = jo.optJSONObject("data");
                        int yqbLackTip = 0;
                        if(data!=null){
                            yqbLackTip = data.optInt("yqbLackTip");
                        }
                        exchange.sendError(Integer.parseInt(retcode),yqbLackTip);
                    }
                }catch(JSONException e){
                    exchange.sendError(JSON_ERROR);
                }       
            }
        }

        @Override
        public void onFailure(Throwable e) {
            // Any transport failure maps to NETWORK_ERROR, and the Throwable itself is not passed
            // on.
            Exchange exchange = exchangeRef.get();
            if(exchange!=null){
                exchange.sendError(NETWORK_ERROR);
            }
        }
        
    }


    /**
     * Dismisses the spinner and the most recent alert, then sets exit so that messages still
     * arriving from HTTP callbacks are ignored.
     */
    protected void onDestroy() {
        if(dialog!=null&&dialog.isShowing()){
            dialog.dismiss();
        }
        if(alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        exit = true;
    }
    
    
}
