/*
 * Opens a PDF with the Radaee library, then renders one JPEG thumbnail per page and stores index
 * base values found in link annotations, reporting progress through local broadcasts. The first
 * three constructors open the document at once, from a plain file or through an AES-256-CBC
 * decrypting stream. The Context and Apostila constructor opens nothing; installAsync must be
 * called instead, which derives the key on a background thread, opens the file and calls
 * installSync there. When a document is open, installSync ends with close(), which clears every
 * field and resets GlobalManager, so an instance serves one install.
 */
package com.evrator.pdf.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evrator.data.Apostila;
import com.evrator.pdf.manager.GlobalManager;
import com.evrator.util.UserPreferences;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;
import com.orhanobut.logger.Logger;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;
import com.radaee.util.PDFAES256CBCStream;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class InstallManager {

	public static final String EXTRA_PROGRESS_STATUS = "progressStatus";
	/**
	 * Full scale of the progress values. Each page adds PROGRESS_TO_THUMB / pageCount: with 8
	 * pages the unit is 125 and the values sent are 0, 125 … 875, because the loop uses the page
	 * index before the page counts as done.
	 */
	public static final int PROGRESS_TO_THUMB = 1000;
	private int currentProgress;
	private Context context;
	private String filePath;
	private String documentName;
	private String downloadId;
	/**
	 * Null means the open failed; installSync relies on this to choose between generating
	 * thumbnails and sending the fail broadcast.
	 */
	private Document m_doc;
	private byte[] key;
	private Apostila apostila;
	private Activity activity;

	/**
	 * Reads the file unencrypted. Any non-zero result from OpenStream leaves m_doc null; only
	 * success gets a cache file under Global.tmp_path.
	 */
	public InstallManager(Context context, String filePath, String documentName){
		this.filePath = filePath;
		this.context = context;
		this.documentName = documentName;
		m_doc = new Document();		
		int ret = 0;
		PDFFileStream m_stream = new PDFFileStream();
		m_stream.open(filePath);
		ret = m_doc.OpenStream(m_stream, null);		

		switch (ret)
		{
			case 0:
				//open OK
				m_doc.SetCache(Global.tmp_path + "/temp.dat");
				break;
			case -1:
				m_doc = null;
				break;
			case -2:
				m_doc = null;
				break;
			case -3:
				m_doc = null;
				break;
			case -10:
				m_doc = null;
				break;
			default:
				m_doc = null;
				break;
		}
	}

	/**
	 * Same open, but the stream decrypts with the given key. A wrong key shows up only as a
	 * non-zero OpenStream result and so as a null m_doc.
	 */
	public InstallManager(Context context, String filePath, String documentName, byte[] key){
		this.filePath = filePath;
		this.context = context;
		this.key = key;
		this.documentName = documentName;
		m_doc = new Document();
		int ret;
		PDFAES256CBCStream m_stream = new PDFAES256CBCStream();
		m_stream.open(filePath, key);
		ret = m_doc.OpenStream(m_stream, null);		

		switch (ret)
		{
			case 0:
				//open OK
				m_doc.SetCache(Global.tmp_path + "/temp.dat");
				break;
			case -1:
				m_doc = null;
				break;
			case -2:
				m_doc = null;
				break;
			case -3:
				m_doc = null;
				break;
			case -10:
				m_doc = null;
				break;
			default:
				m_doc = null;
				break;
		}
	}	

	/**
	 * Also keeps the Apostila, which installSync uses for the thumbnail folder and for
	 * GlobalManager.init.
	 */
	public InstallManager(Context context, String filePath, String documentName, byte[] key, Apostila apostila){
		this.filePath = filePath;
		this.context = context;
		this.key = key;
		this.documentName = documentName;
		this.apostila = apostila;
		m_doc = new Document();
		int ret;
		PDFAES256CBCStream m_stream = new PDFAES256CBCStream();
		m_stream.open(filePath, key);
		ret = m_doc.OpenStream(m_stream, null);		

		switch (ret)
		{
			case 0:
				//open OK
				m_doc.SetCache(Global.tmp_path + "/temp.dat");
				break;
			case -1:
				m_doc = null;
				break;
			case -2:
				m_doc = null;
				break;
			case -3:
				m_doc = null;
				break;
			case -10:
				m_doc = null;
				break;
			default:
				m_doc = null;
				break;
		}
	}

	/**
	 * Opens no document and sets no key. The cast throws ClassCastException unless the context is
	 * an Activity.
	 */
	public InstallManager(Context context, Apostila apostila) {
		this.context = context;
		this.apostila = apostila;
		this.documentName = apostila.getId();
		activity = (Activity) context;
	}

	public void installAsync(final String downloadId){
		this.downloadId = downloadId;
		// Everything below, installSync included, runs on this new thread, so every broadcast is
		// sent from it and not from the main thread.
		new Thread(new Runnable() {

			@DebugLog
			@Override
			public void run() {
				String tmp_path = "";
				File files        = context.getFilesDir();
				File sdDir        = Environment.getExternalStorageDirectory();
				// Picks a scratch folder: rdtmp on mounted external storage, the storage root if
				// rdtmp exists but is a file, or rdtmp under app files when no external directory
				// is returned.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					tmp_path = sdDir.toString() + "/rdtmp";
					File sdCard = new File(tmp_path);
					if( !sdCard.exists() )
						sdCard.mkdir();
					else if( !sdCard.isDirectory() )
						tmp_path = sdDir.getAbsolutePath();
				}
				else if (sdDir != null)
				{
					tmp_path = sdDir.getAbsolutePath();
				}
				else
				{
					tmp_path = files.getAbsolutePath() + "/rdtmp";
				}

				// Clears the library's temporary files before a new document is opened.
				Global.RemoveTmp();
				File sdCard = new File(tmp_path);
				sdCard.mkdir();		

				String filePath = apostila.getFilePath(context)+apostila.getFileName();
				InstallManager.this.filePath = filePath;
				String token  = MyPreferences.getToken(context, "visitante");
				String token2 = MyPreferences.getToken2(context, "visitante");
				String cpf 	  = MyPreferences.getCPF(context,"");
				String udid   = Util.getDevice(context);
				// The password joins token, CPF, product id, document id and device id, so the key
				// is bound to this user, document and device. The second password differs only in
				// using token2.
				String password = token+cpf+apostila.getIdProduto()+apostila.getId()+udid;
				String password2 = token2+cpf+apostila.getIdProduto()+apostila.getId()+udid;

				PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
				// PBKDF2 with SHA-256, 5000 iterations and the token as salt. Asking for 256 bits
				// yields a 32-byte key, the size AES-256 needs.
				generator.init(password.getBytes(),token.getBytes(),5000);
				KeyParameter keygen = (KeyParameter) generator.generateDerivedMacParameters(256);
				key = keygen.getKey();

				// Sent before the open is tried, so listeners hear that key derivation ended
				// whether or not the key later works.
				Intent mIntent = new Intent("br.com.med.key.generated");
				mIntent.putExtra("id_download", downloadId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);

				m_doc = new Document();
				int ret;

				PDFAES256CBCStream m_stream = new PDFAES256CBCStream();
				m_stream.open(filePath, key);
				Logger.d("Primeira tentativa");
				ret = m_doc.OpenStream(m_stream, null);	

				// Any non-zero result drops the document so the retry below runs.
				switch (ret)
				{
					case 0:
						//open OK
						m_doc.SetCache(Global.tmp_path + "/temp.dat");
						break;
					case -1:
						m_doc = null;
						break;
					case -2:
						m_doc = null;
						break;
					case -3:
						m_doc = null;
						break;
					case -10:
						m_doc = null;
						break;
					default:
						m_doc = null;
						break;
				}

				// retry with the key derived from the second token
				if(m_doc == null){
					Logger.d("Segunda tentativa");
					m_doc = new Document();
					generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
					generator.init(password2.getBytes(),token2.getBytes(),5000);
					keygen = (KeyParameter) generator.generateDerivedMacParameters(256);
					if(keygen != null){
						key = keygen.getKey();
						m_stream = new PDFAES256CBCStream();
						m_stream.open(filePath, key);
						ret = m_doc.OpenStream(m_stream, null);	

						switch (ret)
						{
							case 0:
								//open OK
								m_doc.SetCache(Global.tmp_path + "/temp.dat");
								break;
							default:
								m_doc = null;
								break;
						}
					}
				}				
				// Called even when both keys failed; installSync then sends the unzip fail
				// broadcast.
				installSync();

			}
		}).start();

	}

	@DebugLog
	public void installSync(){
		Logger.d("installSync = " + (m_doc != null ? "ok" : "NULL"));
		if(m_doc!=null){
			
			if(documentName!=null){
				
				// Per-document status kept under documentName.
				int thumbsStatus = UserPreferences.getDocumentInstalled(context, documentName);
				// Only a negative stored status triggers generation. Storing 1 at the end makes
				// later calls only close the document, with no broadcast.
				if(thumbsStatus<0){
					GlobalManager.getInstance().init(context, apostila);

					final Resources resources  = context.getResources();
					final DisplayMetrics metrics = resources.getDisplayMetrics();

					// 220 dp turned into pixels: at densityDpi 320 that is 220 × 2 = 440 px. The
					// scale comes from page 0 alone, so every thumbnail has page 0's size; a 595 ×
					// 842 page gives a scale of about 0.52 and a width of about 310 px.
					final int height = (int) (220 * (metrics.densityDpi / 160f));		
					final float m_scale = height / m_doc.GetPageHeight(0);
					final int width = (int)(m_doc.GetPageWidth(0) * m_scale);
					// The negative y scale and the height offset flip PDF coordinates, where y
					// grows upward, into bitmap rows, which grow downward.
					final Matrix mat = new Matrix(m_scale, -m_scale, 0, height);
					int page_num = m_doc.GetPageCount();		
					float progressUnit = (float) PROGRESS_TO_THUMB / page_num;

					for(int i=0;i<page_num;i++){	
						// The MD5 of name plus page index gives each page a stable file name, so a
						// thumbnail already on disk is kept and not rendered again.
						String pageThumbName = Config.md5(documentName + String.valueOf(i));
						// Without an Apostila on this instance, the folder comes from the one
						// GlobalManager holds.
						String thumbFilePath = apostila != null ? apostila.getThumbnailFilePath(context) + pageThumbName : GlobalManager.getInstance().getApostila().getThumbnailFilePath(context) + pageThumbName;
						File file = new File(thumbFilePath);
						Page page = m_doc.GetPage(i);
						if (page != null)
						{
							// Loads the page objects, needed before rendering and before the
							// annotations are read.
							page.ObjsStart();

							if(!file.exists()){
								Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
								bitmap.eraseColor(Color.WHITE);
								// Uses the page's embedded thumbnail when there is one. Otherwise
								// it falls back to a full render through mat onto the white
								// bitmap.
								if( !page.RenderThumb(bitmap) )
									page.RenderToBmp(bitmap, mat);

								FileOutputStream out;
								try {
									out = new FileOutputStream(thumbFilePath);
									// JPEG at quality 60 keeps thumbnail files small.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
									if(out!=null)
										out.close();
									out.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}			    				
								bitmap.recycle();
							}

							//verifica se há links 
							int ancount = page.GetAnnotCount();
							if(ancount>0){
								for( int j = 0; j < ancount; j++ )
								{
									Page.Annotation annot = page.GetAnnot(j);
									int type = annot.GetType();
									// Only annotations of type 2 with a URI are examined; their
									// URI selects an INDEXCOM or INDEXQUES base value.
									if( type == 2 )
									{
										String name = annot.GetURI();
										if( name != null ){
											if( AnnotationLink.isTypeOf(name , AnnotationLink.LinkType.INDEXCOM)){												
												AnnotationLink annotLink = new AnnotationLink(name);												
												if(annotLink!=null && annotLink.getValue()!=null && !annotLink.getValue().equals("null")){
													// A value that is not a decimal integer is skipped. If
													// several pages carry this link, the last one stored wins.
													try {
														int baseIndexcom = Integer.parseInt(annotLink.getValue());
														UserPreferences.setBaseIndexcom(context, documentName, baseIndexcom);
													} catch (NumberFormatException e) {
														e.printStackTrace();
													}
												}else{
													Log.i("Install Manager", "Link Vazio");
												}
											} else if ( AnnotationLink.isTypeOf(name , AnnotationLink.LinkType.INDEXQUES ) ){
												AnnotationLink annotLink =  new AnnotationLink(name);
												try {
													// Unlike the INDEXCOM branch, no null or "null"
													// check is made here. A bad value lands in the
													// catch.
													int baseIndexques = Integer.parseInt(annotLink.getValue());
													UserPreferences.setBaseIndexques(context, documentName, baseIndexques);
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
							page.Close();
						}
						// Sent once per page, even for a page that could not be loaded.
						currentProgress = (int) (i * progressUnit);
						Intent mIntent = new Intent("br.com.med.thumb.progress");
						mIntent.putExtra("id_download", downloadId);
						mIntent.putExtra(EXTRA_PROGRESS_STATUS, currentProgress);
						LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
					}
					mat.Destroy();
					// The status is stored before the finished broadcast, so a listener reading it
					// on that broadcast already sees 1.
					UserPreferences.setDocumentInstalled(context, documentName, 1);
					m_doc.Close();
					
					Intent mIntent = new Intent("br.com.med.thumb.generated");
					mIntent.putExtra("id_download", downloadId);
					LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
					
					// close() sets m_doc to null, so the check below does not close the document a
					// second time.
					close();					
				}
			}			
			
			// Already installed, or no name: the document is closed here instead.
			if(m_doc != null){
				m_doc.Close();
				close();
			}
		}else{
			// Nothing was opened. close() is not called on this path, so the fields stay set.
			Intent mIntent = new Intent("br.com.med.unzip.fail");
			mIntent.putExtra("id_download", downloadId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
		}
		
	}

	/**
	 * Drops every reference and resets shared state. After this, context and m_doc are null, so
	 * the instance cannot run another install.
	 */
	public void close(){
		context = null;
		filePath = null;
		m_doc = null;
		documentName = null;
		key = null;
		apostila = null;
		key = null;
		apostila = null;
		activity = null;
		currentProgress = 0;
		// Clears library temporary files, which includes the area where the cache file was placed.
		Global.RemoveTmp();
		GlobalManager.getInstance().reset();
	}

}
