/*
 * Lets native code hand work to the Android main thread. postMessage queues a Runnable on a
 * Handler bound to the main looper, and that Runnable calls the native onPostMessageAtUiThread
 * with the same four long values, so the native handler runs on the UI thread.
 */
package com.belrazo.mxvideo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MXJniUtils
{
    private static class HandlerOnUIThread {
        private static HandlerOnUIThread m_instance = null;
        private Handler m_handler = null;
        private HandlerOnUIThread(){
            m_handler = new Handler(Looper.getMainLooper());
        }
        /**
         * Synchronized so that native threads racing on the first call create only one Handler.
         */
        public static synchronized HandlerOnUIThread getInstance() {
            if (m_instance == null) {
                m_instance = new HandlerOnUIThread();
            }
            return m_instance;
        }

        public void post(Runnable r) {
            m_handler.post(r);
        }
    }

    private native void onPostMessageAtUiThread(long srcObj, long msg, long wParam, long lParam);
    // call by native layer
    public void postMessage(final long srcObj, final long msg, final long wParam, final long lParam) {
        Log.d("MXVideoJniUtils", "postMessage srcObj="+srcObj+" msg="+msg);
        // The final parameters are captured by the Runnable and reach native code unchanged, after
        // control returns to the posting thread.
        HandlerOnUIThread.getInstance().post(new Runnable(){
            @Override
            public void run() {
                Log.d("MXVideoJniUtils", "postMessage msg="+msg+" srcObj="+srcObj+" wParam="+wParam+" lParam="+lParam);
                onPostMessageAtUiThread(srcObj, msg, wParam, lParam);
            }
        });
    }
}
