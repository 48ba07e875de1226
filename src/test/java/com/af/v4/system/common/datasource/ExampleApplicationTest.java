/*
 * Boots the full application and checks routing: with no name chosen, connections reach the master
 * H2 database, and a chosen name reaches its own database only until it is cleared.
 */
package com.af.v4.system.common.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ExampleApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Test
    void startRoutesUnchosenCallsToFirstEntry() throws SQLException {
        assertThat(dataSource).isInstanceOf(DynamicDataSource.class);
        assertThat(url()).isEqualTo("jdbc:h2:mem:master");
    }

    @Test
    void chosenNameRoutesUntilCleared() throws SQLException {
        DynamicDataSource.setDataSource("slave");
        try {
            assertThat(url()).isEqualTo("jdbc:h2:mem:slave");
        } finally {
            DynamicDataSource.clearDataSource();
        }
        // Once the name is cleared, the null key falls back to master again.
        assertThat(url()).isEqualTo("jdbc:h2:mem:master");
    }

    /**
     * Closes each connection after reading its URL, so repeated calls do not hold pool
     * connections.
     */
    private String url() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        }
    }
}
