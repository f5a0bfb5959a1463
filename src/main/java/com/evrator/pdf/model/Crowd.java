/*
 * A crowd is the set of user-contributed details attached to one spot on a book page, identified
 * by an MD5 of product id, book id, page and coord. It is built from server JSON or from those
 * four values. It is stored locally by serializing itself into a file named "i" plus its uid, and
 * loaded back by uid through the static crowd methods, so save and crowd(context, uid) must share
 * that name scheme. The upload methods wrap the device, CPF and token in CrowdUploadTask objects
 * and add them to the application's queue. Tasks are dropped when no application instance exists.
 */
package com.evrator.pdf.model;

import android.content.Context;

import com.evrator.MedreaderApplication;
import com.evrator.services.CrowdUploadTask;
import com.evrator.util.FileManager;
import com.evrator.util.Hash;
import com.evrator.util.Serializabler;
import com.evrator.utils.MyPreferences;
import com.evrator.utils.Util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Crowd implements Serializable
{
	private int						productId;
	private int						bookId;
	private int						page;
	private String					coord;
	private ArrayList<CrowdDetail>	details;

	/**
	 * "details" may be an array or a single object. Non-object array entries are skipped, and the
	 * list is never null after this constructor.
	 */
	public Crowd(JSONObject jsonObj)
	{
		coord = jsonObj.optString("coord");
		page = jsonObj.optInt("page");
		bookId = jsonObj.optInt("bookId");
		productId = jsonObj.optInt("productId");
		details = new ArrayList<CrowdDetail>();
		JSONArray arrayCrowds = jsonObj.optJSONArray("details");
		if (arrayCrowds != null)
		{
			int crowdsLength = arrayCrowds.length();
			for (int i = 0; i < crowdsLength; i++)
			{
				JSONObject crowd = arrayCrowds.optJSONObject(i);
				if (crowd != null)
				{
					details.add(new CrowdDetail(crowd));
				}
			}
		}
		else
		{
			JSONObject crowd = jsonObj.optJSONObject("details");
			if (crowd != null)
			{
				details.add(new CrowdDetail(crowd));
			}
		}
	}

	/**
	 * Leaves details null; addCrowdDetail creates the list on first use.
	 */
	public Crowd(int productId, int bookId, int page, String coord)
	{
		super();
		this.productId = productId;
		this.page = page;
		this.bookId = bookId;
		this.coord = coord;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public int getBookId()
	{
		return bookId;
	}

	public void setBookId(int bookId)
	{
		this.bookId = bookId;
	}

	public int getProductId()
	{
		return productId;
	}

	public void setProductId(int productId)
	{
		this.productId = productId;
	}

	public String getCoord()
	{
		return coord;
	}

	public void setCoord(String coord)
	{
		this.coord = coord;
	}

	public ArrayList<CrowdDetail> getDetails()
	{
		return details;
	}

	public void setDetails(ArrayList<CrowdDetail> details)
	{
		this.details = details;
	}

	public String getFilePath(Context context)
	{
		return Crowd.getFilePath(context, productId, bookId, page, coord);
	}

	public String getFileName()
	{
		return Crowd.getFileName(productId, bookId, page, coord);
	}

	/**
	 * Returns null unless coord is set and both ids are positive. The static getUid, by contrast,
	 * hashes any values.
	 */
	public String getUid()
	{
		String crowdUid = null;
		if (coord != null && bookId > 0 && productId > 0) crowdUid = Crowd.getUid(productId, bookId, page, coord);
		return crowdUid;
	}

	/**
	 * Returns the first detail in list order whose url or file name matches; a null argument just
	 * turns that test off. Calling getFileName on each detail also gives any unnamed detail a
	 * temporary file name.
	 */
	public CrowdDetail getDetailBy(String url, String path)
	{
		ArrayList<CrowdDetail> details = getDetails();
		if (details != null)
		{
			for (CrowdDetail d : details)
			{
				if (d.getUrl() != null && url != null)
				{
					if (d.getUrl().equals(url)) return d;
				}
				if (d.getFileName() != null && path != null)
				{
					if (d.getFileName().equals(path)) return d;
				}
			}
		}
		return null;
	}

	public void addCrowdDetail(Context context, CrowdDetail crowdDetail)
	{
		ArrayList<CrowdDetail> details = getDetails();
		if (details == null)
		{
			details = new ArrayList<CrowdDetail>();
			setDetails(details);
		}

		// This lookup also names the incoming detail, because getFileName assigns a temporary name
		// when none is set.
		CrowdDetail oldDetail = getDetailBy(crowdDetail.getUrl(), crowdDetail.getFileName());
		if (oldDetail != null)
		{
			// On a match only the description is merged, and the incoming object's other fields
			// are ignored.
			oldDetail.setDescription(crowdDetail.getDescription());
		}
		else
		{
			// A new detail is stamped with this crowd's uid, which is null when getUid's
			// conditions fail.
			crowdDetail.setCrowdUid(getUid());
			details.add(crowdDetail);
		}
	}

	/**
	 * Returns the first detail with the given type constant, or null if there is no list or no
	 * match.
	 */
	public CrowdDetail getFirstDetail(int type)
	{
		if (getDetails() != null)
		{
			ArrayList<CrowdDetail> details = getDetails();
			if (details.size() > 0)
			{
				for (CrowdDetail item : details)
				{
					if (item.getType() == type)
					{
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes to "i" plus the uid, the same name that crowd(context, uid) reads. The result is
	 * whatever FileManager.write reports.
	 */
	public boolean save(Context context)
	{
		String serialized = Serializabler.toString(this);
		return FileManager.write(context, getFileName(), serialized);
	}

	/**
	 * Queues one task carrying this crowd's product id, book id and uid, without any detail.
	 */
	public void metadata(Context context)
	{
		String device = Util.getDevice(context);
		String token = MyPreferences.getToken(context, "%20");
		String cpf = MyPreferences.getCPF(context, "%20");

		String productId = String.valueOf(this.productId);
		String bookId = String.valueOf(this.bookId);

		CrowdUploadTask task = new CrowdUploadTask(device, cpf, token, productId, bookId, getUid());

		MedreaderApplication app = MedreaderApplication.getInstance();
		if (app != null)
		{
			app.getQueue().add(task);
		}
	}

	/**
	 * Queues work for each detail not yet marked SAVED. Image, video and audio details each get a
	 * task carrying the detail itself. Each text detail queues the same ids-only task as metadata,
	 * so two text details queue two such tasks. Other types are skipped, and no status is changed
	 * here.
	 */
	public void upload(Context context)
	{
		String device = Util.getDevice(context);
		String token = MyPreferences.getToken(context, "%20");
		String cpf = MyPreferences.getCPF(context, "%20");

		ArrayList<CrowdDetail> details = getDetails();
		if (details != null && details.size() > 0)
		{
			for (CrowdDetail d : details)
			{
				if (d.getStatus() == CrowdDetail.SAVED) continue;
				// salva detalhes nao salvos
				if (d.getType() == CrowdDetail.IMAGE || d.getType() == CrowdDetail.VIDEO || d.getType() == CrowdDetail.AUDIO)
				{
					CrowdUploadTask task = new CrowdUploadTask(device, cpf, token, d, getUid());
					MedreaderApplication app = MedreaderApplication.getInstance();
					if (app != null)
					{
						app.getQueue().add(task);
					}
				}
				else if (d.getType() == CrowdDetail.TEXT)
				{
					String productId = String.valueOf(this.productId);
					String bookId = String.valueOf(this.bookId);

					CrowdUploadTask task = new CrowdUploadTask(device, cpf, token, productId, bookId, getUid());

					MedreaderApplication app = MedreaderApplication.getInstance();
					if (app != null)
					{
						app.getQueue().add(task);
					}
				}
			}
		}
	}

	public void send(Context context)
	{
		String device = Util.getDevice(context);
		String token = MyPreferences.getToken(context, "%20");
		String cpf = MyPreferences.getCPF(context, "%20");
		// Passes a null detail, so the task is given only the credentials and the crowd uid.
		CrowdUploadTask task = new CrowdUploadTask(device, cpf, token, null, getUid());
		MedreaderApplication app = MedreaderApplication.getInstance();
		if (app != null)
		{
			app.getQueue().add(task);
		}
	}

	public static Crowd crowd(Context context, int productId, int bookId, int page, String coord)
	{
		String uid = getUid(productId, bookId, page, coord);
		return Crowd.crowd(context, uid);
	}

	/**
	 * Returns null when nothing is stored under that uid; otherwise casts the deserialized object
	 * to Crowd.
	 */
	public static Crowd crowd(Context context, String uid)
	{
		String filename = Crowd.getFileName(context, uid);
		String serialized = FileManager.readString(context, filename);
		if (serialized != null)
		{
			return (Crowd) Serializabler.toObject(serialized);
		}
		else
		{
			return null;
		}
	}

	public static String getUid(int productId, int bookId, int page, String coord)
	{
		// Example: product 3, book 7, page 12 and coord "10-20-32.0-32.0" hash the string
		// "3-7-12-10-20-32.0-32.0".
		String filename = String.format("%d-%d-%d-%s", productId, bookId, page, coord);
		return Hash.md5(filename);
	}

	public static String getFileName(int productId, int bookId, int page, String coord)
	{
		return "i" + getUid(productId, bookId, page, coord);
	}

	public static String getFileName(Context context, String uid)
	{
		return "i" + uid;
	}

	public static String getFilePath(Context context, int productId, int bookId, int page, String coord)
	{
		String filename = "i" + getUid(productId, bookId, page, coord);
		return FileManager.getWritablePath(context, filename);
	}

	public static String getFilePath(Context context, String uid)
	{
		String filename = "i" + uid;
		return FileManager.getWritablePath(context, filename);
	}

	/**
	 * Returns true when the crowds folder under the writable path already exists or was just
	 * created. It returns false only if mkdirs fails.
	 */
	public static boolean checkDirectory(Context context)
	{
		boolean result = true;
		String dir = FileManager.getWritablePath(context);
		String finaldir = dir + "/crowds";
		File d = new File(finaldir);
		if (!d.exists())
		{
			if (!d.mkdirs())
			{
				result = false;
			}
		}
		return result;
	}
}
