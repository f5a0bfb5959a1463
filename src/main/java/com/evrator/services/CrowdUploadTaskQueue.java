package com.evrator.services;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.SerializedConverter;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;

/**
 * The crowd upload tasks, kept in a file so they survive a restart. Adding a task, or opening a
 * queue that still holds tasks, starts CrowdUploadTaskService, which drains it.
 */
public class CrowdUploadTaskQueue extends TaskQueue<CrowdUploadTask> {

	private static final String FILENAME = "crowd_upload_task_queue";

	private final Context context;

	public CrowdUploadTaskQueue(Context context) {
		super(open(context));
		this.context = context.getApplicationContext();
		if (size() > 0) {
			startService();
		}
	}

	private static ObjectQueue<CrowdUploadTask> open(Context context) {
		File queueFile = new File(context.getFilesDir(), FILENAME);
		try {
			return new FileObjectQueue<CrowdUploadTask>(queueFile, new SerializedConverter<CrowdUploadTask>());
		} catch (IOException e) {
			throw new RuntimeException("Unable to open the crowd upload queue", e);
		}
	}

	private void startService() {
		context.startService(new Intent(context, CrowdUploadTaskService.class));
	}

	@Override
	public void add(CrowdUploadTask entry) {
		super.add(entry);
		startService();
	}
}
