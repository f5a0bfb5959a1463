/*
 * Walks the app's external "apostilas" folder two directory levels deep and queues an upload for
 * every audio file found at the third level. The first-level directory name is sent as the product
 * id and the second-level name as the apostila id in the upload URL, together with the stored
 * device id, cpf and token. Each matching file becomes its own upload request.
 */
package com.evrator.pdf.util;

import android.content.Context;
import android.util.Log;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.evrator.util.UrlUtils;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;

import java.io.File;

public class AudioSync {
    public static void sync(Context context) {
        // getExternalFilesDir(null) is the app-specific external storage root.
        String filePath = context.getExternalFilesDir(null)
                .getAbsolutePath() + "/" + "apostilas" +"/";

        File f = new File(filePath);
        boolean exists = f.exists();
        if(exists) {
            //cursos
            File []  produtos = f.listFiles();
            // listFiles returns null when the path isn't a directory or can't be read, so each
            // level skips such entries.
            if(produtos != null) {
                for (File produto : produtos) {
                    if(produto.isDirectory()) {
                        //apostilas
                        File[] apostilas = produto.listFiles();
                        if(apostilas != null) {
                            for (File apostila : apostilas) {
                                if (apostila.isDirectory()) {
                                    //audios
                                    File[] audios = apostila.listFiles();
                                    if(audios != null) {
                                        for (File audio : audios) {
                                            // contains matches ".m4a" anywhere in the name, so
                                            // "a.m4a.bak" also qualifies; lastModified returns 0
                                            // when the file is missing or unreadable.
                                            if (!audio.isDirectory() &&
                                                    audio.getName().contains(".m4a") &&
                                                    audio.lastModified() > 0) {
                                                Log.d("adicionando", audio.getAbsolutePath());
                                                // Read again for every file; "%20" is used when no
                                                // cpf or token is stored.
                                                final String android_id = Util.getDevice(context);
                                                String token = MyPreferences
                                                        .getToken(context, "%20");
                                                String cpf = MyPreferences
                                                        .getCPF(context,"%20");
                                                String urlstr = UrlUtils.getUploadAudioUrl(android_id,
                                                        cpf, token, produto.getName(), apostila.getName());

                                                // The file goes in the form field "uploadedfile"
                                                // under its own name, and its name is repeated in
                                                // the "name" parameter.
                                                UploadRequest request = new UploadRequest(context, urlstr);
                                                request.addFileToUpload(audio.getAbsolutePath(),
                                                    "uploadedfile",
                                                    audio.getName(),
                                                    "application/octet-stream"
                                                );

                                                request.addParameter("name", audio.getName());

                                                // A failure to queue one file is only logged and the
                                                // loop goes on; this method neither deletes nor
                                                // marks files, so each call queues every matching
                                                // file again.
                                                try {
                                                    UploadService.startUpload(request);
                                                } catch (Exception exc) {
                                                    Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
