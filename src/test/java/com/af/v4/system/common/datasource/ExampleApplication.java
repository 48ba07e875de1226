/*
 * Boots a Spring application whose runner walks every configured pool and routes one connection
 * per name through the shared routing DataSource. For each name it prints the URL reached, then
 * prints the URL reached with no name chosen.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.config.DynamicDataSourceConfig;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例启动：逐个选择 db.dataSourceList 中的数据源并打印其连接地址，最后打印默认数据源的地址
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner printRoutes(DynamicDataSourceConfig config, DataSource dataSource) {
        return args -> {
            for (MyDruidDataSource item : config.getDataSourceList()) {
                // The name is chosen before getConnection, because routing is resolved when the
                // connection is requested.
                DynamicDataSource.setDataSource(item.getName());
                try (Connection connection = dataSource.getConnection()) {
                    System.out.println(item.getName() + " -> " + connection.getMetaData().getURL());
                } finally {
                    // Cleared in finally so that a failed connection does not leave the name set
                    // for the default check below.
                    DynamicDataSource.clearDataSource();
                }
            }
            try (Connection connection = dataSource.getConnection()) {
                System.out.println("default -> " + connection.getMetaData().getURL());
            }
        };
    }
}
