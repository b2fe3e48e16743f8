/*
 * Declares the presenter's lifecycle: create the storage client, start the upload loop, stop it.
 */
package com.taldenex.attendance.presenter;

import android.app.Activity;
import android.content.Context;

public interface IAttendanceDisplayPresenter {
    void initOSSClient(Context context);
    void onDestroy(Activity activity);
    void startUploadKq();
}
