package in.renroza.base.orm;

import in.renroza.base.support.BaseFields;
import in.renroza.base.support.FLAGS;

/**
 * One column of a model: its name, title, field description and FLAGS bits OR-ed together.
 */
public class OEColumn<T> {
	String mName;
	String mTitle;
	public BaseFields mType;
	int mFlags = FLAGS.NONE;
	ColumnDomain mDomain = null;

	public OEColumn(String name, String title, BaseFields type) {
		mName = name;
		mTitle = title;
		mType = type;
	}

	public OEColumn(String name, String title, BaseFields type, int flags) {
		this(name, title, type);
		mFlags = flags;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * No separate help text is kept, so the title serves as help.
	 */
	public String getHelp() {
		return mTitle;
	}

	/**
	 * A SQL type text, or the OEManyToOne / OEManyToMany / OEOneToMany helper of a relation.
	 */
	public Object getType() {
		return mType.mType;
	}

	public void setType(String sqlType) {
		mType.mType = sqlType;
	}

	public Object getFieldType() {
		return mType.mFieldType;
	}

	public Object getFieldDefaultValue() {
		return mType.mDefaultValue;
	}

	public ColumnDomain getColumnDomain() {
		return mDomain;
	}

	private boolean has(int flag) {
		return (mFlags & flag) == flag;
	}

	public boolean isFilter() {
		return has(FLAGS.FILTER);
	}

	public boolean isVisible() {
		return !has(FLAGS.NOT_VISIBLE);
	}

	public boolean isRequiredField() {
		return has(FLAGS.REQUIRED);
	}

	public boolean isOptional() {
		return has(FLAGS.OPTIONAL);
	}

	public boolean isLazyLoad() {
		return has(FLAGS.LAZY_LOAD);
	}

	public boolean isGroupBy() {
		return has(FLAGS.GROUP_BY);
	}

	/**
	 * NOT_SYNCABLE and DOWNLOAD_ONLY columns are never sent to the server.
	 */
	public boolean canUpload() {
		return !has(FLAGS.NOT_SYNCABLE) && !has(FLAGS.DOWNLOAD_ONLY);
	}

	/**
	 * NOT_SYNCABLE and UPLOAD_ONLY columns are never requested from the server.
	 */
	public boolean canDownload() {
		return !has(FLAGS.NOT_SYNCABLE) && !has(FLAGS.UPLOAD_ONLY);
	}

	/**
	 * A fixed "key operator value" condition on the rows a relation column may pick.
	 */
	public static class ColumnDomain {
		String mKey, mOperator, mValue;

		public String getKey() {
			return mKey;
		}

		public String getOperator() {
			return mOperator;
		}

		public String getValue() {
			return mValue;
		}
	}
}
