package com.w38s;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.DialogUtil;
import data.AppSession;
import helper.ApiClient;

/**
 * Base of the app's screens: context and session are ready from onCreate on.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected AppSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = AppSession.getInstance(this);
    }

    /**
     * Asks the get endpoint for the parts in params. A successful answer goes to the handler; an
     * error, a refusal or a broken answer shows its message.
     */
    void load(Map<String, String> params, AnswerHandler handler) {
        new ApiClient(this).request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(@NonNull String message) {
                DialogUtil.show(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    var json = new JSONObject(response);
                    if (json.getBoolean("success"))
                        handler.onAnswer(json);
                    else
                        DialogUtil.show(context, json.getString("message"), false);
                } catch (JSONException e) {
                    DialogUtil.show(context, e.getMessage(), false);
                }
            }
        });
    }

    interface AnswerHandler {
        void onAnswer(JSONObject json) throws JSONException;
    }
}
