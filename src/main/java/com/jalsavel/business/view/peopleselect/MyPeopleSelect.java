/*
 * Loads the company's assignable staff with a Volley POST, keeps them in userList as
 * nickName/userId maps, and shows them in a bottom sheet list so one person can be picked.
 * getCompanyUserList fills userList asynchronously. A successful reply caches the raw JSON array
 * under the current user's id, and a network error reloads that cached copy instead. Both
 * showUserSelView overloads open the sheet only when userList is non-empty; otherwise they show a
 * toast and start another fetch. Callers should therefore call initUserData early, and the user
 * may need to tap again once the data has arrived. On confirm, the chosen nickname and id are
 * written into the caller's two views.
 */
package com.jalsavel.business.view.peopleselect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tandong.bottomview.view.BottomView;
import com.jalsavel.business.R;
import com.jalsavel.business.entity.MyEntity;
import com.jalsavel.business.toast.CustomToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPeopleSelect {
    private BottomView bottomView;
    private ListView listView;
    NameAdapter adapter;
    /**
     * Created lazily on the first fetch and reused by later fetches.
     */
    RequestQueue requestQueue;
    Context context;
    /**
     * Holds the login values "userId", "token" and "jalsavelUrl", read when a request is built and
     * when the cache is keyed.
     */
    SharedPreferences userPrefs;
    /**
     * Holds the cached staff list, stored as a JSON array string keyed by the logged-in user's id.
     */
    SharedPreferences peoplePrefs;
    String serverUrl;
    /**
     * The NameAdapter receives this same list object, not a copy, so clearing or refilling it
     * changes what an open sheet would show.
     */
    private ArrayList<Map<String, String>> userList;
    /**
     * Reset at the start of each fetch and set only when the server returns an empty userList; the
     * empty-list branch of showUserSelView reads it.
     */
    String errorMessage = "";
    /**
     * These values survive between sheet openings, so confirming without tapping a row reuses the
     * previous pick, or these defaults if nothing was ever picked.
     */
    String selectedNickName="请选择指派人员";//选中的人员昵称
    String selectedUserId="0";//选中的人员id

    public MyPeopleSelect(Context context) {
        this.context = context;
        userPrefs = context.getSharedPreferences(MyEntity.UserFile, Context.MODE_PRIVATE);
        peoplePrefs = context.getSharedPreferences(MyEntity.PeopleFile, Context.MODE_PRIVATE);
        // Falls back to MyEntity.jalsavelUrl when no address has been saved.
        serverUrl=userPrefs.getString("jalsavelUrl",MyEntity.jalsavelUrl);

        //存放取到的人员列表
        userList = new ArrayList<>();
    }


    /*
        初始化人员数据
     */
    public void initUserData() {
        getCompanyUserList();
    }



    /**
     * Does the same as the EditText overload below and also logs the tapped row; Java picks the
     * EditText overload whenever the first argument's static type is EditText.
     */
    public void showUserSelView(final TextView nickNameView, final TextView userIdView){
        if (userList.size() > 0) {
            bottomView = new BottomView(context, R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
            bottomView.setAnimation(R.style.BottomToTopAnim);
            bottomView.showBottomView(false);

            listView = (ListView) bottomView.getView().findViewById(R.id.lv_list);
            adapter = new NameAdapter(context, userList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setSelectItem only records the position; notifyDataSetInvalidated makes the
                    // list redraw so the old highlight clears and the new one appears.
                    adapter.setSelectItem(position);
                    adapter.notifyDataSetInvalidated();

                    Log.d("item", adapter.getItem(position).toString());
                    // The pick is held in fields and reaches the caller's views only on confirm;
                    // cancel leaves those views unchanged.
                    selectedNickName = adapter.getItem(position).get("nickName").toString();
                    selectedUserId = adapter.getItem(position).get("userId").toString();
                }
            });

            LinearLayout cancelBtn = (LinearLayout) bottomView.getView().findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomView.dismissBottomView();
                }
            });

            LinearLayout confirmBtn = (LinearLayout) bottomView.getView().findViewById(R.id.confirmBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    nickNameView.setText(selectedNickName);
                    userIdView.setText(selectedUserId);
                    bottomView.dismissBottomView();
                }
            });

        } else {
            // errorMessage is non-empty only after the server returned an empty list, so every
            // other failure shows the generic message.
            if (errorMessage.equals(""))
                CustomToast.showToast(context, "人员获取失败");
            else
                CustomToast.showToast(context, errorMessage);

            // Each fetch's results replace userList. This refetch runs only while the list is
            // empty.
            getCompanyUserList();
        }
    }

    /*
        显示人员列表
     */
    public void showUserSelView(final EditText nickNameView, final TextView userIdView) {

        if (userList.size() > 0) {
            bottomView = new BottomView(context, R.style.BottomViewTheme_Defalut, R.layout.bottom_view);
            bottomView.setAnimation(R.style.BottomToTopAnim);
            bottomView.showBottomView(false);

            listView = (ListView) bottomView.getView().findViewById(R.id.lv_list);
            adapter = new NameAdapter(context, userList);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelectItem(position);
                    adapter.notifyDataSetInvalidated();
                    selectedNickName = adapter.getItem(position).get("nickName").toString();
                    selectedUserId = adapter.getItem(position).get("userId").toString();
                }
            });

            LinearLayout cancelBtn = (LinearLayout) bottomView.getView().findViewById(R.id.cancelBtn);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomView.dismissBottomView();
                }
            });

            LinearLayout confirmBtn = (LinearLayout) bottomView.getView().findViewById(R.id.confirmBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nickNameView.setText(selectedNickName);
                    userIdView.setText(selectedUserId);
                    bottomView.dismissBottomView();
                }
            });

        } else {
            if (errorMessage.equals(""))
                CustomToast.showToast(context, "人员获取失败");
            else
                CustomToast.showToast(context, errorMessage);

            // Starts another fetch so that a later tap can find data.
            getCompanyUserList();
        }
    }


    /*
        获取公司人员
     */
    public void getCompanyUserList() {
        // Cleared first so that a message from an earlier empty reply is not shown after this
        // fetch.
        errorMessage = "";
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        StringRequest request = null;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            public void parseResponse(String response) {
                try {
                    Log.d("获取公司成员response", response);
                    JSONObject obj = new JSONObject(response);
                    int status = obj.getInt("status");
                    // Status 200 and 410 are both handled as success; any other status shows the
                    // server's message and leaves userList unchanged.
                    if (status == 200 || status == 410) {
                        JSONArray array = obj.getJSONObject("data").getJSONArray("userList");
                        // An empty array keeps the previous list and cache, and only records the
                        // message for the next show attempt.
                        if (array.length() == 0) {
                            errorMessage = "无可指派人员";
                        } else {
                            userList.clear();
                            // Each element must have both nickName and userId; a missing key
                            // throws JSONException, which the catch below only logs.
                            for (int i = 0; i < array.length(); i++) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("nickName", array.getJSONObject(i).getString("nickName"));
                                map.put("userId", array.getJSONObject(i).getString("userId"));
                                userList.add(map);
                            }

                            //保存人员列表到本地
                            saveUserList(array);
                        }
                    } else {
                        // For this branch the server's JSON must include "message", otherwise a
                        // JSONException is thrown instead.
                        CustomToast.showToast(context, obj.getString("message"));
                    }
                } catch (JSONException e) {
                    // Parse errors are logged only; the user sees nothing until the next show
                    // attempt.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //网络获取人员请求失败，从缓存中获取
                String str = peoplePrefs.getString(userPrefs.getString("userId", ""), "");
                // When no list is cached for this user, userList keeps whatever it already held.
                if (!str.equals("")) {
                    try {
                        JSONArray array = new JSONArray(str);
                        userList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("nickName", array.getJSONObject(i).getString("nickName"));
                            map.put("userId", array.getJSONObject(i).getString("userId"));
                            userList.add(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        // Volley calls getParams when it builds the form body, so userId and token are read from
        // preferences at send time.
        request = new StringRequest(Request.Method.POST, serverUrl, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return buildParams();
            }
        };

        int socketTimeout = 10000;//10 seconds
        // A 10-second timeout with zero retries and a multiplier of 1.0 means a slow server fails
        // after one attempt, and the error listener's cache fallback then runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    private Map<String, String> buildParams() {
        Map<String, String> map = new HashMap<String, String>();
        // op selects the server operation; userId and token come from the login preferences and
        // default to empty strings.
        map.put("op", "YGetCompanyUserList");
        map.put("userId", userPrefs.getString("userId", ""));
        map.put("token", userPrefs.getString("token", ""));
        return map;
    }

    /*
        保存人员列表
     */
    private void saveUserList(JSONArray array) {
        String userId = userPrefs.getString("userId", "");
        SharedPreferences.Editor editor = peoplePrefs.edit();
        // Clearing first keeps only the current user's list in the file, so lists cached for other
        // users are dropped.
        editor.clear();
        editor.putString(userId, array.toString());
        // commit writes synchronously and returns only after the preferences file has been
        // updated.
        editor.commit();
    }
}
