/*
 * Runs an interactive SQL console on standard input. main reads lines into a buffer until one ends
 * with a semicolon. It then treats the statement as exit/quit, disconnect, a connect request, or
 * SQL to run on the current connection, and clears the buffer. Row-set results are drawn as a
 * bordered text table by printRowSet, and rowSetTorStr builds the same table as a string. appDbMgr
 * is set by init and must exist before any connect, and destory releases it.
 */
package com.hg.virtualdb;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.SqlConnection;
import com.hg.util.HgException;
import com.hg.util.Log;
import com.hg.util.Messages;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;

public class SqlCmd {
	/** 应用数据源管理器 */
	public DatabaseManager appDbMgr;
	/**
	 * Must run before main handles a connect, because both connect calls go through appDbMgr.
	 */
	public void init() throws HgException {
		appDbMgr = DatabaseManager.getInstance();
	}

	/**
	 * Calls release on the manager obtained in init, so init has to run first.
	 */
	public void destory() {
		appDbMgr.release();
	}

	/**
	 * One connection is kept across statements in conn. It is replaced on a successful connect,
	 * closed on disconnect, and closed before exit.
	 */
	public static void main(String[] args) {
		SysMgr.init();
		SqlCmd cmd = new SqlCmd();
		try {
			cmd.init();
		} catch (HgException e) {
			Log.error(HgException.getStackTraceMsg(e));
		}
		SqlConnection conn = null;
		String userName = "";
		String password = "";
		String serverName = "";
		String urlId = "";
		long start = 0l;
		long time = 0l;

		// 输入流
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		// 从命令行接收到的用户的命令
		String command = "";
		// 命令提示行
		String prompt = "hgsql>";
		// 用户输入的sql语句
		StringBuffer inBuff = new StringBuffer();
		// 屏幕信息缓冲区
		StringBuffer outBuff = new StringBuffer();

		printMessage(Messages.format("cmd.1",
				new String[] { "普通用户", "0000-0000-0000-0000", "9.2.9" }));
		System.out.print(prompt);
		
		// 系统输入区
		for (;;) {
			try {
				command = in.readLine();
				// End of input ends the session as an exit command would.
				if (command == null) {
					command = "exit;";
				}
				// Every line, complete or not, is appended with its newline, so a statement can
				// span several lines.
				inBuff.append(command).append("\n");
			} catch (IOException e1) {
				Log.error(HgException.getStackTraceMsg(e1));
			}
			// Only a line ending in ';' completes a statement; any other line gets the
			// continuation prompt below.
			if (command.endsWith(";")) {
				// The exit, quit and disconnect checks compare only the last line, ignoring case.
				// They match only when the word and semicolon are typed alone on that line, with
				// nothing before them.
				if ((command.equalsIgnoreCase("exit;"))
						|| (command.equalsIgnoreCase("quit;"))) {
					if (conn != null) {
						try {
							conn.close();
						} catch (HgException e) {
						}
					}
					printMessage(Messages.getString("cmd.2"));
					System.exit(0);
				}
				// 断开连接
				else if (command.equalsIgnoreCase("disconnect;")) {
					if (conn != null) {
						try {
							conn.close();
						} catch (HgException e) {
						}
						conn = null;
						printMessage(Messages.getString("cmd.3"));
					} else {
						printMessage(Messages.getString("cmd.4"));
					}
					System.out.print(prompt);
				}
				// 执行sql语句
				else {
					// The whole buffered statement is used, trimmed, with its final semicolon cut
					// off: "select * from t;" becomes "select * from t".
					String sql = inBuff.toString().trim();
					sql = sql.substring(0, sql.length() - 1);
					// A statement starting with "connect " and longer than eight characters is
					// parsed as user/password@urlid. For "connect scott/tiger@db1" this gives
					// urlid "db1", user "scott" and password "tiger". Without '@' the two-argument
					// connect is used, and without '/' the whole text is the user name with an
					// empty password.
					if ((sql.length() > 8)
							&& (sql.substring(0, 8).equalsIgnoreCase("connect "))) {
						String connStr = sql.substring(8);
						String sql0 = "";
						String userN = "";
						String passW = "";
						String urlid = "";
						if (connStr.indexOf("@") > 0) {
							urlid = connStr.substring(connStr.indexOf("@") + 1)
									.trim();
							connStr = connStr.substring(0, connStr.indexOf("@"));
						}
						if (connStr.indexOf("/") > 0) {
							userN = connStr
									.substring(0, connStr.indexOf("/")).trim();
							passW = connStr.substring(connStr.indexOf("/") + 1)
									.trim();
						} else {
							userN = connStr.trim();
						}
						if (urlid.length() == 0) {
							try {
								// The new connection is opened before the old one is closed, so a
								// failed connect leaves the previous session in use.
								SqlConnection sqlcon = cmd.appDbMgr.connect(
										userN, passW);
								if (conn != null)
									conn.close();
								conn = sqlcon;
								printMessage(Messages.getString("cmd.5"));
							} catch (HgException e) {
								printMessage(Messages.format("cmd.6",
										e.getStackTraceMsg()));
							}
						} else {
							try {
								SqlConnection sqlcon = cmd.appDbMgr.connect(
										urlid, userN, passW);
								if (conn != null)
									conn.close();
								conn = sqlcon;
								printMessage(Messages.format("cmd.7", urlid));
							} catch (HgException e) {
								printMessage(Messages.format("cmd.8", new String[] {
										urlid, HgException.getStackMsg(e) }));
							}
						}
					} else {
						if (conn != null) {
							try {
								// Elapsed time is reported in seconds; for example, 1500 ms prints
								// as 1.5.
								start = System.currentTimeMillis();
								conn.execute(sql);
								time = System.currentTimeMillis();
								// resultCode selects the report: -5 prints the elapsed time with
								// the result's text, and 9001 prints the row set as a table plus
								// its row count. Any other code prints a generic message.
								if (conn.resultCode == -5) {
									outBuff
											.append(Messages
													.format("cmd.9", new String[] {
															String
																	.valueOf((time - start) / 1000.0),
															conn.result
																	.toString() }));
								} else if (conn.resultCode == 9001) {
									// 返回结果为行集
									RowSet rwRtn = (RowSet) conn.result;
									printRowSet(rwRtn);

									outBuff
											.append(Messages
													.format("cmd.10", new String[] {
															String
																	.valueOf((time - start) / 1000.0),
															String
																	.valueOf(rwRtn
																			.size()) }));
									// The row set is detached from the connection and cleared once
									// printed, so it is not held until the next statement.
									conn.result = null;
									rwRtn.clear();
									rwRtn = null;
								} else {
									// 未知
									outBuff.append(Messages.getString("cmd.11"));
								}
								System.gc();
							} catch (Exception e) {
								// Any exception from execute or printing is written into the
								// output buffer instead of ending the loop.
								outBuff.append(Messages.format("cmd.12",
										HgException.getStackMsg(e)));
							}
							printMessage(outBuff.toString());
							outBuff.setLength(0);
						} else {
							// 未连接到数据库
							printMessage(Messages.getString("cmd.4"));
						}
					}
					System.out.print(prompt);
				}
				// Reset only after a complete statement, so the next line starts a new one.
				inBuff.setLength(0);
			} else {
				System.out.print("     >");
			}
		}
	}

