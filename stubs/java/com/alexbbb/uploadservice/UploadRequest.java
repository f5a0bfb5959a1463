// Stand-in for UploadRequest of the alexbbb Android upload-service library, which no package
// registry serves in the version the app was written for. Written from the app's caller
// (pdf.util.AudioSync) only.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST to one url: files and plain parameters, sent by
 * UploadService.startUpload.
 */
public class UploadRequest {

	static class FileToUpload {
		final String path;
		final String paramName;
		final String fileName;
		final String contentType;

		FileToUpload(String path, String paramName, String fileName, String contentType) {
			this.path = path;
			this.paramName = paramName;
			this.fileName = fileName;
			this.contentType = contentType;
		}
	}

	final Context context;
	final String url;
	final List<FileToUpload> files = new ArrayList<FileToUpload>();
	final List<String[]> parameters = new ArrayList<String[]>();

	public UploadRequest(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
		files.add(new FileToUpload(path, parameterName, fileName, contentType));
	}

	public void addParameter(String paramName, String paramValue) {
		parameters.add(new String[] { paramName, paramValue });
	}
}
