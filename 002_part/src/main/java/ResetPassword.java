/*
 * Sets the Pwd column of the T_User_Info row whose UserId is admin to a fixed stored value, then
 * reports whether it worked. The arguments are the database user, password and JDBC URL. They
 * configure a c3p0 pool with the MySQL driver, and one pooled connection runs a single update
 * through QueryRunner.
 */
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.apache.commons.dbutils.QueryRunner;

public class ResetPassword {

	private static Logger logger = Logger.getLogger(ResetPassword.class
			.getName());

	public static void main(String[] args) {
		// All three arguments are required; with fewer, this indexing throws
		// ArrayIndexOutOfBoundsException.
		String user = args[0];
		String pwd = args[1];
		String url = args[2];
		// The URL must not already carry a query string, because a second '?' section is appended
		// here.
		url = url
				+ "?useUnicode=true&characterEncoding=utf-8&zeroDateTimeBehavior=convertToNull";
		
		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		dataSource.setUser(user);
		dataSource.setPassword(pwd);
		dataSource.setJdbcUrl(url);
		try {
			dataSource.setDriverClass("com.mysql.jdbc.Driver");
		} catch (PropertyVetoException e) {
			System.out.println(e.getMessage());
			return;
		}
		dataSource.setInitialPoolSize(10);
		dataSource.setMinPoolSize(5);
		dataSource.setMaxPoolSize(20);
		dataSource.setMaxStatements(150);
		dataSource.setMaxIdleTime(60);
		QueryRunner runner = new QueryRunner();
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
		} catch (SQLException e1) {
			// A failed connection ends main with no message.
			return;
		}
		try {
			int result = runner.update(conn,
					"UPDATE T_User_Info SET Pwd = ? WHERE UserId = ?",
					new Object[] { "827ccb0eea8a706c4c34a16891f84e7b", "admin" });
			// Counts as success only if exactly one row changed; 0 means no row has UserId admin.
			if( result == 1){
				System.out.println("密码重置成功");
				System.out.println("用户名： admin");
				System.out.println("密码： 12345");
			}else{
				System.out.println("密码重置失败");
			}
		}catch (SQLException e1) {
			return;
		} finally {
			try {
				conn.close();
			} catch (SQLException e) { // ignore the exception
			}
		}
	}
}
