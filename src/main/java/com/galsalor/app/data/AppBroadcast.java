package com.galsalor.app.data;

/**
 * 跨组件广播 action 集中定义。
 */
public class AppBroadcast {

    /** 数据更新广播 */
    public static final String ACTION_DATA_UPDATED = "com.galsalor.app.ACTION_DATA_UPDATED";
}
