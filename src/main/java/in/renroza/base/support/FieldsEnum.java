/*
 * Field kinds that the BaseFields factories store in mFieldType.
 */
package in.renroza.base.support;

public enum FieldsEnum {
    DATETIME,
    IMAGE,
    BOOLEAN,
    TEXT,
    INTEGER,
    FLOAT,
    MANYTOMANY,
    MANYTOONE,
    ONETOMANY,
    PHONE,
    EMAIL,
    VARCHAR,
    SELECTION, STATE, ZIPCODE, LOCATION, FILE, DATE, JSONARRAY, JSON,
}
