/*
 * Fetches notification messages from the LBS REST service, stores them locally through Messages,
 * and reports read state back to the server. The overloads that take a Handler queue their work on
 * the application's download executor. The synchronous getNewMessages and setMessageRead(int) do
 * the actual HTTP exchange on whatever thread calls them. When the caller's Handler is not null,
 * it gets code 120 after new messages are stored and code 121 after a category is cleared. Network
 * and parse failures are printed and swallowed, so a caller gets no message when a request fails.
 */
package com.renverel.whererulib;

import android.os.Handler;
import android.util.Log;

import com.renverel.whererulib.lbsservice.LBSHttpClient;
import com.renverel.whererulib.lbsservice.LBSHttpRequest;
import com.renverel.whererulib.lbsservice.NotificationMessage;
import com.renverel.whererulib.tools.Messages;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

public class MessageMan {

    private static final String LOG_TAG = "MessageMan";
    /**
     * Set before a download is queued and cleared when the task ends, so a call made while a
     * download is queued or running does nothing. It is volatile so the worker's reset is seen by
     * later callers on other threads.
     */
    private static volatile boolean isDownloadingMsg = false;

    public static void downloadMessages(final Handler handler){
        // Nothing is queued once the executor is shut down, because submit would then be rejected
        // with an exception.
        if(!WhereRUApplication.getDownMsgService().isShutdown() &&
                !isDownloadingMsg) {
            isDownloadingMsg = true;
            WhereRUApplication.getDownMsgService().submit(new Runnable() {
                public void run() {
                    try {
                        getNewMessages(handler);
                    } finally {
                        // Reset in finally so that a download that fails or throws does not block
                        // every later call.
                        isDownloadingMsg = false;
                    }
                }
            });
        }
    }

    public static void getNewMessages(Handler handler) {
        String url = "http://api.lbs-service.example:80/lbs/rest/messages.json?type=1";
        HttpGet httpget = LBSHttpRequest.getHttpGet(url);
        HttpResponse httpResponse;
        try {
            httpResponse = LBSHttpClient.getHttpClient().execute(httpget);
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String ret = null;
        try {
            // The body is read even when the status is not 200, so it can be logged either way.
            ret = EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.d(LOG_TAG, "httpcode:"+statusCode+"; response:"+ ret);
        if (statusCode == 200) {
            // Parse may return null; then nothing is stored and the handler is not notified.
            ArrayList<Messages.MessageItem> msglist = NotificationMessage.Parse(ret);
            //store the parsed messages locally
            if(msglist!=null) {
                Messages.addMsgList(msglist);
                if(handler!=null) {
                    Util.sendMessage(handler, 120, null);
                }
            }
        }
    }

    public static void setMessageRead(int msgId) {
        String url = "http://api.lbs-service.example:80/lbs/rest/messages/" + msgId + "/read.json";
        HttpPut put = LBSHttpRequest.getHttpPut(url);
        // No entity is attached; the message id travels only in the URL path.
        put.setHeader("Content-Type", "application/json; charset=UTF-8");
        HttpResponse httpResponse = null;
        try {
            httpResponse = LBSHttpClient.getHttpClient().execute(put);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String ret = null;
        try {
            ret = EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The result is only logged, so a status other than 200 does not reach any caller.
        Log.d(LOG_TAG, "httpcode:"+statusCode+"; response:"+ ret);
    }

    public static void setMessageRead (final Handler handler, final int msgId){
        if(!WhereRUApplication.getDownMsgService().isShutdown()) {
            WhereRUApplication.getDownMsgService().submit(new Runnable() {
                public void run() {
                    setMessageRead(msgId);
                }
            });
        }
    }

    public static void deleteAllMessages(final Handler handler, final int cat){
        if(!WhereRUApplication.getDownMsgService().isShutdown()) {
            WhereRUApplication.getDownMsgService().submit(new Runnable() {
                public void run() {
                    Messages msgs = new Messages();
                    ArrayList<Messages.MessageItem> mlist = msgs.getMessagesByCategory(cat);
                    // Each message in the category is marked read with a blocking request, one
                    // after another on this worker thread. The local delete therefore waits until
                    // all those requests have finished or failed.
                    if(mlist != null && !mlist.isEmpty()) {
                        for(int i=0;i<mlist.size();i++)
                            setMessageRead(mlist.get(i).msgid);
                    }
                    msgs.deleteAll();
                    msgs.close();
                    if(handler!=null) {
                        Util.sendMessage(handler, 121, null);
                    }
                }
            });
        }
    }
}
