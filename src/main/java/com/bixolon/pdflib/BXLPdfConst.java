package com.bixolon.pdflib;

public interface BXLPdfConst {
    /**
     * Version Native_Lib 버젼 체크용
     */
    String LIB_VERSION = "V2.0.1P01";			// 버전 앞에 V, release 앞에 P 붙여야 성공!

    public static enum BUILD_MODE {
        NONE,
        LICENSE
    }

    /**
     * 빌드 모드
     */
    BXLPdfConst.BUILD_MODE buildMode = BUILD_MODE.LICENSE;

    /**
     * 성공
     */
    int SUCCESS = 0;

    /**
     * 실패
     */
    int FAIL = -1;

    /******************************************************************/
    /* LICENSE LIB RETURN                                            */
    /******************************************************************/
    int NOT_FOUND_KEY = 1;
    /**
     * These result codes share values with the step codes below, so 1 or 2 only has meaning
     * together with the field that holds it.
     */
    int START_DATE_ERROR = 2;
    int EXCEEDED_COPIES = 3;
    int INTERNAL_SERVER_ERROR = 4;
    int CANNOT_DECREMENT_COUNT = 5;
    /**
     * Step codes are stored in License.nSetp and choose which request LicenseSeverTask sends.
     */
    int SEND_RESULT_SERVER = 2;
    int VALIDATION_LICENSE = 1;
}
