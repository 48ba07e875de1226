package com.af.v4.system.common.datasource;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * db.dataSourceList 中的一个数据源，name、url、username、password、driverClassName 由 DruidDataSource 的 setter 绑定
 */
public class MyDruidDataSource extends DruidDataSource {
}