	private static void printMessage(String out) {
		System.out.println(out);
	}

	/**
	 * Column widths are measured in bytes of the platform default charset, so a multi-byte
	 * character widens its column by more than one. Each width is the larger of the header and the
	 * longest value, with one space of padding on each side. For example, header "ID" with values
	 * "7" and "123" gives width 3 and the border "+-----+".
	 */
	public static void printRowSet(RowSet rwRtn) throws HgException {
		StringBuffer outBuff = new StringBuffer();

		int fldSize = rwRtn.fieldSize();
		// A row set with no fields prints nothing.
		if (fldSize > 0) {
			int[] maxLen = new int[rwRtn.fieldSize()];
			for (int i = 0; i < rwRtn.fieldSize(); i++) {
				Field field = rwRtn.fieldAt(i);
				String fmt = field.getShortName();// 调用获取数据库要求显示名
				maxLen[i] = field.getShortName().getBytes().length;
			}
			for (int i = 0; i < rwRtn.size(); i++) {
				for (int j = 0; j < rwRtn.fieldSize(); j++) {
					Field field = (Field) rwRtn.fieldAt(j);
					String s = rwRtn.get(i).getString(field.name, "");
					if (s.getBytes().length > (maxLen[j])) {
						maxLen[j] = s.getBytes().length;
					}
				}
			}
			for (int i = 0; i < maxLen.length; i++) {
				outBuff.append("+").append(StringUtil.repeat("-", (maxLen[i] + 2)));
			}
			outBuff.append("+\n");
			for (int i = 0; i < rwRtn.fieldSize(); i++) {
				Field field = (Field) rwRtn.fieldAt(i);
				String s = field.getShortName();
				outBuff.append("| ").append((s)).append(
						StringUtil.repeat(" " ,(maxLen[i] - s.getBytes().length)))
						.append(" ");
			}
			outBuff.append("|\n");
			for (int i = 0; i < maxLen.length; i++) {
				outBuff.append("+").append(StringUtil.repeat("-" ,(maxLen[i] + 2)));
			}
			outBuff.append("+\n");
			System.out.print(outBuff.toString());
			outBuff.setLength(0);
			// With no rows, only the header and its two borders are printed, and no closing border
			// follows.
			if (rwRtn.size() > 0) {
				for (int i = 0; i < rwRtn.size(); i++) {
					for (int j = 0; j < rwRtn.fieldSize(); j++) {
						Field field = (Field) rwRtn.fieldAt(j);
						String s = rwRtn.get(i).getString(field.name, "");
						// BIGINT and DOUBLE values are right-aligned by padding before the text;
						// all other types are left-aligned.
						if ((field.type == Types.BIGINT)
								|| (field.type == Types.DOUBLE)) {
							outBuff.append("|").append(
									(StringUtil.repeat(" "
											,(maxLen[j] - s.getBytes().length)))).append(
									(" ")).append((s)).append((" "));
						} else {
							outBuff.append("| ").append((s)).append(
									StringUtil.repeat(" " 
											,(maxLen[j] - s.getBytes().length)))
									.append(" ");
						}
					}
					outBuff.append("|\n");
					// Each row is written as soon as it is built, so the buffer holds one line at
					// a time.
					System.out.print(outBuff.toString());
					outBuff.setLength(0);
				}
				for (int i = 0; i < maxLen.length; i++) {
					outBuff.append("+").append(StringUtil.repeat("-" 
							,(maxLen[i] + 2)));
				}
				outBuff.append("+\n");
				System.out.print(outBuff.toString());
				outBuff.setLength(0);
			}
		}
	}

