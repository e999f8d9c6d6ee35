/*
 * Backs the password-change screen. It reads the three password fields it is handed and checks the
 * typed old password against the SHA-256 hex digest kept in the user preferences. It then
 * validates the new password and posts the change to the server URL held in those preferences. The
 * screen calls the check methods first and calls submitModify only when they pass. On a status-200
 * reply the new digest is written back with savePassword, and the hosting Activity is closed one
 * second later.
 */
package com.jalsavel.business.pwd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.toast.CustomToast;
import com.jalsavel.business.util.SystemTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PwdModifier {
    SharedPreferences prefs;
    EditText oldPwdInput;
    EditText newPwdInput;
    EditText confirmPwdInput;
    Context context;
    String serverUrl;

    public PwdModifier(Context context, EditText oldPwdInput, EditText newPwdInput, EditText confirmPwdInput) {
        this.context=context;
        this.prefs= context.getSharedPreferences(MyEntity.UserFile,Context.MODE_PRIVATE);
        this.oldPwdInput = oldPwdInput;
        this.newPwdInput = newPwdInput;
        this.confirmPwdInput = confirmPwdInput;
        // Falls back to MyEntity.jalsavelUrl when no "jalsavelUrl" entry is stored; it is read
        // once, so a later change to that preference is not seen by this instance.
        serverUrl=prefs.getString("jalsavelUrl", MyEntity.jalsavelUrl);
    }

    public boolean checkOldPassword() {
        String localPwd = prefs.getString("Password", "");
        // The preferences keep the password's digest, not the password.
        if (localPwd.equals(SystemTool.sha256Hex(oldPwdInput.getText().toString()))) return true;
        else return false;
    }

    public void savePassword() {
        SharedPreferences.Editor editor = prefs.edit();
        // Writing the digest of the new text keeps checkOldPassword working against the new
        // password; commit writes synchronously before returning.
        editor.putString("Password", SystemTool.sha256Hex(newPwdInput.getText().toString()));
        editor.commit();
    }

    public boolean checkConfirmMatch() {
        String newPwd = newPwdInput.getText().toString();
        String confirmPwd = confirmPwdInput.getText().toString();
        // The comparison is exact, with no trimming, so "abc123 " and "abc123" do not match.
        if (newPwd.equals(confirmPwd)) return true;            //判断两次密码是否一致
        return false;
    }

    public boolean checkNewPasswordValid(){    //验证新密码
        String newPwd=newPwdInput.getText().toString();
        if(newPwd.isEmpty()){
            return false;
        }else if(newPwd.length()>16||newPwd.length()<6){
            return false;
        }
        return true;
    }
    public void submitModify() {
        // A new Volley queue is created on every submission.
        RequestQueue mQueue = Volley.newRequestQueue(context);
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    int status = jobj.getInt("status");
                    // The status is read from the JSON body, not from the HTTP response code.
                    if (status == 200) {
                        CustomToast.showToast(PwdModifier.this.context, "修改成功");
                        savePassword();
                        // The one-second delay lets the toast show before the screen closes;
                        // context must be an Activity, or the cast fails.
                        handler.postDelayed( new Runnable() {
                            public void run() {
                                ((Activity)context).finish();
                            }
                        }, 1000);
                    } else {
                        // If the body has no "message" field, getString throws and the catch below
                        // runs, so no toast is shown.
                        CustomToast.showToast(PwdModifier.this.context, jobj.getString("message"));
                    }

                } catch (JSONException e) {
                    // A body that is not valid JSON shows nothing and saves nothing.
                    e.printStackTrace();
                }
            }
        };


        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
                // Reached on a network failure or on the 10 s timeout.
                CustomToast.showToast(context,"接口请求失败");
            }
        };
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl,
                success, error) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }

        };

            /*设置连接超时*/
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        // The retry policy gives a 10 s timeout and zero retries, so each submission makes one
        // attempt; Volley delivers the listeners on the main thread.
        mQueue.add(stringRequest);
    }


    /**
     * Created on the constructing thread's looper; it is used only for postDelayed, and
     * handleMessage adds no behaviour.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Volley calls this when it builds the request body, so the fields are read at send time; a
     * missing userId, code or token is sent as an empty string, and both passwords are sent as
     * typed, not as digests.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "YUpdatePwd");
        params.put("userId", prefs.getString("userId",""));        //userId
        params.put("oldPasswd", oldPwdInput.getText().toString());
        params.put("newPasswd", newPwdInput.getText().toString());
        params.put("code", prefs.getString("code",""));              //code
        params.put("token", prefs.getString("token",""));          //token
        return params;
    }

}
