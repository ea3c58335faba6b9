/*
 * Resolves a host name to an IP address string by running InetAddress.getByName inside an
 * AsyncTask and making the caller wait on that task's result.
 */
package com.valvavia.base.util;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

/**
 * android getHostByName 解析域名子线程阻塞处理
 */
public class HostResolver {
    public static class HostLookupTask extends AsyncTask<String, Integer, String> {

        /**
         * Set in onPostExecute once the task finishes; resolveHost reads the result from get()
         * instead of this field.
         */
        public String resolvedAddress;

        @Override
        protected String doInBackground(String... hosts) {

            String addr = null;
            try {
                // An unknown host is caught here and leaves the result null.
                addr = InetAddress.getByName(hosts[0]).getHostAddress();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            return addr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            resolvedAddress = result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Blocks the calling thread until the lookup finishes; returns null when the host is unknown
     * or the wait is interrupted or fails.
     */
    public static String resolveHost(String hostName) {
        HostLookupTask task = new HostLookupTask();

        task.execute(hostName);

        try {
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return null;
    }

}
