/*
 * Stores working-calendar periods, each with dates, a type and many-to-one links to its year,
 * quarter, month and neighbouring periods, all pointing back into this same table.
 * DownloadJCPeriod refreshes the table and then the current user's state ranges. The lookups run
 * raw SQL to find the week or month covering a date, and two methods walk prev_id links backwards
 * from a starting period.
 */
package com.renroza.salesdiary.master;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.beatschedule.BeatScheduleDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class JcPeriodDB extends OEDatabase {
	public JcPeriodDB(Context context) throws Exception {
		super(context);
	}

	@Override
	public String getTableName() {
		return "jc_period";
	}

	@Override
	public String getModelName() {
		return "jc.periods";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		mColumns = new ArrayList<OEColumn>();
		mColumns.add(new OEColumn("name", "name", BaseFields.varchar(
				150)));
		mColumns.add(new OEColumn("code", "code", BaseFields.varchar(
				150)));
		mColumns.add(new OEColumn("year_id", "Year", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("quarter_id", "Quarter", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("month_id", "Month", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("prev_id", "previous", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("next_id", "Next", BaseFields
				.manyToOne(new JcPeriodDB(mContext))));
		mColumns.add(new OEColumn("start_date", "start_date",
				BaseFields.date()));
		mColumns.add(new OEColumn("end_date", "end_date", BaseFields
				.date()));
		mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(25)));
		return mColumns;
	}

	/**
	 * Pulls every period with no domain filter, clearing the local table in the pull callback. It
	 * then reads the current user's res_users row and, only when that row has a positive state_id,
	 * downloads that state's ranges through JcStateDB. Returns false after printing any exception
	 * from either step, and true otherwise.
	 */
	public static boolean DownloadJCPeriod(final Context context) {
		try {
			final JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
			jcPeriodDB.getOEInstance().PullFromServer(null, false,new BaseSyncHandleCallBack() {
				@Override
				public boolean SyncHandleCallBack(OdooResult status)
						throws Exception {
					jcPeriodDB.RemoveAllData();
					return true;
				}
				
				
			});

			OEDataRow resUserRow = null;
			ResUsersDB resUsersDB = new ResUsersDB(context);
			resUserRow = resUsersDB.select(OEUser.current(context).getUserId());

			if (resUserRow.hasField("state_id") && resUserRow.getInt("state_id") > 0) {

				JcStateDB.DownloadJCPeriodState(context,resUserRow.getInt("state_id"));

			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

}
	/**
	 * Only the first ten characters of compare_date are compared, so a shorter string throws and 0
	 * is returned. Starting from the current user's res_users row, the query left-joins the
	 * jc_state range for the user's state and the week-type jc_period covering the date. A
	 * positive jc_state period_id in column 0 wins; otherwise a positive week id in column 1 is
	 * used. For example, state period 7 with week 15 gives 7, and no state row with week 15 gives
	 * 15.
	 */
	public static int getPeriodIdForDate(final Context context,String compare_date) {
		int period_id = 0;

		try{
			String strJCPeriodQuery;
		strJCPeriodQuery = "select js.period_id,jp.id from res_users ru " +
				"left join jc_state js on '"+compare_date.substring(0,10)+"' " +
				"between js.start_date and js.end_date and js.state_id = ru.state_id " +
				"left join jc_period jp on '"+compare_date.substring(0,10)+"' " +
				"between jp.start_date and jp.end_date and type = 'week' " +
				"where ru.id = "+ OEUser.current(context).getUserId();

		final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
		Cursor cursor = beatScheduleDB.RawQuery(strJCPeriodQuery);
		if (cursor.moveToFirst()) {

			if(cursor.getInt(0) >0){
				period_id = cursor.getInt(0);
			}
			else if(cursor.getInt(1) >0){
				period_id = cursor.getInt(1);
			}

		}
		cursor.close();
	}catch(Exception e){
		e.printStackTrace();
	}

		return period_id;
}
	/**
	 * Runs the same lookup as getPeriodIdForDate, using the date part of OEDate.getDate() instead
	 * of a passed date. When the current user has no res_users row, the cursor is empty and 0 is
	 * returned.
	 */
	public static int getPeriodId(final Context context) {
		int period_id = 0;

		try{
			String strJCPeriodQuery;
		strJCPeriodQuery = "select js.period_id,jp.id from res_users ru " +
				"left join jc_state js on '"+ OEDate.getDate().substring(0,10)+"' " +
				"between js.start_date and js.end_date and js.state_id = ru.state_id " +
				"left join jc_period jp on '"+ OEDate.getDate().substring(0,10)+"' " +
				"between jp.start_date and jp.end_date and type = 'week' " +
				"where ru.id = "+ OEUser.current(context).getUserId();

		final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
		Cursor cursor = beatScheduleDB.RawQuery(strJCPeriodQuery);
		if (cursor.moveToFirst()) {

			if(cursor.getInt(0) >0){
				period_id = cursor.getInt(0);
			}
			else if(cursor.getInt(1) >0){
				period_id = cursor.getInt(1);
			}

		}
		cursor.close();
	}catch(Exception e){
		e.printStackTrace();
	}
		
		return period_id;
	}
	/**
	 * Finds the month-type period whose start and end dates include today's date part. Unlike the
	 * week lookups, it ignores the user's state and jc_state.
	 */
	public static int getMonthPeriodId(final Context context) {
		int period_id = 0;
		
		try{
			String strJCPeriodQuery;
			strJCPeriodQuery = "select jp.id from jc_period jp " +
					"where '"+ OEDate.getDate().substring(0,10)+"' " +
					"between jp.start_date and jp.end_date and type = 'month'";

			final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
			Cursor cursor = beatScheduleDB.RawQuery(strJCPeriodQuery);
			if (cursor.moveToFirst()) {

				if(cursor.getInt(0) >0){
					period_id = cursor.getInt(0);
				}

			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return period_id;
	}
	/**
	 * Starts from today's month-type period and follows prev_id up to three times, each step only
	 * when the current row has that field, keeping the last id reached. With months linked 12 to
	 * 11 to 10 to 9 the result is 9. If 11 has no prev_id the result is 11, and with no current
	 * month it is 0.
	 */
	public static int  getThreeMonthPerioviosMonthId(final Context context) {
		int period_id = 0;
		try{
			String strJCPeriodQuery;
			strJCPeriodQuery = "select jp.id from jc_period jp " +
					"where '"+ OEDate.getDate().substring(0,10)+"' " +
					"between jp.start_date and jp.end_date and type = 'month'";

			final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
			Cursor cursor = beatScheduleDB.RawQuery(strJCPeriodQuery);
			if (cursor.moveToFirst()) {

				if(cursor.getInt(0) >0){
					period_id = cursor.getInt(0);
				}

			}
			cursor.close();
			if(period_id != 0){
				final JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
				OEDataRow jcRow = jcPeriodDB.select(period_id);

				//first month Relation
				if(jcRow.hasField("prev_id") )
				{
					OEDataRow prevRow = jcRow.getM2ORecord("prev_id").browse();
					period_id = prevRow.getInt("id");
					//Second Month relation
					if(prevRow.hasField("prev_id"))
					{
						OEDataRow secondRow = prevRow.getM2ORecord("prev_id").browse();
						period_id = secondRow.getInt("id");
						//Third Month relation
						if(secondRow.hasField("prev_id"))
						{
							OEDataRow thirdRow = secondRow.getM2ORecord("prev_id").browse();
							period_id =  thirdRow.getInt("id");
						}


					}

				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return period_id;
	}
	/**
	 * The first query only confirms that mPeriodId exists locally; if it does not, 0 is returned.
	 * The loop then moves customPeriodMonth steps back along prev_id, so a count of 2 from period
	 * 12 linked to 11 and 10 gives 10. A count of 0 or less returns mPeriodId itself. When the
	 * chain ends early, the last id reached is kept.
	 */
	public static int  getMonthCountPreviousId(final Context context,int customPeriodMonth,int mPeriodId) {
		int period_id = 0;
		try{
			String strJCPeriodQuery = "select jp.id from jc_period jp " +
					"where id = "+mPeriodId;

			final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(context);
			Cursor cursor = beatScheduleDB.RawQuery(strJCPeriodQuery);
			if (cursor.moveToFirst()) {

				if(cursor.getInt(0) >0){
					period_id = cursor.getInt(0);
				}

			}
			cursor.close();
			if(period_id != 0){
				final JcPeriodDB jcPeriodDB = new JcPeriodDB(context);
				OEDataRow jcRow = jcPeriodDB.select(period_id);

				// Walk back the given number of previous periods
				for(int i=0;i<customPeriodMonth;i++){
					if(jcRow.hasField("prev_id") )
					{
						OEDataRow prevRow = jcRow.getM2ORecord("prev_id").browse();
						period_id = prevRow.getInt("id");
						jcRow = prevRow;
					}
				}



			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return period_id;
	}
}
