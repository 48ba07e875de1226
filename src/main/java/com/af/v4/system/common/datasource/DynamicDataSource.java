/*
 * Routes connections by a per-thread pool name set with setDataSource; when no name is set, the
 * null key selects the default target.
 */
package com.af.v4.system.common.datasource;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程选择的数据源名称路由，未选择时使用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * The name is held per thread, so each setDataSource must be paired with clearDataSource, or
     * pooled threads keep the name.
     */
    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

    public DynamicDataSource(Object defaultTargetDataSource, Map<Object, Object> targetDataSources) {
        super.setDefaultTargetDataSource(defaultTargetDataSource);
        super.setTargetDataSources(targetDataSources);
    }

    public static void setDataSource(String name) {
        CONTEXT_HOLDER.set(name);
    }

    public static void clearDataSource() {
        CONTEXT_HOLDER.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CONTEXT_HOLDER.get();
    }
}
