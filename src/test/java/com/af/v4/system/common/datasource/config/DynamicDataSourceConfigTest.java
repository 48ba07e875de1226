/*
 * Starts DynamicDataSourceConfig in a small context with only property binding and checks how db.*
 * properties become Druid pools. Explicit pool sizes and timeouts win, and absent ones take fixed
 * fallbacks. The driver class name picks the validation query and extra connect properties, and a
 * missing list aborts startup.
 */
package com.af.v4.system.common.datasource.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.af.v4.system.common.core.exception.CheckedException;
import com.af.v4.system.common.datasource.MyDruidDataSource;
import com.alibaba.druid.filter.logging.Slf4jLogFilter;
import com.alibaba.druid.filter.stat.StatFilter;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DynamicDataSourceConfigTest {

    /**
     * Only property binding and the config itself are loaded, so no full application starts.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(DynamicDataSourceConfig.class);

    /**
     * Adds one in-memory H2 entry named pool, with no credentials, for tests that need a real
     * driver.
     */
    private final ApplicationContextRunner h2 = runner.withPropertyValues("db.dataSourceList[0].name=pool",
            "db.dataSourceList[0].url=jdbc:h2:mem:pool", "db.dataSourceList[0].driverClassName=org.h2.Driver");

    @Test
    void poolSettingsAreAppliedOrFallBack() {
        // Each explicit db.* value reaches the first pool unchanged; for example, db.maxWait=4
        // gives maxWait 4.
        h2.withPropertyValues("db.initialSize=1", "db.minIdle=2", "db.maxActive=3", "db.maxWait=4",
                "db.connectTimeout=6", "db.socketTimeout=7").run(context -> assertPool(context, 1, 2, 3, 4, 6, 7));
        // Without pool settings, the fallbacks are 5 for the sizes, 30000 ms for the wait, 10000
        // ms for the connect timeout and 30000 ms for the socket timeout.
        h2.run(context -> {
            // one processor (see pom.xml) gives 1 * 2 + 1 = 3, raised to the min idle 5
            MyDruidDataSource pool = assertPool(context, 5, 5, 5, 30000, 10000, 30000);
            assertThat(pool.getValidationQuery()).isEqualTo("select 1");
            // The stat filter comes first, then the logging filter.
            assertThat(pool.getProxyFilters()).hasExactlyElementsOfTypes(StatFilter.class, Slf4jLogFilter.class);
            // Opens and closes one connection so the pool is initialized before the stat filter
            // settings are read.
            context.getBean(DataSource.class).getConnection().close();
            StatFilter stat = (StatFilter) pool.getProxyFilters().get(0);
            assertThat(stat.isMergeSql()).isTrue();
            assertThat(stat.getSlowSqlMillis()).isEqualTo(5000);
        });
    }

    @Test
    void driverNamesDecideStatementCacheAndValidation() {
        // No URLs are given and no connection is opened, so only settings derived from the driver
        // class names are checked.
        runner.withPropertyValues("db.dataSourceList[0].name=oracle",
                "db.dataSourceList[0].driverClassName=oracle.jdbc.OracleDriver",
                "db.dataSourceList[1].name=clickhouse",
                "db.dataSourceList[1].driverClassName=com.clickhouse.jdbc.ClickHouseDriver",
                "db.dataSourceList[2].name=sqlserver",
                "db.dataSourceList[2].driverClassName=com.microsoft.sqlserver.jdbc.SQLServerDriver").run(context -> {
            List<MyDruidDataSource> pools = context.getBean(DynamicDataSourceConfig.class).getDataSourceList();
            // Every pool caches prepared statements, whatever the driver.
            assertThat(pools).allMatch(MyDruidDataSource::isPoolPreparedStatements);
            MyDruidDataSource oracle = pools.get(0);
            assertThat(oracle.getMaxPoolPreparedStatementPerConnectionSize()).isEqualTo(20);
            // Oracle gets its connect and read timeouts as driver properties, matching the 10000
            // and 30000 ms fallbacks.
            assertThat(oracle.getConnectProperties()).containsEntry("oracle.net.CONNECT_TIMEOUT", "10000")
                    .containsEntry("oracle.jdbc.ReadTimeout", "30000");
            assertThat(oracle.getValidationQuery()).isEqualTo("select 1 from dual");
            // For the ClickHouse entry, SQL merging in statistics is turned off through a connect
            // property.
            assertThat(pools.get(1).getConnectProperties()).containsEntry("druid.stat.mergeSql", "false");
        });
    }

    @Test
    void missingDataSourceListFailsStartup() {
        // With no db.dataSourceList bound, the context fails to start, and the root cause is a
        // CheckedException with this message.
        runner.run(context -> assertThat(context).getFailure().rootCause().isInstanceOf(CheckedException.class)
                .hasMessage("服务启动失败：数据源加载失败，请检查项目是否正确加载了nacos中心对应的业务配置"));
    }

    /**
     * Checks only the first configured pool and returns it for further assertions.
     */
    private MyDruidDataSource assertPool(AssertableApplicationContext context, int initialSize, int minIdle,
                                         int maxActive, long maxWait, int connectTimeout, int socketTimeout) {
        MyDruidDataSource pool = context.getBean(DynamicDataSourceConfig.class).getDataSourceList().get(0);
        assertThat(pool.getInitialSize()).isEqualTo(initialSize);
        assertThat(pool.getMinIdle()).isEqualTo(minIdle);
        assertThat(pool.getMaxActive()).isEqualTo(maxActive);
        assertThat(pool.getMaxWait()).isEqualTo(maxWait);
        assertThat(pool.getConnectTimeout()).isEqualTo(connectTimeout);
        assertThat(pool.getSocketTimeout()).isEqualTo(socketTimeout);
        return pool;
    }
}
