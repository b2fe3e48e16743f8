/*
 * Creates an OSS client from UploadConfig's endpoint and plain-text access key pair. ENDPOINT is
 * read at call time, so a changed value applies to clients created afterwards.
 */
package com.taldenex.attendance.tools.alibaba;

import android.content.Context;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

public class OSSClientHelper {

    /**
     * The application context is passed so the client does not keep the caller's activity alive.
     */
    public static OSSClient initOSSClient(Context context) {
        return new OSSClient(context.getApplicationContext(), UploadConfig.ENDPOINT,
                new OSSPlainTextAKSKCredentialProvider(UploadConfig.ACCESS_KEY_ID, UploadConfig.ACCESS_KEY_SECRET));
    }
}
