package com.evrator.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one download per instance and reports start, progress, success, failure and cancellation
 * only as local broadcasts keyed by downloadId.
 */
public class AsynkDownloader extends AsyncTask<DownloadTeste.DownloadData, String, String> {

    private BroadcastReceiver receiver;
    protected String downloadUrl;
    protected String filePath;
    protected String fileName;
    protected String fileNameTemp;
    protected String downloadId;
    protected Map<String, String> mHeaders = new HashMap<String, String>();
    private static final int MAX_REDIRECTS = 7;
    /**
     * Static, so every instance shares it; each doInBackground overwrites it with the context of
     * the latest request.
     */
    protected static Context context = null;

    // Cabeçalho HTTP que contém a Url de redirect
    private static final String LOCATION = "location";
    /**
     * cancel() sets this from the receiver callback while the read loop checks it once per chunk.
     */
    private DOWNLOAD_STATUS status;

    // Define quanto tempo aguardar até o envio de uma nova notificação. Este controle evita
    // uma sobrecarga de processamento da UI ao enviar um alto volume de notificações
    private static final long PUBLISH_TIME = 1000;

    public enum DOWNLOAD_STATUS {
        FINISHED,
        DOWNLOADING,
        WAITING,
        CANCELED,
        NOT_ENQUEUED
    }

    /**
     * Of these values, only NOT_FOND.value is read, as the code stored when the connection fails
     * with an authentication challenge.
     */
    public enum HTTP_RESPONSES {
        NOT_FOND(404),
        OK(200),
        REDIRECT(302);

        public int value;

        HTTP_RESPONSES(int value) {
            this.value = value;
        }
    }



