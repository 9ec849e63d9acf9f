/*
 * Helpers for board tests that need a logged-in user with ads. They seed the local database with
 * five categories and subcategories, post ads through GestorServidor, and read results back as
 * blank-joined strings, so that one assertEquals can compare them. registro reads the local SQLite
 * store, suyo reads the server's newest ad for a user, and ids reads an on-screen list. avisa,
 * mensaje and lanzada inspect Robolectric's latest toast, latest dialog and next started activity.
 */
package com.welvovel.tablon.anuncios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.AdapterView;

import com.welvovel.tablon.anuncios.servidor.GestorServidor;
import com.welvovel.tablon.anuncios.utils.Mensaje;
import com.welvovel.tablon.anuncios.utils.Preferencias;

import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

/** The board jobs' tests: a user logged in as MainActivity leaves it, ads on the server, lists and dialogs. */
abstract class PruebaAnuncios extends PruebaTablon {

	/** Logs a fresh user in, online, with the categories and subcategories MainActivity downloads from the server; returns its id. */
	protected static int entrarConCategorias(String base) {
		// Rows take ids 1 to 5 and names Cat1..Cat5 and Sub1..Sub5, which list titles are checked
		// against; category 2 with subcategory 1 shows "Cat2 / Sub1".
		int id = entrar(nick(base));
		Preferencias.setOnline(app(), true);
		for (int i = 1; i <= 5; i++) {
			bd().execSQL("INSERT INTO categorias (id,nombre) VALUES (?,?)", new Object[] { i, "Cat" + i });
			bd().execSQL("INSERT INTO subcategorias (id,nombre) VALUES (?,?)", new Object[] { i, "Sub" + i });
		}
		return id;
	}

	/** Posts a public ad in category categ, subcategory 1, province Lugo, with the app's own client; returns its id. */
	protected static int anuncio(int idUsuario, int categ, String texto, boolean mostrar, String ciudad) throws Exception {
		return GestorServidor.enviarMensaje(idUsuario, categ, 1, "10", texto, mostrar, Locale.getDefault().getISO3Language(), ciudad, "Lugo", 0)
				.getJSONObject(0).getInt("id");
	}

	/** The values of the first row the local query gives, separated by blanks. */
	protected static String registro(String sql) {
		Cursor cur = bd().rawQuery(sql, null);
		// An empty result fails the test instead of returning an empty string, and a NULL column
		// is joined as the word null.
		assertTrue(cur.moveToFirst());
		String fila = "";
		for (int i = 0; i < cur.getColumnCount(); i++) {
			fila += " " + cur.getString(i);
		}
		return fila.trim();
	}

	/** The ids of the ads a list shows, in order. */
	protected static String ids(Activity pantalla, int lista) {
		AdapterView<?> vista = pantalla.findViewById(lista);
		String ids = "";
		// A list whose adapter is not set yet gives an empty string instead of throwing.
		for (int i = 0; vista.getAdapter() != null && i < vista.getCount(); i++) {
			ids += " " + ((Mensaje) vista.getItemAtPosition(i)).getId();
		}
		return ids.trim();
	}
	/** The fields of the user's newest ad on the server, separated by blanks. */
	protected static String suyo(int idUsuario, String... campos) throws Exception {
		JSONObject anuncio = GestorServidor.getAnunciosUsuario(idUsuario).getJSONObject(0);
		String valores = "";
		for (String campo : campos) {
			valores += " " + anuncio.get(campo);
		}
		return valores.trim();
	}

	/** Checks the latest toast shows that string. */
	protected static void avisa(int texto) {
		assertEquals(app().getString(texto), ShadowToast.getTextOfLatestToast());
	}

	protected static String mensaje() {
		return shadowOf(dialogo()).getMessage().toString();
	}
	protected static String lanzada() {
		// Each call takes the next intent from Robolectric's queue, so repeated calls return
		// successive launches.
		return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
	}
}
