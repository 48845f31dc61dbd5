/*
 * Reads rows from a fixed, ordered list of tables in a Derby database and returns them in batches
 * of at most 400 rows per call, with counters the caller passes back in to resume. run takes the
 * JDBC URL and credentials from a hibernate.cfg.xml file, preferring the one under importDirPath
 * over the one under v4Path. It loads the Derby server and client classes from jars at runtime,
 * pings the server and starts it if none answers, then pages through the tables. It then shuts the
 * database down and stops the server only if this call started it. The helper methods read the
 * config file into bytes, parse it as XML, append lines to the log files and turn stack traces
 * into text.
 */
package britelin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *-----------------------------
 * @caution Thread Unsafe
 *-----------------------------
 * @param connectionString
 * @param v4Path Do not include "RadiCSDB".
 * @param importDirPath
 * @param pathSeparater
 * @return HashMap<String, HashMap>
 * 	Structure Of Return Values
 *	+-------------------------------------------------------------------------------------------------+
 *	| @key					| @value																|
 *	+-----------------------+-----------------------------------------------------------------------+
 *	| String				| HashMap <String, ArrayList<HashMap<String, String>>>					|
 *	| data					|   | @key				| @value										|					|
 *	|						|   +-------------------+-----------------------------------------+					|
 *	|						|	| table name		| Data table content as like below			|					|
 *	|						|	|					|  @key  		| @value									|					|
 *	|						|	|					-----------------------------------------------------			|
 * 	|						|	|								| columnName | field value column 1		|			|
 * 	|						|	|								|			 | field value column 2		|			|
 *	| 						|	|								|			 |  ...						|			|
 *	|						|	|								| columnName | field value column 1		|			|
 *	|						|	|								|			 | field value column 2		|			|
 *	|						|	|								|			 |  ...						|			|
 *	|						|	|								|			 |  ...						|			|
 *	| 						|	|			 	  	---------------------------------------------------			|
 *	|						|	|				ArrayList<HashMap<String,String>> <-  ↑↑				|					|
 *	+-----------------------------------------------------------------------+-----------------------------------------+
 *	+-------------------------------------------------------------------------------------------------+
 *	| String				| HashMap																|
 *	| counts				|   | @key				| @value										|					|
 *	|						|   +--------------------------+--------------------------------------------+					|
 *	|						|	| "remainingTableNum"	   | 残りテーブルカウント（インクリメンタル用）	|					|
 *	|						|	| "remainingRecodeNum"	   | 残りレコードカウント（インクリメンタル用）	|					|
 *	+-----------------------+--------------------------+--------------------------------------------+					|
 *	+-------------------------------------------------------------------------------------------------+
 *
 */
public class DataImport {