	/**
	 * Builds the same table as printRowSet but returns it whole instead of printing. Values come
	 * from get with an empty default and then toString. An empty row set yields the header block
	 * without a closing border, and one with no fields yields an empty string.
	 */
	public static String rowSetTorStr(RowSet rwRtn) throws HgException {
		StringBuffer outBuff = new StringBuffer();		
		int fldSize = rwRtn.fieldSize();
		if (fldSize > 0) {
			int[] maxLen = new int[rwRtn.fieldSize()];
			for (int i = 0; i < rwRtn.fieldSize(); i++) {
				Field field = rwRtn.fieldAt(i);
				String fmt = field.getShortName();
				maxLen[i] = field.getShortName().getBytes().length;
			}		
			for (int i = 0; i < rwRtn.size(); i++) {
				for (int j = 0; j < rwRtn.fieldSize(); j++) {
					Field field = (Field) rwRtn.fieldAt(j);
					String s = rwRtn.get(i).get(field.name, "").toString();
					if (s.getBytes().length > (maxLen[j])) {
						maxLen[j] = s.getBytes().length;
					}
				}
			}
			for (int i = 0; i < maxLen.length; i++) {
				outBuff.append("+").append(StringUtil.repeat("-", (maxLen[i] + 2)));
			}
			outBuff.append("+\n");
			for (int i = 0; i < rwRtn.fieldSize(); i++) {
				Field field = (Field) rwRtn.fieldAt(i);
				String s = field.getShortName();
				outBuff.append("| ").append((s)).append(
						StringUtil.repeat(" ", (maxLen[i] - s.getBytes().length)))
						.append(" ");
			}
			outBuff.append("|\n");
			for (int i = 0; i < maxLen.length; i++) {
				outBuff.append("+").append(StringUtil.repeat("-",(maxLen[i] + 2)));
			}
			outBuff.append("+\n");			
			if (rwRtn.size() > 0) {
				for (int i = 0; i < rwRtn.size(); i++) {
					for (int j = 0; j < rwRtn.fieldSize(); j++) {
						Field field = (Field) rwRtn.fieldAt(j);
						String s = rwRtn.get(i).get(field.name, "").toString();
						if ((field.type == Types.BIGINT)
								|| (field.type == Types.DOUBLE)) {
							outBuff.append("|").append(
									(StringUtil.repeat(" "
											,(maxLen[j] - s.getBytes().length)))).append(
									(" ")).append((s)).append((" "));
						} else {
							outBuff.append("| ").append((s)).append(
									StringUtil.repeat(" " , (maxLen[j] - s.getBytes().length)))
									.append(" ");
						}
					}
					outBuff.append("|\n");
				}
				for (int i = 0; i < maxLen.length; i++) {
					outBuff.append("+").append(StringUtil.repeat("-" 
							,(maxLen[i] + 2)));
				}
				outBuff.append("+\n");
			}
		}
		
		return outBuff.toString();
	}
}
