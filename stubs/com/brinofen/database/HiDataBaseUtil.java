package com.brinofen.database;

import com.brinofen.exception.HiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the platform's database access, on JDBC (H2 in Oracle mode). Auto-commit is off;
 * values are bound and read as strings; an SQLException becomes a HiException (FIL00105).
 */
public class HiDataBaseUtil {
	private final Connection conn;

	public HiDataBaseUtil(Connection conn) throws SQLException {
		this.conn = conn;
		conn.setAutoCommit(false);
	}

	/** The rows, each a map from column label to its value as a string (null stays null). */
	public List<HashMap<String, String>> execQueryBind(String sql, String[] params) throws HiException {
		try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			while (rs.next()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i), rs.getString(i));
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new HiException("FIL00105", e.getMessage(), e);
		}
	}

	/** The first row, or null. */
	public HashMap<String, String> readRecord(String sql) throws HiException {
		List<HashMap<String, String>> rows = execQueryBind(sql, new String[0]);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public int execUpdateBind(String sql, String[] params) throws HiException {
		try (PreparedStatement st = prepare(sql, params)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new HiException("FIL00105", e.getMessage(), e);
		}
	}

	public void commit() throws HiException {
		try {
			conn.commit();
		} catch (SQLException e) {
			throw new HiException("FIL00105", e.getMessage(), e);
		}
	}

	public void rollback() throws HiException {
		try {
			conn.rollback();
		} catch (SQLException e) {
			throw new HiException("FIL00105", e.getMessage(), e);
		}
	}

	private PreparedStatement prepare(String sql, String[] params) throws SQLException {
		PreparedStatement st = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			st.setString(i + 1, params[i]);
		return st;
	}
}