	public static HashMap<String, HashMap> run(
			String connectionString,
			String v4Path,
			String jarPath,
			String importDirPath,
			String pathSeparater,
			int remainingTableNum,
			int remainingRecodeNum
			) throws Exception {

		// The order of this list must stay the same between calls, because remainingTableNum is
		// counted back from its end. The list has 35 names.
		@SuppressWarnings("serial")
		final List<String> tableNames = Collections.unmodifiableList(new ArrayList<String>() {
			{
				add("T_MONITOR");
				add("T_CALMODE");
				add("T_AMBIENT_LUMINANCE");
				add("T_QC_GUIDELINE_SETTING");
				add("T_SOFTWARE_CALIB");
				add("T_CALIBRATION_TARGET");
				add("T_BASE_VALUE");

				add("T_USER_FUNCTION");
				add("T_MULTI_MONITOR_SETTING");
				add("T_CORRELATION");
				add("T_REGISTRATION");
				add("T_SENSOR_SETTING");

				add("T_SCHEDULE_SETTING");
				add("T_SCHEDULE_INTERVAL");
				add("T_SCHEDULE_APPLICATION");

				add("T_TESTER");
				add("T_QC_GUIDELINE");
				add("T_HANDS_OFF");
				add("T_TEST");
				add("T_BACKLIGHT_METER");

				add("T_BACKLIGHT_SAVER");
				add("T_BACKLIGHT_SAVER_APPLICATION");
				add("T_BACKLIGHT_SAVER_URL");
				add("T_BACKLIGHT_SAVER_NOT_WITH_APP");
				add("T_DINQSRLONR_REPORTINFORMATION");

				add("T_HISTORY_SETTING");
				add("T_DIN_TEST_REQUIREMENT");
				add("T_AMBIENT_ILLUMINANCE_MONITORING_SETTING");
				add("T_AMBIENT_ILLUMINANCE_MONITORING");
				add("T_ILLUMINANCE_CORRELATION");

				add("T_AMBIENT_LUMINANCE_CORRELATION");
				add("T_USER_MODE_SETTING");
				add("SYS_CONFIG");
				add("T_SCREEN");
				add("T_PASSWORD");
			}
		});

		/** 問い合わせ１回あたりの最大レコード数 */
		int MAX_RECODES_NUM = 400;

		/*** Log file ***/
		File logFile = new File(importDirPath.substring(0, importDirPath.length()-11) + "log" + pathSeparater + "DataImport.log");
		// Both log paths drop the last 11 characters of importDirPath and append "log" and the
		// separator. WriteLog skips any file that is missing or not writable, so if creation fails
		// below, logging silently does nothing.
		File logErrorFile = new File(importDirPath.substring(0, importDirPath.length()-11) + "log" + pathSeparater + "DataImportError.log");

		try{
			logFile.createNewFile();//存在しなければ
			logErrorFile.createNewFile();//存在しなければ
		}
		catch(IOException e) {
			//nop
		}

		WriteLog("Initialize", logFile);

		//残りのテーブル数が指定されていなかったら全件
		if(remainingTableNum == 0 && remainingRecodeNum == 0){
			// Both counters at zero means a fresh import, so every table is read, starting at
			// index 0.
			remainingTableNum = tableNames.size();
		}

		Connection conn = null;
		Statement stmt = null;
		HashMap<String, ArrayList<HashMap<String, String>>> dB = new HashMap<String, ArrayList<HashMap<String, String>>>(1);
		File v5HibernateCfgFile = null;
		File v4HibernateCfgFile = null;
		File derbyNetFile = null;
		File derbyClientFile = null;
		Properties properties = null;
		URLClassLoader networkServerControlLoader = null;
		URLClassLoader derbyClientLoader = null;
		Object networkServerControlObject = null;
		boolean isServerOpendHere = false;
		ResultSet v4Records = null;
		ArrayList<HashMap<String,String>> recordList = null;
		try {

			String v5HibernatePath = importDirPath + pathSeparater + "hibernate.cfg.xml";
			String v4HibernatePath = v4Path + "Hibernate/hibernate.cfg.xml";
			String v4DbPath = v4Path + "RadiCSDB";
			String derbyNetPath = jarPath + pathSeparater + "derbynet.jar";
			String derbyClientPath = jarPath + pathSeparater + "derbyclient.jar";

			String userName = "tedori";
			String password = "<password>";

			// hibernate.cfg.xmlから接続設定を取得
			WriteLog("Load Parameters from hibernate.cfg.xml", logFile);

			v5HibernateCfgFile = new File(v5HibernatePath);
			v4HibernateCfgFile = new File(v4HibernatePath);

			if (v5HibernateCfgFile.exists() || v4HibernateCfgFile.exists()) {
				WriteLog("Get hibernate config info", logFile);

				// XMLからJDBC setting
				Document doc = v5HibernateCfgFile.exists() ? BinaryToXml(FileToBinary(v5HibernateCfgFile) , false) : BinaryToXml(FileToBinary(v4HibernateCfgFile) , false);
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				// The relative database location "../RadiCSDB" in the configured URL is replaced
				// by v4Path plus "RadiCSDB". The user and password from the XML then override the
				// defaults above.
				String url = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.url']/text()", doc).replace("../RadiCSDB", v4DbPath);
				userName = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.username']/text()", doc);
				password = xpath.evaluate("/hibernate-configuration/session-factory/property[@name='connection.password']/text()", doc);

				StringBuffer sb = new StringBuffer();
				sb.append(url);
				sb.append(";user=");
				sb.append(userName);
				sb.append(";password=");
				sb.append(password);
				connectionString = sb.toString();
				sb = null;
			}

			v5HibernateCfgFile = null;
			v4HibernateCfgFile = null;
			String portNumber = connectionString.replaceFirst("^jdbc:derby://.+:(\\d+)/.+$", "$1");

			// Jarを読み込む（動的）
			WriteLog("Load jar file", logFile);

			derbyNetFile = new File(derbyNetPath);
			derbyClientFile = new File(derbyClientPath);

			// Each jar gets its own class loader, so the Derby classes are reached only through
			// reflection and the Driver interface. Both loaders are closed at the end of the
			// success path and in the error path.
			networkServerControlLoader = URLClassLoader.newInstance(new URL[] {derbyNetFile.toURI().toURL()});
			derbyClientLoader = URLClassLoader.newInstance(new URL[] {derbyClientFile.toURI().toURL()});

			derbyNetFile = null;
			derbyClientFile = null;

			//DB起動　サーバースコープ
			WriteLog("Start DB server", logFile);
			Class<?> networkServerControl = networkServerControlLoader.loadClass("org.apache.derby.drda.NetworkServerControl");
			networkServerControlObject = networkServerControl.getConstructor(InetAddress.class, int.class).newInstance(InetAddress.getByName("localhost"), Integer.valueOf(portNumber));

			isServerOpendHere = false;

			try {
				WriteLog("Ping to confirm server started", logFile);
				// ping throws when no server answers on the port. That exception is what leads to
				// starting a server here and setting isServerOpendHere.
				networkServerControlObject.getClass().getMethod("ping").invoke(networkServerControlObject);
			} catch (Exception e) {
				WriteLog("Start DB server because of no server existed", logFile);
				// new Object[1] passes a single null argument to start(PrintWriter).
				networkServerControlObject.getClass().getMethod("start", PrintWriter.class).invoke(networkServerControlObject, new Object[1]);

				isServerOpendHere = true;
			} finally {
				//クライアント接続
				WriteLog("Open a connection with JDBC registration", logFile);
				Class<?> clientDriverClass = derbyClientLoader.loadClass("org.apache.derby.jdbc.ClientDriver");
				Driver clientDriver = (Driver)clientDriverClass.newInstance();
				properties = new Properties();
				properties.setProperty("user", userName);
				properties.setProperty("password", password);
				conn = clientDriver.connect(connectionString, properties);

				WriteLog("Start manual transaction mode", logFile);
				conn.setAutoCommit(false);

				WriteLog("Prepare query", logFile);
				stmt = conn.createStatement();

				//この呼び出しで読み込める残りレコード数
				int maxRecodesNum = MAX_RECODES_NUM;

				//remainingTableNum から開始テーブルの位置を求める
				for(int tableIndex = tableNames.size() - remainingTableNum; tableIndex < tableNames.size(); ++tableIndex){
					WriteLog("Start loading less than 1000 recodes frome table: " + tableNames.get(tableIndex), logFile);

					WriteLog("Count recode size", logFile);
					StringBuffer countBuf = new StringBuffer();
					countBuf.append("SELECT COUNT(*) FROM ");
					countBuf.append(tableNames.get(tableIndex));
					String countSql = countBuf.toString();
					countBuf = null;

					ResultSet countRs = stmt.executeQuery(countSql);
					countRs.next();
					int nOfRecodes = countRs.getInt(1);

					if(remainingRecodeNum == 0){
						// Zero means this table has not been partly read yet, so all of its rows
						// are pending.
						remainingRecodeNum = nOfRecodes;
					}

					WriteLog("Create SQL and reset parameters", logFile);

					recordList = new ArrayList<HashMap<String,String>>();
					StringBuffer buf = new StringBuffer();
					buf.append("SELECT * FROM ( SELECT ROW_NUMBER() OVER() AS rownum, ");
					buf.append(tableNames.get(tableIndex));
					buf.append(".* FROM ");
					buf.append(tableNames.get(tableIndex));
					buf.append(") AS tmp WHERE rownum > ");
					// Rows already taken are skipped by offset. With 1000 rows and 750 remaining,
					// only rownum above 250 is selected.
					buf.append(nOfRecodes - remainingRecodeNum);
					buf.append("AND rownum <= ");

					// maxRecodesNum is the row budget left in this call. Example: with a budget of
					// 400, a 150-row table fits, so rows 1 to 150 are read, the budget drops to
					// 250 and the table counts as done. Then a 1000-row table does not fit: rows 1
					// to 250 are read, 750 remain and the budget becomes 0.
					if(remainingRecodeNum <= maxRecodesNum){
						buf.append(nOfRecodes);
						maxRecodesNum -= remainingRecodeNum;
						remainingRecodeNum = 0;
						--remainingTableNum;
					}
					else{
						buf.append(nOfRecodes - remainingRecodeNum + maxRecodesNum);
						remainingRecodeNum -= maxRecodesNum;
						//次回インポートのためにレコードを保持しておく
						maxRecodesNum = 0;
					}

					String sql = buf.toString();
					buf = null;
					WriteLog("Execute sql: " + sql, logFile);
					v4Records = stmt.executeQuery(sql);

					Boolean empty = true;

					WriteLog("Convert result-set", logFile);

					ResultSetMetaData md = v4Records.getMetaData();

					//列数（フィールド数）を取得
					int columns = md.getColumnCount();

					while (v4Records.next()) {
						empty = false;
						//{ColumnName1:Value, ColumnName2:value, ...}
						HashMap<String, String> row = new HashMap<String, String>(columns);
						//列ごとに値を取り出す
						for(int i=1; i <= columns; ++i) {
							//取得した値の型を見る
							Object obj = v4Records.getObject(i);
							if(obj instanceof Blob) {
								// For Blob columns, the code treats the text that getString
								// returns as hex digits and decodes the bytes as UTF-8.
								String text = new String(DatatypeConverter.parseHexBinary(v4Records.getString(i)), "UTF-8");
								row.put(md.getColumnName(i), text);
								text = null;
							}
							else {
								row.put(md.getColumnName(i), v4Records.getString(i));
							}
						}
						recordList.add(row);

						row = null;
					}

					// An empty table adds no key to the result, so callers see only tables that
					// returned rows.
					if(empty) {
						WriteLog("Empty table: " + tableNames.get(tableIndex), logFile);
					} else {
						dB.put(tableNames.get(tableIndex),recordList);
						recordList = null;

						if(v4Records != null)
						{
							v4Records.close();
							v4Records = null;
						}

					}
				}

				if(stmt != null)
				{
					WriteLog("stmt.close()", logFile);
					stmt.close();
				}

				if (conn != null) {
					WriteLog("conn.close()", logFile);
					// The reads ran with auto-commit off. Committing here ends the transaction
					// before the shutdown connection below.
					conn.commit();
				}

				//サーバを終了する
				WriteLog("Shutdown db connection / network server", logFile);
				try{
					//shutdown=true で接続するとデータベースが停止する
					properties.setProperty("shutdown", Boolean.toString(true));
					// If this connect returns without an exception, conn holds that new connection
					// and is closed below.
					conn = clientDriver.connect(connectionString, properties);

				}
				catch(SQLException se){
					properties = null;

					//SQLState 08006 は正常なシャットダウンを示す
					if(!"08006".equals(se.getSQLState()))
					{
						WriteLog("Failed to shutdown", logFile);
						WriteLog("Failed to shutdown", logErrorFile);
						WriteLog(GetStringStackTrace(se), logErrorFile);
						// Any other shutdown failure is rethrown. The outer catch then rolls back
						// and closes conn, and stops a server started here.
						throw se;
					}
				}

				properties = null;

				if (conn != null) {
					WriteLog("conn.close()", logFile);
					conn.close();
				}

				// A server that was already running when ping succeeded is left running.
				if(isServerOpendHere){
					WriteLog("Shutdown opened server-control", logFile);
					networkServerControlObject.getClass().getMethod("shutdown").invoke(networkServerControlObject);
				}
			}

			networkServerControlLoader.close();
			derbyClientLoader.close();
		} catch (Exception e) {
			// On any failure, the trace is logged to both files and open resources are released.
			// dB is dropped, and the exception is rethrown, so no partial data is returned.
			WriteLog("Exception occered", logFile);
			WriteLog("Exception occered", logErrorFile);
			WriteLog(GetStringStackTrace(e), logFile);
			WriteLog(GetStringStackTrace(e), logErrorFile);

			recordList = null;

			if (v4Records != null)
			{
				v4Records.close(); // must be closed first.
			}
			v4Records = null;
			if (stmt != null) {
				WriteLog("stmt.close()", logFile);
				stmt.close();
			}
			stmt = null;
			if (conn != null) {
				WriteLog("conn.close()", logFile);
				// Rollback comes before close so the manual transaction does not stay open.
				conn.rollback();
				conn.close();
			}
			conn = null;
			dB = null;

			if(isServerOpendHere){
				WriteLog("Shutdown opened server-control", logFile);
				networkServerControlObject.getClass().getMethod("shutdown").invoke(networkServerControlObject);
			}

			v5HibernateCfgFile = null;
			v4HibernateCfgFile = null;

			properties = null;

			if(networkServerControlLoader != null)
				networkServerControlLoader.close();
			networkServerControlLoader = null;

			if(derbyClientLoader != null)
				derbyClientLoader.close();
			derbyClientLoader = null;

			logFile = null;
			logErrorFile = null;
			throw e;
		}
		WriteLog("Return data", logFile);
		// "data" maps each table name to its rows. "counts" holds both counters as decimal
		// strings, which the caller passes back to continue. The counters are "0" and "0" after
		// everything has been read.
		HashMap<String, HashMap> ret = new HashMap<String, HashMap>(1);
		try
		{
			ret.put("data", dB);
			dB = null;
			HashMap<String, String> counts = new HashMap<String, String>(1);
			counts.put("remainingTableNum", String.valueOf(remainingTableNum));
			counts.put("remainingRecodeNum", String.valueOf(remainingRecodeNum));
			ret.put("counts", counts);
		} catch(Exception e){
			dB = null;
			WriteLog("Exception occered at return", logFile);
			WriteLog("Exception occered at return", logErrorFile);
			WriteLog(GetStringStackTrace(e), logFile);
			WriteLog(GetStringStackTrace(e), logErrorFile);
			logFile = null;
			logErrorFile = null;
			throw e;
		}
		logFile = null;
		logErrorFile = null;

		return ret;
	}

