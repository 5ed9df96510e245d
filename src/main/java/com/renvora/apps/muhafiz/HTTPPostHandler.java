/*
 * Sends form-encoded POST requests with Apache HttpClient and returns the response body as one
 * string. sendHTTPRequest turns the URLParamVO list into a UTF-8 form body, runs the request and
 * reads the reply through inputStreamToString. getInstance stores the given context in a static
 * field that every instance shares, and each call overwrites it.
 */
package com.renvora.apps.muhafiz;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class HTTPPostHandler implements HTTPPostHandlerIntr{
    /**
     * Static, so it always holds the context from the most recent getInstance call.
     */
    public static Context context;
	public static HTTPPostHandler getInstance(Context contxt)
    {
        context=contxt;
        return new HTTPPostHandler();
    }

    @Override
    public String sendHTTPRequest(List<URLParamVO> urlParams, String url) throws IOException, JSONException
    {
        String result="";

        // A new client is created for each request, and its connections are released at the end of
        // the method.
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost(url);
        CredentialsProvider credProvider = new BasicCredentialsProvider();
        Credentials cred = new UsernamePasswordCredentials("user:pass");
        credProvider.setCredentials(AuthScope.ANY, cred);



        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // With null or empty urlParams no request is sent, and "" is returned.
        if(urlParams!=null && urlParams.size()>0)
        {
            for (URLParamVO obj : urlParams) {
                String orignalString = obj.getParamValue();
                // Each parameter value is written to the log at error level before it is sent.
                Log.e("HTTP URL: ",orignalString);
                nameValuePairs.add(new BasicNameValuePair(obj.getParamKey(), orignalString));

            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = null;
            try {

                response = httpClient.execute(httppost);
                // The body is read in full, with its lines joined into a single string.
                result = inputStreamToString(response.getEntity().getContent()).toString();

            } catch (Exception e) {

                Log.e("REG ACT EXCEPTION ",e.toString());
                // Any failure while running the request or reading the reply returns "0", so a
                // server reply of exactly "0" looks the same to the caller.
                result="0";
            }

            // Runs after both success and failure, because the catch above swallows the exception.
            httpClient.getConnectionManager().shutdown();
        }
        Log.e("HTTP String: ",result);
        return result;
    }


    @Override
    public StringBuilder inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        // Return full string
        return total;
    }
	


}
