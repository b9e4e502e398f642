/*
 * Counts, for each distinct user-agent string in UserAgentInfo, the distinct (agent, date, user)
 * rows from the last 90 days that match it. A first query gathers the non-blank agent strings.
 * parseVendorAndGetSql then builds one query with a summed column per agent, using a date syntax
 * chosen by the database vendor. Parameters and result columns are both taken in list order.
 * Counts come back as strings; any failure is logged and whatever was collected, possibly nothing,
 * is returned.
 */
package wt.phonehome.reports;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.phonehome.reports.elements.DatabaseManagementSystem;
import wt.pom.WTConnection;

/**
 * Creates an user agent report.
 */
public class UserAgentCountReport {
    private static final Logger logger = LogR.getLogger(UserAgentCountReport.class.getName());

    /**
     * Create user agent count report.
     * @return Map which key is user agent app name and value is corresponding count.
     */
    public Map<String,String> getUserAgentCount() {
        Connection dbConnection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String,String> resultMap = new HashMap<String,String>();
        try{
        	// A set drops repeats, since the first query returns one row per agent, date and user.
        	Set<String> userAgentNames = new HashSet<String>();
        	String sql = "select distinct UserAgent,YearNmb,MonthNmb,DayNmb,UserName from UserAgentInfo";
	        WTConnection wtConnection = (WTConnection)MethodContext.getContext().getConnection();
	        dbConnection = wtConnection.getConnection();
	        logger.info("Run sql : " + sql);
	        stmt = dbConnection.prepareStatement(sql);
	        rs = stmt.executeQuery();
	        while (rs.next()) {
	        	String userAgent = rs.getString(1);
	        	if(null!=userAgent && !userAgent.trim().isEmpty()){
	        		userAgentNames.add(userAgent);
	        	}
	        }
	        // Copying to a list fixes the order, so agent i is bound to parameter i+1 and read
	        // back from column i+1.
	        ArrayList<String> needCountUserAgent = new ArrayList<String>();
	        for(String userAgent:userAgentNames){
	        	needCountUserAgent.add(userAgent);
	        }
	        sql = parseVendorAndGetSql(needCountUserAgent);
        	logger.info("Run sql : " + sql);
            stmt = dbConnection.prepareStatement(sql);
            for(int i=0;i<needCountUserAgent.size();i++){
            	// Each agent string is bound as a LIKE pattern, so any % or _ inside it also
            	// matches other strings.
            	stmt.setString(i+1, needCountUserAgent.get(i));
            }
            rs = stmt.executeQuery();
            // The aggregate query returns a single row. SUM yields null for an agent when no rows
            // fall inside the 90-day window.
            while (rs.next()) {
            	for(int i=0;i<needCountUserAgent.size();i++){
            		resultMap.put(needCountUserAgent.get(i), rs.getString(i+1));
            	}
            }
        } catch (Exception e){
        	// Any exception is logged by message only, and the map filled so far is returned.
        	logger.error(e.getMessage());
        } finally {
            if(rs!=null){
            	try {
            		rs.close();
            	} catch (SQLException e) {
            		logger.error(e.getMessage());
            	}
            	 rs = null;
            }
            if (stmt != null) {
            	try {
            		stmt.close();
            	} catch (SQLException e) {
            		logger.error(e.getMessage());
            	}
            	stmt = null;
            }
        }
        return resultMap;
    }
    
    // one placeholder per user agent, bound in list order by the caller
    private String parseVendorAndGetSql(ArrayList<String> needCountUserAgent){
    	// The vendor string picks the date syntax: "Oracle" anywhere in it selects to_date, and
    	// any other vendor gets a cast to datetime.
    	DatabaseManagementSystem dms = new DatabaseManagementSystem();
    	Map<String,String> attrs = dms.getExternalSystemData();
    	String databaseVendor = attrs.get(PhoneHomeKeyConstants.THIRD_VENDOR_ATTR);
    	String sql = "select ";
    	for(int i=0;i<needCountUserAgent.size();i++){
    		sql +="sum(case when UserAgent like ? then 1 else 0 end),";
    	}
    	// Removes the comma after the last sum column. With an empty list the loop adds nothing,
    	// and this removes the space after "select" instead.
    	sql  = sql.substring(0,sql.length()-1);
    	if(databaseVendor.contains("Oracle")){
    		// The 90-day cut-off is written into the SQL text as a formatted timestamp rather than
    		// bound as a parameter.
    		sql += " from( select distinct UserAgent,YearNmb,MonthNmb,DayNmb,UserName from UserAgentInfo where "
    	    	    	+"LE_TIMESTAMP > to_date('"+getDateBefore(new Date(), 90)+"','YYYY-MM-DD HH24:MI:SS')) agent";
    	}else{
    		sql += " from( select distinct UserAgent,YearNmb,MonthNmb,DayNmb,UserName from UserAgentInfo where "
	    	    	+"LE_TIMESTAMP > cast('"+getDateBefore(new Date(), 90)+"' as datetime)) agent";
    	}
    	return sql;
    }
    
    /**
     * Sets the day of month to day minus beforeDay and lets the lenient default Calendar roll back
     * across months and years, keeping the time of day. For 10 March in a non-leap year with 90,
     * the day becomes -80, which normalises to 10 December of the previous year. The output
     * pattern matches the Oracle mask YYYY-MM-DD HH24:MI:SS used above.
     */
    public String getDateBefore(Date date,int beforeDay){
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Calendar now =Calendar.getInstance();
    	now.setTime(date);
    	now.set(Calendar.DAY_OF_MONTH,now.get(Calendar.DAY_OF_MONTH)-beforeDay);
    	return df.format(now.getTime());
    }
}
