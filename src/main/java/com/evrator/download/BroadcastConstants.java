package com.evrator.download;

/**
 * Action names and extra keys shared by the code that starts downloads, the downloader and the
 * receivers; both ends must use these same strings.
 */
public class BroadcastConstants {

    // Intent de requisição de cancelamento do Download pelo usuário
    public final static String INTENT_CANCEL_DOWNLOAD = "br.com.med.download.canceldownload";

    // Intent de Download de arquivo iniciado
    public final static String INTENT_DOWNLOAD_START = "br.com.med.download.downloadstart";

    // Intent de Download de arquivo em progresso
    public final static String INTENT_DOWNLOAD_PROGRESS = "br.com.med.download.downloadprogress";

    // Intent de Download do arquivo finalizado
    public final static String INTENT_DOWNLOAD_SUCCESS = "br.com.med.download.downloadcompleted";

    // Intent de Unzip do arquivo finalizado
    public final static String INTENT_UNZIP_SUCCESS = "br.com.med.unzip.success";

    // Intent de falha no Download do arquivo
    public final static String INTENT_DOWNLOAD_FAIL = "br.com.med.download.downloadfail";

    // Intent de falha no Unzip do arquivo
    public final static String INTENT_UNZIP_FAIL = "br.com.med.unzip.fail";

    // Intent de Download do arquivo indicando que foi cancelado
    public final static String INTENT_DOWNLOAD_CANCELLED = "br.com.med.download.downloadcancelled";

    // Intent de progresso da geração de Thumbs
    public final static String INTENT_THUMB_PROGRESS = "br.com.med.thumb.progress";

    // Intent de Thumbs de Download do arquivo indicando sua conclusão
    public final static String INTENT_THUMB_GENERATED = "br.com.med.thumb.generated";

    // Intent de Chave de Download do arquivo indicando sua conclusão
    public final static String INTENT_KEY_GENERATED = "br.com.med.key.generated";

    /**
     * Sent with the cancel request and with every status broadcast, so receivers can tell
     * downloads apart.
     */
    public final static String EXTRA_DOWNLOAD_ID = "id_download";
    public final static String EXTRA_DOWNLOAD_URL = "downloadURL";
    /**
     * Extra keys are compared as exact, case-sensitive strings, so this value must stay as
     * written.
     */
    public final static String EXTRA_FILE_NAME = "fileNamE";
    public final static String EXTRA_FILE_NAME_TEMP = "filePathtemp";
    public final static String EXTRA_FILE_PATH = "filePath";
    public final static String EXTRA_PACKAGE_ID = "packageId";
    /**
     * Whole-number percentage from 0 to 100.
     */
    public final static String EXTRA_PROGRESS_STATUS = "progressStatus";
    /**
     * The Content-Length value, which is -1 when the server does not send one.
     */
    public final static String EXTRA_FILE_SIZE = "fileSize";
    public final static String EXTRA_HEADERS = "headers";
    public final static String EXTRA_RESPONSE_CODE = "responseCode";
}