    /**
     * Atualiza o status do Download dentro do Download Manager
     * @param id
     * @param status
     */
    protected void setStatus(String id, DOWNLOAD_STATUS status) {
        // CANCELED and FINISHED also remove the entry from MyDownloadManager, so later calls for
        // the same id find nothing to update.
        MyDownloadManager.getInstance().setStatus(id, status);

        if (status == DOWNLOAD_STATUS.CANCELED || status == DOWNLOAD_STATUS.FINISHED) {
            if (receiver != null) {
                // receiver stays null until initReceiver runs, so only a registered receiver is
                // unregistered.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Inicializa o receiver que aguarda o cancelamento do download
     */
    protected void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastConstants.INTENT_CANCEL_DOWNLOAD);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID);

                // Every downloader listens to the same cancel action, so only a broadcast carrying
                // this download's id stops it.
                if (id.compareTo(downloadId) == 0) {
                    // This only sets the flag; the read loop sees it on its next chunk and deletes
                    // the partial file.
                    cancel();
                    sendCanceled();
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Envia um broadcast de download finalizado advindo de um cancelamento
     */
    protected void sendCanceled() {
        Intent mIntent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_CANCELLED);

        if (downloadId != null) {
            mIntent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
        }

        setStatus(downloadId, DOWNLOAD_STATUS.CANCELED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Envia um broadcast de download iniciado
     */
    protected void sendStart(int fileLength) {
        Intent mIntent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_START);
        mIntent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, fileLength);

        if (downloadId != null) {
            mIntent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
        }

        setStatus(downloadId, DOWNLOAD_STATUS.DOWNLOADING);

        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Envia um broadcast de download finalizado advindo de um fail de download
     */
    protected void sendFail(int responseCode) {
        Intent mIntent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_FAIL);

        if (downloadId != null) {
            mIntent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
        }

        // -1 means there is no HTTP code, so the extra is left out and receivers find it absent.
        if (responseCode != -1) {
            mIntent.putExtra(BroadcastConstants.EXTRA_RESPONSE_CODE, responseCode);
        }

        // A failure is stored as CANCELED, since the manager has no separate failed state.
        setStatus(downloadId, DOWNLOAD_STATUS.CANCELED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Envia um broadcast de download finalizado advindo do término do download
     */
    protected void sendSucess(String filePath) {
        Intent mIntent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_SUCCESS);

        if (downloadId != null) {
            mIntent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
        }

        if (filePath != null) {
            mIntent.putExtra(BroadcastConstants.EXTRA_FILE_PATH, filePath);
        }

        setStatus(downloadId, DOWNLOAD_STATUS.FINISHED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Envia um broadcast de download em progresso com base no tamanho total e no tamanho processado até então
     * @param fileSizeProcessed
     * @param fileSize
     */
    protected void publishProgress(int fileSizeProcessed, int fileSize) {
        // This overload takes two ints, so it is not AsyncTask's publishProgress and never reaches
        // onProgressUpdate.
        long currentTime = System.currentTimeMillis();

        // Sends at most one progress broadcast per PUBLISH_TIME ms; lastProgressTime starts at 0,
        // so the first call always sends.
        if (currentTime >= (lastProgressTime + PUBLISH_TIME)) {
            // Integer percentage, e.g. 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
            int progressStatus = (int) (((float)(fileSizeProcessed*100L)/fileSize));

            // Atualiza a hora do último envio de notificação realizada
            lastProgressTime = currentTime;

            Intent intent = new Intent(BroadcastConstants.INTENT_DOWNLOAD_PROGRESS);

            if (downloadId != null) {
                intent.putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, downloadId);
            }

            intent.putExtra(BroadcastConstants.EXTRA_PROGRESS_STATUS, progressStatus);
            intent.putExtra(BroadcastConstants.EXTRA_FILE_SIZE, fileSize);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    /**
     * Cria o caminho de destino dentro de Download
     */
    protected File getDestinationPath(String fileName) {
        // The target is the public Downloads directory, created if missing before the name is
        // checked.
        String base = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        File fileBase = new File(base);

        // Verifica se o diretório necessário dentro de "Download" já existe e o cria se preciso
        if (!fileBase.exists() || !fileBase.isDirectory()) {
            fileBase.mkdirs();
        }

        if (fileName == null) {
            throw new NullPointerException("File Name cannot be null");
        }

        return new File(base, fileName);
    }

    /**
     * Executa o download do arquivo baixando-o e salvando dentro de um path conhecido
     */
    protected void startDownload() {
        Boolean fileCreated = false;
        File file = null;
        int redirectCount = 0;

        try {
            // Inicia o status de download
            status = DOWNLOAD_STATUS.DOWNLOADING;

            // Habilita o seguimento de redirects nas conexões
            HttpsURLConnection.setFollowRedirects(true);

            // After MAX_REDIRECTS (7) responses with code 302, the loop ends with no broadcast,
            // and the status is left as DOWNLOADING.
            while (redirectCount < MAX_REDIRECTS) {
                final URL url = new URL(downloadUrl);
                HttpURLConnection http = null;

                if (url.getProtocol().toLowerCase().equals("https")) {
                    final HttpsURLConnection urlHttpsConnection = (HttpsURLConnection) url.openConnection();

                    urlHttpsConnection.setInstanceFollowRedirects(true);
                    http = urlHttpsConnection;
                } else {
                    http = (HttpURLConnection) url.openConnection();
                }

                // mHeaders is null when the start intent carried no headers. The same headers are
                // sent again on every redirect hop.
                if (mHeaders != null) {
                    for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                        http.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                http.setUseCaches(false);
                http.connect();

                code = http.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    Log.d("HTTP_RESPONSES", "Response code: " + code);
                    // Executa o download do arquivo e finaliza a rotina do Asynk Task
                    doDownload(http);
                    return;
                } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {

                    // The next pass builds a URL from this value as it is. A value that is not a
                    // valid absolute URL throws and lands in the catch below.
                    downloadUrl = http.getHeaderField(LOCATION);
                    // Without a Location header the task ends here and sends no broadcast.
                    if (downloadUrl != null) {
                        // Segue para a Url de redirect
                        redirectCount++;
                    } else {
                        // Finaliza o asynk task
                        return;
                    }
                } else {
                    // HTTP Response indicando que o arquivo não foi encontrado ou outro erro

                    // Informa via Intent que deu problema no Download

                    sendFail(code);

                    // Finaliza o download atual e o Asynk Task
                    return;
                }
            }
        } catch (Exception e) {
            // The catch records code and status and sends the fail broadcast.
            if (e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                code = HTTP_RESPONSES.NOT_FOND.value;
            }

            // Marca o download como cancelado
            status = DOWNLOAD_STATUS.CANCELED;
            sendFail(code);

        } finally {
            // Se o download não foi concluído
            if (status != DOWNLOAD_STATUS.FINISHED) {
                // Se a operação foi cancelada e existe um arquivo, este deverá ser deletado
                if (fileCreated && file != null) {
                    file.delete();
                    fileCreated = false;
                }
            }
        }
    }

    /**
     * Writes to fileNameTemp under filePath and renames it to fileName only when the copy was not
     * cancelled.
     */
    private void doDownload(HttpURLConnection http) throws IOException, FileNotFoundException {
        InputStream input;
        OutputStream output;

        // Any existing temp file is deleted first, so each attempt starts from an empty file.
        String filePath = getDestinationPath(this.filePath, fileNameTemp);

        // The two-argument getDestinationPath always returns a path, so this branch is always
        // taken.
        if (filePath != null) {
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // Retorna o tamanho do arquivo carregado
            fileLength = http.getContentLength();

            // Informa o tamanho do arquivo
            sendStart(fileLength);

            // Usa objetos com buffer para executar a leitura e gravação mais rápidas
            input = http.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(input);
            output = new FileOutputStream(filePath);
            final BufferedOutputStream bos = new BufferedOutputStream(output);

            // 1 KB chunks; cancellation is noticed within one chunk.
            byte[] data = new byte[1024];
            long total = 0;
            int count;

            while ((count = bis.read(data)) != -1) {
                total += count;

                if (status != DOWNLOAD_STATUS.CANCELED) {
                    // fileLength is -1 when the server sends no Content-Length.
                    publishProgress ((int)total, fileLength);
                    bos.write(data, 0, count);
                } else {
                    // Indica que o download foi cancelado
                    sendCanceled();
                    // Cancelling removes the partial temp file, and the streams are still closed
                    // below.
                    if (file.exists()) {
                        file.delete();
                    }
                    break;
                }
            }

            // Realiza o flush no arquivo
            output.flush();

            // Fecha todos os streams
            bis.close();
            // output.flush above does not reach bos's buffer; closing bos writes its last bytes,
            // so it must happen before the rename.
            bos.close();
            output.close();
            input.close();

            // Informa o sucesso de cópia do arquivo
            if (status != DOWNLOAD_STATUS.CANCELED) {
                // Set before the rename so the finally block in startDownload treats the download
                // as complete.
                status = DOWNLOAD_STATUS.FINISHED;
                if (file.renameTo(new File(this.filePath + "/"+this.fileName))) {
                    sendSucess(Uri.fromFile(new File(this.filePath + "/"+this.fileName)).toString());
                } else {
                    sendSucess(Uri.fromFile(file).toString());
                }
            }
        }
    }

    /**
     * Cria o caminho de destino dentro do diretório base, removendo um arquivo já existente
     */
    protected String getDestinationPath(String base, String filePathtemp) {
        // Creates base if needed, deletes any file already at base/filePathtemp, and returns its
        // absolute path.
        File fileBase = new File(base);

        // Verifica se o diretório base já existe e o cria se preciso
        if ((!fileBase.exists() || !fileBase.isDirectory())) {
            fileBase.mkdirs();
        }

        File file = new File(base, filePathtemp);
        if(file.exists()) {
            file.delete();
        }

        return file.getAbsolutePath();
    }

    /**
     * Sinaliza para as rotinas de Download que este foi cancelado
     */
    protected void cancel() {
        // Only sets the flag; the running read loop does the cleanup and sends the broadcast.
        status = DOWNLOAD_STATUS.CANCELED;
    }

    // Hora do último envio de notificação de progresso
    private Long lastProgressTime = Long.valueOf(0);
    /**
     * Static, so one value is shared by every instance and holds the length from the latest
     * doDownload.
     */
    private static int fileLength;
    private int code = 0;

    @Override
    protected String doInBackground(DownloadTeste.DownloadData... params) {
        // Only the first DownloadData is read; any further ones are ignored.
        downloadUrl = params[0].downloadUrl;
        downloadId = params[0].downloadId;
        fileName = params[0].fileName;
        filePath = params[0].filePath;
        fileNameTemp = params[0].fileNameTemp;
        mHeaders = params[0].mHeaders;
        context = params[0].context;

        Log.d ("doInBackground", "DownloadData DownloadData DownloadData = " + code);
        startDownload ();

        // The result is not used; outcomes go out as broadcasts.
        return null;
    }
}
