/*
 * Stores experiments, their samples and each sample's counters in a local SQLite database, and
 * maps rows to and from ExperimentData, SampleData and CounterData objects. Every operation goes
 * through executeSQLSet, which runs each statement of a string array via rawQuery on one shared
 * writable database held by the nested helper, binding the same parameter array to each statement,
 * and returns one cursor per statement that the caller closes. initialize must run first, since it
 * opens that database and creates the three tables. Saving cascades from an experiment to its
 * current sample and then to that sample's counters, and each new row takes its id from the
 * table's maximum id after the insert.
 */
package com.calbevel.labcounter;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class Persistence {

	/**
	 * Set by PersistenceHelper.initialize and closed by close; it owns the connection kept in
	 * PersistenceHelper._db.
	 */
	private static PersistenceHelper _helper = null;

	private static final String DATABASE_NAME = "phenotypeCounter.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Each SQL constant is an array so executeSQLSet can run several statements in order; the
	 * create statements use IF NOT EXISTS so they can run from onCreate and again on every
	 * initialize without failing.
	 */
	private static final String _createExperimentsTableSQL[] = {
		"CREATE TABLE IF NOT EXISTS experiments (" +
		"experiment_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"experiment_name TEXT NOT NULL, " +
		"record_date DOUBLE NOT NULL" +
		");"
	};
	private static final String _createSamplesTableSQL[] = {
		"CREATE TABLE IF NOT EXISTS samples (" +
		"sample_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"experiment_id INTEGER NOT NULL, " +
		"sample_name TEXT NOT NULL, " +
		"record_date DOUBLE NOT NULL, " +
		"annotation TEXT NOT NULL" +
		");"
	};
	/**
	 * Counter rows carry the experiment id as well as the sample id, so most counter lookups,
	 * updates and deletes match on both; counter_name, color and position may be null.
	 */
	private static final String _createCountersTableSQL[] = {
		"CREATE TABLE IF NOT EXISTS counters (" +
		"counter_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"experiment_id INTEGER NOT NULL, " +
		"sample_id INTEGER NOT NULL, " +
		"counter_name TEXT, " +
		"count INTEGER NOT NULL, " +
		"color INTEGER, " +
		"position INTEGER" +
		");"
	};
		
	private static final String _upgradeCountersTableV2SQL[] = {
	};
	
	private static final String _insertExperimentSQL[] = {
		"INSERT INTO experiments(experiment_name, record_date) VALUES (?,?);"
	};
	private static final String _insertSampleSQL[] = {
		"INSERT INTO samples(experiment_id, sample_name, record_date, annotation) VALUES (?,?,?,?);"
	};
	/**
	 * The column order puts color before count, and insert(CounterData) builds its parameters in
	 * this same order.
	 */
	private static final String _insertCounterSQL[] = {
		"INSERT INTO counters(experiment_id, sample_id, counter_name, color, count, position) VALUES (?,?,?,?,?,?);"
	};

	private static final String _selectExperimentIdByExperimentNameSQL[] = {
		"SELECT experiment_id FROM experiments WHERE experiment_name = ?;"
	};
	private static final String _selectSampleById[] = {
		"SELECT experiment_id, sample_name, record_date, annotation FROM samples WHERE sample_id = ?;"
	};
	private static final String _selectSampleIdBySampleNameAndExperimentIdSQL[] = {
		"SELECT sample_id FROM samples WHERE sample_name = ? and experiment_id = ?;"
	};
	
	private static final String _selectAllExperimentsOrderedByRecordDateDescSQL[] = { 
		"SELECT experiment_id, record_date, experiment_name FROM experiments ORDER BY record_date DESC;"
	};
	private static final String _selectExperimentById[] = { 
		"SELECT experiment_id, record_date, experiment_name FROM experiments WHERE experiment_id = ?;"		
	};
	private static final String _selectExperimentByName[] = { 
		"SELECT experiment_id, record_date FROM experiments WHERE experiment_name = ?;"		
	};
	/**
	 * If several experiments share the maximum record_date, all of them match, and callers read
	 * only the first row.
	 */
	private static final String _selectMostRecentExperimentSQL[] = { 
		"SELECT experiment_id, record_date, experiment_name FROM experiments WHERE " +	
		"record_date = (select MAX(record_date) from experiments);"	
	};
	private static final String _selectMostRecentSampleSQL[] = { 
		"SELECT sample_id, experiment_id, sample_name, record_date, annotation FROM samples WHERE " +	
		"record_date = (select MAX(record_date) FROM samples);"
	};
	/**
	 * An aggregate without GROUP BY returns exactly one row even on an empty table, so
	 * genericMaxId reads the first row without checking for an empty result.
	 */
	private static final String _selectMaxExperimentIdSQL[] = { 
		"SELECT MAX(experiment_id) as e_max from experiments;"
	};
	private static final String _selectMaxSampleIdSQL[] = { 
		"SELECT MAX(sample_id) as s_max from samples;"
	};
	private static final String _selectMaxCounterIdSQL[] = { 
		"SELECT MAX(counter_id) as c_max from counters;"
	};
	private static final String _selectAllSamplesByExperimentIdOrderedByRecordDateDescSQL[] = {
		"SELECT experiment_id, sample_id, sample_name, record_date, annotation FROM samples WHERE " +
		"experiment_id = ? ORDER BY record_date DESC;"
	};
	/**
	 * The experiment id appears twice, in the outer filter and in the subquery, so callers must
	 * bind it twice.
	 */
	private static final String _selectMostRecentSampleForExperimentByExperimentIdSQL[] = { 
		"SELECT experiment_id, sample_id, sample_name, record_date, annotation FROM samples WHERE " +
		"experiment_id = ? and " +
		"record_date = (select MAX(record_date) FROM samples WHERE experiment_id = ?);"
	};
	private static final String _selectCounterSQL[] = { 
			"SELECT experiment_id, sample_id, counter_id, counter_name, count, color, position FROM counters WHERE " +
			"experiment_id = ? AND sample_id= ? order by position;"
	};
	
	private static final String _updateExperimentByExperimentIdSQL[] = {
		"UPDATE experiments SET experiment_name = ?, record_date = ? where experiment_id = ?;"
	};
	private static final String _updateSampleSQL[] = {
		"UPDATE samples SET sample_name = ?, record_date = ?, annotation = ? where experiment_id = ? and sample_id = ?;"
	};
	private static final String _updateCounterSQL[] = {
		"UPDATE counters SET counter_name = ?, color = ?, count = ?, position = ? where experiment_id = ? and sample_id = ? and counter_id = ?;"
	};
	private static final String _updateSampleNameBySampleIdSQL[] = {
		"UPDATE samples SET sample_name = ?, record_date = ?, annotation = ? where experiment_id = ? and sample_id = ?;"
	};
	
	private static final String _updateCounterCountByExperimentIdandSampleIdAndCounterIdSQL[] = {
	};
	
	/**
	 * Children are deleted before parents: counters, then samples, then the experiment. All three
	 * statements take the single experiment id, which suits executeSQLSet binding one parameter
	 * array to every statement; for id 7 the array {"7"} is bound three times.
	 */
	private static final String _deleteExperimentByExperimentIdSQL[] = {
			"DELETE FROM counters WHERE experiment_id = ?;",
			"DELETE FROM samples WHERE experiment_id = ?;",
			"DELETE FROM experiments WHERE experiment_id = ?;"
	};
	private static final String _deleteSampleBySampleIdSQL[] = {
			"DELETE FROM counters WHERE sample_id = ?;",
			"DELETE FROM samples WHERE sample_id = ?;"
	};
	private static final String _deleteCountersBySampleIdSQL[] = {
			"DELETE FROM counters WHERE sample_id = ?;"
	};
	private static final String _deleteCounterSQL[] = {
			"DELETE FROM counters WHERE experiment_id = ? and sample_id = ? and counter_id = ?;"
	};
	/**
	 * Same child-first order as the per-experiment delete, with no parameters.
	 */
	private static final String _deleteEverythingSQL[] = {
			"DELETE FROM counters;",
			"DELETE FROM samples;",
			"DELETE FROM experiments;"
	};
	
	
	/**
	 * Must be called before any other method, because every query falls back to the database
	 * opened here.
	 */
	public static void initialize(Context context) {
		initializePersistenceHelper(context);
	}
	
	/**
	 * PersistenceHelper.initialize opens the database, which on first creation also runs onCreate.
	 * The three create calls then run again against the shared connection (null db); IF NOT EXISTS
	 * makes the second run a no-op when the tables already exist.
	 */
	private static void initializePersistenceHelper(Context context) {
		PersistenceHelper.initialize(context);
		initializeExperimentStore(null);
		initializeSampleStore(null);
		initializeCounterStore(null);
	}
	
	private static void initializeExperimentStore(SQLiteDatabase db) {
		SQLiteCursor cursors[] = executeSQLSet(db, _createExperimentsTableSQL, null);
		closeCursors(cursors);
	}

	private static void initializeSampleStore(SQLiteDatabase db) {
		SQLiteCursor cursors[] = executeSQLSet(db, _createSamplesTableSQL, null);
		closeCursors(cursors);
	}

	private static void initializeCounterStore(SQLiteDatabase db) {
		SQLiteCursor cursors[] = executeSQLSet(db, _createCountersTableSQL, null);
		closeCursors(cursors);
	}
	
	private static void upgradeCounterStoreV2(SQLiteDatabase db) {
		SQLiteCursor cursors[] = executeSQLSet(db, _upgradeCountersTableV2SQL, null);
		closeCursors(cursors);
	}
	
	/**
	 * Always binds paramSet.get(0) to every statement, so a multi-statement set must use
	 * statements that take the same parameters in the same order; a null paramSet runs each
	 * statement with no bindings. A null db selects the shared database. The result holds one
	 * cursor per statement, in order, each already moved to its first row, and the caller must
	 * pass it to closeCursors.
	 */
	private static SQLiteCursor[] executeSQLSet(SQLiteDatabase db, String[] sqlSet, ArrayList<String[]> paramSet) {
		int index = 0;
		SQLiteCursor cursors[] = new SQLiteCursor[sqlSet.length];
		for (String sql : sqlSet) {
			SQLiteCursor cursor = PersistenceHelper.executeSQL(db, sql, paramSet == null ? null : paramSet.get(0));
			cursors[index++] = cursor;
		}
		return cursors;
	}

	private static int genericMaxId(String[] sqlSet) {
		SQLiteCursor cursors[] = executeSQLSet(null, sqlSet, null);	
		SQLiteCursor cursor = cursors[0];
		int id = cursor.getInt(0);
		closeCursors(cursors);
		return(id);
	}
	
	/**
	 * The argument only selects the overload; its contents are not read.
	 */
	public static int getMaxId(ExperimentData experimentData) {
		return(genericMaxId(_selectMaxExperimentIdSQL));
	}
	
	public static int getMaxId(SampleData sampleData) {
		return(genericMaxId(_selectMaxSampleIdSQL));
	}
	
	public static int getMaxId(CounterData counterData) {
		return(genericMaxId(_selectMaxCounterIdSQL));
	}
	
	/**
	 * Returns -1 when the query yields no rows, for example on an empty table.
	 */
	private static int genericMostRecentId(String[] sqlSet) {
		SQLiteCursor cursors[] = executeSQLSet(null, sqlSet, null);	
		SQLiteCursor cursor = cursors[0];
		int id = -1;
		if (! cursor.isAfterLast()) {
			id = cursor.getInt(0);
		}
		closeCursors(cursors);
		return(id);
	}
	
	public static int getMostRecentId(ExperimentData experimentData) {
		return(genericMostRecentId(_selectMostRecentExperimentSQL));
	}

	public static int getMostRecentId(SampleData sampleData) {
		return(genericMostRecentId(_selectMostRecentSampleSQL));
	}

	/**
	 * The first ExperimentData only selects the getMostRecentId overload. An empty table gives -1,
	 * which the id > 0 test turns into a placeholder ExperimentData(-1, null); otherwise the full
	 * row is loaded by id, so this method returns a placeholder rather than null.
	 */
	public static ExperimentData fetchMostRecentExperimentData() {
		ExperimentData experimentData = new ExperimentData();
		int id = Persistence.getMostRecentId(experimentData);
		if (id > 0) {
			experimentData = Persistence.fetchExperimentDataById(id);
		} else {
			experimentData = new ExperimentData(-1, null);
		}
		return(experimentData);
	}
	
	/**
	 * Returns null when no experiment has that name; if several share it, only the first row is
	 * used. The name in the result comes from the argument, since the query selects only the id
	 * and date.
	 */
	public static ExperimentData fetchExperimentDataByName(String experiment_name) {
		ExperimentData experimentData = null;
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { experiment_name };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectExperimentByName, paramSet);	
		SQLiteCursor cursor = cursors[0];
		
		if (! cursor.isAfterLast()) {
			int    experiment_id   = cursor.getInt(0);
			Double record_date     = cursor.getDouble(1);
			experimentData = new ExperimentData(experiment_id, record_date, experiment_name);
		}
		
		closeCursors(cursors);
		return(experimentData);
	}
	
	/**
	 * The int id is bound as a string because rawQuery takes only string arguments. Returns null
	 * when no row has that id, which save(ExperimentData) uses to choose between update and
	 * insert.
	 */
	public static ExperimentData fetchExperimentDataById(int id) {
		ExperimentData experimentData = null;
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { id + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectExperimentById, paramSet);	
		SQLiteCursor cursor = cursors[0];
		
		if (! cursor.isAfterLast()) {
			int experiment_id = cursor.getInt(0);
			Double record_date = cursor.getDouble(1);
			String experiment_name = cursor.getString(2);
			experimentData = new ExperimentData(experiment_id, record_date, experiment_name);
		}
		
		closeCursors(cursors);
		return(experimentData);
	}

	/**
	 * Looks the sample up by the id of the passed object and returns a new SampleData, or null
	 * when no row matches; save(SampleData) relies on that null to choose insert over update. The
	 * result takes its ExperimentData from the argument rather than from the experiment_id column.
	 */
	public static SampleData fetchSampleDataById(SampleData existingSampleData) {
		SampleData sampleData = null;
		int sample_id = existingSampleData.getId();
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sample_id + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectSampleById, paramSet);	
		SQLiteCursor cursor = cursors[0];
		
		if (! cursor.isAfterLast()) {
			int experiment_id = cursor.getInt(0);
			String sample_name = cursor.getString(1);
			Double record_date = cursor.getDouble(2);
			String annotation = cursor.getString(3);
			sampleData = new SampleData(sample_id, existingSampleData.getExperimentData(), sample_name, record_date, annotation);
		}

		closeCursors(cursors);
		return(sampleData);
	}
	
	/**
	 * Rows come newest first. executeSQL has already moved to the first row, so the loop reads and
	 * then advances until it passes the last row; an empty table gives an empty list.
	 */
	public static ArrayList<ExperimentData> fetchAllExperimentData() {
		SQLiteCursor cursors[] = executeSQLSet(null, _selectAllExperimentsOrderedByRecordDateDescSQL, null);
		SQLiteCursor cursor = cursors[0];
		ArrayList<ExperimentData> allExperimentData = new ArrayList<ExperimentData>();
		
		if (! cursor.isAfterLast()) {
			while (! cursor.isAfterLast()) {
				int    experiment_id      = cursor.getInt(0);
				Double record_date        = cursor.getDouble(1);
				String experiment_name    = cursor.getString(2);
				ExperimentData experimentData = new ExperimentData(experiment_id, record_date, experiment_name);
				allExperimentData.add(experimentData);
				cursor.moveToNext();
			}
		}
		
		closeCursors(cursors);
		return(allExperimentData);
		
	}

	/**
	 * Column 0 (experiment_id) is skipped, and every SampleData in the list shares the passed
	 * experimentData object.
	 */
	public static ArrayList<SampleData> fetchAllSamplesForExperiment(ExperimentData experimentData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { experimentData.getId() + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectAllSamplesByExperimentIdOrderedByRecordDateDescSQL, paramSet);	
		SQLiteCursor cursor = cursors[0];
		ArrayList<SampleData> allSampleData = new ArrayList<SampleData>();
		if (! cursor.isAfterLast()) {
			while (! cursor.isAfterLast()) {
				int sample_id = cursor.getInt(1);
				String sample_name = cursor.getString(2);
				Double record_date = cursor.getDouble(3);
				String annotation = cursor.getString(4);
				SampleData sampleData = new SampleData(sample_id, experimentData, sample_name, record_date, annotation);
				allSampleData.add(sampleData);
				cursor.moveToNext();
			}		
		}

		closeCursors(cursors);
		return(allSampleData);
	}

	/**
	 * Never returns null: with no sample for the experiment it returns a placeholder with id -1
	 * and null name, date and annotation. The experiment id is bound twice to match the query's
	 * two placeholders.
	 */
	public static SampleData fetchMostRecentSampleDataForExperiment(ExperimentData experimentData) {
		SampleData sampleData;
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { experimentData.getId() + "", experimentData.getId() + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectMostRecentSampleForExperimentByExperimentIdSQL, paramSet);	
		SQLiteCursor cursor = cursors[0];

		if (! cursor.isAfterLast()) {
			int experiment_id = cursor.getInt(0);
			int sample_id = cursor.getInt(1);
			String sample_name = cursor.getString(2);
			Double record_date = cursor.getDouble(3);
			String annotation = cursor.getString(4);
			sampleData = new SampleData(sample_id, experimentData, sample_name, record_date, annotation);
		} else {
			sampleData = new SampleData(-1, experimentData, null, null, null);
		}

		closeCursors(cursors);
		return(sampleData);
	}
	
	/**
	 * Column indexes 2 to 6 follow the select list of _selectCounterSQL; the experiment and sample
	 * ids are not read from the row but come through the passed sampleData. Counters arrive
	 * ordered by position.
	 */
	public static ArrayList<CounterData> fetchAllCountersForSample(SampleData sampleData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sampleData.getExperimentId() + "", sampleData.getId() + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectCounterSQL, paramSet);	
		SQLiteCursor cursor = cursors[0];
		ArrayList<CounterData> allCounterData = new ArrayList<CounterData>();
		
		if (! cursor.isAfterLast()) {
			while (! cursor.isAfterLast()) {
				int counter_id = cursor.getInt(2);
				String counter_name = cursor.getString(3);
				int count = cursor.getInt(4);
				int color = cursor.getInt(5);
				int position = cursor.getInt(6);
				CounterData counterData = new CounterData(counter_id, sampleData, counter_name, color, count, position);
				allCounterData.add(counterData);
				cursor.moveToNext();
			}		
		}

		closeCursors(cursors);
		return(allCounterData);
	}

	/**
	 * Adds the loaded counters into sampleData instead of returning them, using the two-argument
	 * addCounter with false. When the sample has no counters, it adds one placeholder (id -1,
	 * color -1, count 0, position -1) through the one-argument addCounter.
	 */
	public static void fetchCounterDataSet(SampleData sampleData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sampleData.getExperimentId() + "", sampleData.getId() + "" };
		paramSet.add(param);
		SQLiteCursor cursors[] = executeSQLSet(null, _selectCounterSQL, paramSet);	
		SQLiteCursor cursor = cursors[0];
		
		if (! cursor.isAfterLast()) {
			while (! cursor.isAfterLast()) {
				int counter_id = cursor.getInt(2);
				String counter_name = cursor.getString(3);
				int count = cursor.getInt(4);
				int color = cursor.getInt(5);
				int position = cursor.getInt(6);
				CounterData counterData = new CounterData(counter_id, sampleData, counter_name, color, count, position);
				sampleData.addCounter(counterData, false);
				cursor.moveToNext();
			}		
		} else {
			CounterData counterData = new CounterData(-1, sampleData, null, -1, 0, -1);
			sampleData.addCounter(counterData);			
		}

		closeCursors(cursors);
	}

	/**
	 * Write statements take effect inside executeSQL when it moves the cursor, so the returned
	 * cursors are closed straight away.
	 */
	private static void genericInsert(String[] sqlSet, ArrayList<String[]> params) {
		SQLiteCursor cursors[] = executeSQLSet(null, sqlSet, params);	
		closeCursors(cursors);	    	
	}

	/**
	 * The new id is read back as MAX(experiment_id) right after the insert; AUTOINCREMENT ids only
	 * grow, so this is the new row as long as nothing else inserts in between. The date is bound
	 * as formatRecordDateForPersistence gives it.
	 */
	public static void insert(ExperimentData experimentData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = {experimentData.getName(), experimentData.formatRecordDateForPersistence()};
		paramSet.add(param);
		genericInsert(_insertExperimentSQL, paramSet);
		experimentData.setId(Persistence.getMaxId(experimentData));
	}
	
	/**
	 * Appending "" turns a null annotation into the text null, so the NOT NULL annotation column
	 * accepts it.
	 */
	public static void insert(SampleData sampleData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = {
			sampleData.getExperimentId() + "", 
			sampleData.getName(), 
			sampleData.getRecordDate() + "", 
			sampleData.getAnnotation() + ""};
		paramSet.add(param);
		genericInsert(_insertSampleSQL, paramSet);
		sampleData.setId(Persistence.getMaxId(sampleData));
	}
	
	public static void insert(CounterData counterData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		// Parameter order follows _insertCounterSQL: experiment id, sample id, name, color, count,
		// position.
		String param[] = { 
				counterData.getExperimentId() + "", 
				counterData.getSampleId() + "", 
				counterData.getName(), counterData.getColor() + "", 
				counterData.getCount() + "", 
				counterData.getPosition() + "" };
		paramSet.add(param);
		genericInsert(_insertCounterSQL, paramSet);
		counterData.setId(Persistence.getMaxId(counterData));
	}

	private static void genericSave(String[] sqlSet, ArrayList<String[]> params) {
		SQLiteCursor cursors[] = executeSQLSet(null, sqlSet, params);	
		closeCursors(cursors);		
	}
	
	/**
	 * Decides between update and insert by whether a row with this object's id exists; the update
	 * binds name, date and id in the order of its placeholders. Either way, it then saves the
	 * experiment's SampleData, so saving an experiment also writes its current sample.
	 */
	public static void save(ExperimentData experimentData) {
		ExperimentData existingExperimentData = Persistence.fetchExperimentDataById(experimentData.getId());
		// if not existingExperimentData, it's an insert
		if (existingExperimentData != null) {
			// update
			ArrayList<String[]> paramSet = new ArrayList<String[]>();
			String param[] = {experimentData.getName(), experimentData.getRecordDate() + "", experimentData.getId() + ""};
			paramSet.add(param);
			genericSave(_updateExperimentByExperimentIdSQL, paramSet);		
		} else {
			//insert
			experimentData.insert();
		}
		// also save this experiment's sample data
		SampleData sampleData = experimentData.getSampleData();
		sampleData.save();
		
	}

	/**
	 * Counters queued for deletion are removed before anything else. An existing sample row is
	 * updated and save is called on each counter. A new sample is inserted first, so sampleData
	 * has its id before its counters are inserted, and reMapCounters runs once all of them are in.
	 */
	public static void save(SampleData sampleData) {
		for (CounterData counterData : sampleData.getQueueForDelete()) {
			Persistence.delete(counterData);
		}
		SampleData existingSampleData = fetchSampleDataById(sampleData);
		// if not existingSampleData, it's an insert
		if (existingSampleData != null) {
			// update
			ArrayList<String[]> paramSet = new ArrayList<String[]>();
			String param[] = {sampleData.getName(), sampleData.getRecordDate() + "", sampleData.getAnnotation() + "", sampleData.getExperimentId()   + "", sampleData.getId()   + "" };
			paramSet.add(param);
			genericSave(_updateSampleSQL, paramSet);
			for (CounterData counterData : sampleData.getCounterDataIterator()) {
				counterData.save();
			}
		} else {
			// insert
			sampleData.insert();
			for (CounterData counterData : sampleData.getCounterDataIterator()) {
				counterData.insert();
			}
			sampleData.reMapCounters();
		}
	}

	/**
	 * Issues only an UPDATE matched on experiment, sample and counter id, so a counter with no row
	 * changes nothing. A null name becomes the text null through the + "".
	 */
	public static void save(CounterData counterData) {
		// update
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = {
				counterData.getName() + "", 
				counterData.getColor() + "", 
				counterData.getCount() + "", 
				counterData.getPosition() + "", 
				counterData.getExperimentId() + "", 
				counterData.getSampleId()   + "", 
				counterData.getId()   + "" };
		paramSet.add(param);
		genericSave(_updateCounterSQL, paramSet);
	}

	/**
	 * Clears the rows of all three tables, children first, but keeps the tables; AUTOINCREMENT
	 * does not reuse ids, so new ids keep growing.
	 */
	public static void deleteEverything() {
		genericSave(_deleteEverythingSQL, null);
	}
	
	public static void delete(ExperimentData experimentData) {
		Persistence.deleteExperimentByExperimentId(experimentData.getId());
	}

	/**
	 * Matches on all three ids, so the counter's experiment and sample ids must match its stored
	 * row.
	 */
	public static void delete(CounterData counterData) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = {counterData.getExperimentId() + "", counterData.getSampleId() + "",counterData.getId() + "" };
		paramSet.add(param);
		genericSave(_deleteCounterSQL, paramSet);
	}
	
	
	/**
	 * Returns the first column of the first row, or -1 when nothing matches; a null db uses the
	 * shared connection.
	 */
	public static int genericFetchId(SQLiteDatabase db, String[] sqlSet, ArrayList<String[]> paramSet) {
		SQLiteCursor cursors[] = executeSQLSet(db, sqlSet, paramSet);
		SQLiteCursor cursor = cursors[0];
		int id = -1;
		
		if (! cursor.isAfterLast()) {
			id = cursor.getInt(0);
		}
		
		closeCursors(cursors);
		return(id);
	}
	
	public static int fetchExperimentIdByExperimentName(String experimentName) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { experimentName };
		paramSet.add(param);
		return(genericFetchId(null, _selectExperimentIdByExperimentNameSQL, paramSet));
	}
	
	/**
	 * The parameter order, name then experiment id, follows the placeholders of the select.
	 */
	public static int fetchSampleIdBySampleNameAndExperimentId(int experimentId, String sampleName) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sampleName, experimentId + "" };
		paramSet.add(param);
		return(genericFetchId(null, _selectSampleIdBySampleNameAndExperimentIdSQL, paramSet));
	}
	
	public static int fetchSampleIdBySampleNameAndExperimentId(ExperimentData experimentData, String sampleName) {
		return(fetchSampleIdBySampleNameAndExperimentId(experimentData.getId(), sampleName));
	}
	
	/**
	 * Reuses an existing sample row: its counters are deleted, the object takes the existing id,
	 * and each of its counters is inserted anew. The sample row itself is not updated here.
	 */
	public static void replace(SampleData sampleData, int existingSampleId) {
		deleteCountersBySampleId(existingSampleId);
		sampleData.setId(existingSampleId);
		for (CounterData counterData : sampleData.getCounterDataIterator()) {
			counterData.insert();
		}
	}
	
	public static void deleteExperimentByExperimentId(int experimentId) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { experimentId + "" };
		paramSet.add(param);
		Persistence.genericSave(_deleteExperimentByExperimentIdSQL, paramSet);
	}
	
	/**
	 * Removes the sample's counters before the sample row; both statements take the one sample id.
	 */
	public static void deleteSampleBySampleId(int sampleId) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sampleId + "" };
		paramSet.add(param);
		Persistence.genericSave(_deleteSampleBySampleIdSQL, paramSet);
	}
	
	private static void deleteCountersBySampleId(int sampleId) {
		ArrayList<String[]> paramSet = new ArrayList<String[]>();
		String param[] = { sampleId + "" };
		paramSet.add(param);
		Persistence.genericSave(_deleteCountersBySampleIdSQL, paramSet);
	}
	
	/**
	 * Skips null entries in the array.
	 */
	private static void closeCursors(SQLiteCursor[] cursors) {
		for (SQLiteCursor cursor : cursors) {
			if (cursor != null)
			cursor.close();
		}
	}
	
	/**
	 * Closes the shared connection and then the helper; after this, initialize must run again
	 * before any further query.
	 */
	public static void close() {
		PersistenceHelper._db.close();
		Persistence._helper.close();
	}
	
	/**
	 * Keeps the one shared connection and the context in static fields, so all Persistence methods
	 * reach the database through this class's statics.
	 */
	private static class PersistenceHelper extends SQLiteOpenHelper {

		private static SQLiteDatabase _db     = null;

		private static Context _context       = null;
		
		private PersistenceHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * getWritableDatabase creates the file on first use and calls onCreate before returning,
		 * so _db is still unset while onCreate runs.
		 */
		public static void initialize(Context context) {
			PersistenceHelper._context     = context;
			Persistence._helper = new PersistenceHelper(context);
			_db = Persistence._helper.getWritableDatabase();
		}

		/**
		 * moveToFirst positions each cursor on its first row so callers can test isAfterLast at
		 * once; an empty result leaves isAfterLast true. It also makes the cursor run its
		 * statement, which is what applies INSERT, UPDATE and DELETE statements passed through
		 * rawQuery.
		 */
		public static SQLiteCursor executeSQL(SQLiteDatabase db, String sql, String[] params) {
			if (null == db) {
				db = _db;
			}
			SQLiteCursor cursor = (SQLiteCursor) db.rawQuery(sql, params);
			cursor.moveToFirst();
			return(cursor);
		}
		
		/**
		 * Builds a readable list of bound values: {"a", null} gives ('a', '<NULL>', ) and a null
		 * array gives <VOID>.
		 */
		public static String niceParams(String[] params) {
			String nice = "(";
			if (params != null) {
				for (String param : params) {
					if (param == null) {
						nice += "'<NULL>', ";
					} else {
						nice += "'" + param + "', ";
					}
				}
				nice += ")";
			} else {
				nice = "<VOID>";
			}
			return(nice);
		}
		
		/**
		 * Passes the db handed in here explicitly, because the static _db is not assigned until
		 * getWritableDatabase returns.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			initializeStores(db);
		}

		public void initializeStores(SQLiteDatabase db) {
			Persistence.initializeExperimentStore(db);
			Persistence.initializeSampleStore(db);
			Persistence.initializeCounterStore(db);
		}
		
		public void upgradeStoresV2(SQLiteDatabase db) {
			Persistence.upgradeCounterStoreV2(db);
		}

		/**
		 * With DATABASE_VERSION at 1 this only runs if that constant is raised, and it then leaves
		 * the schema unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			return;
		}
	
	}


}
