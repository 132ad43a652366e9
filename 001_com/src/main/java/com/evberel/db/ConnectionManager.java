/*
 * Holds one process-wide c3p0 connection pool and hands out connections from it to the data-access
 * classes. The constructor configures the pool once. It takes the user, password and JDBC URL from
 * MyDBSetting when that URL is non-empty and otherwise from Config, while the driver and pool
 * sizes always come from Config. reConnect swaps in a freshly built pool, and callers that call
 * getInstance() on every use pick up the new pool on their next call.
 */
package com.evberel.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.evberel.config.Config;
import com.evberel.config.MyDBSetting;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ConnectionManager {
    private static Logger logger =
        Logger.getLogger(ConnectionManager.class.getName());

    private static ConnectionManager instance = new ConnectionManager();

    private ComboPooledDataSource dataSource = null;

    private ConnectionManager() {
        Config config = Config.getInstance();
        MyDBSetting myDBSetting = MyDBSetting.getInstance();

        dataSource = new ComboPooledDataSource();
        
        // Credentials and URL are chosen as one set, so a MyDBSetting URL is never paired with
        // Config's user or password.
        if(myDBSetting.dbJdbcUrl != null &&  myDBSetting.dbJdbcUrl.length() > 0){
        	dataSource.setUser(myDBSetting.user);
        	dataSource.setPassword(myDBSetting.pwd);
        	dataSource.setJdbcUrl(myDBSetting.dbJdbcUrl);
        } else {
        	dataSource.setUser(config.user);
        	dataSource.setPassword(config.pwd);
        	dataSource.setJdbcUrl(config.dbJdbcUrl);
        }
        
        try {
            // A rejected driver class is only logged, and construction continues with the
            // remaining pool settings.
            dataSource.setDriverClass(config.dbDriverClass);
        } catch (PropertyVetoException e1) {
            logger.warn("set db driver class failed", e1);
        }
       
        dataSource.setInitialPoolSize(config.initialpoolsize);
        dataSource.setMinPoolSize(config.minpoolsize);
        dataSource.setMaxPoolSize(config.maxpoolsize);
        dataSource.setMaxStatements(config.maxstatements);
        dataSource.setMaxIdleTime(config.maxidletime);

    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Replaces the singleton with a new pool and closes the old pool, its connections and
     * helper threads.
     */
    public synchronized static void reConnect() {
        if(instance != null) {
            Connection conn = instance.getConnection();
            if(conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.warn("close connection failed", e);
                }
            }
            // The connection taken just above is closed back into the old pool before that pool is
            // shut down.
            instance.dataSource.close();
        }
        instance = new ConnectionManager();
        
    }
    
    /**
     * Returns null instead of throwing when the pool cannot supply a connection, which is why
     * every caller checks for null.
     */
    public final synchronized Connection getConnection() {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
        } catch (SQLException e) {
            logger.warn("get connection failed", e);
        }

        return conn;
    }

    /**
     * Manual check that reads the T_Company_Info rows with IID 1, prints the IID of each returned
     * row and then prints OK.
     */
    public static void main(String[] args) {
        ConnectionManager manager = ConnectionManager.getInstance();
        Connection conn = manager.getConnection();

        PreparedStatement pstmt = null;
        try {
            pstmt =
conn.prepareStatement("SELECT * FROM T_Company_Info WHERE IID = ?");
            pstmt.setInt(1, 1);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                System.out.println(rs.getString("IID"));
            }
            System.out.println("OK");
        } catch (SQLException e) {

            e.printStackTrace();
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                pstmt = null;
            }

            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
