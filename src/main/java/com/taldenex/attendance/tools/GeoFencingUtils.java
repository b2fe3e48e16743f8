/*
 * Provides geofence checks on longitude/latitude pairs: a ray-casting test that treats coordinates
 * as a flat plane to decide whether a point lies in a polygon, and a haversine distance rounded to
 * four decimals. isInPolygon first has polygon() build the closed edge list, then flips a flag on
 * each crossing. getDistance checks coordinate ranges first and shows a toast instead of computing
 * when they fail.
 */
package com.taldenex.attendance.tools;

import android.widget.Toast;

import com.taldenex.attendance.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理围栏算法
 */
public class GeoFencingUtils {

    public static class Point {
        /**
         * Longitude comes first, the reverse of the usual latitude, longitude order.
         */
        public Point(double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        public double longitude;//经度
        public double latitude;//纬度
    }

    public static class Edge {
        public Edge(Point start, Point end) {
            this.start = start;
            this.end = end;
        }

        Point start;//起点
        Point end;//终点
    }

    /**
     * 构建边，start -> end，end -> 下一个点的start（闭环）
     *
     * @param points
     * @return
     */
    private static List<Edge> polygon(List<Point> points) {
        // Null or fewer than three points gives null, which isInPolygon treats as outside.
        if (points != null && points.size() >= 3) {
            List<Edge> ps = new ArrayList<>();
            //周边可能存在多个边，故需要遍历各个点
            ps.add(new Edge(points.get(points.size() - 1), points.get(0)));
            // n points give n edges: the closing edge from the last point to the first, then each
            // consecutive pair.
            for (int i = 1; i < points.size(); i++) {
                ps.add(new Edge(points.get(i - 1), points.get(i)));
            }
            return ps;
        }
        return null;
    }

    /**
     * 射线法判断点是否在多边形内部
     * @param location
     * @param polygon
     * @return
     */

    public static boolean isInPolygon(Point location, List<Point> polygon) {
        List<Edge> polygonEdges = polygon(polygon);
        if (polygonEdges == null || polygonEdges.isEmpty()) {
            return false;
        }

        boolean isInPolygon = false;
        for(Edge edge:polygonEdges){
            // The half-open test counts a vertex lying exactly at the point's longitude for only
            // one of its two edges, and it guarantees the two longitudes differ, so the division
            // below never divides by zero.
            boolean ray = (edge.start.longitude < location.longitude && edge.end.longitude >= location.longitude)
                    || (edge.end.longitude < location.longitude && edge.start.longitude >= location.longitude);
            boolean northOfLocation = edge.start.latitude > location.latitude && edge.end.latitude > location.latitude;
            if (ray && !northOfLocation) {
                // Crossings are counted below the point. For the square (0,0),(2,0),(2,2),(0,2)
                // and point (1,1), only the bottom edge crosses, at y = 0, so the flag ends true.
                double y = edge.end.latitude + (location.longitude - edge.end.longitude)
                        / (edge.start.longitude - edge.end.longitude) * (edge.start.latitude - edge.end.latitude);
                //边在该点经度处的纬度低于该点时翻转
                if (y < location.latitude) {
                    isInPolygon = !isInPolygon;
                }
            }
        }

        return isInPolygon;
    }


    /**
     * The distance comes out in the unit of this radius.
     */
    private static final double EARTH_RADIUS = 6378137;
    private static final double RAD = Math.PI / 180.0;

    public static double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
        //输入验证
        if(longitude1 < -180 || longitude1 > 180
                || longitude2 < -180 || longitude2 > 180
                || latitude1 < -90 || latitude1 > 90
                || latitude2 < -90 || latitude2 > 90){
            // Out-of-range input returns 0, the same value as two identical points.
            ToastUtil.showToast(MyApplication.getContext(),"经度或纬度超出范围，请重新设置项目地址",Toast.LENGTH_LONG);
            return 0;
        }
        // 纬度
        double lat1 = latitude1 * RAD;
        double lat2 = latitude2 * RAD;
        //经度
        double lng = longitude1 - longitude2;
        lng = lng * RAD;
        // 球面距离：s=α•R
        // 用半正矢公式计算圆心角α
        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(lng / 2), 2)));

        // 结果保留四位小数
        final int EXG_LNG = 10000;
        try {
            // Scales by 10000 and rounds to keep four decimals. One degree of latitude gives about
            // 0.0174533 rad × 6378137, or about 111319.49.
            d = Math.round(d * EARTH_RADIUS * EXG_LNG);
        }catch (ArithmeticException e){
            ToastUtil.showToast(MyApplication.getContext(),"计算过程中出现算术异常",Toast.LENGTH_LONG);
            return 0;
        }

        return d / EXG_LNG;
    }
}
