/*
 * Runs SQL updates through QueryRunner while asking the driver for generated keys, then turns the
 * key ResultSet into a T with the supplied handler. Every constructor funnels into the private
 * one, which sets at most one of the index or name key-column arrays. update builds its statement
 * through the overridden prepareStatement, so the key request is attached before parameters are
 * filled and the statement runs. The converted keys stay in generatedKeys until the next update,
 * so getGeneratedKeys must be called after update and before another update on the same instance.
 */
package org.apache.commons.dbutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class GenKeyQueryRunner<T> extends QueryRunner {
    /**
     * Column positions whose values the driver returns as keys; checked before keyColsByName, and
     * a null or empty array means it is not used.
     */
    private final int[] keyColsByIndex;

    private final String[] keyColsByName;

    private final ResultSetHandler<T> keyHandler;

    /**
     * Result of the most recent update; null before any update and after one whose execution or
     * key handling failed.
     */
    private T generatedKeys;

    private GenKeyQueryRunner(final DataSource ds, final boolean pmdKnownBroken, final int[] keyColsByIndex,
            final String[] keyColsByName, final ResultSetHandler<T> keyHandler) {
        super(ds, pmdKnownBroken);

        this.keyColsByIndex = keyColsByIndex;
        this.keyColsByName = keyColsByName;
        this.keyHandler = keyHandler;
    }

    public GenKeyQueryRunner(final ResultSetHandler<T> keyHandler) {
        this(null, false, null, null, keyHandler);
    }

    public GenKeyQueryRunner(final ResultSetHandler<T> keyHandler, final int... keyColsByIndex) {
        this(null, false, keyColsByIndex, null, keyHandler);
    }

    public GenKeyQueryRunner(final ResultSetHandler<T> keyHandler, final String... keyColsByName) {
        this(null, false, null, keyColsByName, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final ResultSetHandler<T> keyHandler) {
        this(ds, false, null, null, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final ResultSetHandler<T> keyHandler, final int... keyColsByIndex) {
        this(ds, false, keyColsByIndex, null, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final ResultSetHandler<T> keyHandler, final String... keyColsByName) {
        this(ds, false, null, keyColsByName, keyHandler);
    }

    public GenKeyQueryRunner(final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler) {
        this(null, pmdKnownBroken, null, null, keyHandler);
    }

    public GenKeyQueryRunner(final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler,
            final int... keyColsByIndex) {
        this(null, pmdKnownBroken, keyColsByIndex, null, keyHandler);
    }

    public GenKeyQueryRunner(final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler,
            final String... keyColsByName) {
        this(null, pmdKnownBroken, null, keyColsByName, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler) {
        this(ds, pmdKnownBroken, null, null, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler,
            final int... keyColsByIndex) {
        this(ds, pmdKnownBroken, keyColsByIndex, null, keyHandler);
    }

    public GenKeyQueryRunner(final DataSource ds, final boolean pmdKnownBroken, final ResultSetHandler<T> keyHandler,
            final String... keyColsByName) {
        this(ds, pmdKnownBroken, null, keyColsByName, keyHandler);
    }

    @Override
    protected PreparedStatement prepareStatement(final Connection conn, final String sql) throws SQLException {
        PreparedStatement ps;

        // Example: with keyColsByIndex {1} the driver is asked for column 1 only; with both arrays
        // null or empty it falls through to RETURN_GENERATED_KEYS and the driver picks the key
        // columns.
        if (this.keyColsByIndex != null && this.keyColsByIndex.length > 0) {
            ps = conn.prepareStatement(sql, this.keyColsByIndex);
        } else if (this.keyColsByName != null && this.keyColsByName.length > 0) {
            ps = conn.prepareStatement(sql, this.keyColsByName);
        } else {
            ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        }

        return ps;
    }

    @Override
    public int update(final Connection conn, final String sql, final Object... params) throws SQLException {
        PreparedStatement stmt = null;
        int rows = 0;
        ResultSet autoKeyRs = null;
        // Cleared first so a failed update never leaves keys from an earlier call visible.
        this.generatedKeys = null;
        try {

            stmt = prepareStatement(conn, sql);

            fillStatement(stmt, params);
            rows = stmt.executeUpdate();
            autoKeyRs = stmt.getGeneratedKeys();
            // Keys are read only after executeUpdate, since the driver produces them from that
            // execution.
            this.generatedKeys = this.keyHandler.handle(autoKeyRs);
        } catch (final SQLException e) {
            this.rethrow(e, sql, params);
        } finally {
            // The nested finally closes the statement even if closing the key ResultSet throws.
            try {
                close(autoKeyRs);
            } finally {
                close(stmt);
            }
        }

        return rows;
    }

    /**
     * A call with one parameter value is also an update that keeps the generated keys.
     */
    @Override
    public int update(final Connection conn, final String sql, final Object param) throws SQLException {
        // Wrapping in an array routes a single value, including null, through the varargs update
        // as one parameter.
        return this.update(conn, sql, new Object[] { param });
    }

    public T getGeneratedKeys() {
        return this.generatedKeys;
    }

}
