package com.lannetia.app.scripting.shim;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A JDBC driver that delegates to another. DriverManager only uses drivers its caller's class
 * loader can see, so a driver loaded from a script's class path is registered through this shim.
 */
public class DriverShim implements Driver {
	private final Driver mDriver;

	/**
	 * Wrap a driver loaded through the script class loader and register the wrapper with
	 * DriverManager.
	 */
	public DriverShim(Driver driver) {
		mDriver = driver;
	}

	/**
	 * Every method forwards unchanged to the wrapped driver.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return mDriver.connect(url, info);
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return mDriver.acceptsURL(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return mDriver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return mDriver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return mDriver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return mDriver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return mDriver.getParentLogger();
	}
}
