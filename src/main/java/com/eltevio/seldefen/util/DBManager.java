/*
 * Opens a named database at schema version 30 with an upgrade hook that drops the PindaoInfo table
 * whenever the stored version is older.
 */
package com.eltevio.seldefen.util;

import android.content.Context;

import com.eltevio.seldefen.entity.PindaoInfo;
import com.ixmerel.tools.db.DbUtils;
import com.ixmerel.tools.exception.DbException;
import com.ixmerel.tools.utils.LogUtils;

public class DBManager{

    public static DbUtils createDb(Context context, String db_name){
        // Raising 30 triggers onUpgrade on devices holding an older database file.
        DbUtils dbUtils=DbUtils.create(context,db_name,30, new DbUtils.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
                //每次更新版本号清空频道，重新刷新
                LogUtils.e("old:"+oldVersion+"new:"+newVersion);
                if(oldVersion<newVersion){
                    try {
                        // Only the PindaoInfo table is dropped, so other tables keep their rows; a
                        // failed drop is logged and opening continues.
                        dbUtils.dropTable(PindaoInfo.class);
                        // Logs whether the table still exists after the drop, which should print
                        // false.
                        LogUtils.e("删除频道表："+dbUtils.tableIsExist(PindaoInfo.class));
                    } catch (DbException e) {
                        LogUtils.e(e.getMessage(),e);
                    }
                }
            }
        });
        return dbUtils;
    }
}
