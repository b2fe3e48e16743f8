/*
 * Parses a JSON string that has a "face" array into FaceRect objects. Each face gives a box from
 * its "position" fields and, when present, landmark points from its "landmark" object.
 */
package com.taldenex.attendance.tools.face;

import android.graphics.Point;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseResult {
    public static FaceRect[] parseResult(String result) {
        // Null or empty input returns null without parsing.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        FaceRect[] rects = null;
        // Any error here is printed and swallowed. Before the array is allocated the result stays
        // null. Part way through the loop the array is returned with null entries for the faces
        // that were not reached.
        try {
            JSONTokener tokener = new JSONTokener(result);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray faces = joResult.getJSONArray("face");
            rects = new FaceRect[faces.length()];
            for (int i = 0; i < faces.length(); i++) {
                // 解析位置信息
                JSONObject joPosition = faces.getJSONObject(i).getJSONObject("position");
                rects[i] = new FaceRect();
                rects[i].bound.left = joPosition.getInt("left");
                rects[i].bound.top = joPosition.getInt("top");
                rects[i].bound.right = joPosition.getInt("right");
                rects[i].bound.bottom = joPosition.getInt("bottom");

                // 解析关键点信息
                try {
                    JSONObject joLandmark = faces.getJSONObject(i).getJSONObject("landmark");
                    int landmarkNum = joLandmark.length();
                    rects[i].point = new Point[landmarkNum];
                    Iterator<String> iterator = joLandmark.keys();
                    int j = 0;
                    // Points follow the order of keys() iteration, and j is capped by the key
                    // count taken above.
                    while (iterator.hasNext() && j < landmarkNum) {
                        JSONObject joTemp = joLandmark.getJSONObject(iterator.next());
                        rects[i].point[j] = new Point(joTemp.getInt("x"), joTemp.getInt("y"));
                        ++j;
                    }
                } catch (JSONException joex) {
                    // do nothing
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rects;
    }
}
