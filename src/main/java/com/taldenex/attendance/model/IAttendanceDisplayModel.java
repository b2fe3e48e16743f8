/*
 * Declares lookups for the next record awaiting image or record upload.
 */
package com.taldenex.attendance.model;

import com.taldenex.attendance.bean.Attendance;

public interface IAttendanceDisplayModel {
    Attendance getAttendanceOSSFirst();
    Attendance getNotUploadAttendanceFirst();
}
