/*
 * Builds one shared Apache HttpClient the first time it is asked for, then hands that same
 * instance to every later caller. The first call sets 30-second connect, socket-read and
 * connection-pool wait timeouts, and selects HTTP/1.1 with UTF-8 content. It registers plain http
 * on port 80 and backs the client with a thread-safe connection manager, so callers on several
 * threads can share it.
 */
package com.renverel.whererulib.lbsservice;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class LBSHttpClient {

	
	/**
	 * Milliseconds, used alike for the connect timeout, the socket read timeout and the wait for a
	 * pooled connection.
	 */
	private static final int TIME_OUT=30000;
	
	private static HttpClient mHttpClient = null;

	private LBSHttpClient(){

	}

	/**
	 * Synchronized on the class so two first callers cannot both build a client; once mHttpClient
	 * is set, the settings below are never applied again.
	 */
	public synchronized static HttpClient getHttpClient(){
		
		if(mHttpClient!=null) {
			
			return mHttpClient;
		}

		HttpParams httpParameters = new BasicHttpParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);

		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
		ConnManagerParams.setTimeout(httpParameters, TIME_OUT);

		SchemeRegistry schReg = new SchemeRegistry();
		// Only the http scheme on port 80 is registered with this client, so requests sent through
		// it must use http URLs.
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
		
		mHttpClient= new DefaultHttpClient(conMgr, httpParameters);
		
		// The cookie policy is set on the client's own params after construction, so it covers
		// every request sent through this shared client.
		HttpClientParams.setCookiePolicy(mHttpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
		return mHttpClient;
	}

	public Object Clone()throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); 
	}
}
