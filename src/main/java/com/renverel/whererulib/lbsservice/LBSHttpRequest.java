/*
 * Factory methods that build Apache request objects for the location service, adding Basic
 * authentication and a JSON content type as each call needs. Most variants authenticate with the
 * literal user "api_key" and the application's API key as password, read from WhereRUApplication
 * on each call. One GET takes an explicit user name and password instead, and the WithoutAuth
 * variants add no Authorization header. Callers attach any body and execute the request
 * themselves.
 */
package com.renverel.whererulib.lbsservice;

import com.renverel.whererulib.WhereRUApplication;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

public class LBSHttpRequest {
    /**
     * Basic credentials are "user:password" turned into bytes with the platform default charset
     * and then Base64-encoded; for example user "a" and password "b" encode the text "a:b".
     */
    public static HttpGet getHttpGet(String userName,String psw,String url){        
        HttpGet get = new HttpGet(url);
          
        String temp = new String("");
        temp += userName + ":" + psw;
        get.setHeader("Authorization", "Basic " + Base64.encodeBytes(temp.getBytes()));
          
        return get;
    }  

    public static HttpGet getHttpGet(String url) 
	{			
		HttpGet get = new HttpGet(url);	
		String tempStr;
		
        // The key is read at call time, so a key that changes after login is used by the next
        // request built.
        tempStr="api_key:"+WhereRUApplication.getApplication().getApiKey();
        get.setHeader("Authorization", "Basic " + Base64.encodeBytes(tempStr.getBytes()));
	
		return get;
	}
    
    public static HttpGet getHttpGetWithoutAuth(String url)
    {			
        return new HttpGet(url);
    }
	
	public static HttpPut getHttpPut(String url){
		
		HttpPut put = new HttpPut(url);
		
		String tempStr;
		tempStr="api_key:"+WhereRUApplication.getApplication().getApiKey();
		put.addHeader("Authorization", "Basic " +  Base64.encodeBytes(tempStr.getBytes()));
		// PUT, DELETE and POST only declare the JSON content type; the caller must set the body
		// entity.
		put.addHeader("Content-Type", "application/json; charset=UTF-8");
		return put;
	}
	
	public static HttpDelete getHttpDelete(String url){
		HttpDelete delete = new HttpDelete(url);
		String tempStr;
		tempStr="api_key:"+WhereRUApplication.getApplication().getApiKey();
		delete.addHeader("Authorization", "Basic " +  Base64.encodeBytes(tempStr.getBytes()));
		delete.addHeader("Content-Type", "application/json; charset=UTF-8");
		
		return delete;
	}
	
    public static HttpPost getHttpPostWithoutAuth(String url){

        HttpPost post = new HttpPost(url);
          
        // Carries only the JSON content type, and no credentials are sent.
        post.addHeader("Content-Type", "application/json; charset=UTF-8");

          
        return post;
    }
	
	public static HttpPost getHttpPost(String url){
		
		HttpPost post = new HttpPost(url);
		
		String tempStr;
		tempStr="api_key:"+WhereRUApplication.getApplication().getApiKey();
		post.addHeader("Authorization", "Basic " +  Base64.encodeBytes(tempStr.getBytes()));
		post.addHeader("Content-Type", "application/json; charset=UTF-8");

		
		return post;
	}
}
