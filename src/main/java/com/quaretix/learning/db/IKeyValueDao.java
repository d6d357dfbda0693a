package com.quaretix.learning.db;

/**
 * 通用存储访问接口
 */
public interface IKeyValueDao {

    /**
     * 取值
     * @param key key
     * @return 值
     */
    String getValue(String key);

    /**
     * 取值
     * @param key  key
     * @param defaultStr 未取得值时，所返回的默认值
     * @return 值
     */
    String getValue(String key, String defaultStr);

    /**
     * 设置值
     * @param key  key
     * @param value  值
     */
    void setValue(String key, String value);
}
