/*
 * Factory helpers that describe one column. Each returns a BaseFields holding a type, a FieldsEnum
 * kind and an optional default value. For scalar kinds the type is an SQL column type string with
 * spaces around it, such as " VARCHAR(45) ". For relational kinds the type is a relation helper
 * built from the passed context. Scalar factories fix the column width and a default of empty
 * string, 0, 0.0 or false. Relational ones leave the default null unless one is given. The fields
 * are public and mutable, so callers may read or replace them directly as well as through the
 * getters.
 */
package in.renroza.base.support;

import in.renroza.base.orm.OEDBHelper;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEManyToMany;
import in.renroza.base.orm.OEManyToOne;
import in.renroza.base.orm.OEOneToMany;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class BaseFields {
    /**
     * Either a column type string or, for relational kinds, an OEManyToMany, OEManyToOne or
     * OEOneToMany instance.
     */
    public Object mType;
    public Object mFieldType;
    /**
     * Null unless a factory passes a third argument; manyToMany, oneToMany, state and manyToOne
     * without an id leave it null.
     */
    public Object mDefaultValue = null;

    public BaseFields(Object type, Object fieldType) {
        mType = type;
        mFieldType = fieldType;
    }

    public BaseFields(Object type, Object fieldType, Object defaultValue) {
        mType = type;
        mFieldType = fieldType;
        mDefaultValue = defaultValue;
    }


    public static BaseFields varchar(int length) {
        return new BaseFields(" VARCHAR(" + length + ") ", FieldsEnum.VARCHAR, "");
    }

    public static BaseFields file() {
        return new BaseFields(" VARCHAR(130) ", FieldsEnum.FILE, "");
    }

    public static BaseFields varchar(int length, String default_value) {
        return new BaseFields(" VARCHAR(" + length + ") ", FieldsEnum.VARCHAR, default_value);
    }

    public static BaseFields varchar(String default_value) {
        return new BaseFields(" VARCHAR(45) ", FieldsEnum.VARCHAR, default_value);
    }

    public static BaseFields Selection(List<SpinnerObject> default_value) {
        // The spinner list itself becomes the default value, while the column is a 30-character
        // VARCHAR.
        return new BaseFields(" VARCHAR(30) ", FieldsEnum.SELECTION, default_value);
    }

    public static BaseFields email() {
        return new BaseFields(" VARCHAR(30) ", FieldsEnum.EMAIL, "");
    }

    public static BaseFields phone() {
        return new BaseFields(" INTEGER ", FieldsEnum.PHONE, 0);
    }

    public static BaseFields phone(int default_value) {
        return new BaseFields(" INTEGER ", FieldsEnum.PHONE, default_value);
    }

    public static BaseFields zipcode() {
        return new BaseFields(" INTEGER ", FieldsEnum.ZIPCODE, 0);
    }

    public static BaseFields datetime() {
        // The default is the current time, formatted with OEDate.androidFormat when this factory
        // runs, so the returned BaseFields keeps that one fixed string.
        String default_value = new SimpleDateFormat(OEDate.androidFormat).format(Calendar.getInstance().getTime());
        return datetime(default_value);
    }

    public static BaseFields datetime(String default_value) {
        return new BaseFields(" VARCHAR(25) ", FieldsEnum.DATETIME, default_value);
    }

    public static BaseFields date() {
        // Same as datetime() but with OEDate.androidDayFormat, giving a date-only default fixed
        // when this factory runs.
        String default_value = new SimpleDateFormat(OEDate.androidDayFormat).format(Calendar.getInstance().getTime());
        return date(default_value);
    }

    public static BaseFields date(String default_value) {
        return new BaseFields(" VARCHAR(20) ", FieldsEnum.DATE, default_value);
    }

    public static BaseFields integer() {
        return new BaseFields(" BIGINT ", FieldsEnum.INTEGER, 0);
    }

    /**
     * The second argument becomes the default value. A length of 0 drops the width and gives "
     * BIGINT ". For example, length 11 and version 3 give " BIGINT(11) " with default 3.
     */
    public static BaseFields integer(int length, int version) {
        if (length == 0) {
            return new BaseFields(" BIGINT ", FieldsEnum.INTEGER, version);
        }
        return new BaseFields(" BIGINT(" + length + ") ", FieldsEnum.INTEGER, version);
    }

    public static BaseFields integer(int length) {
        return new BaseFields(" BIGINT(" + length + ") ", FieldsEnum.INTEGER, 0);
    }


    public static BaseFields numeric() {
        return new BaseFields(" DOUBLE ", FieldsEnum.FLOAT, 0.0);
    }

    /**
     * The given Float is stored as is, while numeric() stores the Double 0.0.
     */
    public static BaseFields numeric(Float default_value) {
        return new BaseFields(" DOUBLE ", FieldsEnum.FLOAT, default_value);
    }

    public static BaseFields bool() {
        return new BaseFields(" BOOL ", FieldsEnum.BOOLEAN, false);
    }

    public static BaseFields bool(boolean default_value) {
        return new BaseFields(" BOOL ", FieldsEnum.BOOLEAN, default_value);
    }

    public static BaseFields jsonarray() {
        return new BaseFields(" TEXT ", FieldsEnum.JSONARRAY, "");
    }

    public static BaseFields json() {
        return new BaseFields(" TEXT ", FieldsEnum.JSON, "");
    }

    public static BaseFields text() {
        return new BaseFields(" TEXT ", FieldsEnum.TEXT, "");
    }

    public static BaseFields text(String default_value) {
        return new BaseFields(" TEXT ", FieldsEnum.TEXT, default_value);
    }

    public static BaseFields blob() {
        return new BaseFields(" BLOB ", FieldsEnum.IMAGE, "");
    }

    public static BaseFields blob(String default_value) {
        return new BaseFields(" BLOB ", FieldsEnum.IMAGE, default_value);
    }

    public static BaseFields manyToMany(Object mContext, String module, String groupKey, String groupValue) {
        // The context must be an OEDBHelper, or the cast throws ClassCastException; the relation
        // object, not a type string, becomes mType.
        return new BaseFields(new OEManyToMany((OEDBHelper) mContext, module, groupKey, groupValue), FieldsEnum.MANYTOMANY);
    }

    public static BaseFields manyToOne(Object mContext) {
        return new BaseFields(new OEManyToOne((OEDBHelper) mContext), FieldsEnum.MANYTOONE);
    }

    public static BaseFields manyToOne(Object mContext, int id) {
        // The id is stored, boxed as an Integer, as the default value.
        return new BaseFields(new OEManyToOne((OEDBHelper) mContext), FieldsEnum.MANYTOONE, id);
    }

    public static BaseFields manyToOne(Object mContext, String columnName, String ref_key) {
        return new BaseFields(new OEManyToOne((OEDBHelper) mContext, columnName, ref_key), FieldsEnum.MANYTOONE);
    }

    public static BaseFields oneToMany(Object mContext, String ref_key) {
        // Unlike the other relation factories, this one casts the context to OEDatabase.
        return new BaseFields(new OEOneToMany((OEDatabase) mContext, ref_key), FieldsEnum.ONETOMANY);
    }

    public static BaseFields state(Object context) {
        // Reuses the many-to-one helper but tags the field STATE, so it can be told apart from an
        // ordinary MANYTOONE field.
        return new BaseFields(new OEManyToOne((OEDBHelper) context), FieldsEnum.STATE);
    }

    public static BaseFields location() {
        // A location is a single DOUBLE column whose default is 0.0.
        return new BaseFields(" DOUBLE ", FieldsEnum.LOCATION, 0.0);
    }

    public Object getmType() {
        return mType;
    }

    public void setmType(Object mType) {
        this.mType = mType;
    }

    public Object getmFieldType() {
        return mFieldType;
    }

    public void setmFieldType(Object mFieldType) {
        this.mFieldType = mFieldType;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
