/*
 * Shared values for the SDK package: a preferences name, three server endpoints and four message
 * codes. All are protected, so only this package and subclasses can read them.
 */
package com.evnotec.yqbsdk;

public class Constants {
    protected static final String SP = "com_evnotec_yqbsdk";

    protected static final String URL_EXCHG = "http://api.m.adserver.example/2/sdkExchgr2";

    protected static final String URL_GETURL = "http://api.m.adserver.example/2/goYQB";

    protected static final String URL_AUTOREG = "http://sync.adserver.example/2/rest";

    protected static final int MSG_SUCCESS = 0;

    protected static final int MSG_FAIL = 1;

    protected static final int MSG_REGOK = 2;

    protected static final int MSG_DIALOG = 3;
}
