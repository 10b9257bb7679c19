/*
 * Stores auto-discovery task records as id and data string rows in one SQLite table, through a
 * single connection held in a static field that every instance shares. connect must run first:
 * createTable, insert, update, delete, dropTable and selectAll return without doing anything while
 * that connection is null (selectAll returns null then). disconnect closes the connection and
 * clears it, so a later connect opens a new one.
 */
package com.velvera.spm.web.database;

import com.velvera.spm.web.Utility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class AutoDiscoveryForGroupDB {
    private final String TABLE_NAME = "autoDiscoveryForGroupTask";
    
    /**
     * Static, so a connect on any instance makes every instance of this class usable, and a
     * disconnect on any instance stops them all.
     */
    private static Connection connection = null;

    public void connect() throws SQLException {
        // Returns early when a connection already exists, so repeated calls reuse it rather than
        // opening another.
        if(connection != null ) 
            return;
        
        SQLiteConfig config = new SQLiteConfig();
        config.setSharedCache(true);  
        config.enableRecursiveTriggers(true);
    
        SQLiteDataSource ds = new SQLiteDataSource(config);  
        ds.setUrl("jdbc:sqlite:" + Utility.SPM_DB_FILE);
        connection = ds.getConnection();
    }
    
    public void createTable() throws SQLException {
        if(connection == null)
            return;

        // No key or uniqueness is declared on id, so inserting the same id twice keeps both rows,
        // and update and delete then act on all of them.
        String sql = "create table if not exists " + TABLE_NAME + " (id integer, data string)";
		try (Statement stat = connection.createStatement()) {
			stat.executeUpdate(sql);
		}
    }
    
    public void delete(int id) throws SQLException {
        if(connection == null)
            return;
        
        // Removes every row with this id; an id with no rows changes nothing and raises no error.
        String sql = "delete from " + TABLE_NAME + " where id = ?";
        try (PreparedStatement pst = connection.prepareStatement(sql)) {
            int index = 1;
            pst.setInt(index++, id);
            pst.executeUpdate();
        }
    }
    
    public void disconnect(String db) throws SQLException {
        if(connection != null) {
            connection.close();
            // Clearing the field after close is what lets connect open a fresh connection later
            // instead of returning early.
            connection = null;
        }
    }
    
    public void dropTable(Connection con) throws SQLException {
        if(connection == null)
            return;

        String sql = "drop table if exists " + TABLE_NAME;
		try (Statement stat = con.createStatement()) {
			stat.executeUpdate(sql);
		}
    
    }
    
    public void insert(int id, String data) throws SQLException {
        if(connection == null)
            return;
        
        String sql = "insert into " + TABLE_NAME + " (id,data) values(?,?)";
        try (PreparedStatement pst = connection.prepareStatement(sql)) {
            int index = 1;
            pst.setInt(index++, id);
            pst.setString(index++, data);
            pst.executeUpdate();
        }
    }
    
    public List<String> selectAll() throws SQLException {
        if(connection == null)
            return null;
        
        List<String> tasks = new ArrayList<>();
        // The query has no order by, so rows come back in no guaranteed order, and only the data
        // column is kept, so ids are not returned; an empty table gives an empty list rather than
        // null.
        String sql = "select * from " + TABLE_NAME;
        try (Statement stat = connection.createStatement(); ResultSet rs = stat.executeQuery(sql)) {
            while(rs.next()) {
                tasks.add(rs.getString("data"));
            }
        }
        
        return tasks;
    }
    
    public void update(int id, String data) throws SQLException {
        if(connection == null)
            return;
        
        // Changes every row holding this id; when none exists nothing is inserted, so a record
        // must be inserted before it can be updated.
        String sql = "update " + TABLE_NAME + " set data = ? where id = ?";
        try (PreparedStatement pst = connection.prepareStatement(sql)) {
            int index = 1;
            pst.setString(index++, data);
            pst.setInt(index++, id);
            pst.executeUpdate();
        }
    }
    
}
