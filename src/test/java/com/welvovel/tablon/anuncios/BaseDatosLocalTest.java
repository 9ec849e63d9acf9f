package com.welvovel.tablon.anuncios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvovel.tablon.anuncios.bd.BaseDatosLocal;

import org.junit.Test;

public class BaseDatosLocalTest extends PruebaTablon {

	/** Each table with its columns: name, declared type, not null, default, key. */
	private static String esquema(SQLiteDatabase db) {
		StringBuilder esquema = new StringBuilder();
		// Sorting by name makes the text comparable; 'Grupos' comes before 'android_metadata'
		// because uppercase sorts first in SQLite's default binary order, which the startsWith
		// check below relies on.
		Cursor tablas = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null);
		while (tablas.moveToNext()) {
			esquema.append('\n').append(tablas.getString(0)).append(':');
			Cursor col = db.rawQuery("SELECT name, type, \"notnull\", dflt_value, pk FROM pragma_table_info(?)", new String[] { tablas.getString(0) });
			while (col.moveToNext()) {
				// A column tipo INTEGER NOT NULL DEFAULT '1' that is not a key renders as " tipo
				// INTEGER1'1'0", and a missing default prints as null.
				esquema.append(' ').append(col.getString(0)).append(' ').append(col.getString(1)).append(col.getInt(2)).append(col.getString(3)).append(col.getInt(4));
			}
		}
		return esquema.toString();
	}

	private static String valores(SQLiteDatabase db, String sql) {
		Cursor cur = db.rawQuery(sql, null);
		// The test fails when the query returns no row; otherwise only the first row is joined,
		// with ';' after each value.
		assertTrue(cur.moveToFirst());
		String fila = "";
		for (int i = 0; i < cur.getColumnCount(); i++) {
			fila += cur.getString(i) + ";";
		}
		return fila;
	}

	@Test
	public void lasVersionesUnoYDosQuedanComoUnaNuevaConSusFilas() {
		SQLiteDatabase nueva = bd();
		assertEquals(3, nueva.getVersion());
		String v3 = esquema(nueva);
		assertTrue(v3, v3.startsWith("\nGrupos: id INTEGER0null0 autorizado INTEGER1'0'0 nombre VARCHAR(30)0null0 tipo INTEGER1'1'0\nandroid_metadata"));
		assertTrue(v3, v3.contains("\nanunciosgrupos:") && v3.contains("\nbusquedas:") && v3.contains(" tipogrupo INTEGER0'0'0\n"));
		for (int version = 1; version <= 2; version++) {
			SQLiteDatabase vieja = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("v" + version), null);
			// Tables onUpgrade leaves as they are were the same in the older versions.
			Cursor tablas = nueva.rawQuery("SELECT sql FROM sqlite_master WHERE name IN ('categorias','subcategorias','datoscontacto','mensajes',?)",
					new String[] { version == 2 ? "busquedas" : "" });
			// Copies those tables' CREATE statements into the old file; busquedas is named in the
			// query only when version is 2.
			while (tablas.moveToNext()) {
				vieja.execSQL(tablas.getString(0));
			}
			// favoritos is created without idgrupo and tipogrupo, which the upgrade must add; the
			// asserts below expect both as 0.
			vieja.execSQL("CREATE TABLE [favoritos] ([id] INTEGER  NOT NULL PRIMARY KEY,[idcategoria] INTEGER  NOT NULL, [idsubcategoria] INTEGER  NOT NULL  , "
					+ "[precio] VARCHAR(8)  NOT NULL, [texto] VARCHAR(150)  NOT NULL, [mostrardatos] INTEGER DEFAULT '1' NOT NULL, [idusuario] INTEGER  NOT NULL, "
					+ "[fecha] VARCHAR(10)  NOT NULL, [nombreusuario] VARCHAR(30)  NOT NULL, [ciudad] VARCHAR(18) NULL, [provincia] VARCHAR(18) NULL)");
			vieja.execSQL("INSERT INTO favoritos VALUES (7, 2, 1, '10', 'bici', 1, 3, '2013-05-01', 'ana', 'Lugo', '')");
			vieja.execSQL("INSERT INTO mensajes (id, texto) VALUES (4, 'hola')");
			if (version == 2) {
				vieja.execSQL("INSERT INTO busquedas (busqueda, ultimoAnuncio) VALUES ('piso', 9)");
			}
			// The old version number is written into the file, and the helper opened next is
			// expected to raise it to 3.
			vieja.setVersion(version);
			vieja.close();
			SQLiteDatabase bd = new BaseDatosLocal(app(), "v" + version, null, version).getWritableDatabase();
			assertEquals(3, bd.getVersion());
			assertEquals(v3, esquema(bd));
			assertEquals("7;bici;ana;0;0;", valores(bd, "SELECT id, texto, nombreusuario, idgrupo, tipogrupo FROM favoritos"));
			assertEquals("hola;", valores(bd, "SELECT texto FROM mensajes WHERE id=4"));
			if (version == 2) {
				assertEquals("piso;9;", valores(bd, "SELECT busqueda, ultimoAnuncio FROM busquedas"));
			}
		}
	}
}
