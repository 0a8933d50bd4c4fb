/*
 * A downloadable resource row. fromCursor fills the fields from a cursor, copy and copyFields
 * duplicate them for subclasses to extend, and equals and hashCode use the same five fields.
 * Whether the file is present is decided from the path that the downloads database reports for
 * this resource.
 */
package app.resource;

import android.database.Cursor;
import android.text.TextUtils;

import app.api.DownloadsDatabase;
import app.database.CursorHelper;
import app.model2.BaseItem;
import app.model2.Item;
import app.model2.Named;

import java.io.File;
import java.io.Serializable;

public class Resource extends BaseItem implements Named, Serializable
{
	protected String title;
	protected String dateName;
	protected String url;
	protected int size;
	protected String thumbnail;

	public boolean isFileAvailable()
	{
		String path = getLocalPath();
		// True only when a non-empty path is reported and a file exists at it.
		if (!TextUtils.isEmpty(path) && new File(path).exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public Item copy()
	{
		return copyFields(new Resource());
	}

	/**
	 * Copies the resource fields into the target and returns it.
	 */
	protected Resource copyFields(Resource target)
	{
		// Subclasses pass a new instance of their own type here and then copy their extra fields
		// themselves.
		target.itemId = itemId;
		target.title = title;
		target.dateName = dateName;
		target.url = url;
		target.size = size;
		target.thumbnail = thumbnail;
		return target;
	}

	public Resource fromCursor(Cursor cursor)
	{
		itemId = CursorHelper.getString(cursor, "ID", "");
		title = CursorHelper.getString(cursor, "NAME", "");
		dateName = CursorHelper.getString(cursor, "DATEINAME", "");
		url = CursorHelper.getString(cursor, "URL", "");
		// Missing values fall back to empty strings, and to -1 for size, as passed to
		// CursorHelper.
		size = CursorHelper.getInteger(cursor, "GROESSE", -1);
		thumbnail = CursorHelper.getString(cursor, "THUMBNAIL", "");
		return this;
	}

	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Comparing exact classes keeps a Resource from equaling an EntityResource with the same
		// fields.
		if ((o == null) || (this.getClass() != o.getClass()))
		{
			return false;
		}
		Resource resource = (Resource) o;
		// dateName is not compared, so resources that differ only in it are equal. hashCode leaves
		// it out too, which keeps the two consistent.
		if (size != resource.size)
		{
			return false;
		}
		if (itemId != null ? !itemId.equals(resource.itemId) : resource.itemId != null)
		{
			return false;
		}
		if (title != null ? !title.equals(resource.title) : resource.title != null)
		{
			return false;
		}
		if (url != null ? !url.equals(resource.url) : resource.url != null)
		{
			return false;
		}
		return !(thumbnail != null ? !thumbnail.equals(resource.thumbnail) : resource.thumbnail != null);
	}

	public int hashCode()
	{
		int result = itemId != null ? itemId.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + size;
		result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
		return result;
	}

	public String getLocalPath()
	{
		return DownloadsDatabase.getInstance().getDownloadPath(this);
	}

	public String getDateName()
	{
		return dateName;
	}

	public int getSize()
	{
		return size;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getName()
	{
		return getTitle();
	}

}
