// Stand-in for AbstractUploadServiceReceiver of the alexbbb Android upload-service library, which
// no package registry serves in the version the app was written for. Written from the app's
// caller (activities.MainActivity, which registers it for UploadService.BROADCAST_ACTION) only.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Turns UploadService's status broadcasts into onProgress, onError and onCompleted calls. */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (intent.getIntExtra(UploadService.STATUS, 0)) {
			case UploadService.STATUS_IN_PROGRESS:
				onProgress(intent.getIntExtra(UploadService.PROGRESS, 0));
				break;
			case UploadService.STATUS_ERROR:
				onError((Exception) intent.getSerializableExtra(UploadService.ERROR_EXCEPTION));
				break;
			case UploadService.STATUS_COMPLETED:
				onCompleted(intent.getIntExtra(UploadService.SERVER_RESPONSE_CODE, 0),
						intent.getStringExtra(UploadService.SERVER_RESPONSE_MESSAGE));
				break;
		}
	}

	public abstract void onProgress(int progress);

	public abstract void onError(Exception exception);

	public abstract void onCompleted(int serverResponseCode, String serverResponseMessage);
}
