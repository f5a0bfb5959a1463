/*
 * Unpacks an annotation's text into a doubt record and packs it back. The text holds the server
 * uid, creation value, doubt, professor and answer in that order, separated by "≤|≥". The
 * constructor fills fields from the front for as many pieces as exist, and getAnnotationText
 * writes all five back.
 */
package com.evrator.pdf.model;

public class AnnotationDoubt
{
	private String uid;
	private String created;
	private String serverUid;
	private String doubt;
	private String answer;
	private String professor;

	/**
	 * The uid comes from the annotation guid only when the guid is non-empty. A null annotation
	 * leaves every field null.
	 */
	public AnnotationDoubt(Annotation annot)
	{
		super();
		if (annot != null)
		{
			if (annot.getGuid() != null && !"".equals(annot.getGuid())) this.uid = annot.getGuid();
			if (annot.getText() != null && !"".equals(annot.getText()))
			{
				// String.split drops trailing empty pieces but keeps leading ones as "". So
				// "a≤|≥b≤|≥c≤|≥d≤|≥" gives four values, and answer stays null.
				String[] values = annot.getText().split("≤\\|≥");
				if (values.length > 0)
				{
					this.serverUid = values[0];
					if (values.length > 1)
					{
						this.created = values[1];
						if (values.length > 2)
						{
							this.doubt = values[2];
							if (values.length > 3)
							{
								this.professor = values[3];
								if (values.length > 4) this.answer = values[4];
							}
						}
					}
				}
			}
		}
	}

	public String getDoubt()
	{
		return doubt;
	}

	public void setDoubt(String doubt)
	{
		this.doubt = doubt;
	}

	public String getAnswer()
	{
		return answer;
	}

	public void setAnswer(String answer)
	{
		this.answer = answer;
	}

	public String getProfessor()
	{
		return professor;
	}

	public void setProfessor(String professor)
	{
		this.professor = professor;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getCreated()
	{
		return created;
	}

	public void setCreated(String created)
	{
		this.created = created;
	}

	public String getServerUid()
	{
		return serverUid;
	}

	public void setServerUid(String serverUid)
	{
		this.serverUid = serverUid;
	}

	/**
	 * True only for a doubt that is neither null nor empty.
	 */
	public boolean hasDoubt()
	{
		return getDoubt() != null && !"".equals(getDoubt());
	}

	public String getAnnotationText()
	{
		// Nulls become empty strings, so all four separators are always written; the uid is not
		// part of the text.
		return String.format("%s≤|≥%s≤|≥%s≤|≥%s≤|≥%s",
			getServerUid() != null ? getServerUid() : "",
			getCreated() != null ? getCreated() : "",
			getDoubt() != null ? getDoubt() : "",
			getProfessor() != null ? getProfessor() : "",
			getAnswer() != null ? getAnswer() : "");
	}
}
