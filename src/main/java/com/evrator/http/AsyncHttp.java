/*
 * Fetches the first URI's response body off the main thread through MyHttp, then reports a
 * non-null body to onSuccess and a null one to onGenericError.
 */
package com.evrator.http;

import android.os.AsyncTask;

public class AsyncHttp extends AsyncTask<String, String, String> {

	HttpOnPostExecute postExec;
	
	public AsyncHttp(HttpOnPostExecute postExec){
		this.postExec= postExec;
	}
	
	@Override
    protected String doInBackground(String... uri) {

        return MyHttp.sendPostRequest(uri[0]);
    }
	
    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // With a null postExec the result is dropped without any callback.
        if(result != null && postExec != null){
        	postExec.onSuccess(result);
        }else if(postExec != null){
        	postExec.onGenericError();
        }
    }
}
