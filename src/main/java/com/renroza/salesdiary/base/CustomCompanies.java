/*
 * Holds a label, key and class name as public fields, which the constructor fills.
 */
package com.renroza.salesdiary.base;

public class CustomCompanies {
    public String Label;
    public String key;
    public String ClassName;

    public CustomCompanies(String label, String key, String className){
        this.key=key;
        Label=label;
        ClassName=className;
    }
}