	/*
	 * File To ByteArray
	 * @param orgFile
	 * @return
	 * @throws IOException
	 */
	public static byte[] FileToBinary(File orgFile) throws IOException
	{
		// A null file gives null, and BinaryToXml passes that null through as well.
		if(orgFile == null)
		{
			return null;
		}

		// This pre-sized array is replaced by the stream contents below. The file is copied one
		// byte per read until read returns no data.
		byte[] retByte = new byte[(int)orgFile.length()];

		FileInputStream fis = new FileInputStream(orgFile);
		BufferedInputStream bis = new BufferedInputStream(fis);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1];

		while (bis.read(buffer) > 0) {
			bos.write(buffer);
		}

		retByte = bos.toByteArray();

		fis.close();
		bis.close();
		bos.close();

		return retByte;
	}

	/**
	 * isReadDtd switches loading of an external DTD. External general entities are always off, so
	 * the parse does not pull in outside entity content.
	 */
	public static Document BinaryToXml(byte[] orgByte,boolean isReadDtd) throws ParserConfigurationException, SAXException, IOException
	{
		if(orgByte == null)
		{
			return null;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(orgByte);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", isReadDtd);
		//外部一般エンティティを読み込まない
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(bis);

		bis.close();
		bis = null;

		return document;
	}

	/*
	 * ログととして残す
	 * @param message
	 * @param logFile
	 */
	public static void WriteLog(String message, File logFile){
		// Each call builds a new formatter and opens the file in append mode, so every message
		// becomes one line of the form "Java [yyyy/MM/dd HH:mm:ss] DataImport.java message" ending
		// in CRLF.
		Calendar calendar = Calendar.getInstance();
		java.util.Date date = new java.util.Date();
		calendar.setTime(date);
		SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
		try {
			// Only an existing, writable regular file is written to. IOExceptions are swallowed,
			// so logging never stops the import.
			if(logFile.exists() && logFile.isFile() && logFile.canWrite()) {
				FileWriter filewriter = new FileWriter(logFile, true);
				filewriter.write("Java " + sdf.format(calendar.getTime()) +" DataImport.java " + message +"\r\n");
				filewriter.close();
			}
		}
		catch(IOException e){
			//nop
		}
	}
	/*
	 * 例外のスタックトレースを文字列へ直す
	 */
	public static String GetStringStackTrace(Exception ex){
		// The PrintWriter is flushed before reading, so the returned text holds the whole trace,
		// including causes.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw );
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

}
