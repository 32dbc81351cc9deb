/*
 * Reports current Android network info and posts a JSON body to an API path, returning the JSON
 * reply.
 */
package com.fenralin.limecart.android.service;

import android.net.NetworkInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public
interface NetworkService
{

    NetworkInfo getInfo();

    JSONObject post(String apiPath, JSONObject data) throws IOException, JSONException;

}
