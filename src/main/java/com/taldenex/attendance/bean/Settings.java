package com.taldenex.attendance.bean;

import com.taldenex.attendance.tools.db.DbUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 键值设置，如项目名称
 */
@Table(name = "settings")
public class Settings {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "key")
    private String key;
    @Column(name = "value")
    private String value;

    public boolean save() {
        return DbUtils.getInstance().save(this);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
