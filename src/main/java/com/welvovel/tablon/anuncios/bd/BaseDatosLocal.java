/*
 * Creates and migrates the app's local SQLite database. onCreate builds the full schema at
 * DATABASE_VERSION for a fresh file, and onUpgrade brings an older file to the same tables and
 * columns, so any schema change must be made in both places. Opening is serialised through the
 * class-locked getWritableDatabase. The constructor always registers DATABASE_VERSION with
 * SQLiteOpenHelper.
 */
package com.welvovel.tablon.anuncios.bd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDatosLocal extends SQLiteOpenHelper
{

	/**
	 * The version argument is ignored: the helper is always registered at DATABASE_VERSION, so
	 * callers cannot open the file at any other version.
	 */
	public BaseDatosLocal(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, DATABASE_VERSION);
	}

	/**
	 * Each screen and worker thread opens the database through a helper of its own, so opening is
	 * serialised across helpers: otherwise two first opens both find version 0, and the second
	 * onCreate fails on tables that the first one has just made.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		synchronized (BaseDatosLocal.class) {
			return super.getWritableDatabase();
		}
	}

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of any file stored at a
	 * lower version, so onUpgrade needs a case for each version left behind.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Runs only when the file has no schema yet (version 0). It creates all eight tables directly
	 * in their version-3 form, so a fresh install never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE [categorias] (" + 
				"[id] INTEGER  NOT NULL PRIMARY KEY," + 
				"[nombre] VARCHAR(40)  NOT NULL" + 
				");");
		db.execSQL("CREATE TABLE [subcategorias] (" + 
				"[id] INTEGER  NOT NULL PRIMARY KEY," + 
				"[nombre] VARCHAR(40)  NOT NULL" + 
				");");
		// The last two columns, idgrupo and tipogrupo, both default to 0. onUpgrade adds the same
		// two columns to older files with ALTER TABLE.
		db.execSQL("CREATE TABLE [favoritos] (" + 
				"[id] INTEGER  NOT NULL PRIMARY KEY," + 
				"[idcategoria] INTEGER  NOT NULL, " +
				"[idsubcategoria] INTEGER  NOT NULL  , " + 
				"[precio] VARCHAR(8)  NOT NULL, " + 
				"[texto] VARCHAR(150)  NOT NULL, " + 
				"[mostrardatos] INTEGER DEFAULT '1' NOT NULL, " + 
				"[idusuario] INTEGER  NOT NULL, " + 
				"[fecha] VARCHAR(10)  NOT NULL, " + 
				"[nombreusuario] VARCHAR(30)  NOT NULL, " + 
				"[ciudad] VARCHAR(18) NULL, " + 
				"[provincia] VARCHAR(18) NULL,idgrupo INTEGER DEFAULT '0', tipogrupo INTEGER DEFAULT '0');");
		db.execSQL("CREATE TABLE [datoscontacto] ("+
			    "[idusuario] INTEGER  NOT NULL PRIMARY KEY,"+
			    "[nombre] VARCHAR(40)  NOT NULL,"+
			    "[direccion] VARCHAR(80)  NOT NULL,"+
			    "[email] VARCHAR(50)  NOT NULL, "+
			    " [telefono] VaRCHAR(20)  NOT NULL, [nick] VARCHAR(30)  NULL );");
		db.execSQL("CREATE TABLE [mensajes] ( [id] INTEGER  PRIMARY KEY NOT NULL, [idemisor] iNTEGER  NULL, [idreceptor] INTEGER  NULL, [texto] VARCHAR(300)  NULL, "+ 
			    " [asunto] VARCHAR(50)  NULL, [idanterior] INTEGER  NULL, [leido] INTEGER DEFAULT '0' NULL, [fecha] DATE DEFAULT CURRENT_DATE NULL, [hora] VARCHAR(6) DEFAULT '00:00' NULL);");

		db.execSQL("CREATE TABLE [busquedas] (" 	+ 
 				"[id] INTEGER PRIMARY KEY NOT NULL, " +
 				"[busqueda] VARCHAR(80) NULL, " +
 				"[categoria] INTEGER DEFAULT '0' NOT NULL, " + 
 				"[subcategoria] INTEGER DEFAULT '0' NOT NULL, " +
 				"[ciudad] VARCHAR(80) NULL," +
 				"[provincia] VARCHAR(80) NULL, " +
 				"[ultimoAnuncio] INTEGER DEFAULT '0' NOT NULL " +
			     ");");									
		
		// Grupos has no primary key and a nullable id, so the schema itself does not keep group
		// ids unique.
		db.execSQL("CREATE TABLE [Grupos] ( " +
				"[id] INTEGER  NULL," +
				" [autorizado] INTEGER DEFAULT '0' NOT NULL," + 
				"[nombre] VARCHAR(30)  NULL," +
				"[tipo] INTEGER DEFAULT '1' NOT NULL);");
		
		db.execSQL("CREATE TABLE [anunciosgrupos] (" +
				"[idgrupo] INTEGER PRIMARY KEY NOT NULL, " +
				"[ultimoanuncio] INTEGER DEFAULT '0' NOT NULL," + 
				"[abierto] INTEGER DEFAULT '1' NOT NULL);" );
		
			 
	}

	/**
	 * Steps are chosen by oldVersion alone, and each case takes the file straight to version 3.
	 * With newVersion 3, a version-1 file takes case 1 and a version-2 file takes case 2. Any
	 * other oldVersion matches no case and changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion<newVersion){

			switch(oldVersion)
			{
			// A version-1 file lacks busquedas as well as the group tables and columns. This case
			// therefore repeats everything in case 2 and adds busquedas. It breaks instead of
			// falling through, since falling through would create Grupos a second time and fail.
			case 1:
				db.execSQL("CREATE TABLE [busquedas] (" 	+ 
		 				"[id] INTEGER PRIMARY KEY NOT NULL, " +
		 				"[busqueda] VARCHAR(80) NULL, " +
		 				"[categoria] INTEGER DEFAULT '0' NOT NULL, " + 
		 				"[subcategoria] INTEGER DEFAULT '0' NOT NULL, " +
		 				"[ciudad] VARCHAR(80) NULL," +
		 				"[provincia] VARCHAR(80) NULL, " +
		 				"[ultimoAnuncio] INTEGER DEFAULT '0' NOT NULL " +
					     ");");
				db.execSQL("CREATE TABLE [Grupos] ( " +
						"[id] INTEGER  NULL," +
						" [autorizado] INTEGER DEFAULT '0' NOT NULL," + 
						"[nombre] VARCHAR(30)  NULL," +
						"[tipo] INTEGER DEFAULT '1' NOT NULL);");
				db.execSQL("ALTER TABLE favoritos ADD idgrupo INTEGER DEFAULT '0';");
				db.execSQL("ALTER TABLE favoritos ADD tipogrupo INTEGER DEFAULT '0';");
				db.execSQL("CREATE TABLE [anunciosgrupos] (" +
						"[idgrupo] INTEGER PRIMARY KEY NOT NULL, " +
						"[ultimoanuncio] INTEGER DEFAULT '0' NOT NULL," + 
						"[abierto] INTEGER DEFAULT '1' NOT NULL);" );
				break;
			// A version-2 file already has busquedas, so only Grupos, the two favoritos columns
			// and anunciosgrupos are added.
			case 2:
				db.execSQL("CREATE TABLE [Grupos] ( " +
						"[id] INTEGER  NULL," +
						" [autorizado] INTEGER DEFAULT '0' NOT NULL," + 
						"[nombre] VARCHAR(30)  NULL," +
						"[tipo] INTEGER DEFAULT '1' NOT NULL);");
				db.execSQL("ALTER TABLE favoritos ADD idgrupo INTEGER DEFAULT '0';");
				db.execSQL("ALTER TABLE favoritos ADD tipogrupo INTEGER DEFAULT '0';");
				db.execSQL("CREATE TABLE [anunciosgrupos] (" +
						"[idgrupo] INTEGER PRIMARY KEY NOT NULL, " +
						"[ultimoanuncio] INTEGER DEFAULT '0' NOT NULL," + 
						"[abierto] INTEGER DEFAULT '1' NOT NULL);" );
			}
			
		}
		
		
	}

}
