/*
 * Response bean extending BaseBean. Its data object carries the login state, countdown,
 * person-limit and expiry messages, a centre point typed CenterWallResponse, and a list of
 * WallResponse lists. There are only getters and setters, so the values are filled in by whatever
 * code deserialises the response.
 */
package com.taldenex.attendance.bean;

import com.taldenex.attendance.request.msg.BaseBean;

import java.util.List;

public class LimitResponse extends BaseBean {

    private Data data;



    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so creating it directly requires an enclosing LimitResponse
     * instance.
     */
    public class Data{
        private String countdownMessage;
        private int loginState;
        private CenterWallResponse center;
        /**
         * Two levels deep: each inner list holds its own sequence of WallResponse points.
         */
        private List<List<WallResponse>> points;
        private String personLimitMessage;
        private String expireMessage;

        public String getCountdownMessage() {
            return countdownMessage;
        }

        public void setCountdownMessage(String countdownMessage) {
            this.countdownMessage = countdownMessage;
        }

        public int getLoginState() {
            return loginState;
        }

        public void setLoginState(int loginState) {
            this.loginState = loginState;
        }

        public CenterWallResponse getCenter() {
            return center;
        }

        public void setCenter(CenterWallResponse center) {
            this.center = center;
        }

        public List<List<WallResponse>> getPoints() {
            return points;
        }

        public void setPoints(List<List<WallResponse>> points) {
            this.points = points;
        }

        public String getPersonLimitMessage() {
            return personLimitMessage;
        }

        public void setPersonLimitMessage(String personLimitMessage) {
            this.personLimitMessage = personLimitMessage;
        }

        public String getExpireMessage() {
            return expireMessage;
        }

        public void setExpireMessage(String expireMessage) {
            this.expireMessage = expireMessage;
        }
    }
}
