/*
 * Decodes the reply to both login and getPersonInfo in RequestApi: errCode and errMsg come from
 * BaseBean, and the payload sits in the nested Data object. Its dataUrl, projectId and teamId
 * match the columns of Activation, so they can be copied field by field into one. projectName has
 * no Activation column.
 */
package com.taldenex.attendance.bean;

import com.taldenex.attendance.request.msg.BaseBean;

/**
 * 登录与人员同步的返回
 */
public class LoginBean extends BaseBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public class Data {
        private String dataUrl;
        private String projectId;
        private String teamId;
        private String projectName;

        public String getDataUrl() {
            return dataUrl;
        }

        public void setDataUrl(String dataUrl) {
            this.dataUrl = dataUrl;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getTeamId() {
            return teamId;
        }

        public void setTeamId(String teamId) {
            this.teamId = teamId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }
    }
}
