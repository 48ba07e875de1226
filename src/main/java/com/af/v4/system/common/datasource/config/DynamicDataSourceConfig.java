/*
 * Binds settings under the "db" prefix and builds the primary routing data source from a list of
 * Druid pools. routingDataSource stops startup when no pool list was bound. Otherwise it passes
 * each pool through setProperties, which applies shared sizes, timeouts, eviction, validation and
 * driver-specific statement caching, and keys the pool by its name. The bean method reads only
 * fields that property binding writes through the setters below.
 */
package com.af.v4.system.common.datasource.config;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Configuration
@ConfigurationProperties(prefix = "db")
@Component
public class DynamicDataSourceConfig {
    /**
     * Fallback pool size: 4 processors give 4 * 2 + 1 = 9, never below the fallback min idle and initial size 5.
     */
    private final int DEFAULT_MAX_ACTIVE_SIZE = Math.max(Runtime.getRuntime().availableProcessors() * 2 + 1, 5);

    /**
     * Order matters here: the first entry is handed to the routing source on its own. Names are
     * map keys, so a later pool with a duplicate name replaces the earlier one in that map.
     */
    private List<MyDruidDataSource> dataSourceList;
    private List<String> subClass;
    /**
     * These nullable settings apply to every pool; null means the key is absent, and setProperties
     * then uses its fallback.
     */
    private Integer initialSize;
    private Integer minIdle;
    private Integer maxActive;
    private Integer maxWait;
    private Integer connectTimeout;
    private Integer socketTimeout;

    //声明其为Bean实例
    @Bean
    //在同样的DataSource中，首先使用被标注的DataSource
    @Primary
    public DynamicDataSource routingDataSource() {
        // Only a null list is rejected here, which is the case when nothing was bound under the
        // prefix.
        if (Optional.ofNullable(dataSourceList).isEmpty()) {
            throw new CheckedException("服务启动失败：数据源加载失败，请检查项目是否正确加载了nacos中心对应的业务配置");
        }
        Map<Object, Object> targetDataSources = new HashMap<>(dataSourceList.size());
        dataSourceList.forEach(item -> {
            // Settings must be applied before the pool goes into the map; the same pool objects
            // stay in the list, so they are changed there too.
            setProperties(item);
            targetDataSources.put(item.getName(), item);
        });

        // The first listed pool is passed separately, together with the map of all pools by name,
        // which includes that pool.
        return new DynamicDataSource(dataSourceList.get(0), targetDataSources);
    }

    private void setProperties(DruidDataSource item) {
        Properties connectProperties = new Properties();
        // With nothing configured on a 4-processor host, this gives initialSize 5, minIdle 5 and
        // maxActive 9.
        item.setInitialSize(Objects.requireNonNullElse(initialSize, 5));
        item.setMinIdle(Objects.requireNonNullElse(minIdle, 5));
        item.setMaxActive(Objects.requireNonNullElse(maxActive, DEFAULT_MAX_ACTIVE_SIZE));
        item.setMaxWait(Objects.requireNonNullElse(maxWait, 30000));
        item.setConnectTimeout(Objects.requireNonNullElse(connectTimeout, 10000));
        item.setSocketTimeout(Objects.requireNonNullElse(socketTimeout, 30000));
        //60秒检测连接是否存活
        item.setTimeBetweenEvictionRunsMillis(60000);
        //连接池中连接可空闲的时间
        item.setMinEvictableIdleTimeMillis(180000);
        //申请连接时检测空闲时间，如果时间超过设置值就验证连接是否存活
        item.setTestWhileIdle(true);
        //申请连接时直接检测连接是否存活，验证成功再分配连接，有影响性能，建议关闭
        item.setTestOnBorrow(false);
        //归还连接时直接检测连接是否存活，验证成功再回收连接，有影响性能，建议关闭
        item.setTestOnReturn(false);
        //使用非公平锁
        item.setUseUnfairLock(true);
        // Each pool must have a driver class name set, or the contains checks below throw a
        // NullPointerException.
        String driverClassName = item.getDriverClassName();
        // Matching is case-sensitive: "oracle.jdbc.OracleDriver" matches "Oracle" and gets
        // statement caching, while a MySQL driver gets none.
        if (driverClassName.contains("SQLServer") || driverClassName.contains("Oracle") || driverClassName.contains("clickhouse")) {
            //缓存PS语句
            item.setPoolPreparedStatements(true);
            item.setMaxPoolPreparedStatementPerConnectionSize(20);
            if (driverClassName.contains("Oracle")) {
                //设置连接超时
                connectProperties.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(item.getConnectTimeout()));
                //连接建立成功设置读取超时
                connectProperties.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(item.getSocketTimeout()));
            }
        }
        //校验数据库连接是否有效的sql
        if (driverClassName.contains("Oracle")) {
            // Oracle needs a FROM clause even for a constant query, so it selects from dual.
            item.setValidationQuery("select 1 from dual");
        } else {
            item.setValidationQuery("select 1");
        }
        try {
            //监控统计开启stat,日志slf4j
            item.setFilters("stat,slf4j");
        } catch (SQLException e) {
            // The checked exception is wrapped so that the failure aborts bean creation.
            throw new RuntimeException(e);
        }
        //设置精简sql日志
        boolean isMergeSql = !driverClassName.contains("clickhouse");
        // For ClickHouse drivers this writes "false", so their SQL is recorded as written instead
        // of merged.
        connectProperties.setProperty("druid.stat.mergeSql", String.valueOf(isMergeSql));
        //设置慢SQL记录日志的慢SQL阈值
        connectProperties.setProperty("druid.stat.slowSqlMillis", "5000");
        // A fresh Properties object is built on each call, so one pool's Oracle keys never reach
        // another pool.
        item.setConnectProperties(connectProperties);
    }

    public List<MyDruidDataSource> getDataSourceList() {
        return dataSourceList;
    }

    public void setDataSourceList(List<MyDruidDataSource> dataSourceList) {
        this.dataSourceList = dataSourceList;
    }

    public Integer getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Integer initialSize) {
        this.initialSize = initialSize;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    public Integer getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(Integer maxActive) {
        this.maxActive = maxActive;
    }

    public Integer getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Integer maxWait) {
        this.maxWait = maxWait;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public List<String> getSubClass() {
        return subClass;
    }

    public void setSubClass(List<String> subClass) {
        this.subClass = subClass;
    }

}
