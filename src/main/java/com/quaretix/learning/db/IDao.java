package com.quaretix.learning.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 标准数据库访问接口
 */
public interface IDao {

    /**
     * 插入
     * @param table   表名
     * @param values  插入的值
     * @return 插入成功返回新插入的ID,失败返回-1
     */
    long insertData(String table, ContentValues values);

    /**
     * 更新
     * @param table   表名
     * @param values  修改值
     * @param whereClause  条件
     * @param whereArgs    条件值
     * @return 修改成功返回修改的数据个数
     */
    int updateData(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * 删除
     * @param table  表名
     * @param whereClause  条件
     * @param whereArgs    条件值
     * @return 删除成功返回删除的个数
     */
    int deleteData(String table, String whereClause, String[] whereArgs);

    /**
     * 查询
     * @param sql sql语句
     * @param selectionArgs 值
     * @return 查询结果游标
     */
    Cursor selectData(String sql, String[] selectionArgs);

    /**
     * 执行sql语句
     * @param sql
     */
    void execSQL(String sql);
}
