/*
 * Opens the app's SQLite database and defines its three tables: fav for saved titles, down for
 * download records with path, length and a finish flag, and history with duration columns. When an
 * older database is opened, onUpgrade drops all three tables and recreates them empty.
 */
package com.renrevan.dayday;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * 创建一个新的DBHelper，继承SQLiteOpenHelper，并重载了onCreate,onUpgrade方法
	 * 
	 * @param context
	 *            Context
	 * @param name
	 *            String
	 * @param factory
	 *            CursorFactory
	 * @param version
	 *            int
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public DBHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which here wipes
	 * fav, down and history.
	 */
	public static final int VERSION=6;
	/**
	 * The download service opens the database through this, with name dd, VERSION and the default
	 * cursor factory.
	 */
	public DBHelper(Context context, String name) {
		this(context, name,VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table fav (id integer primary key autoincrement,name text not null,type integer,"
				+"area text not null,director text,actor text,intro text,picurl text,leid text,year text," +
						"site integer,vid text);");
		// The download service updates down rows by id: filelen and filepath when a download
		// starts from zero bytes, isfinish set to 1 when it completes.
		db.execSQL("create table down(id integer primary key autoincrement,name text,picurl text," +
				"vid text,site integer,filepath text,filelen text,isfinish integer,type integer,albumid text);");
		db.execSQL("create table history(id integer primary key autoincrement,videoname text," +
				"duration integer,totalduration integer,vid text,site integer,type integer,albumid text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 直接删除旧表并重建
		db.execSQL("DROP TABLE if exists down");
		db.execSQL("DROP TABLE if exists fav");
		db.execSQL("DROP TABLE if exists history");
		db.execSQL("create table fav (id integer primary key autoincrement,name text not null,type integer,"
				+"area text not null,director text,actor text,intro text,picurl text,leid text,year text," +
						"site integer,vid text);");
		db.execSQL("create table down(id integer primary key autoincrement,name text,picurl text," +
				"vid text,site integer,filepath text,filelen text,isfinish integer,type integer,albumid text);");
		db.execSQL("create table history(id integer primary key autoincrement,videoname text," +
				"duration integer,totalduration integer,vid text,site integer,type integer,albumid text);");

	}
	

}
