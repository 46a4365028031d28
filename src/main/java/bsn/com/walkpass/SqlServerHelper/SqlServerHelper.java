/*
 * Connects an Android access-control terminal to a SQL Server database over the jTDS JDBC driver,
 * and decides whether a scanned card, QR code, document number or person ID may pass a given door
 * reader. Each public lookup or save starts its own worker thread. The worker reuses the one
 * shared connection, or reconnects synchronously, runs its queries and reports the outcome through
 * the SQLServerHelperListener callbacks. A Handler on the main looper re-arms itself to re-read
 * the server clock and to reconnect when the link is down. getServerDateTime also posts a timeout
 * message that forces a reconnect when a query hangs or fails. onFinish stops that cycle and must
 * be the last call made on an instance.
 */
package bsn.com.walkpass.SqlServerHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import bsn.com.walkpass.Constants;
import bsn.com.walkpass.R;
import bsn.com.walkpass.util.BsnLog;
import bsn.com.walkpass.util.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlServerHelper {

	private static final String TAG = "SqlServerHelper";
	/**
	 * These connection settings are static, so a second instance overwrites them for every
	 * instance, including any reconnects the first one makes later.
	 */
	private static String username;
	private static String password;
	private static String address;
	private static String dbname;
	/**
	 * This single connection is shared by the main-thread handler and every worker thread. A
	 * reconnect replaces it, so a worker may find a different object here between two of its own
	 * queries.
	 */
	private Connection sqlConn;
	private SQLServerHelperListener mListener;
	private Handler mHandler;
	/**
	 * This flag is volatile because connection threads write it while the main-thread handler and
	 * the workers read it. It is true only after a successful getConnection, and it goes false on
	 * a connect error or a query timeout.
	 */
	private volatile boolean sqlConnFlag = false;
	/**
	 * The context is static as well and is only used to read string resources for the listener
	 * messages.
	 */
	private static Context mContext;

	/**
	 * Saves the settings and builds the handler before anything else, because connectSqlServer's
	 * thread and the delayed message both depend on them. It then loads the driver and starts the
	 * first connection attempt in the background.
	 */
	public SqlServerHelper(Context mContext, String sqlServerIP,
			String sqldbName, String usrname, String pwd) {
		super();
		this.mContext = mContext;
		this.username = usrname;
		this.password = pwd;
		this.address = sqlServerIP;
		this.dbname = sqldbName;
		initHandler(mContext);

		try {
			// The class has to be loaded by name before DriverManager can resolve the jdbc:jtds
			// URL built in doConnectSqlServer.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			connectSqlServer();
		} catch (ClassNotFoundException e) {
			BsnLog.d(TAG, "load driver error  " + e.getMessage());

			this.sqlConn = null;
		}
		// This starts the periodic clock and connection cycle. Each ADJUST_SYSTEM_TIME message
		// schedules the next one, so a single send here keeps it running until onFinish.
		mHandler.sendEmptyMessageDelayed(Constants.ADJUST_SYSTEM_TIME, Constants.ADJUST_SYSTEM_TIME_INTERVAL);
	}

	public void setOnListern(SQLServerHelperListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * 释放连接、回调。
	 */
	public void onFinish(){
		try {
			if(sqlConn != null){
				sqlConn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			sqlConn = null;
		}
		
		// Removing every pending message, including an ADJUST_TIMEOUT watchdog, stops the
		// self-rescheduling cycle. After mHandler is nulled, getServerDateTime would dereference
		// null, so the helper cannot be used any more.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mListener = null;
	}

	private void initHandler(Context cx) {
		// The callback runs on the main looper, so it only inspects state and hands all network
		// work to new threads.
		mHandler = new Handler(cx.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.ADJUST_SYSTEM_TIME:

					// Rescheduling comes before the work, so the cycle continues even when the
					// branch below throws or only starts a reconnect.
					mHandler.sendEmptyMessageDelayed(
							Constants.ADJUST_SYSTEM_TIME, Constants.ADJUST_SYSTEM_TIME_INTERVAL);

					try {
						// When there is no usable connection, this tick only starts a reconnect in
						// the background. The time is read again on the next tick.
						if (!sqlConnFlag || sqlConn == null || sqlConn.isClosed()) {
							connectSqlServer();
						} else {
							// A null result from getServerDateTime means the query failed or
							// returned no row, so the listener hears about a connection failure.
							// Otherwise the server time is handed to util.setDateTime.
							new Thread() {
								public void run() {
									String datetime = getServerDateTime();
									if (datetime != null) {
										util.setDateTime(datetime);
										if (mListener != null) {
											mListener
													.NetworkState(
															true,
															mContext.getString(R.string.success));
										}
									} else {
										if (mListener != null) {
											mListener
													.NetworkState(
															false,
															mContext.getString(R.string.connectSqlError));
										}
									}
								};
							}.start();
						}
					} catch (SQLException e) {
						e.printStackTrace();
						connectSqlServer();
					}
					break;
				// This message arrives only when getServerDateTime did not remove its watchdog in
				// time, because the query was slow or threw. The connection is then treated as
				// dead.
				case Constants.ADJUST_TIMEOUT:
					if (mListener != null) {
						mListener.NetworkState(false,
								mContext.getString(R.string.connectSqlError));
					}
					sqlConnFlag = false;
					// The current connection is captured before connectSqlServer can replace
					// sqlConn, so the closing thread closes the old link and never the new one.
					// The close runs off the main thread because it may block on the network.
					final Connection staleConn = sqlConn;
					new Thread() {
						public void run() {
							try {
								staleConn.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}.start();
					connectSqlServer();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * This is the asynchronous form used from the main thread. Worker threads call
	 * doConnectSqlServer directly, because they need the result before they query.
	 */
	private void connectSqlServer() {
		new Thread() {

			@Override
			public void run() {
				doConnectSqlServer();
			}

		}.start();

	}

	/**
	 * Opens a fresh connection to address/dbname and replaces sqlConn, without closing the
	 * previous one. It reports success or failure to the listener either way and returns true only
	 * when getConnection succeeded.
	 */
	private boolean doConnectSqlServer() {
		boolean ret = true;
		try {

			sqlConn = DriverManager.getConnection("jdbc:jtds:sqlserver://"
					+ address + "/" + dbname, username, password);

			BsnLog.d(TAG, "sqlConn:" + sqlConn);

			sqlConnFlag = true;
			if (mListener != null) {
				mListener.NetworkState(true,
						mContext.getString(R.string.success));
			}
		} catch (SQLException e) {
			BsnLog.d(TAG, e.getMessage());
			sqlConnFlag = false;
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
			ret = false;
		} catch (Exception e) {
			BsnLog.d(TAG, e.getMessage());
			sqlConnFlag = false;
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
			ret = false;
		}

		return ret;
	}

	/**
	 * Returns true only when the flag is set and the connection exists and is open. An error while
	 * checking isClosed counts as not connected.
	 */
	private boolean checkSqlConnecttion() {
		boolean ret = false;
		try {
			if (sqlConnFlag && sqlConn != null && sqlConn.isClosed() == false) {
				ret = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Runs on a new thread: it classifies the number with isInnVisitor and then hands it to the
	 * internal-person path or the normal-visitor path. doorNo must be a decimal integer string,
	 * because each result parses it with Integer.valueOf for getDeviceID.
	 */
	public void findVisistor(final String number, final String deviceIP,
			final String doorNo, final int type, final int confidence) {

		new Thread() {
			@Override
			public void run() {
				// The existing connection is used if it is alive. Otherwise a synchronous
				// reconnect is tried on this thread, and if that fails the listener only gets a
				// NetworkState failure.
				if (checkSqlConnecttion() || doConnectSqlServer()) {
					int visitorMode = isInnVisitor(number, type);

					BsnLog.d(TAG, "visitorMode: " + visitorMode);
					// Mode -1 also covers a lookup that failed, since isInnVisitor starts from -1
					// and keeps it on a SQLException.
					if (visitorMode == -1) {
						if (mListener != null) {
							mListener
									.FindVisitorResult(
											false,
											null,
											null,
											null,
											mContext.getString(R.string.nobody),
											number,
											type,
											doorNo,
											getDeviceID(deviceIP,
													Integer.valueOf(doorNo)),
											null, getServerDateTime(),
											isActiveUser(number),
											getInoutFlag(deviceIP, doorNo),
											confidence);
						}
					} else if (visitorMode == -2) {
						if (mListener != null) {
							mListener
									.FindVisitorResult(
											false,
											null,
											null,
											null,
											mContext.getString(R.string.signoff),
											number,
											type,
											doorNo,
											getDeviceID(deviceIP,
													Integer.valueOf(doorNo)),
											null, getServerDateTime(),
											isActiveUser(number),
											getInoutFlag(deviceIP, doorNo),
											confidence);
						}
					} else if (visitorMode == 2) {
						// Mode 2 means the visit is booked against an internal person, so the
						// person's name, group and photo come from the personnel tables instead of
						// the visitor tables.
						doFindInnVisitor(number, deviceIP, doorNo, type,
								confidence);
					} else {
						doFindNormalVisistor(number, deviceIP, doorNo, type,
								confidence);
					}
				} else {
					if (mListener != null) {
						mListener
								.NetworkState(
										false,
										mContext.getString(R.string.connectSqlError));
					}
				}
			}
		}.start();
	}

	/**
	 * Loads the newest booking for a card or QR code, joined to the internal person and group it
	 * points to. Bookings still waiting or rejected are refused here, and everything else goes on
	 * to checkVisitorPassPermission. If the database throws, the method returns without any
	 * listener callback.
	 */
	private void doFindInnVisitor(String number, String deviceIP,
			String doorNo, int type, int confidence) {
		String userID = null;
		String name = null;
		String group = null;
		Bitmap photo = null;
		String roleID = null;
		int orderID = 0;
		String DateTime = null;

		String sql = "";
		try {
			// Type 3, a document-number lookup, is not supported for internal-person bookings and
			// ends with no callback.
			if (type == 3) {
				BsnLog.d(TAG, "card type error: " + type);
				return;
			} else if (type == 1
					|| type == 2) {
				sql = "select TOP 1 A.* ,B.* ,C.* from Ivs_OrderExamInfo A,General_Personnel B ,General_Group C where A.V_InnPerID = B.Base_PerID AND B.Base_GroupID = C.Base_GroupID AND (A.V_CardNo = ?"
						+ " or A.V_QrCode = ?"
						+ ") order by A.V_DateTime desc";
			} else {
				BsnLog.d(TAG, "card type error: " + type);
				return;
			}

			BsnLog.d(TAG, "sql: " + sql);
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			stmt.setString(1, number);
			stmt.setString(2, number);
			ResultSet rs = stmt.executeQuery();
			// The query orders by A.V_DateTime descending and takes TOP 1, so only the most recent
			// booking is checked.
			if (rs.next()) {
				userID = rs.getString("Base_PerID");
				name = rs.getString("Base_PerName");
				group = rs.getString("Base_GroupName");
				photo = getUserPhoto(userID);
				roleID = rs.getString("V_RoleID");
				String date = rs.getString("V_VisitDate");
				String time = rs.getString("V_VisitTime");
				orderID = rs.getInt("V_OrderID");
				// V_VisitTime must contain a colon, because the hour and minute are kept and the
				// seconds are forced to 00. For example, time "09:30:15" becomes date + "
				// 09:30:00".
				String[] tims = time.split(":");
				DateTime = date + " " + tims[0] + ":" + tims[1] + ":00";

				int checkState = rs.getInt("V_CheckState");
				// Check state 0 gives the wait_check response and 2 gives illeage_check. Any other
				// value is treated as approved and falls through to the permission check.
				if (checkState == 0) {
					mListener.FindVisitorResult(false, name, group, photo,
							mContext.getString(R.string.wait_check), number, type,
							doorNo, getDeviceID(deviceIP, Integer.valueOf(doorNo)),
							userID, getServerDateTime(), isActiveUser(number),
							getInoutFlag(deviceIP, doorNo), confidence);
					rs.close();
					stmt.close();
					return;
				} else if (checkState == 2) {
					mListener
							.FindVisitorResult(
									false,
									name,
									group,
									photo,
									mContext.getString(R.string.illeage_check),
									number,
									type,
									doorNo,
									getDeviceID(deviceIP,
											Integer.valueOf(doorNo)), userID,
									getServerDateTime(),
									isActiveUser(number),
									getInoutFlag(deviceIP, doorNo),
									confidence);
					rs.close();
					stmt.close();
					return;
				}

			}
			// With no matching row, the permission check still runs, with a null role and user and
			// order ID 0.
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		// This is reached only when the booking was neither pending nor rejected.
		checkVisitorPassPermission(number, deviceIP, doorNo, type, roleID,
				userID, DateTime, name, group, photo, orderID, confidence);

	}

	/**
	 * Same flow as doFindInnVisitor, but it reads the visitor's own record. Type 3 matches the
	 * document number, and types 1 and 2 match the QR code or card number.
	 */
	private void doFindNormalVisistor(String number, String deviceIP,
			String doorNo, int type, int confidence) {
		String name = null;
		String group = null;
		String roleID = null;
		String sql = "";
		String DateTime = null;
		String userID = null;
		Bitmap photo = null;
		int orderID = 0;
		try {
			// Only these two selectors are built, so the parameter binding below has to follow the
			// same type split: one parameter for type 3 and two for types 1 and 2.
			if (type == 3) {
				sql = "SELECT top 1 A.V_OrderID, A.V_VisitTime, A.V_RoleID, A.V_CheckState, A.V_VisitDate, A.V_CodeImgNo, A.V_StopDate ,V_DateTime ,"
						+ " B.* FROM Ivs_OrderExamInfo A, Ivs_VisitorInfo B WHERE A.V_VisitorID = B.V_VisitorID AND "
						+ " B.V_PapersNum = ?"
						+ " order by A.V_DateTime desc";

			} else if (type == 1
					|| type == 2) {
				sql = "SELECT top 1 A.V_OrderID, A.V_VisitTime, A.V_RoleID, A.V_CheckState, A.V_VisitDate, A.V_CodeImgNo, A.V_StopDate ,V_DateTime , "
						+ "B.* FROM Ivs_OrderExamInfo A, Ivs_VisitorInfo B WHERE A.V_VisitorID = B.V_VisitorID AND (A.V_QrCode = ?"
						+ " OR A.V_CardNo = ?"
						+ ") order by A.V_DateTime desc";
			}

			BsnLog.d(TAG, "sql: " + sql);
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			if (type == 3) {
				stmt.setString(1, number);
			} else if (type == 1 || type == 2) {
				stmt.setString(1, number);
				stmt.setString(2, number);
			}
			ResultSet rs = stmt.executeQuery();

			int checkState;
			if (rs.next()) {
				if (mListener != null) {
					checkState = rs.getInt("V_CheckState");
					name = rs.getString("V_Name");
					group = rs.getString("V_Department");
					String V_PhotoNo = rs.getString("V_PhotoNo");
					String V_PerPhotoNo = rs.getString("V_PerPhotoNo"); // 上传的同行人脸片
					orderID = rs.getInt("V_OrderID");

					// V_PhotoNo must be non-null here. When it is empty, the uploaded companion
					// face photo (V_PerPhotoNo) is used instead.
					if (!V_PhotoNo.isEmpty()) {
						photo = getVisitorPhoto(V_PhotoNo);
					} else {
						photo = getVisitorPhoto(V_PerPhotoNo);
					}
					String date = rs.getString("V_VisitDate");
					String time = rs.getString("V_VisitTime");
					roleID = rs.getString("V_RoleID");
					userID = rs.getString("V_VisitorID");
					String[] tims = time.split(":");
					DateTime = date + " " + tims[0] + ":" + tims[1] + ":00";
					if (checkState == 0) {
						mListener
								.FindVisitorResult(
										false,
										name,
										group,
										photo,
										mContext.getString(R.string.wait_check),
										number,
										type,
										doorNo,
										getDeviceID(deviceIP,
												Integer.valueOf(doorNo)),
										userID, getServerDateTime(),
										isActiveUser(number),
										getInoutFlag(deviceIP, doorNo),
										confidence);
						rs.close();
						stmt.close();
						return;
					} else if (checkState == 2) {
						mListener
								.FindVisitorResult(
										false,
										name,
										group,
										photo,
										mContext.getString(R.string.illeage_check),
										number,
										type,
										doorNo,
										getDeviceID(deviceIP,
												Integer.valueOf(doorNo)),
										userID, getServerDateTime(),
										isActiveUser(number),
										getInoutFlag(deviceIP, doorNo),
										confidence);
						rs.close();
						stmt.close();
						return;
					}
				}
			} else {
				// No booking gives a no_auth response. Without a listener the method falls through
				// to the permission check with every field null.
				if (mListener != null) {
					mListener
							.FindVisitorResult(
									false,
									null,
									null,
									null,
									mContext.getString(R.string.no_auth),
									number,
									type,
									doorNo,
									getDeviceID(deviceIP,
											Integer.valueOf(doorNo)), userID,
									getServerDateTime(),
									isActiveUser(number),
									getInoutFlag(deviceIP, doorNo),
									confidence);
					rs.close();
					stmt.close();
					return;
				}
			}
			rs.close();
			stmt.close();

		} catch (SQLException e) {
			BsnLog.d(TAG, "sqlerror: " + e);
			return;
		}
		checkVisitorPassPermission(number, deviceIP, doorNo, type, roleID,
				userID, DateTime, name, group, photo, orderID, confidence);
	}

	/**
	 * Decides whether an approved booking may open this door, in four stages that each stop at the
	 * first refusal. First it checks the visit record for sign-off, then the role's time window,
	 * then whether the role covers this device, and finally the pass count. A granted pass
	 * increments the stored count. Database errors end the method silently.
	 */
	private void checkVisitorPassPermission(String number, String deviceIP,
			String doorNo, int type, String roleID, String userID,
			String DateTime, String name, String group, Bitmap photo,
			int orderID, int confidence) {

		String sql = "";
		String sql2 = "";
		ResultSet rs;
		int passtimes = 0;
		int maxpasstimes = 0;
		try {
			Statement stmt = sqlConn.createStatement();
			// 是否签退途中防止重复进出离开
			sql = "select * from Ivs_VistorRecord where V_OrderID = " + orderID;
			BsnLog.d(TAG, "sql: " + sql);
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				int state = rs.getInt("V_State");
				// State 1 on the order's visit record means the visitor has already signed off, so
				// the pass is refused with the signoff response.
				if (state == 1) {
					if (mListener != null) {
						mListener.FindVisitorResult(false, name, group, photo,
								mContext.getString(R.string.signoff), number,
								type, doorNo,
								getDeviceID(deviceIP, Integer.valueOf(doorNo)),
								userID, getServerDateTime(),
								isActiveUser(number),
								getInoutFlag(deviceIP, doorNo), confidence);
					}

					rs.close();
					stmt.close();
					return;
				}
			}
			rs.close();
			// Only rights that are not marked deleted count. If the role has none, the final else
			// branch reports nobody.
			sql = "SELECT A.*  FROM Ivs_RoleRight A  WHERE A.V_Del = 0 "
					+ " AND A.V_RoleID = '" + roleID + "' ;";
			BsnLog.d(TAG, "sql: " + sql);
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				String sDevIds = rs.getString("V_AcvIDs");// 这个角色有权限的所有门禁设备
				String startTime = rs.getString("V_StartTimes");
				String stopTime = rs.getString("V_StopTimes");
				// util.CompareDateTime gets the server time, the booked visit time and the role's
				// stop and start times. A false result refuses the pass as out of date.
				if (util.CompareDateTime(getServerDateTime(), DateTime,
						stopTime, startTime) == false) {
					if (mListener != null) {
						mListener
								.FindVisitorResult(
										false,
										name,
										group,
										photo,
										mContext.getString(R.string.out_date),
										number,
										type,
										doorNo,
										getDeviceID(deviceIP,
												Integer.valueOf(doorNo)),
										userID, getServerDateTime(),
										isActiveUser(number),
										getInoutFlag(deviceIP, doorNo),
										confidence);
					}
					rs.close();
					stmt.close();
					return;
				} else {
					rs.close();
					// Finds the active device (Device_Status 0) on the board with this IP whose
					// in-reader or out-reader number equals doorNo. This is the same query that
					// getDeviceID runs.
					sql2 = "SELECT B.Device_ID,B.InReader,B.OutReader,C.*  FROM AcvB_Device B, AcvB_Board C  WHERE B.Board_ID = C.Board_ID  AND B.Device_Status = 0  "
							+ "AND C.Board_IP = '"
							+ deviceIP
							+ "' AND ((B.InReader = "
							+ doorNo
							+ " ) OR (B.OutReader = "
							+ doorNo + " ));";
					BsnLog.d(TAG, "sql: " + sql2);
					rs = stmt.executeQuery(sql2);
					if (rs.next()) {
						String sDevId = rs.getString("Device_ID");
						// Both sides are wrapped in commas so that only whole IDs match. For
						// example, with V_AcvIDs "3,12", device "12" matches ",12," inside
						// ",3,12,", while device "1" does not.
						if (("," + sDevIds + ",").contains("," + sDevId + ",") == false) {
							if (mListener != null) {
								mListener
										.FindVisitorResult(
												false,
												name,
												group,
												photo,
												mContext.getString(R.string.no_auth),
												number, type, doorNo, sDevId,
												userID, getServerDateTime(),
												isActiveUser(number),
												getInoutFlag(deviceIP, doorNo),
												confidence);
							}
							rs.close();
							stmt.close();
						} else {
							// check the pass times
							rs.close();
							sql2 = "select V_InOutNum,V_Num from Ivs_DownLoadAcv where V_OrderID = "
									+ orderID
									+ " and V_DevID = "
									+ sDevId;
							BsnLog.d(TAG, "sql: " + sql2);
							rs = stmt.executeQuery(sql2);
							// With no download row, both counts stay 0, so the pass is treated as
							// unlimited and the update below changes no rows.
							if (rs.next()) {
								maxpasstimes = rs.getInt("V_InOutNum");
								passtimes = rs.getInt("V_Num");
							}

							if (maxpasstimes == 0) { // no limit
								if (mListener != null) {
									mListener
											.FindVisitorResult(
													true,
													name,
													group,
													photo,
													mContext.getString(R.string.success),
													number,
													type,
													doorNo,
													sDevId,
													userID,
													getServerDateTime(),
													isActiveUser(number),
													getInoutFlag(deviceIP,
															doorNo),
													confidence);
								}
							} else {
								// A pass is refused once the used count has reached the maximum.
								// For example, a maximum of 3 with 3 used is refused, while 2 used
								// is granted and stored as 3.
								if (maxpasstimes <= passtimes) {
									if (mListener != null) {
										mListener
												.FindVisitorResult(
														false,
														name,
														group,
														photo,
														mContext.getString(R.string.outpasstimes),
														number,
														type,
														doorNo,
														sDevId,
														userID,
														getServerDateTime(),
														isActiveUser(number),
														getInoutFlag(deviceIP,
																doorNo),
														confidence);
									}
									rs.close();
									stmt.close();
									return;

								} else {
									if (mListener != null) {
										mListener
												.FindVisitorResult(
														true,
														name,
														group,
														photo,
														mContext.getString(R.string.success),
														number,
														type,
														doorNo,
														sDevId,
														userID,
														getServerDateTime(),
														isActiveUser(number),
														getInoutFlag(deviceIP,
																doorNo),
														confidence);
									}

								}
							}
							rs.close();

							// The increment runs after both granted branches (the unlimited one
							// and the under-limit one). The refused branch has already returned.
							sql2 = "update Ivs_DownLoadAcv set V_Num = "
									+ (passtimes + 1)
									+ " where V_OrderID = " + orderID
									+ " and V_DevID = " + sDevId;
							BsnLog.d(TAG, "sql: " + sql2);
							stmt.execute(sql2);
							stmt.close();
						}
					} else {
						// No active device matches this board and reader, so the role cannot cover
						// it.
						rs.close();
						stmt.close();
						if (mListener != null) {
							mListener.FindVisitorResult(false, name, group,
									photo,
									mContext.getString(R.string.no_auth),
									number, type, doorNo,
									getDeviceID(deviceIP,
											Integer.valueOf(doorNo)), userID,
									getServerDateTime(), isActiveUser(number),
									getInoutFlag(deviceIP, doorNo), confidence);
						}
					}
				}
			} else {
				// There are no undeleted rights for the role, which also happens when the booking
				// lookup found no row and roleID is null.
				rs.close();
				stmt.close();
				if (mListener != null) {
					mListener.FindVisitorResult(false, name, group, photo,
							mContext.getString(R.string.nobody), number, type,
							doorNo,
							getDeviceID(deviceIP, Integer.valueOf(doorNo)),
							userID, getServerDateTime(), isActiveUser(number),
							getInoutFlag(deviceIP, doorNo), confidence);
				}
			}
		} catch (SQLException e) {
			BsnLog.d(TAG, "sqlerror: " + e);
			return;
		}
	}

	/**
	 * Returns "1" for an out reader and "0" otherwise. The default "0" also applies when no device
	 * matches or the query fails.
	 */
	private String getInoutFlag(String IP, String doornumber) {
		String InoutFlag = "0";
		String sql = "select A.InReader,A.OutReader from AcvB_Device A,AcvB_Board B where "
				+ "A.Board_ID = B.Board_ID and B.Board_IP = '"
				+ IP
				+ "' and (A.InReader = "
				+ doornumber
				+ " or A.OutReader = "
				+ doornumber
				+ ");";

		try {
			Statement stmt = sqlConn.createStatement();
			BsnLog.d(TAG, "sql: " + sql);
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// The choice depends on which reader column is positive on the matched row, not on
				// which column equals doornumber. A row with any in-reader above 0 yields "0".
				if (rs.getInt("InReader") > 0) {
					InoutFlag = "0";
				} else if (rs.getInt("OutReader") > 0) {
					InoutFlag = "1";
				}

			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return InoutFlag;
	}

	// -1代表未知访客，-2代表已经离开，2代表内部人员访问，其他为普通访客。
	private int isInnVisitor(String number, int type) {
		String sql = "";
		// Starts at -1, so a failed query also reports an unknown visitor.
		int ret = -1;
		// Types 1 and 2 match a QR code or card number on the booking, and type 3 matches the
		// visitor's document number.
		if (type == 1 || type == 2) {
			sql = "select top 1 A.*, B.* from Ivs_OrderExamInfo A LEFT JOIN Ivs_VistorRecord B ON A.V_OrderID = B.V_OrderID where "
					+ "(A.V_QrCode = ?"
					+ " OR A.V_CardNo = ?"
					+ ") order by A.V_DateTime desc";
		} else if (type == 3) {
			sql = "select top 1 A.*, B.* , C.* from Ivs_OrderExamInfo A LEFT JOIN Ivs_VistorRecord B ON A.V_OrderID = B.V_OrderID,Ivs_VisitorInfo C "
					+ "where  A.V_VisitorID = C.V_VisitorID and C.V_PapersNum = ?"
					+ " order by A.V_DateTime desc";
		}
		BsnLog.d(TAG, "sql: " + sql);
		try {
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			if (type == 1 || type == 2) {
				stmt.setString(1, number);
				stmt.setString(2, number);
			} else if (type == 3) {
				stmt.setString(1, number);
			}
			ResultSet rs = stmt.executeQuery();
			// The LEFT JOIN keeps bookings that have no visit record yet, so the mode comes from
			// the newest booking whether or not a record exists.
			if (rs.next()) {
				ret = rs.getInt("V_VisitorMode");
			} else {
				ret = -1;
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the Board_ID for an IP, or null when no board matches or the query fails.
	 */
	private String getBoardID(String ip) {
		String sendId = null;
		String sql = "select * from AcvB_Board where Board_IP = '" + ip + "'";

		try {
			Statement stmt = sqlConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				sendId = rs.getString("Board_ID");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return sendId;
	}

	/**
	 * Returns the Device_ID of the active device on this board and reader, or "0" when none
	 * matches or the query fails. Callers that parse the result as an integer rely on that
	 * default.
	 */
	private String getDeviceID(String boardIP, int readernumber) {
		String devicesID = "0";
		String sql = "SELECT B.Device_ID,B.InReader,B.OutReader,C.*  FROM AcvB_Device B, AcvB_Board C  WHERE B.Board_ID = C.Board_ID  AND B.Device_Status = 0  "
				+ "AND C.Board_IP = '"
				+ boardIP
				+ "' AND ((B.InReader = "
				+ readernumber
				+ " ) OR (B.OutReader = "
				+ readernumber + " ));";
		try {
			Statement stmt = sqlConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				devicesID = rs.getString("Device_ID");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return devicesID;
	}

	public void findFaceUser(){
		new Thread(){
			@Override
			public void run() {
			
				
			}
		}.start();
	}
	
	/**
	 * Starts a new thread that looks up a registered person and checks their door authority. The
	 * recognition image and confidence are only passed through to the result callback.
	 */
	public void findActiveUser(final String number, final int type,
			final String readerNumber, final String deviceIP, final Bitmap recgImg, final int confidence) {
		new Thread() {
			@Override
			public void run() {
				doFindActiveUser(number, type, readerNumber, deviceIP, recgImg, confidence);
			}
		}.start();
	}

	private void doFindActiveUser(String number, int type, String readerNumber,
			String deviceIP, Bitmap recgImg, int confidence) {
		if (checkSqlConnecttion() || doConnectSqlServer()) {

			String sql = "";
			String perID = null;
			String perName = null;
			String groupName = null;
			Bitmap photo = null;

			try {
				Statement stmt = sqlConn.createStatement();
				// Type 4 matches the person ID or ID card. Every other type matches the card
				// number or ID card.
				if (type == 4) {
					sql = "SELECT A.*,B.Base_GroupName FROM General_Personnel A, General_Group B WHERE A.Base_GroupID = B.Base_GroupID AND ( A.Base_PerID = ?"
							+ " OR A.Base_IdCard = ?"
							+ " );";
				} else {
					sql = "SELECT A.*,B.Base_GroupName FROM General_Personnel A, General_Group B WHERE A.Base_GroupID = B.Base_GroupID AND ( A.Base_CardNo = ?"
							+ " OR A.Base_IdCard = ?"
							+ " );";
				}
				BsnLog.d(TAG, "sql: " + sql);
				PreparedStatement pstmt = sqlConn.prepareStatement(sql);
				pstmt.setString(1, number);
				pstmt.setString(2, number);
				ResultSet rs = pstmt.executeQuery();

				if (rs.next()) {
					if (mListener != null) {
						perName = rs.getString("Base_PerName");
						groupName = rs.getString("Base_GroupName");
						// The caller's number is replaced by the stored card number, so results
						// report Base_CardNo even when the match came through the ID card or
						// person ID.
						number = rs.getString("Base_CardNo");
						perID = rs.getString("Base_PerID");
						photo = getUserPhoto(perID);
					}
				} else {
					if (mListener != null) {
						mListener
								.FindActiveUserResult(
										false,
										null,
										null,
										null,
										mContext.getString(R.string.nobody),
										number,
										type,
										readerNumber,
										getDeviceID(deviceIP,
												Integer.valueOf(readerNumber)),
										perID, getServerDateTime(), recgImg,
										getInoutFlag(deviceIP, readerNumber),
										confidence);

						rs.close();
						pstmt.close();
						stmt.close();
						return;
					}
				}
				BsnLog.d(TAG, "groupName: " + groupName);
				rs.close();
				pstmt.close();

				// Any row here means AcvB_Authority links this person to an active device on this
				// board's reader, which grants entry.
				sql = "SELECT B.Device_ID,B.InReader,B.OutReader,C.*  FROM AcvB_Authority A, AcvB_Device B, AcvB_Board C  WHERE A.Device_ID = B.Device_ID "
						+ " AND B.Board_ID = C.Board_ID  AND A.Base_PerID = '"
						+ perID
						+ "' AND B.Device_Status = 0  AND C.Board_IP = "
						+ "'"
						+ deviceIP
						+ "' AND ((B.InReader = "
						+ readerNumber
						+ " ) OR (B.OutReader = " + readerNumber + " ));";
				BsnLog.d(TAG, "sql: " + sql);
				rs = stmt.executeQuery(sql);

				if (rs.next()) {// 有进门权限
					mListener.FindActiveUserResult(true, perName, groupName,
							photo, mContext.getString(R.string.success), number, type,
							readerNumber, getDeviceID(deviceIP, Integer.valueOf(readerNumber)),
							perID, getServerDateTime(), recgImg,
							getInoutFlag(deviceIP, readerNumber), confidence);
				} else {
					mListener.FindActiveUserResult(false, perName, groupName,
							photo, mContext.getString(R.string.no_auth), number, type,
							readerNumber, getDeviceID(deviceIP, Integer.valueOf(readerNumber)),
							perID, getServerDateTime(), recgImg,
							getInoutFlag(deviceIP, readerNumber), confidence);
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
		}
	}

	/**
	 * Loads and decodes a visitor image by its image number. It returns null for a null ID, a
	 * missing row, null bytes or bytes BitmapFactory cannot decode.
	 */
	private Bitmap getVisitorPhoto(String sImgId) {
		if (sImgId == null)
			return null;

		Bitmap photo = null;
		try {
			String sql = "SELECT * FROM Ivs_ImgInfo WHERE V_ImgNo = '"
					+ sImgId + "'";
			BsnLog.d(TAG, "sql: " + sql);

			Statement stmt = sqlConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) {
				byte[] bitmapArray = rs.getBytes("V_Img");
				BsnLog.d(TAG, "bitmapArray: " + bitmapArray);
				// decodeByteArray returns null when the bytes are not an image format Android can
				// decode.
				if (bitmapArray != null) {
					photo = BitmapFactory.decodeByteArray(bitmapArray, 0,
							bitmapArray.length);
				}
			}

			rs.close();
			stmt.close();

		} catch (SQLException e) {
			BsnLog.d(TAG, "get photo error: " + e.getMessage().toString());
		}

		return photo;

	}

	/**
	 * Returns true when any personnel row has this value as its card number or ID card, false
	 * otherwise and on error.
	 */
	private boolean isActiveUser(String number) {
		boolean ret = false;
		String sql = "select * from General_Personnel where Base_CardNo = ?"
				+ " or Base_IdCard = ?";
		try {
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			stmt.setString(1, number);
			stmt.setString(2, number);
			ResultSet resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				ret = true;
			}
			resultSet.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Callers pass a Base_PerID. Returns that person's stored image, shrunk while decoding and
	 * then cut to a 300x300 square when either side exceeds 300. Returns null when there is no ID
	 * or no row.
	 */
	private Bitmap getUserPhoto(String sImgId) {
		if (sImgId == null)
			return null;

		Bitmap photo = null;
		Bitmap photoScale = null;
		try {
			String sql = "SELECT * FROM General_PerImage WHERE Base_PerID = "
					+ sImgId;
			Statement stmt = sqlConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) {
				byte[] imgBytes = rs.getBytes("Base_Image");

				BsnLog.d(TAG, "imgBytes.length: " + imgBytes.length);
				BsnLog.d(TAG, "sql: " + sql);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// One extra sample step is added per full 256,000 bytes. For example, 600,000
				// bytes gives 600000/256000 + 1 = 3, and anything under 256,000 gives 1, meaning
				// no subsampling. The decoder may round the factor down to a power of two.
				options.inSampleSize = (imgBytes.length / 256000) + 1;

				InputStream is = new ByteArrayInputStream(imgBytes);// 创建一个字节数组流对象
				SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(
						BitmapFactory.decodeStream(is, null, options));
				photo = softRef.get();// 通过软引用获取Bitmap对象

				int width = photo.getWidth();
				int height = photo.getHeight();
				// Images already within 300 on both sides are returned as decoded, uncropped and
				// unscaled.
				if (width > 300 || height > 300) {

					// 取得想要缩放的matrix
					Matrix matrix = new Matrix();

					int newWidth = 0;
					int newHeight = 0;
					int startX = 0;
					int startY = 0;
					if (width > height) {
						newWidth = newHeight = height;
						// A landscape image is cropped to a centered square. For example, 800x600
						// gives side 600 and startX (800-600)/2 = 100. A portrait image keeps
						// startY 0, so the top square is taken.
						startX = (width - height) / 2;
						startY = 0;
					} else {
						newWidth = newHeight = width;
						startY = 0;
					}

					BsnLog.d(TAG, "start:(" + startX + "," + startY + ")");

					// Both scales are equal because the crop is square. For example, a 600 side
					// gives 0.5, which produces a 300x300 result.
					float scaleWidth = 300.0F / newWidth;
					float scaleHeight = 300.0F / newHeight;
					matrix.setScale(scaleWidth, scaleHeight);

					photoScale = Bitmap.createBitmap(photo, startX, startY,
							newWidth, newHeight, matrix, false);

					BsnLog.d(TAG, "photoScale:(" + photoScale.getWidth() + ","
							+ photoScale.getHeight() + ")");
				}
			}

			rs.close();
			stmt.close();

		} catch (SQLException e) {
			System.out.println(e.getMessage().toString());
		}
		// The decoded original is recycled only when a separate scaled copy exists. Otherwise the
		// original itself is returned.
		if (photoScale != null) {
			photo.recycle();
		} else {
			photoScale = photo;

		}
		return photoScale;
	}

	public void saveFaceAccessLog(String sIp, int readerNumber,
			String InOutFlag, String JobNumber, String number, String accessFlag) {

	}

	/**
	 * Returns the card number of the person with this job number, skipping rows whose Base_IsDel
	 * is '1'. It returns "" when nothing matches or on error.
	 */
	private String getCardNumber(String jobNo) {
		String cardNo = "";
		String sql = "select Base_CardNo from General_Personnel where Base_PerNo = ?"
				+ " and Base_IsDel != '1'";
		BsnLog.d(TAG, "sql:  " + sql);
		try {
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			stmt.setString(1, jobNo);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				cardNo = rs.getString("Base_CardNo");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cardNo;
	}

	/**
	 * Returns the person ID for a card number, skipping rows whose Base_IsDel is '1'. It returns
	 * "" when nothing matches or on error.
	 */
	private String getPerID(String cardNo) {
		String userID = "";
		String sql = "select Base_PerID from General_Personnel where Base_CardNo = ?"
				+ " and Base_IsDel != '1';";
		BsnLog.d(TAG, "sql:  " + sql);
		try {
			PreparedStatement stmt = sqlConn.prepareStatement(sql);
			stmt.setString(1, cardNo);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				userID = rs.getString("Base_PerID");
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return userID;
	}

	/**
	 * Starts a new thread that writes one access-log row, plus the recognition image when one is
	 * given.
	 */
	public void saveAccessLog(final String sDevId, final String number,
			final String perID, final String flag, final String state,
			final String type, final Bitmap recgImg) {
		new Thread() {
			public void run() {

				doSaveAccessLog(sDevId, number, perID, flag, state, type,
						recgImg);
			}
		}.start();
	}

	private void doSaveAccessLog(String sDevId, String number, String perID,
			String flag, String state, String type, Bitmap recgImg) {
		String sql = "";
		if (checkSqlConnecttion() || doConnectSqlServer()) {
			int logID = 0;
			String sNowDate = getServerDateTime();
			// A missing device ID is stored as "0", the same default getDeviceID uses.
			if (sDevId == null) {
				sDevId = "0";
			}

			try {
				// The SELECT runs in the same batch, so SCOPE_IDENTITY returns the identity that
				// this insert created. That value becomes the key for the image row.
				sql = "insert into AcvB_AccessLog(Base_PerID,Access_DateTime,Device_ID,Card_No,Card_Status,Open_Flag,InOutFlag) values(? ,? ,? ,? ,? ,? ,?);"
						+ "SELECT SCOPE_IDENTITY() AS Log_ID";

				BsnLog.d(TAG, "insrt sql: " + sql);

				PreparedStatement stmt = sqlConn.prepareStatement(sql);
				// The arguments are stored in column order: perID, server time, device, number,
				// then state as Card_Status, type as Open_Flag and flag as InOutFlag. The
				// timestamp comes from the server clock rather than the device's.
				stmt.setString(1, perID);
				stmt.setString(2, sNowDate);
				stmt.setString(3, sDevId);
				stmt.setString(4, number);
				stmt.setString(5, state);
				stmt.setString(6, type);
				stmt.setString(7, flag);
				ResultSet resultSet = stmt.executeQuery();
				if (resultSet.next()) {
					logID = resultSet.getInt("Log_ID");
				}
				resultSet.close();
				stmt.close();

				// The image is saved only when the insert returned a positive log ID and an image
				// was supplied.
				if (logID > 0 && recgImg != null) {

					byte[] photo_bytes = util.bitmapToBytes(recgImg);
					PreparedStatement pstmt = sqlConn
							.prepareStatement("INSERT INTO AcvB_LogImage VALUES(? ,? ,? ,?)");

					pstmt.setInt(1, logID);
					pstmt.setBytes(2, photo_bytes);
					pstmt.setString(3, "");
					pstmt.setString(4, "");
					pstmt.executeUpdate();
					pstmt.clearParameters();
					pstmt.close();
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
		}
	}

	/**
	 * Starts a new thread that stores one record read from an identity card.
	 */
	public void saveIDCInfo(final Constants.IDCPersonInfo info) {
		new Thread() {
			public void run() {
				doSaveIDCInfo(info);
			}
		}.start();
	}

	private void doSaveIDCInfo(Constants.IDCPersonInfo info) {
		if (checkSqlConnecttion() || doConnectSqlServer()) {
			String sex = "";
			// The value 男 (male) maps to "1". Every other value, including an empty one, maps to
			// "0".
			if (info.sex.equals("男")) {
				sex = "1";
			} else {
				sex = "0";
			}

			byte[] photo_bytes = util.bitmapToBytes(info.photo);
			try {
				PreparedStatement pstmt = sqlConn
						.prepareStatement("INSERT INTO AcvB_PerCardInfo VALUES(? ,? ,? ,? ,? ,? ,? ,? ,? ,? ,? ,? ,?)");

				// Every text field of info must be non-null, because each one is trimmed. The 13
				// values are bound by position, so they must follow the table's column order.
				pstmt.setString(1, info.cardNumber.trim());
				pstmt.setString(2, info.name.trim());
				pstmt.setString(3, sex);
				pstmt.setString(4, info.nation.trim());
				pstmt.setString(5, info.birth.trim());
				pstmt.setString(6, info.address.trim());
				pstmt.setString(7, info.signOrg.trim());
				pstmt.setString(8, info.validDateFrom.trim());
				pstmt.setString(9, info.validDateTo.trim());
				pstmt.setString(10, "");
				pstmt.setString(11, "");
				pstmt.setString(12, "");
				pstmt.setBytes(13, photo_bytes);
				pstmt.executeUpdate();
				pstmt.clearParameters();
				pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
		}
	}

	public void saveIDCAccessLog(final String deviceIP, final int preaderNumber,
			final String psPerCardNo, final boolean pbIsAccess,
			final String psFlag, final byte[] face) {
		new Thread() {
			public void run() {
				doSaveIDCAccessLog(deviceIP, preaderNumber, psPerCardNo,
						pbIsAccess, psFlag, face);
			}
		}.start();

	}

	/**
	 * Writes one identity-card access attempt with the server time and the device resolved from
	 * the board IP and reader. Access true is stored as "1" and false as "0".
	 */
	private void doSaveIDCAccessLog(String deviceIP, int readerNumber,
			String cardNumber, boolean pbIsAccess, String psFlag, byte[] face) {
		if (checkSqlConnecttion() || doConnectSqlServer()) {
			String sDevId = getDeviceID(deviceIP, readerNumber);
			String sAccResult = "";
			if (pbIsAccess)
				sAccResult = "1";
			else
				sAccResult = "0";

			try {
				PreparedStatement pstmt = sqlConn
						.prepareStatement("insert into AcvB_PerCardAccessLog values(? ,? ,? ,? ,? ,? ,? ,? ,? ,? )");

				pstmt.setString(1, getServerDateTime());
				// getDeviceID returns "0" when no device matches, so an unknown reader is stored
				// as device 0.
				pstmt.setInt(2, Integer.valueOf(sDevId));
				pstmt.setString(3, cardNumber);
				pstmt.setString(4, sAccResult);
				pstmt.setString(5, "");
				pstmt.setString(6, psFlag);
				pstmt.setString(7, "");
				pstmt.setString(8, "");
				pstmt.setString(9, "");
				pstmt.setBytes(10, face);
				pstmt.executeUpdate();
				pstmt.clearParameters();
				pstmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			if (mListener != null) {
				mListener.NetworkState(false,
						mContext.getString(R.string.connectSqlError));
			}
		}
	}

	/**
	 * Reads the server's current time as "yyyy-MM-dd HH:mm:ss". It returns null when the query
	 * fails or returns no row, and callers treat null as a connection failure.
	 */
	private String getServerDateTime() {
		String sql = "select GETDATE();";
		String datetime = null;
		try {
			// This is the watchdog. If the query below does not finish within the timeout, or
			// throws and skips the removal, ADJUST_TIMEOUT fires on the main thread and forces a
			// reconnect.
			mHandler.sendEmptyMessageDelayed(
					Constants.ADJUST_TIMEOUT, Constants.ADJUST_SYSTEM_TIME_TIMEOUT);
			Statement stmt = sqlConn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()) {
				// The first 19 characters keep the date and time to whole seconds and drop any
				// fractional part the driver appends.
				datetime = rs.getString(1).substring(0, 19);
			}
			rs.close();
			stmt.close();
			if (mHandler.hasMessages(Constants.ADJUST_TIMEOUT)) {
				mHandler.removeMessages(Constants.ADJUST_TIMEOUT);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return datetime;
	}

	/**
	 * Returns true only when SysObjects contains both identity-card tables. It returns false as
	 * soon as either is missing, or on error.
	 */
	private boolean getSqlTabState() {
		boolean ret = false;
		try {

			String sql = "";
			ResultSet rs;
			Statement stmt = sqlConn.createStatement();
			sql = "SELECT * FROM SysObjects WHERE name = 'AcvB_PerCardInfo'";
			rs = stmt.executeQuery(sql);
			if (rs.next() == false) {

				rs.close();
				stmt.close();
				return ret;
			}

			rs.close();

			sql = "SELECT * FROM SysObjects WHERE name = 'AcvB_PerCardAccessLog'";
			rs = stmt.executeQuery(sql);
			if (rs.next() == false) {

				rs.close();
				stmt.close();
				return ret;
			}
			rs.close();
			stmt.close();
			ret = true;
		} catch (SQLException e) {
			System.out.println(e.getMessage().toString());
		}

		return ret;
	}

	/**
	 * Callbacks come from worker threads, except the NetworkState failure sent from the
	 * ADJUST_TIMEOUT branch, which runs on the main thread. Implementations must not assume either
	 * thread.
	 */
	public static interface SQLServerHelperListener {
		public void FindVisitorResult(boolean bres, String psName,
				String psGroup, Bitmap photo, String psResp, String psCard,
				int pType, String pDoorNo, String pDevId, String visitorID,
				String psDateTime, boolean isInnerUser, String inOutFlag, int confidence);// 获取访客结果

		public void FindActiveUserResult(boolean bres, String psName,
				String psGroup, Bitmap photo, String psResp, String psCard,
				int pType, String pDoorNo, String pDevId, String visitorID,
				String psDateTime, Bitmap face, String psInOroutFlag, int confidence);// 获取注册用户结果

		/**
		 * A true state carries the success string, and a false state carries the connectSqlError
		 * string.
		 */
		public void NetworkState(boolean state, String sResp);// 连接服务器状态

	}
}
