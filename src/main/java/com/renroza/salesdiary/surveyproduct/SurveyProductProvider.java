/*
 * Ties the survey product content provider to its authority and content URI strings; the list and
 * detail fragments pass AUTHORITY to setSync.
 */
package com.renroza.salesdiary.surveyproduct;

import com.renroza.salesdiary.contentprovider.OEContentProvider;

public class SurveyProductProvider extends OEContentProvider{
	public static String AUTHORITY = "com.renroza.salesdiary.surveyproduct",
			 CONTENTURI = "com.renroza.salesdiary.surveyproduct.SurveyProductProvider";

	@Override
	public String authority() {
		return AUTHORITY;
	}

	@Override
	public String contentUri() {
		return CONTENTURI;
	}

}
